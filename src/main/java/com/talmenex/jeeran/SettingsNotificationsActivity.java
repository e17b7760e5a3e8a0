/*
 * Shows four notification switches, loads their saved values for the current user, and sends all
 * four back whenever any box is clicked. The boxes start checked and are unchecked only where the
 * server sends 0, so a missing value counts as on. Each click rebuilds vote, follow, friends and
 * city from the boxes' current states, so every update carries the full set. onCheckBox then
 * reports the outcome in a Snackbar anchored on the clicked box, which is kept in view.
 */
package com.talmenex.jeeran;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.CheckBox;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class SettingsNotificationsActivity extends JActivity {

    CheckBox votesCommentsCBox,followCbox,freindsActivitiesCBox,cityCBox;
    /**
     * 1 means a notification kind is on and 0 means off; these mirror the boxes after a load or a
     * click.
     */
    int vote,
            follow,
            friends,
            city;
    View view;
    int userID;

    /**
     * Static cache of the last settings reply, which getNotificationSettings uses instead of
     * asking the server.
     */
    public static JsonElement savedJson = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_notifications);
        setupToolbar();
        progress = findViewById(R.id.progress);

        votesCommentsCBox = (CheckBox) findViewById(R.id.votesCommentsCBox);
        followCbox = (CheckBox) findViewById(R.id.followCbox);
        freindsActivitiesCBox = (CheckBox) findViewById(R.id.freindsActivitiesCBox);
        cityCBox = (CheckBox) findViewById(R.id.cityCBox);
        votesCommentsCBox.setChecked(true);
        followCbox.setChecked(true);
        freindsActivitiesCBox.setChecked(true);
        cityCBox.setChecked(true);
        votesCommentsCBox.setOnClickListener(onClickListener);
        followCbox.setOnClickListener(onClickListener);
        freindsActivitiesCBox.setOnClickListener(onClickListener);
        cityCBox.setOnClickListener(onClickListener);

        userID = App.getUserId();

        // Clearing the cache makes getNotificationSettings ask the server rather than reuse a
        // reply loaded by an earlier screen.
        savedJson = null;
        getNotificationSettings();

    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            String str;
            view = v;

            // Every kind starts on and is switched off only if its box is now unchecked, so one
            // click sends all four values.
            vote = 1;
            follow =1;
            friends = 1;
            city = 1;

            if (!votesCommentsCBox.isChecked()){
                vote = 0;
                // Only the clicked box, when it was just unchecked, logs its text.
                str = ((CheckBox) findViewById(v.getId())).getText().toString();
                if (v == votesCommentsCBox) AnalyticsLogger.log("Notification", "TurnedOff", str);
            }

            if (!followCbox.isChecked()){
                str = ((CheckBox) findViewById(v.getId())).getText().toString();
                if (v == followCbox) AnalyticsLogger.log("Notification", "TurnedOff", str);
                follow = 0;
            }

            if (!freindsActivitiesCBox.isChecked()){
                str = ((CheckBox) findViewById(v.getId())).getText().toString();
                if (v == freindsActivitiesCBox) AnalyticsLogger.log("Notification", "TurnedOff", str);
                friends = 0;
            }

            if (!cityCBox.isChecked()){
                str = ((CheckBox) findViewById(v.getId())).getText().toString();
                if (v == cityCBox) AnalyticsLogger.log("Notification", "TurnedOff", str);
                city = 0;
            }


            update();

        }
    };

    private void getNotificationSettings(){

        // Without a cached reply the server is asked and populatResult handles the answer; with
        // one, the cached reply is used directly.
        if (savedJson == null) App.api.call("User/getNotificationSettings",
                JUtils.hashMapBuilder(null, "user_id", String.valueOf(userID)),
                null, this, "populatResult");
        else {

            JsonObject res = savedJson.getAsJsonObject();
            // A missing errno reads as -1, so only an explicit 0 counts as success.
            if (res != null && JUtils.jsonOptInt(res, "errno",-1) == 0) {
                populateSettings(res.get("results").getAsJsonObject());
            }

        }

        }



    public void populatResult(JsonElement json) {

        // The reply is cached even when it reports an error or is null.
        savedJson = json;
        if (json != null) {
            JsonObject res = json.getAsJsonObject();
            if (res != null && JUtils.jsonOptInt(res, "errno",-1) == 0) {
                App.debug("got settings::" + res.toString());
                populateSettings(res.get("results").getAsJsonObject());

            }
        }

    }

    private void populateSettings(JsonObject json) {

        App.debug("got settings::" + json.toString());


        // Missing keys default to 1, which matches the checked state the boxes start in.
        vote = JUtils.jsonOptInt(json,"vote",1);
        follow = JUtils.jsonOptInt(json,"follow",1);
        friends = JUtils.jsonOptInt(json,"friends",1);
        city = JUtils.jsonOptInt(json,"city",1);

        // Only zeros change a box, since all of them start checked.
        if (vote == 0) votesCommentsCBox.setChecked(false);
        if (follow == 0) followCbox.setChecked(false);
        if (friends == 0) freindsActivitiesCBox.setChecked(false);
        if (city == 0) cityCBox.setChecked(false);


    }

    private void update(){
        App.debug("Sending" + JUtils.hashMapBuilder(null, "vote", String.valueOf(vote),
                "follow", String.valueOf(follow), "friends", String.valueOf(friends), "city", String.valueOf(city)).toString());
        // Sends the four flags as strings. For example, vote off with the others on gives vote 0,
        // follow 1, friends 1 and city 1; onCheckBox gets the reply.
        App.api.call("User/updateNotificationSettings", JUtils.hashMapBuilder(null, "vote", String.valueOf(vote),
                        "follow", String.valueOf(follow), "friends", String.valueOf(friends), "city", String.valueOf(city)),
                this, "onCheckBox"
        );


    }

    public void onCheckBox(JsonElement json) {
        JsonObject res = json != null && json.isJsonObject() ? json.getAsJsonObject() : null;
        // Success needs errno 0 and a true "results"; anything else, no reply included, shows the
        // failure message.
        if (res != null && res.has("errno") && res.get("errno").getAsInt() == 0 &&
                res.has("results") && res.get("results").getAsBoolean()) {
            // view is the last clicked box, set in the click listener, so the Snackbar is anchored
            // there.
            Snackbar.make(view, R.string.action_done, Snackbar.LENGTH_SHORT).show();

        } else {
            Snackbar.make(view, R.string.action_failed, Snackbar.LENGTH_LONG
            ).show();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.setting, menu);
        setupMenu(menu);
        return true;
    }

    @Override
    public void onProgressEnd(String method) {
        super.onProgressEnd(method);

    }

    protected String getScreenName() {
        return "Notifications Settings Screen";
    }
}
