/*
 * Shows a shuffled list of users taken from the city's hot-trending response, with a follow button
 * and a tap-through to the profile on each row. For a signed-in user, onCreate only requests
 * User/getFriends, and gotFriends then loads the hot list, so the friends array is set before
 * populatePlaces filters against it. Signed-out users go straight to the hot list with friends
 * left null. A cached DashFragment.hotTrending response replaces the City/getHotTrending request
 * when present. Following runs onUserFollowClicked, requireLogin, follow and onFollowDone, and
 * onFollowDone refetches friends, which rebuilds the list.
 */
package com.talmenex.jeeran;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Lists other users for the current city so the signed-in user can follow them. Friends from
 * User/getFriends are kept in the friends field and filtered out of the hot list.
 */
public class HotNewUserActivity extends JActivity implements JsonFragment,AbsListView.OnScrollListener {
    /**
     * Footer row under the list; populatePlaces writes the no-results text here when the first
     * page reports zero entries.
     */
    protected TextView listFooterView = null;
    /**
     * Stays null until gotFriends runs, so signed-out sessions never filter by friends; each entry
     * is matched through its user_id field.
     */
    JsonArray friends;
    /**
     * Sent as the page request parameter; populatePlaces only rebuilds the list while this equals
     * 1.
     */
    private int page = 1;
    /**
     * Request parameters for City/getHotTrending, rebuilt from the intent extras on each load by
     * onCreate or gotFriends.
     */
    HashMap<String, String> getOpts;
    public JsonArrayAdapter adapter;
    private ListView listView;
    /**
     * Views of one user_row, stored in the row's tag by render so findViewById runs only when a
     * row is first inflated.
     */
    static class ViewHolder {
        /**
         * User id parsed from the item's id field each time the row is bound.
         */
        int id;
        TextView hot_user_name;
        ImageView logo;
        TextView hot_user_stat_reviews;
        Button follow;
        TextView hot_user_follow_count;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hot_new);
        setupToolbar();
        progress = findViewById(R.id.progress);
        listView = (ListView)findViewById(R.id.hot_new_results);
        // Position shift 1 makes JUtils subtract one from every clicked list position before it
        // looks up the item.
        adapter = JUtils.attachAdaptedList(this, listView, R.layout.user_row,1);
        listView.setOnScrollListener(this);

        // The field starts null, so on a fresh activity the footer is created and added here
        // exactly once.
        if (listFooterView==null) {
            listFooterView = new TextView(getApplicationContext());
            listFooterView.setBackgroundColor(Color.LTGRAY);
            listFooterView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            // TextView.setHeight takes pixels, so the footer is 30 px tall at any screen density.
            listFooterView.setHeight(30);
            listView.addFooterView(listFooterView);
        }
        listFooterView.setText("");
        if(App.getIsLoggedIn())
        {
            // The hot list is not requested here; gotFriends requests it once friends arrive, so
            // the friend filter in populatePlaces has data.
            App.api.call("User/getFriends", JUtils.hashMapBuilder(null, "user_id", String.valueOf(App.getUserId()), "type", "android"), this, "gotFriends");
        }
        else
        {
            App.app.clearNotification(2);

            getOpts = JUtils.hashMapBuilder(null,
                    "page", String.valueOf(page),
                    "with_photos", "0", "with_reviews", "1", "with_videos", "0");
            // A missing extra yields -1, which the ternary below turns into city id 1.
            int city_id = getIntent().getIntExtra("city_id", -1);
            String city_name = getIntent().getStringExtra("selectedCityName");
            setTitle(R.string.hot_new_users);
            // The title is first set from the resource so that getTitle returns the localized text
            // before the city name is appended.
            String title = getTitle() + " " + city_name;
            setTitle(title);
            // Any id of 0 or below, such as the -1 default, is sent as "1".
            getOpts.put("city_id", String.valueOf((city_id > 0) ? city_id : 1));
            getOpts.put("android", "1");
            getOpts.put("with_users","1");
            // A cached hot-trending response skips the network call, and getOpts is then built but
            // not sent.
            if(DashFragment.hotTrending!=null)
            {
                populatePlaces(DashFragment.hotTrending);
            }
            else
            {
                App.api.call("City/getHotTrending", getOpts, null, this, "populatePlaces");
            }

        }
    }

    /**
     * Reads results.jeeran_friends from the response, then repeats onCreate's hot-list setup; if
     * either level of that path is absent, the chained lookups throw before the list loads.
     */
    public void gotFriends(JsonElement json)
    {
        App.debug("got " + json);
        JActivity.allUsers.clear();
        App.debugLongInfo(String.valueOf(json));
        friends = json.getAsJsonObject().get("results").getAsJsonObject().get("jeeran_friends").getAsJsonArray();
        App.app.clearNotification(2);

        getOpts = JUtils.hashMapBuilder(null,
                "page", String.valueOf(page),
                "with_photos", "0", "with_reviews", "1", "with_videos", "0");
        int city_id = getIntent().getIntExtra("city_id", -1);
        String city_name = getIntent().getStringExtra("selectedCityName");
        setTitle(R.string.hot_new_users);
        String title = getTitle() + " " + city_name;
        setTitle(title);
        getOpts.put("city_id", String.valueOf((city_id > 0) ? city_id : 1));
        getOpts.put("android", "1");
        getOpts.put("with_users","1");
        if(DashFragment.hotTrending!=null)
        {
            populatePlaces(DashFragment.hotTrending);
        }
        else
        {
            App.api.call("City/getHotTrending", getOpts, null, this, "populatePlaces");
        }
    }

    /**
     * Fills the adapter from results.users on the first page only: it keeps everyone but the
     * signed-in user, shuffles them and then removes anyone listed in friends.
     */
    public void populatePlaces(JsonElement json)
    {
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();

        if (page == 1) {
            JsonObject jo = json.getAsJsonObject();
            if (jo != null) {
                JsonElement info = jo.get("info");
                if (info != null) {
                    // A missing or non-numeric n counts as 0 and shows the no-results footer.
                    int n = JUtils.jsonOptInt(info, "n", 0);
                    if (n == 0) {
                        listFooterView.setText(R.string.no_results);
                    } else {
                        listFooterView.setText("");
                    }
                }
            }
            // Clearing first makes a reload after a follow replace the rows rather than append to
            // them.
            adapter.clear();
            if (json.getAsJsonObject().has("results")) {
                 if(json.getAsJsonObject().get("results").getAsJsonObject().get("users") != null)
                 {
                     JsonArray users = json.getAsJsonObject().get("results").getAsJsonObject().get("users").getAsJsonArray();
                     List<JsonElement> otherUsers = new ArrayList<JsonElement>();
                     for (JsonElement item:users) {

                         // Excludes the signed-in user by comparing each id with App.getUserId.
                         if (item.getAsJsonObject().get("id").getAsInt() != App.getUserId()) {
                             otherUsers.add(item);
                         }
                     }
                     // The order is random on every load, including the reload after each follow.
                     Collections.shuffle(otherUsers);
                     Iterator <JsonElement> it = otherUsers.iterator();
                     adapter.addAll(it);
                     // Drop users that are already friends, and the current user
                     for (JsonElement item:users) {
                         if (friends != null) {
                             for (JsonElement friend : friends) {
                                 if (item.getAsJsonObject().get("id").getAsInt() == friend.getAsJsonObject().get("user_id").getAsInt()) {
                                     adapter.remove(item);
                                 }
                                 if (item.getAsJsonObject().get("id").getAsInt() == App.getUserId()) {
                                     adapter.remove(item);
                                 }
                             }
                         }
                     }
                 }


            }
        }
    }
    /**
     * requireLogin calls back "follow" at once for a signed-in user, or after the sign-in flow;
     * the user to follow is kept in followItem until then.
     */
    public void onUserFollowClicked(View v, JsonElement item)
    {
        followItem = item;
        App.requireLogin(this, this, "follow");
    }
    JsonElement followItem;
    /**
     * No-argument overload for the requireLogin callback named "follow"; it uses the item stored
     * by onUserFollowClicked.
     */
    public void follow()
    {
        follow(followItem);
    }
    public void follow(JsonElement item)
    {
        // jsonLocalOptString tries id_ plus the language suffix before plain id, so a localized id
        // field would take precedence.
        App.debug("follow user_id=" + JUtils.jsonLocalOptString(item, "id"));
        AnalyticsLogger.log("User", "Follow", "Hot New User");
        // onFollowDone receives the response; the id is sent as a string under target_user_id.
        App.api.call("User/follow", JUtils.hashMapBuilder(null,
                        "target_user_id", String.valueOf(JUtils.jsonLocalOptString(item, "id"))
                ),
                null,
                this, "onFollowDone");
    }
    /**
     * Fetches the friends list again, which rebuilds the hot list without the newly followed user.
     * The non-null check replaces the friends list only when it exists, and gotFriends overwrites it
     * anyway.
     */
    public void onFollowDone(JsonElement json) {
        App.debug("follow: " + json);
        if (friends != null) {
            friends = new JsonArray();
        }
        App.api.call("User/getFriends", JUtils.hashMapBuilder(null, "user_id", String.valueOf(App.getUserId()), "type", "android"), this, "gotFriends");
        // Shown straight after the friends request is sent, before the refreshed list arrives.
        Snackbar.make(listView, R.string.followed, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Default form that offers the pick-city button.
     */
    public void onNoCity() {
        onNoCity(true);
    }

    public void onNoCity(boolean withCity) {
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The positive button only lets the dialog close; the neutral one opens
                        // the system location settings screen.
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                break;
                        }
                    }
                };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.location)
                .setTitle(R.string.title_location_proplem)
                .setMessage(R.string.body_location_proplem)
                .setNeutralButton(R.string.action_location_services, listener);
        // With withCity false, only the location-settings button remains.
        if (withCity) {
            builder.setPositiveButton(R.string.action_pick_city, listener);
        }
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onProgressStart(String method) {
        super.onProgressStart(method);
    }

    @Override
    public void onProgressEnd(String method) {
        super.onProgressEnd(method);
    }


    @Override
    public View render(JsonArrayAdapter adapter, JsonElement item, final int position, View v, ViewGroup parent) {
        final ViewHolder holder;

        // A null view means nothing can be recycled, so a row is inflated and its holder is
        // created; otherwise the holder comes from the tag.
        if (v == null) {
            v = adapter.inflater.inflate(R.layout.user_row, null, false);
            holder = new ViewHolder();
            holder.logo = (ImageView) v.findViewById(R.id.hot_user_img);
            holder.hot_user_name = (TextView) v.findViewById(R.id.hot_user_name);
            holder.hot_user_stat_reviews = (TextView) v.findViewById(R.id.hot_user_stat_reviews);
            holder.hot_user_follow_count = (TextView) v.findViewById(R.id.hot_user_follow_count);
            holder.follow = (Button) v.findViewById(R.id.hot_follow_me);
            v.setTag(holder);
        }
        else {
            holder = (ViewHolder)v.getTag();
        }

        // Clears the image so a recycled row does not show the previous user's photo while Glide
        // loads the new one.
        holder.logo.setImageResource(android.R.color.transparent);
        // Integer.parseInt throws NumberFormatException when the id is absent or not numeric.
        holder.id = Integer.parseInt(JUtils.jsonLocalOptString(item, "id"));
        holder.hot_user_name.setText(JUtils.jsonLocalOptString(item, "name"));
        // The review and follower counts default to 0 when the fields are missing.
        holder.hot_user_stat_reviews.setText(
                getString(R.string.hot_user_stat_review,
                        JUtils.jsonOptInt(item, "stat_reviews", 0)
                )
        );
        holder.hot_user_follow_count.setText(
                getString(R.string.hot_new_user_follow,
                        JUtils.jsonOptInt(item, "followers", 0)
                )
        );


        Glide.with(App.context)
                .load(JUtils.jsonOptString(item, "img"))
                .asBitmap()

                .centerCrop()
                .dontAnimate()
                .into(new BitmapImageViewTarget(holder.logo) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        holder.logo.setImageDrawable(circularBitmapDrawable);
                    }
                });
        // The listener is replaced on every bind, so it captures this row's current item and
        // position.
        holder.follow.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A signed-in user sees the row vanish before the request completes; for a
                        // signed-out user the row stays while the login flow runs, and follow only
                        // fires if that flow succeeds.
                        if(App.getIsLoggedIn()) {
                            adapter.remove(adapter.getItem(position));
                            adapter.notifyDataSetChanged();
                            onUserFollowClicked(v,item);
                        }
                        else
                        {
                            onUserFollowClicked(v, item);
                        }
                    }
                }
        );

        // Tapping anywhere on the row opens ProfileActivity, passing the user id as an int extra.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), ProfileActivity.class);
                intent.putExtra("user_id", Integer.parseInt(JUtils.jsonLocalOptString(item, "id")));
                startActivity(intent);
            }
        });
        return v;
    }

    @Override
    public void onItemClicked(int pos, JsonElement item, View v) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
    }

    @Override
    protected
    void onDestroy() {
        super.onDestroy();
        // Resets the two global App flags when this screen is destroyed.
        App.addingPhoto = false;
        App.addingReview = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the place menu and hands it to JActivity.setupMenu.
        getMenuInflater().inflate(R.menu.place, menu);
        setupMenu(menu);
        return true;
    }

    @Override
    protected
    String getScreenName() {
        return "Hot New Users Screen";
    }
}
