/*
 * Lets the user tick data points for a review just written and choose whether to share it.
 * onCreate reads review_id, place_id and class_id from the intent and adds a footer holding Done
 * and the Facebook and Twitter toggles. It then fetches the data points, which arrive in
 * populateDatapoints. Each toggle writes its state as a "checked" property on its own JSON item.
 * onDoneClicked turns the checked items into indexed parameters and posts them, and onAssignDone
 * reports the outcome and closes the screen. The running flag blocks a second submit until
 * onProgressEnd.
 */
package com.talmenex.jeeran;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;

public class ReviewDataPointsActivity extends JActivity implements JsonFragment {
  /**
   * Each id is -1 when its intent extra is missing, and it is then sent to the server as "-1".
   */
  int place_id = -1,review_id = -1,class_id = -1;
  public JsonArrayAdapter adapter;
  ViewGroup listFooterView;
  private ListView listView;
  ToggleButton facebook, twitter;

  /**
   * Set by onDoneClicked and cleared by onProgressEnd, so Done acts once per request.
   */
  boolean running = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.setTitle("Add review");

    Intent it = getIntent();
    review_id = it.getIntExtra("review_id", -1);
    place_id = it.getIntExtra("place_id", -1);
    class_id = it.getIntExtra("class_id", -1);
    setContentView(R.layout.activity_review_data_points);

    setupToolbar();
    progress = findViewById(R.id.progress);
    listView = (ListView) findViewById(R.id.datapoints);
    // The toggles are assigned here and must exist before onDoneClicked reads them.
    if (listFooterView == null) {
      listFooterView = (ViewGroup) getLayoutInflater().inflate(R.layout.datapoints_footer, listView, false);
      Button btn = (Button) listFooterView.findViewById(R.id.done);
      facebook = (ToggleButton) listFooterView.findViewById(R.id.facebook);
      twitter = (ToggleButton) listFooterView.findViewById(R.id.twitter);
      btn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View btn) {
          onDoneClicked();
        }
      });

      listView.addFooterView(listFooterView);
    }
    adapter = JUtils.attachAdaptedList(this, listView, R.layout.datapoint_cell);

    // class_id is sent under the category_id key.
    App.api.call("PlaceTagItem/getDataPoints", JUtils.hashMapBuilder(null
            , "category_id", String.valueOf(class_id)
            , "place_id", String.valueOf(place_id)
    ), this, "populateDatapoints");
  }

  public void onDoneClicked () {
    // Both the footer button and the menu item end up here, so this guard stops a double post.
    if (!running) {
      running = true;

      AnalyticsLogger.log("Review", "ReviewDataPointsAssigned", "Review Data Points");

      // j counts only checked items so the indices stay contiguous: if items at positions 0 and 2
      // with ids 5 and 9 are checked, the map gets data_points[0]=5 and data_points[1]=9.
      int i = 0, j = 0, l = adapter.getCount();
      HashMap<String, String> map = JUtils.hashMapBuilder(null, "review_id", String.valueOf(review_id)
                                                           , "share_my_review_on_facebook", facebook.isChecked() ? "1" : "0"
                                                           , "share_my_review_on_twitter", twitter.isChecked() ? "1" : "0");
      for (; i < l; i++) {
        JsonObject json = adapter.getItem(i).getAsJsonObject();
        int id = json.get("id").getAsInt();
        if (json.has("checked") && json.get("checked").getAsBoolean()) {
          App.debug("checked: " + json.get("name_en").getAsString());
          map.put("data_points[" + j + "]", String.valueOf(id));
          j++;
        }
      }
      App.api.call("PlaceReview/assignReviewDataPoints", map, this, "onAssignDone");

      // The share chooser opens right after the request is sent, without waiting for its reply.
      // It reads App.lastPlace, or the local places table when the review was not started from
      // that place (the call notification).
      if (twitter.isChecked()) {
        PlaceModel place = App.lastPlace != null && App.lastPlace.id == place_id ? App.lastPlace : PlaceModel.fromAppDb(place_id);
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, place.getName());
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.publish_twitter) + " http://reviews.example/p/" + place.short_name);
        startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.action_share)));
      }
    }
  }

  public void onAssignDone (JsonElement json) {
    App.debug("**:" + json.toString());
    JsonObject r = json.getAsJsonObject();
    // On success a flag is set on App for other screens to suggest adding a photo.
    if (r != null && r.has("status") && "success".equals(r.get("status").getAsString())) {
      Snackbar.make(findViewById(android.R.id.content), R.string.action_done, Snackbar.LENGTH_SHORT)
              .show();
      App.suggestAddingPhoto = true;
    }
    else {
      Snackbar.make(findViewById(android.R.id.content), R.string.action_failed, Snackbar.LENGTH_SHORT)
              .show();
    }
    // The screen closes whether or not the assignment worked.
    finish();
  }

  public void populateDatapoints (JsonElement json) {
    App.debug("done: " + json.toString());
    JsonArray res = json.getAsJsonArray();
    if (res != null) {
      adapter.clear();
      adapter.addAll(res.iterator());
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.done, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle action bar item clicks here.
    switch (item.getItemId()) {
      case R.id.done: {
        onDoneClicked();
        return true;
      }
      default: return super.onOptionsItemSelected(item);
    }
  }

  public View render(final JsonArrayAdapter adapter, JsonElement item, int position, View view, ViewGroup parent) {
    final JsonObject json = item.getAsJsonObject();
    ViewHolder holder;
    if (view == null) {
      view = adapter.inflater.inflate(R.layout.datapoint_cell, null, false);
      holder = new ViewHolder();
      holder.datapoint = (ToggleButton) view.findViewById(R.id.datapoint);
      holder.datapoint.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton tgl, boolean isChecked) {
          // The toggle carries the item it shows (render tags it before restoring its state), so a
          // recycled row writes to the item it shows now.
          JsonObject e = (JsonObject) tgl.getTag();
          e.addProperty("checked", isChecked);
        }
      });
      view.setTag(holder);
    }
    else {
      holder = (ViewHolder) view.getTag();
    }
    String name = JUtils.jsonLocalOptString(json, "name");
    // Defaulting to false gives onDoneClicked and setChecked a value for every item that has been
    // rendered.
    if (!json.has("checked")) {
      json.addProperty("checked", false);
    }
    App.debug(json.toString());
    holder.datapoint.setTextOn(name);
    holder.datapoint.setTextOff(name);
    holder.datapoint.setTag(json);
    // Restores the stored state on a recycled toggle rather than leaving the previous item's
    // state.
    holder.datapoint.setChecked(json.get("checked").getAsBoolean());
    return view;
  }

  public void onItemClicked(int position, JsonElement item, View v) {}
  
  public void onProgressEnd (String action) {
    // Re-enables Done once the request's progress ends.
    running = false;
    super.onProgressEnd(action);
  }

  static class ViewHolder {
    ToggleButton datapoint;
  }
  
  @Override
  protected String getScreenName() {
    return "Share Added Review Screen";
  }
}
