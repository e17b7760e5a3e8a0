/*
 * Shows one user's places as a list that grows a page at a time, filled from the "User/getPlaces"
 * API call for the user id in the launching intent. handleIntent starts again at page 1, and
 * populatePlaces receives each response and fills the adapter. When a scroll ends at the bottom,
 * onScrollStateChanged asks for the next page. pendingMore stops another scroll request from
 * starting until onProgressEnd runs. render fills recycled rows through a ViewHolder that owns one
 * PlaceModel per row view, and a tap puts that model in App.lastPlace and opens PlaceActivity.
 */
package com.talmenex.jeeran;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class UserPlacesActivity extends JActivity implements JsonFragment, ListView.OnScrollListener {

    /**
     * Stays -1 until an intent carrying an "id" extra arrives, and is sent as target_user_id on
     * every page request.
     */
    int user_id = -1;
    /**
     * Last page requested; while it is 1, populatePlaces replaces the list instead of appending to
     * it.
     */
    int page = 1;
    // UserHeartsActivity lists the hearted places the same way
    String method = "User/getPlaces";

    /**
     * Set by onScroll when the bottom is reached, and consumed by onScrollStateChanged once the
     * list stops moving.
     */
    boolean moreIsNeeded = false;
    /**
     * True from a scroll-triggered page request until onProgressEnd, so repeated idle events
     * cannot fire overlapping requests.
     */
    boolean pendingMore = false;

    TextView listFooterView;

    public JsonArrayAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_places);
        setupToolbar();

        progress = findViewById(R.id.progress);

        ListView listView = (ListView) findViewById(R.id.places);
        // The field is null on a fresh instance, so the gray 20-pixel footer is added once per
        // activity.
        if (listFooterView == null) {
            listFooterView = new TextView(this);
            listFooterView.setBackgroundColor(Color.GRAY);
            listFooterView.setHeight(20);
            listView.addFooterView(listFooterView);
        }

        listView.setOnScrollListener(this);
        adapter = JUtils.attachAdaptedList(this, listView, R.layout.place_row, 0);

        // Handles the launch intent here; later intents delivered to this same instance come
        // through onNewIntent.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // An intent without "id" leaves the current user and list as they are.
        if (intent.hasExtra("id")) {
            user_id = intent.getIntExtra("id", -1);
            // Paging restarts so that the response replaces whatever list was showing.
            page = 1;
            App.api.call(method, JUtils.hashMapBuilder(null, "target_user_id", String.valueOf(user_id), "page", String.valueOf(page)), null, this, "populatePlaces");
        }
    }

    public void populatePlaces(JsonElement json) {
        App.debug("json: " + json);
        JsonObject res = json.getAsJsonObject();
        // A status other than "success" closes the screen rather than showing a partial list.
        if (! "success".equals(JUtils.jsonOptString(json, "status"))) {
            finish();
        } else {
            JsonArray places = res.get("places").getAsJsonArray();
            // For page 1, the list is cleared even when the response is empty, so an empty result
            // shows an empty list; for page 3 with zero places, nothing is removed or added.
            if (page <= 1) adapter.clear();
            if (page != 1 || places.size() != 0) adapter.addAll(places.iterator());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.common, menu);
        setupMenu(menu);
        return true;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The last visible row is the last item. For example, first 10 plus 5 visible equals a
        // total of 15, so the bottom is reached.
        boolean moreNeeded = (totalItemCount == firstVisibleItem + visibleItemCount);
        if (moreNeeded && totalItemCount > 2) {
            moreIsNeeded = true;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads only after the scroll settles; page is raised before the call so that
        // populatePlaces appends rather than clears.
        if (scrollState == SCROLL_STATE_IDLE && moreIsNeeded && ! pendingMore) {
            pendingMore = true;
            moreIsNeeded = false;
            page += 1;
            App.api.call(method, JUtils.hashMapBuilder(null, "target_user_id", String.valueOf(user_id), "page", String.valueOf(page)), null, this, "populatePlaces");
        }
    }

    @Override
    public View render(JsonArrayAdapter adapter, JsonElement item, int position, View v, ViewGroup parent) {
        ViewHolder holder;
        // A new row view builds its holder and hides the price, pointer and distance views once; a
        // recycled row gets its holder back from the tag.
        if (v == null) {
            v = adapter.inflater.inflate(R.layout.place_row, null, false);
            holder = new ViewHolder();
            holder.logo = (ImageView) v.findViewById(R.id.place_header);
            holder.name = (TextView) v.findViewById(R.id.name);
            holder.rating = (RatingBar) v.findViewById(R.id.rating);
            holder.stats = (TextView) v.findViewById(R.id.stats);
            holder.description = (TextView) v.findViewById(R.id.description);

            v.findViewById(R.id.price).setVisibility(View.GONE);
            v.findViewById(R.id.pointer).setVisibility(View.GONE);
            v.findViewById(R.id.distance).setVisibility(View.GONE);

            // One PlaceModel belongs to each row view and is overwritten on each render, so any
            // reference taken to it follows the row's later contents.
            holder.place = new PlaceModel();
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        // Blanks the old logo before Glide loads the new one, so a recycled row does not briefly
        // show the previous place's image.
        holder.logo.setImageResource(android.R.color.transparent);

        int place_id = JUtils.jsonOptInt(item, "id", 0);
        // is_fully_loaded is reset only when the row switches to a different place id;
        // re-rendering the same place keeps the flag.
        if (place_id != holder.place.id) holder.place.is_fully_loaded = false;
        holder.place.id = place_id;
        holder.place.logo = JUtils.jsonOptString(item, "img_uri");
        holder.place.name_ar = JUtils.jsonOptString(item, "name_ar");
        holder.place.name_en = JUtils.jsonOptString(item, "name_en");
        holder.place.region_ar = JUtils.jsonOptString(item, "region_ar");
        holder.place.region_en = JUtils.jsonOptString(item, "region_en");
        holder.place.class_ar = JUtils.jsonOptString(item, "class_ar");
        holder.place.class_en = JUtils.jsonOptString(item, "class_en");
        holder.place.stat_hearts = JUtils.jsonOptInt(item, "stat_hearts", 0);
        holder.place.stat_reviews = JUtils.jsonOptInt(item, "stat_reviews", 0);
        holder.place.rating = item.getAsJsonObject().get("stat_average_rating").getAsFloat();
        holder.place.is_hearted = JUtils.jsonOptInt(item, "is_hearted", 0) != 0;
        holder.place.featuredReview = null;

        Glide.with(App.context).load(holder.place.logo).dontAnimate().into(holder.logo);
        holder.name.setText(holder.place.getName());
        holder.description.setText(getString(R.string.region_class, holder.place.getRegion(), holder.place.getKlass()));
        holder.stats.setText(getString(R.string.stats, holder.place.stat_reviews, holder.place.stat_hearts));
        holder.rating.setRating((float)holder.place.rating);
        return  v;
    }

    @Override
    public void onItemClicked(int pos, JsonElement item, View v) {
        ViewHolder holder = (ViewHolder) v.getTag();
        if (holder != null) {
            // App.lastPlace shares the row's PlaceModel object instead of holding a copy of it.
            App.lastPlace = holder.place;
            AnalyticsLogger.log("Place", "PlaceOpen", "User Places");
            Intent intent = new Intent(App.app, PlaceActivity.class);
            intent.putExtra("id", holder.place.id);
            startActivity(intent);
        }
    }

    @Override
    protected String getScreenName() {
        return "User Places Screen";
    }

    @Override
    public void onProgressEnd(String method) {
        // Clears the guard after any call ends, so the next bottom scroll can request another
        // page.
        pendingMore = false;
        super.onProgressEnd(method);
    }

    static class ViewHolder {
        ImageView logo;
        TextView name;
        RatingBar rating;
        TextView stats;
        TextView description;
        PlaceModel place;
    }
}
