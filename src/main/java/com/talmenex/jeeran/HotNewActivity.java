/*
 * Shows a city's hot places in one list. They come from the dashboard's stored City/getHotTrending
 * reply when there is one; otherwise they are fetched, with the reply delivered to populatePlaces.
 * populatePlaces flattens the per-class place arrays into the adapter and sets the footer text.
 * render fills a reused place_row from one place object, and onItemClicked opens PlaceActivity
 * with the place id.
 */
package com.talmenex.jeeran;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.Map;

/**
 * Lists the hot places of a city (every class in City/getHotTrending's results); a tap opens the
 * place. Extras: city_id, selectedCityName.
 */
public class HotNewActivity extends JActivity implements JsonFragment {
    protected TextView listFooterView = null;
    public JsonArrayAdapter adapter;
    private ListView listView;

    static class ViewHolder {
        ImageView logo;
        TextView name;
        TextView description;
        TextView stats;
        TextView price;
        TextView distance;
        RatingBar rating;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hot_new);
        setupToolbar();
        progress = findViewById(R.id.progress);
        listView = (ListView) findViewById(R.id.hot_new_results);
        // A footer row 30 pixels high that carries the no-results message; it stays empty when
        // there are places.
        listFooterView = new TextView(this);
        listFooterView.setBackgroundColor(Color.LTGRAY);
        listFooterView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        listFooterView.setHeight(30);
        listView.addFooterView(listFooterView);
        adapter = JUtils.attachAdaptedList(this, listView, R.layout.place_row, 0);

        // -1 marks a missing city_id, and any id not above 0 is sent as city 1.
        int city_id = getIntent().getIntExtra("city_id", -1);
        String city_name = getIntent().getStringExtra("selectedCityName");
        // A missing city name leaves only the hot_new title.
        setTitle(getString(R.string.hot_new) + " " + (city_name == null ? "" : city_name));
        // The dashboard keeps the reply for the city it shows, so that one is reused.
        if (DashFragment.hotTrending != null) {
            populatePlaces(DashFragment.hotTrending);
        } else {
            HashMap<String, String> getOpts = JUtils.hashMapBuilder(null,
                    "page", "1",
                    "with_photos", "0", "with_reviews", "1", "with_videos", "0");
            getOpts.put("city_id", String.valueOf((city_id > 0) ? city_id : 1));
            getOpts.put("android", "1");
            getOpts.put("with_users", "0");
            App.api.call("City/getHotTrending", getOpts, null, this, "populatePlaces");
        }
    }

    /**
     * Callback of City/getHotTrending: the places of every class under results, class by class.
     */
    public void populatePlaces(JsonElement json) {
        // The list is cleared first, so a reply replaces the earlier rows instead of adding to
        // them.
        adapter.clear();
        JsonElement results = json.isJsonObject() ? json.getAsJsonObject().get("results") : null;
        if (results != null && results.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : results.getAsJsonObject().entrySet()) {
                // Each value under results is expected to be an object with a places array;
                // entries of any other shape are skipped, and places are appended in the order of
                // the reply's keys.
                JsonElement places = entry.getValue().isJsonObject() ? entry.getValue().getAsJsonObject().get("places") : null;
                if (places != null && places.isJsonArray()) {
                    adapter.addAll(places.getAsJsonArray().iterator());
                }
            }
        }
        if (adapter.getCount() == 0) {
            listFooterView.setText(R.string.no_results);
        } else {
            listFooterView.setText("");
        }
    }

    @Override
    public View render(JsonArrayAdapter adapter, JsonElement item, int position, View v, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when there is none to reuse; its views are looked up once and
        // kept in a ViewHolder on the row's tag.
        if (v == null) {
            v = adapter.inflater.inflate(R.layout.place_row, null, false);
            holder = new ViewHolder();
            holder.logo = (ImageView) v.findViewById(R.id.place_header);
            holder.name = (TextView) v.findViewById(R.id.name);
            holder.description = (TextView) v.findViewById(R.id.description);
            holder.stats = (TextView) v.findViewById(R.id.stats);
            holder.price = (TextView) v.findViewById(R.id.price);
            holder.distance = (TextView) v.findViewById(R.id.distance);
            holder.rating = (RatingBar) v.findViewById(R.id.rating);
            // The row's pointer is hidden in this list.
            v.findViewById(R.id.pointer).setVisibility(View.INVISIBLE);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        // Clearing the image first keeps a reused row from showing the previous place's logo while
        // Glide loads the new one.
        holder.logo.setImageResource(android.R.color.transparent);
        // DiskCacheStrategy.SOURCE keeps the downloaded original in Glide's disk cache.
        Glide.with(this).load(JUtils.jsonOptString(item, "img")).dontAnimate().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(holder.logo);
        holder.name.setText(JUtils.jsonLocalOptString(item, "name"));
        holder.description.setText(getString(R.string.region_class,
                JUtils.jsonLocalOptString(item, "region"), JUtils.jsonLocalOptString(item, "class")));
        holder.stats.setText(getString(R.string.stats,
                JUtils.jsonOptInt(item, "stat_reviews", 0), JUtils.jsonOptInt(item, "stat_hearts", 0)));
        // avg_price is clamped into 0..4 to index dollars: a value of 7 gives "$$$$", and a
        // negative or missing value gives the empty string.
        holder.price.setText(App.dollars[Math.max(0, Math.min(4, JUtils.jsonOptInt(item, "avg_price", 0)))]);
        // The distance is shown only when the place has one and a map point.
        String distance = JUtils.jsonOptString(item, "distance");
        if (distance.length() == 0 || "".equals(JUtils.jsonOptString(item, "lat"))) {
            // INVISIBLE keeps the distance's space, so rows line up whether or not a distance is
            // shown.
            holder.distance.setVisibility(View.INVISIBLE);
        } else {
            holder.distance.setVisibility(View.VISIBLE);
            holder.distance.setText(JUtils.fuzzyDistance(Float.parseFloat(distance)));
        }
        // A missing rating reads as "0" and shows no stars.
        holder.rating.setRating(Float.parseFloat(JUtils.jsonOptString(item, "stat_average_rating", "0")));
        return v;
    }

    @Override
    public void onItemClicked(int position, JsonElement item, View v) {
        AnalyticsLogger.log("Place", "PlaceOpen", "Hot New Places");
        Intent intent = new Intent(App.app, PlaceActivity.class);
        // A place without an id is opened with -1.
        intent.putExtra("id", JUtils.jsonOptInt(item, "id", -1));
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.common, menu);
        setupMenu(menu);
        return true;
    }

    @Override
    protected String getScreenName() {
        return "Hot New Places Screen";
    }
}
