/*
 * Runs when the alarm fires and shows at most one notification. If the stored call count is at
 * least two and the place table returns a called place, it prompts for a review of that place and
 * stops. Otherwise it shows a reminder to explore nearby places, at most once a week and only
 * after a week without the screen being seen. All times are kept as seconds since the epoch in
 * preferences.
 */
package com.talmenex.jeeran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Durations in seconds; WEEK is 7 × 86400 = 604800.
     */
    static final int DAY = 86400;
    static final int HALF_DAY = 43200;
    static final int WEEK = 604800;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Seconds since the epoch, the same unit as the stored preference times.
        int now = (int) (System.currentTimeMillis() / 1000);
        App.debug(" ** call count " + App.pref.getInt("call_counter", 0));
        if (App.pref.getInt("call_counter", 0) >= 2) {
            PlaceModel place = App.appDB.places.getCalledPlace();
            App.debug(" ** checking for place");
            if (place != null) {
                App.debug(" ** got place :" + place.getName());
                Intent notificationIntent = new Intent(App.context, AddReviewActivity.class);
                notificationIntent.putExtra("place_id", place.id);
                notificationIntent.putExtra("class_id", place.class_id);
                notificationIntent.putExtra("from_notification", true);
                Intent deleteIntent = new Intent(App.context, DeleteCallNotificationReceiver.class);
                App.app.showNotification(1, App.res.getString(R.string.how_was_it), App.res.getString(R.string.you_have_called, place.getName()), notificationIntent, deleteIntent);
                // The notified time and the place's notified mark are stored, and the early return
                // stops the reminder from being shown on the same run.
                App.pref.edit().putInt("call_notified_at", now).commit();
                App.appDB.places.recordNotified(place.id);
                return;
            }
        }
        if (App.pref.getInt("last_seen_screen_at", 0) <= 0) {
            // With no recorded screen time, the reminder clock starts now. For example, with now =
            // 1,000,000 and both values set to it this way, now minus the reminder time is 0, so
            // no reminder shows until a week later.
            App.pref.edit().putInt("reminder_notified_at", now).commit();
        }
        // A reminder needs a week with the screen not seen and a week since the last reminder.
        if (now - App.pref.getInt("last_seen_screen_at", 0) > WEEK && now - App.pref.getInt("reminder_notified_at", 0) > WEEK) {
            Intent reminderIntent = new Intent(App.context, SearchActivity.class);
            reminderIntent.putExtra("near", true);
            reminderIntent.putExtra("q", "");
            reminderIntent.putExtra("from_notification", true);
            // Opens a nearby search with an empty query, and no delete action is given.
            App.app.showNotification(2, App.res.getString(R.string.explore_head), App.res.getString(R.string.explore_body), reminderIntent, null);
            App.pref.edit().putInt("reminder_notified_at", now).commit();
        }
    }
}
