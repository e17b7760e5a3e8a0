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
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The places a user has hearted (User/getHeartedPlaces), a page at a time as the list scrolls to
 * its end; a tap opens the place. Extra: id (the user).
 */
public class UserHeartsActivity extends JActivity implements JsonFragment, ListView.OnScrollListener {

    int user_id = -1;
    int page = 1;

    boolean moreIsNeeded = false;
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
        listFooterView = new TextView(this);
        listFooterView.setBackgroundColor(Color.GRAY);
        listFooterView.setHeight(20);
        listView.addFooterView(listFooterView);

        listView.setOnScrollListener(this);
        adapter = JUtils.attachAdaptedList(this, listView, R.layout.place_row, 0);

        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent.hasExtra("id")) {
            user_id = intent.getIntExtra("id", -1);
            if (App.lastProfile != null && App.lastProfile.id == user_id) {
                setTitle(App.lastProfile.name);
            }
            page = 1;
            getPage();
        } else {
            finish();
        }
    }

    private void getPage() {
        App.api.call("User/getHeartedPlaces", JUtils.hashMapBuilder(null,
                "target_user_id", String.valueOf(user_id),
                "page", String.valueOf(page)), null, this, "populatePlaces");
    }

    /**
     * The places come as "places" (as in User/getPlaces) or "results". A first page without them
     * closes the screen.
     */
    public void populatePlaces(JsonElement json) {
        JsonObject res = json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
        JsonElement places = res.has("places") ? res.get("places") : res.get("results");
        if (places == null || !places.isJsonArray()) {
            if (page <= 1) {
                finish();
            }
            return;
        }
        if (page <= 1) {
            adapter.clear();
        }
        adapter.addAll(places.getAsJsonArray().iterator());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.common, menu);
        setupMenu(menu);
        return true;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount == firstVisibleItem + visibleItemCount && totalItemCount > 2) {
            moreIsNeeded = true;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE && moreIsNeeded && !pendingMore) {
            pendingMore = true;
            moreIsNeeded = false;
            page += 1;
            getPage();
        }
    }

    @Override
    public View render(JsonArrayAdapter adapter, JsonElement item, int position, View v, ViewGroup parent) {
        UserPlacesActivity.ViewHolder holder;
        if (v == null) {
            v = adapter.inflater.inflate(R.layout.place_row, null, false);
            holder = new UserPlacesActivity.ViewHolder();
            holder.logo = (ImageView) v.findViewById(R.id.place_header);
            holder.name = (TextView) v.findViewById(R.id.name);
            holder.rating = (RatingBar) v.findViewById(R.id.rating);
            holder.stats = (TextView) v.findViewById(R.id.stats);
            holder.description = (TextView) v.findViewById(R.id.description);

            v.findViewById(R.id.price).setVisibility(View.GONE);
            v.findViewById(R.id.pointer).setVisibility(View.GONE);
            v.findViewById(R.id.distance).setVisibility(View.GONE);
            v.setTag(holder);
        } else {
            holder = (UserPlacesActivity.ViewHolder) v.getTag();
        }

        holder.logo.setImageResource(android.R.color.transparent);

        // A new model each time: App.lastPlace keeps the one of the tapped row.
        PlaceModel place = new PlaceModel();
        place.id = JUtils.jsonOptInt(item, "id", 0);
        place.logo = JUtils.jsonOptString(item, "img_uri", JUtils.jsonOptString(item, "img"));
        place.name_ar = JUtils.jsonOptString(item, "name_ar");
        place.name_en = JUtils.jsonOptString(item, "name_en");
        place.region_ar = JUtils.jsonOptString(item, "region_ar");
        place.region_en = JUtils.jsonOptString(item, "region_en");
        place.class_ar = JUtils.jsonOptString(item, "class_ar");
        place.class_en = JUtils.jsonOptString(item, "class_en");
        place.stat_hearts = JUtils.jsonOptInt(item, "stat_hearts", 0);
        place.stat_reviews = JUtils.jsonOptInt(item, "stat_reviews", 0);
        place.rating = Double.parseDouble(JUtils.jsonOptString(item, "stat_average_rating",
                JUtils.jsonOptString(item, "rating", "0")));
        place.is_hearted = App.getUserId() == user_id;
        holder.place = place;

        Glide.with(App.context).load(place.logo).dontAnimate().into(holder.logo);
        holder.name.setText(place.getName());
        holder.description.setText(getString(R.string.region_class, place.getRegion(), place.getKlass()));
        holder.stats.setText(getString(R.string.stats, place.stat_reviews, place.stat_hearts));
        holder.rating.setRating((float) place.rating);
        return v;
    }

    @Override
    public void onItemClicked(int pos, JsonElement item, View v) {
        UserPlacesActivity.ViewHolder holder = (UserPlacesActivity.ViewHolder) v.getTag();
        if (holder != null) {
            App.lastPlace = holder.place;
            AnalyticsLogger.log("Place", "PlaceOpen", "User Hearts");
            Intent intent = new Intent(App.app, PlaceActivity.class);
            intent.putExtra("id", holder.place.id);
            startActivity(intent);
        }
    }

    @Override
    protected String getScreenName() {
        return "User Hearts Screen";
    }

    @Override
    public void onProgressEnd(String method) {
        pendingMore = false;
        super.onProgressEnd(method);
    }
}
