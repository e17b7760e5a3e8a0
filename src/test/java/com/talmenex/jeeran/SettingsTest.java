/*
 * Robolectric tests that drive the app's notification list, settings screens, reminder alarms,
 * home-screen widget and push services against the backend that BackendTestBase reaches. They use
 * its inherited helpers (signUp, logIn, call, waitFor, text) to set up server state. Each test
 * then opens real activities or services and checks the intents they start, the views they show or
 * the preferences and server records they leave. The static helpers open, started, bell and find
 * are shared with other tests. find consumes the queue of started activities, so later checks see
 * only what remains after it.
 */
package com.talmenex.jeeran;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.talmenex.jeeran.gcm.GCMNotificationIntentService;
import com.talmenex.jeeran.gcm.MyFireBaseInstanceIDService;
import com.talmenex.jeeran.view.JeeranWidgetProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

/** Notifications, settings, reminders, the widget and push. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest extends BackendTestBase {

    @Before
    public void forgetCachedFileProviderRoots() throws Exception {
        // FileProvider keeps its resolved path roots in a static map keyed by authority. Clearing
        // it makes each test resolve the images folder against its own files directory rather than
        // one cached by an earlier test.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // commit writes synchronously, so the onboarded flag is already stored when the first
        // activity of the test reads it.
        App.pref.edit().putBoolean("onboarded", true).commit();
    }

    /**
     * Starts the activity with an explicit intent to its own class; setup runs it through create,
     * start and resume and makes it visible.
     */
    static <T extends android.app.Activity> T open(Class<T> c) {
        return Robolectric.buildActivity(c, new Intent(App.app, c)).setup().get();
    }

    /**
     * Class name of the next activity the given one started. It throws a NullPointerException when
     * nothing was started.
     */
    static String started(android.app.Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * The bell is identified by the drawable resource its menu icon was inflated from, compared
     * below against the active and the plain notification icons.
     */
    static int bell(JActivity a) {
        return shadowOf(a.notificationIndicator.getIcon()).getCreatedFromResId();
    }

    @Test
    public void notificationsListTheirTextsOpenTheirTargetsAndSetTheBell() {
        int me = signUp("noteMe");
        int place = call("Place/addPlace", "place_name", "Note Cafe", "category_id", "6", "place_lat", "31.95",
                "place_long", "35.93").getAsJsonObject().get("place_id").getAsInt();
        int review = call("PlaceReview/addReview", "place_id", String.valueOf(place), "rate", "4", "content", "Nice")
                .getAsJsonObject().get("type").getAsInt();
        // The follow and vote calls run as noteFan, so each one leaves a notification for the
        // first user, who logs back in below.
        int fan = signUp("noteFan");
        call("User/follow", "target_user_id", String.valueOf(me));
        call("PlaceReview/vote", "review_id", String.valueOf(review));
        logIn(me);
        SettingsMainActivity s = open(SettingsMainActivity.class);
        // The bell turns active only once the unread notifications have loaded, so the tap below
        // finds it set.
        waitFor(() -> bell(s) == R.drawable.ic_notifications_active_white_24dp);
        s.onOptionsItemSelected(s.notificationIndicator);
        // The notifications screen is built from the intent the bell tap started, just as the
        // system would launch it.
        NotificationsActivity n = Robolectric.buildActivity(NotificationsActivity.class,
                shadowOf(s).getNextStartedActivity()).setup().get();
        waitFor(() -> n.adapter.getCount() == 2);
        ListView list = (ListView) n.findViewById(R.id.notifications);
        View follow = null, vote = null;
        // The order of the two rows is not fixed, so each row is told apart by its text. getView
        // with a null convertView inflates a fresh row.
        for (int k = 0; k < 2; k++) {
            View row = n.adapter.getView(k, null, list);
            if (text(row).contains("noteFan Tester is now following you on Jeeran."))
                follow = row;
            if (text(row).contains("noteFan Tester found your review on Note Cafe useful."))
                vote = row;
        }
        follow.performClick();
        // find skips any other started screens until the profile intent, whose user_id must be the
        // follower's.
        assertEquals(fan, find(n, ProfileActivity.class).getIntExtra("user_id", 0));
        vote.performClick();
        assertEquals(review, find(n, ReviewActivity.class).getIntExtra("review_id", 0));
        // all are read now; a push message lights the bell again
        waitFor(() -> bell(n) == R.drawable.ic_notifications_white_24dp);
        // An empty RemoteMessage is enough here; receiving any push message turns the bell back on
        // while the screen is open.
        Robolectric.buildService(GCMNotificationIntentService.class).create().get()
                .onMessageReceived(new RemoteMessage(new Bundle()));
        waitFor(() -> bell(n) == R.drawable.ic_notifications_active_white_24dp);
    }

    @Test
    public void notificationsRefreshFromTheFirstPageAndOpenAPlaceWithoutRating() {
        int me = signUp("pagedNoteMe");
        signUp("pagedNoteFan");
        // 21 follow and unfollow rounds leave 21 notifications, one more than the 20 a first page
        // shows.
        for (int i = 0; i < 21; i++) {
            call("User/follow", "target_user_id", String.valueOf(me));
            call("User/unfollow", "target_user_id", String.valueOf(me));
        }
        logIn(me);
        NotificationsActivity n = open(NotificationsActivity.class);
        waitFor(() -> n.adapter.getCount() == 20);
        ListView list = (ListView) n.findViewById(R.id.notifications);
        // With the first visible row at 0 and 21 of 21 rows visible, the end of the list is
        // reached. The idle scroll state that follows then loads the next page, giving 21 rows.
        n.onScroll(list, 0, 21, 21);
        n.onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> n.adapter.getCount() == 21);
        n.onOptionsItemSelected(n.notificationIndicator);
        // The count stays 21 until the refresh answers, so the test waits for a change and then
        // checks it went back to one page of 20.
        waitFor(() -> n.adapter.getCount() != 21);
        assertEquals(20, n.adapter.getCount());

        JsonObject place = new JsonObject(); // a place notification without "place_rating"
        place.addProperty("class", "place");
        place.addProperty("action_type", "approve");
        place.addProperty("ownership", "mine");
        place.addProperty("place_id", 4242);
        n.adapter.add(place);
        // The added object is row 20, right after the 20 loaded ones. Tapping it must open the
        // place by place_id even though it carries no rating.
        n.adapter.getView(20, null, list).performClick();
        assertEquals(4242, find(n, PlaceActivity.class).getIntExtra("id", 0));
    }

    @Test
    public void settingsHubOpensItsEntriesAndLogsOut() {
        signUp("hubUser");
        SettingsMainActivity s = open(SettingsMainActivity.class);
        // The version label only has to end with the version name, whatever text comes before it.
        assertTrue(((TextView) s.findViewById(R.id.appVersionTxtView)).getText().toString().endsWith("5.8"));
        s.findViewById(R.id.btnRateApp).performClick();
        assertEquals("market://details?id=com.talmenex.jeeran", shadowOf(s).getNextStartedActivity().getDataString());
        s.findViewById(R.id.settingsPreferencesTxtView).performClick();
        assertEquals(SettingsActivity.class.getName(), started(s));
        s.onInviteClicked(null);
        // The invite flow is started for a result with the activity's REQUEST_INVITE code, not as
        // a plain start.
        assertEquals(SettingsMainActivity.REQUEST_INVITE, shadowOf(s).getNextStartedActivityForResult().requestCode);
        s.onMeSettingsClicked(null);
        assertEquals(SettingsProfileActivity.class.getName(), started(s));
        s.onNotificationSettingsClicked(null);
        assertEquals(SettingsNotificationsActivity.class.getName(), started(s));
        // The logout entry shows only while signed in. Tapping it clears the login and sends the
        // user to the main screen.
        assertEquals(View.VISIBLE, s.findViewById(R.id.settingsLogoutTxtView).getVisibility());
        s.findViewById(R.id.settingsLogoutTxtView).performClick();
        assertFalse(App.getIsLoggedIn());
        assertEquals(MainActivity.class.getName(), started(s));
    }

    @Test
    public void notificationSwitchesAreLoadedAndSaved() {
        signUp("switchUser");
        // The server holds follow off before the screen opens, so an unchecked follow box proves
        // the settings were loaded from it.
        call("User/updateNotificationSettings", "vote", "1", "follow", "0", "friends", "1", "city", "1");
        SettingsNotificationsActivity a = open(SettingsNotificationsActivity.class);
        waitFor(() -> !a.followCbox.isChecked());
        assertTrue(a.votesCommentsCBox.isChecked());
        // One tap on the city box saves all switches. The wait checks city became 0, and the next
        // lines check that follow and vote kept their values.
        a.cityCBox.performClick();
        waitFor(() -> call("User/getNotificationSettings", "user_id", String.valueOf(App.getUserId()))
                .getAsJsonObject().getAsJsonObject("results").get("city").getAsInt() == 0);
        JsonObject r = call("User/getNotificationSettings").getAsJsonObject().getAsJsonObject("results");
        assertEquals(0, r.get("follow").getAsInt());
        assertEquals(1, r.get("vote").getAsInt());
        // The null argument makes the save get no reply, which must surface the action_failed
        // message on screen.
        a.onCheckBox(null); // no reply
        waitFor(() -> PlaceTest.screen(a).contains(a.getString(R.string.action_failed)));
    }

    @Test
    public void profileSettingsSaveCityBioAndPhoto() throws Exception {
        signUp("profUser");
        SettingsProfileActivity a = open(SettingsProfileActivity.class);
        TextView name = (TextView) a.findViewById(R.id.settingUserNameTxtView);
        waitFor(() -> name.getText().toString().equals("profUser Tester"));
        a.findViewById(R.id.settingProfileCity).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Choosing Dubai sets the label at once, and it is saved as city_id 7, as the wait further
        // down checks.
        d.findViewById(R.id.dubai).performClick();
        assertEquals("Dubai", ((TextView) a.findViewById(R.id.settingProfileCity)).getText().toString());
        EditText bio = (EditText) a.findViewById(R.id.SettingsAboutTxtView);
        bio.setText("short");
        a.findViewById(R.id.btnUpdateProfile).performClick();
        // A bio this short is refused in the form with an error on the field.
        assertEquals(a.getString(R.string.write_more_bio), bio.getError().toString());

        shadowOf(App.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage permission granted, the picture button creates an empty file under
        // files/images and starts a chooser. The test fills the first file there with a 400x300
        // blue JPEG, as a camera would.
        a.findViewById(R.id.btn_edit_picture).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        File dir = new File(App.app.getFilesDir(), "images");
        File shot = dir.listFiles()[0];
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        FileOutputStream out = new FileOutputStream(shot);
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // RESULT_OK with null data makes the screen read the file it created itself.
        shadowOf(a).receiveResult(chooser, android.app.Activity.RESULT_OK, null);
        // Quotes and an apostrophe must come back from the server unchanged, as the assertion
        // below checks.
        bio.setText("I love \"good\" food and it's fine");
        a.findViewById(R.id.btnUpdateProfile).performClick();
        waitFor(() -> SignInTest.profile(App.getUserId()).get("city_id").getAsInt() == 7);
        JsonObject p = SignInTest.profile(App.getUserId());
        assertEquals("I love \"good\" food and it's fine", p.get("about").getAsString());
        // The uploaded photo is served from a path containing /uploads/.
        assertTrue(p.get("avatar").getAsString().contains("/uploads/"));
    }

    @Test
    public void remindersAreScheduledShownAndDismissed() throws Exception {
        NotificationManager nm = (NotificationManager) App.app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) App.app.getSystemService(Context.ALARM_SERVICE));
        // checkBackgroundService schedules the repeating alarm whose next occurrence is fired
        // below.
        App.app.checkBackgroundService();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // a week without the app: the explore reminder shows and stays
        int old = (int) (System.currentTimeMillis() / 1000) - AlarmReceiver.WEEK - 60;
        App.pref.edit().putInt("last_seen_screen_at", old).putInt("reminder_notified_at", old).commit();
        alarms.fireAlarm(alarm);
        // Notification id 2 carries the explore reminder.
        waitFor(() -> shadowOf(nm).getNotification(2) != null);
        assertEquals(App.res.getString(R.string.explore_head), shadowOf(shadowOf(nm).getNotification(2)).getContentTitle());

        // a place called twice gets the "how was it" reminder; dismissing it resets the counter
        PlaceModel place = new PlaceModel();
        place.id = 987001;
        place.name_en = place.name_ar = "Called Grill";
        place.short_name = "called-grill";
        App.appDB.places.add(place);
        // Two recorded calls to the same place are what trigger the call reminder, which is posted
        // as notification id 1.
        App.appDB.places.recordCall(place.id);
        App.appDB.places.recordCall(place.id);
        // onReceive is called directly with an empty intent rather than through the alarm.
        new AlarmReceiver().onReceive(App.app, new Intent());
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals(App.res.getString(R.string.you_have_called, "Called Grill"), shadowOf(n).getContentText());
        // The delete intent is what fires when the user dismisses the notification; sending it
        // must reset call_counter to 0.
        n.deleteIntent.send();
        waitFor(() -> App.pref.getInt("call_counter", -1) == 0);
    }

    @Test
    public void widgetButtonsOpenTheMainScreenWithTheirAction() {
        signUp("widgetUser");
        AppWidgetManager m = AppWidgetManager.getInstance(App.app);
        // createWidget inflates R.layout.widget and runs the provider's update, so the buttons
        // carry their click intents.
        int id = shadowOf(m).createWidget(JeeranWidgetProvider.class, R.layout.widget);
        shadowOf(m).getViewFor(id).findViewById(R.id.layout_near).performClick();
        Intent near = shadowOf(App.app).getNextStartedActivity();
        assertEquals(JeeranWidgetProvider.ACTION_NEAR_CLICK, near.getAction());
        // MainActivity built from the widget intent forwards the near action to SearchActivity
        // with near set to true.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, near).setup().get();
        Intent search = find(main, SearchActivity.class);
        assertTrue(search.getBooleanExtra("near", false));
        shadowOf(m).getViewFor(id).findViewById(R.id.layout_hearts).performClick();
        // The second widget tap reaches the already open main screen through onNewIntent, which
        // opens the current user's hearts.
        main.onNewIntent(shadowOf(App.app).getNextStartedActivity());
        assertEquals(App.getUserId(), find(main, UserHeartsActivity.class).getIntExtra("id", 0));
    }

    /**
     * Drains started activities in order, dropping the ones of other classes, and returns the
     * first intent for c. It throws an AssertionError once the queue is empty.
     */
    static Intent find(android.app.Activity a, Class<?> c) {
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
            if (c.getName().equals(i.getComponent().getClassName()))
                return i;
        throw new AssertionError("not started: " + c);
    }

    @Test
    public void aRefreshedPushTokenIsRegistered() {
        signUp("tokenUser");
        // A refreshed token only starts RegistrationIntentService; the next lines run that service
        // by hand.
        Robolectric.buildService(MyFireBaseInstanceIDService.class).create().get().onTokenRefresh();
        Intent start = shadowOf(App.app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), start.getComponent().getClassName());
        // handleIntent runs the service's work on the test thread instead of a worker thread.
        Robolectric.buildIntentService(RegistrationIntentService.class, start).create().handleIntent();
        waitFor(() -> String.valueOf(App.getUserId()).equals(App.pref.getString("REGISTERED_USER_ID", null)));
    }
}
