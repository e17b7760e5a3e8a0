/*
 * Shows the onboarding page that suggests users to follow. getUsers asks the server for trending
 * users in the preferred city, populatePlaces fills the list with a shuffled set that excludes the
 * signed-in user, and render binds each row with a follow toggle. Toggled users are kept in the
 * static followers map, which OnBoardingActivity counts and saveToDb turns into draft follows.
 * onNoCity lets the user choose a city, stores it as preferred_city and reloads. The static frag
 * field is how the activity reaches the live instance.
 */
package com.talmenex.jeeran;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class OnBoardingFollowersFragment extends Fragment implements JsonFragment, AbsListView.OnScrollListener {
    /**
     * Static so the picks outlive the fragment's views and can be read by OnBoardingActivity.
     * Keyed by user id, so following the same user twice keeps one entry.
     */
    public static HashMap<Integer, JsonObject> followers = new HashMap<>();
    public static boolean pendingMore = false;
    public static boolean moreIsNeeded = false;
    /**
     * Reassigned on every render call, so the click handling reads each row's holder from the
     * toggle's tag instead of from this field.
     */
    ViewHolder holder;
    /**
     * Set in onCreateView; OnBoardingActivity calls getUsers through it.
     */
    public static OnBoardingFollowersFragment frag = null;
    LayoutInflater inflater;
    public static View root = null;
    /**
     * Refilled with the dialog's views each time onNoCity runs; the apply button reads the spinner
     * through it.
     */
    public static SearchActivity.FilterHolder filterHolder = new SearchActivity.FilterHolder();
    public JsonArrayAdapter adapter;
    JsonArray jsonArray;
    JsonObject jsonReturn;
    int page = 1;
    ViewGroup container;
    static class ViewHolder {
        ToggleButton follow;
        int friend_user_id;
        JsonObject json;
        ImageView logo;
        TextView hot_user_follow_count;
        TextView hot_user_name;
        TextView hot_user_stat_reviews;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        this.container = container;
        this.inflater = inflater;
        root = inflater.inflate(R.layout.on_boarding_followers, container, false);
        ListView listView = (ListView) root.findViewById(R.id.followers);
        adapter = JUtils.attachAdaptedList(this, listView, R.layout.user_row, 0);
        listView.setOnScrollListener(this);
        // A new view always restarts at page 1, and populatePlaces handles only page 1. The list
        // is loaded by getUsers when the page is shown, so it follows the city chosen before.
        page = 1;
        frag = this;
        return root;
    }

    public void getUsers() {
        int cityId = App.pref.getInt("preferred_city",-1);
        // Asks for 20 rows of the current page, which is always 1 here.
        HashMap<String, String> getOpts = JUtils.hashMapBuilder(null, "page_rows", "20", "page", String.valueOf(page));
        if (cityId > -1)
            getOpts.put("city", App.citiesShortNames[cityId]);
        // The server's city ids follow the list order but skip 4 and 25; an unset city is Amman (1).
        cityId = cityId < 0 ? 1 : cityId + (cityId < 3 ? 1 : cityId < 23 ? 2 : 3);
        // For example, stored index 0 gives 1, 2 gives 3, 3 gives 5, 22 gives 24 and 23 gives 26.
        // The city short name above is still looked up with the stored index.
        getOpts.put("city_id", String.valueOf(cityId));
        getOpts.put("android", "1");
        getOpts.put("with_users", "1");
        // The reply is delivered to populatePlaces by name.
        App.api.call("City/getHotTrending", getOpts, null, this, "populatePlaces");

    }

    public void populatePlaces(JsonElement json) {
        if(page==1) {
            // Cleared before the reply is checked, so a reply without users leaves the list empty
            // rather than stale.
            adapter.clear();
            if (json.getAsJsonObject().has("results") && json.getAsJsonObject().get("results").getAsJsonObject().get("users") != null) {
                JsonArray users = json.getAsJsonObject().get("results").getAsJsonObject().get("users").getAsJsonArray();

                List<JsonElement> candidates = new ArrayList<JsonElement>();

                for (JsonElement user : users) {
                    // Compared against the signed-in user's id so that no one is offered to follow
                    // themselves.
                    if (user.getAsJsonObject().get("id").getAsInt() != App.getUserId()) {
                        candidates.add(user);
                    }
                }
                // Shuffled so the suggestions come in a different order on each load.
                Collections.shuffle(candidates);

                adapter.addAll(candidates.iterator());
            }
        }
    }


    public void onNoCity() {
        getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setIcon(R.drawable.ic_action_search)
                .setTitle(R.string.where_do_you_live);
        DialogInterface.OnClickListener onclick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (id == DialogInterface.BUTTON_POSITIVE) {
                    // The position indexes the spinner's list, which drops the first entry of
                    // cities_array; getUsers later uses this same position for the short name and
                    // the city id.
                    int cityId = filterHolder.locationEntry.getSelectedItemPosition();
                    App.pref.edit().putInt("preferred_city", cityId).commit();
                    getUsers();

                } else if (id == DialogInterface.BUTTON_NEUTRAL) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, 1);
                }
            }
        };
        builder.setPositiveButton(R.string.action_apply, onclick);
        builder.setNeutralButton(R.string.action_location_services, onclick);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_location, null);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        // Element 0 of cities_array is left out, so spinner position p shows element p+1.
        String[] cities = Arrays.copyOfRange(getResources().getStringArray(R.array.cities_array), 1, getResources().getStringArray(R.array.cities_array).length);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, cities);

        filterHolder.locationEntry = (Spinner) view.findViewById(R.id.locationEntry);
        filterHolder.bestMatch = (RadioButton) view.findViewById(R.id.bestMatch);
        filterHolder.nearest = (RadioButton) view.findViewById(R.id.nearest);

        filterHolder.locationEntry.setAdapter(adapter);

        // Tapping outside can't dismiss the dialog; the user has to press a button or go back.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

    }

    @Override
    public View render(JsonArrayAdapter adapter, JsonElement item, int position, View v, ViewGroup parent) {

        if (v == null) {
            v = adapter.inflater.inflate(R.layout.onboard_user_follow_row, null, false);
            holder = new ViewHolder();
            holder.follow = (ToggleButton) v.findViewById(R.id.hot_follow_me);
            // The toggle's tag carries its row's holder, so the click listener acts on whichever
            // user is currently bound to that row, even after the view is recycled.
            holder.follow.setTag(holder);
            holder.follow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ToggleButton toggle = (ToggleButton) view;
                    ViewHolder viewHolder = (ViewHolder) toggle.getTag();
                    if (toggle.isChecked()) {
                        App.debug("Follow_click::" + String.valueOf(viewHolder.friend_user_id));
                        App.debug("Follow_click::" + viewHolder.json.toString());
                        followers.put(viewHolder.friend_user_id, viewHolder.json);
                        AnalyticsLogger.log("User", "Followed", "On Boarding");

                    } else {
                        followers.remove(viewHolder.friend_user_id);
                    }

                    // Stored on the row's JSON so that when the row is rebound, render restores
                    // the toggle from to_be_followed.
                    viewHolder.json.addProperty("to_be_followed", toggle.isChecked() ? 1 : 0);
                }
            });

            holder.logo = (ImageView) v.findViewById(R.id.hot_user_img);
            holder.hot_user_name = (TextView) v.findViewById(R.id.hot_user_name);
            holder.hot_user_stat_reviews = (TextView) v.findViewById(R.id.hot_user_stat_reviews);
            holder.hot_user_follow_count = (TextView) v.findViewById(R.id.hot_user_follow_count);
            v.setTag(holder);


        } else {
            holder = (ViewHolder) v.getTag();
        }

        // Cleared first so a recycled row doesn't show the previous user's picture while the new
        // one loads.
        holder.logo.setImageResource(android.R.color.transparent);
        // Falls back to -1 when the item has no id.
        holder.friend_user_id = JUtils.jsonOptInt(item, "id", -1);
        holder.hot_user_name.setText(JUtils.jsonLocalOptString(item, "name"));
        // Checked if the JSON flag is set or the id is in followers. The second test covers a
        // reload that brings fresh JSON without the flag: user 7, followed and then fetched again,
        // still shows as checked. setChecked doesn't fire the click listener, so rebinding leaves
        // followers unchanged.
        holder.follow.setChecked(JUtils.jsonOptInt(item, "to_be_followed", 0) != 0 || followers.containsKey(holder.friend_user_id));
        holder.hot_user_stat_reviews.setText(getString(R.string.hot_user_stat_review, JUtils.jsonOptInt(item, "stat_reviews", 0)));
        holder.hot_user_follow_count.setText(getString(R.string.hot_new_user_follow, JUtils.jsonOptInt(item, "followers", 0)));
        holder.json = item.getAsJsonObject();

        Glide.with(getActivity()).load(JUtils.jsonOptString(item, "img"))
                .asBitmap().centerCrop().dontAnimate()
                .into(new BitmapImageViewTarget(holder.logo) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        // Wraps the loaded bitmap in a circular drawable so that avatars are drawn
                        // round.
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        getView().setImageDrawable(circularBitmapDrawable);
                    }
                });
        return v;
    }

    @Override
    public void onItemClicked(int i, JsonElement arg1, View arg2) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }
    /**
     * Static, so it can be called without a fragment instance; each followed id becomes one draft
     * follow.
     */
    public static void saveToDb() {
        for(Integer userId : followers.keySet()) {
            App.appDB.draftFollowers.markFollow(userId);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
