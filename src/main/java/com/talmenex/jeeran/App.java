/*
 * Holds the app-wide state as static fields that Instance.onCreate fills when the process starts:
 * preferences, resources, the API and database controllers, the device id, the run count and
 * lookup arrays, so screens can read them without a Context. Login state lives in preferences
 * under PREF_USER_ID and PREF_LOGGED. requireLogin and the connect methods record a target in
 * pendingTarget, pendingCallback and pendingExtras and open a login screen; postLogin later takes
 * that record, clears it and runs the target if the login succeeded. getUserId and the login
 * methods read pref, so they depend on onCreate having set it.
 */
package com.talmenex.jeeran;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.SparseIntArray;

import com.bumptech.glide.request.target.ViewTarget;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talmenex.jeeran.activities.FacebookTwitterConnectActivity;
import com.talmenex.jeeran.controller.ApiController;
import com.talmenex.jeeran.controller.LocationController;
import com.talmenex.jeeran.model.db.AppDB;
import com.talmenex.jeeran.model.db.DBCache;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * The app's shared state: the objects the screens read (prefs, API, databases, location, reference
 * arrays), created by the Application App.Instance, plus the login state and the login helpers.
 */
public class App {
    /**
     * Stored as a string; getUserId parses it, and logout removes it together with the login flag.
     */
    public static final String PREF_USER_ID = "com.talmenex.jeeran.filter.userID";
    public static final String PREF_LOGGED = "com.talmenex.jeeran.filter.logged";
    static final String TAG = "com.talmenex.jeeran";
    static final String CHANNEL = "jeeran";

    public static Instance app;
    public static Context context;
    public static Resources res;
    public static SharedPreferences pref;
    public static ApiController api;
    public static AppDB appDB;
    public static DBCache dbCache;
    public static LocationController locationController;
    /**
     * Fallback for login dialogs and for starting screens when no Activity is passed; while it is
     * null, login shows no dialog and run and email start from the Application instead.
     */
    public static Activity activity;
    public static boolean isRunning;
    public static boolean isProduction;
    public static String ver = "";
    public static String lang = "en";
    public static String deviceId;
    public static int runCount;
    public static String firebaseRegId;
    public static TwitterLoginButton loginButton;
    public static boolean pendingPlusLogin, pendingPlusLogout, collectingPlusFriends, inviteFriendsJustShown;
    public static boolean addingPhoto, addingReview, suggestAddingPhoto;
    public static JsonArray jeeranFriends;
    public static PlaceModel lastPlace;
    public static JsonObject lastReview;
    public static JsonArray lastPlacePhotos;
    public static ProfileModel lastProfile;
    public static JsonElement classes;
    public static Set<String> pendingReviewRequest = new HashSet<>();

    /** Place class ids, aligned with R.array.classes_array minus its prompt. */
    public static int[] catIds = {6, 15, 17, 18, 1332};
    /** Question tag ids, aligned with R.array.question_tag_array minus its prompt; 105 is the primary tag. */
    public static int[] catQuestionIds = {105, 6, 15, 17, 18, 1332};
    /**
     * onCreate maps each id in catIds to the marker drawable.
     */
    public static SparseIntArray catHash = new SparseIntArray();
    public static SparseIntArray featureHash = new SparseIntArray();
    /** Short names of the cities, index = pref preferred_city = cities_array index - 1. */
    public static String[] citiesShortNames;
    public static String[] dollars = {"", "$", "$$", "$$$", "$$$$"};
    public static String[] prices = {"", "Cheap", "Moderate", "Expensive", "Very expensive"};

    /** What runs after a login that requireLogin or connect* asked for. */
    static Object pendingTarget;
    /**
     * Name of the method invoked on pendingTarget; it is null when the target is an activity
     * class.
     */
    static String pendingCallback;
    /**
     * Extras for an activity class target; connectFacebook and connectTwitter always reset it to
     * null.
     */
    static Bundle pendingExtras;

    public static class ProfileModel {
        public int id;
        public String name, avatar;
        public int stat_reviews, stat_photos, stat_places, stat_followers;
    }

    /**
     * The Application itself (android:name). It is nested because Context has an instance
     * getUserId() that the static App.getUserId() the screens call cannot hide.
     */
    public static class Instance extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            // Assigned first, because the lookups that follow read res and pref.
            app = this;
            context = getApplicationContext();
            res = getResources();
            pref = PreferenceManager.getDefaultSharedPreferences(this);
            // the screens keep their own tags on image views that Glide loads into (set once per process)
            try {
                ViewTarget.setTagId(R.id.glide_tag);
            } catch (IllegalArgumentException alreadySet) {
                debug("glide tag already set");
            }
            // Only a build without FLAG_DEBUGGABLE sets isProduction to true.
            isProduction = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
            // Any device language other than Arabic falls back to English.
            lang = "ar".equals(res.getConfiguration().locale.getLanguage()) ? "ar" : "en";
            try {
                // If the lookup fails, ver keeps its empty default.
                ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (Exception e) {
                debug("no version: " + e);
            }
            // Generated on the first run and kept in preferences, so later runs reuse the same id.
            deviceId = pref.getString("device_id", null);
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString();
                pref.edit().putString("device_id", deviceId).apply();
            }
            // Counts launches: the first launch stores 1, the next one 2.
            runCount = pref.getInt("run_count", 0) + 1;
            pref.edit().putInt("run_count", runCount).apply();

            // Entry 0 of cities_array is skipped; for example, an entry "New Town" at array index
            // 3 becomes "new-town" at index 2.
            String[] cities = res.getStringArray(R.array.cities_array);
            citiesShortNames = new String[cities.length - 1];
            for (int i = 1; i < cities.length; i++) {
                citiesShortNames[i - 1] = cities[i].toLowerCase(Locale.ENGLISH).replace(' ', '-');
            }
            for (int id : catIds) {
                catHash.put(id, R.drawable.marker);
            }

            api = new ApiController();
            appDB = new AppDB(this);
            dbCache = new DBCache(this);
            locationController = new LocationController();
            AnalyticsLogger.init(this);

        }

        /**
         * On Android O and later a notification needs a channel, and creating a channel again with
         * the same id leaves the existing one in place. The notification id doubles as the
         * PendingIntent request code, so each id keeps its own content and delete intents, and
         * FLAG_UPDATE_CURRENT replaces their extras when the same id is shown again.
         */
        public void showNotification(int id, String title, String text, Intent content, Intent delete) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                nm.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.app_name),
                        NotificationManager.IMPORTANCE_DEFAULT));
            }
            // Starting an activity from a notification, outside any task, requires
            // FLAG_ACTIVITY_NEW_TASK.
            content.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(this, id, content,
                            PendingIntent.FLAG_UPDATE_CURRENT | immutable()));
            if (delete != null) {
                b.setDeleteIntent(PendingIntent.getBroadcast(this, id, delete,
                        PendingIntent.FLAG_UPDATE_CURRENT | immutable()));
            }
            nm.notify(id, b.build());
        }

        public void clearNotification(int id) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(id);
        }

        /** Schedules AlarmReceiver twice a day, once per install. */
        public void checkBackgroundService() {
            Intent i = new Intent(this, AlarmReceiver.class);
            // FLAG_NO_CREATE returns null when no matching broadcast PendingIntent exists, so a
            // repeat call finds the earlier one and schedules nothing.
            if (PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_NO_CREATE | immutable()) != null) {
                return;
            }
            // HALF_DAY is multiplied as seconds. The first alarm fires one interval from now, and
            // RTC does not wake a sleeping device.
            long interval = AlarmReceiver.HALF_DAY * 1000L;
            ((AlarmManager) getSystemService(ALARM_SERVICE)).setInexactRepeating(AlarmManager.RTC,
                    System.currentTimeMillis() + interval, interval,
                    PendingIntent.getBroadcast(this, 0, i, immutable()));
        }
    }

    /**
     * A missing or non-numeric id, including the empty default, gives 0, which getIsLoggedIn
     * treats as logged out.
     */
    public static int getUserId() {
        try {
            return Integer.parseInt(pref.getString(PREF_USER_ID, ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean getIsLoggedIn() {
        // Both the flag and a positive id are needed, so a set flag with an id of 0 or below still
        // counts as logged out.
        return pref.getBoolean(PREF_LOGGED, false) && getUserId() > 0;
    }

    public static void requireLogin(Context c, Class<?> target) {
        requireLogin(c, target, (Bundle) null);
    }

    /** Starts the activity now when logged in, otherwise after a login. */
    public static void requireLogin(Context c, Class<?> target, Bundle extras) {
        login(c, target, null, extras, null);
    }

    /** Calls the public no-arg method cb on target now when logged in, otherwise after a login. */
    public static void requireLogin(Context c, Object target, String cb) {
        login(c, target, cb, null, null);
    }

    /** As above; onCancel runs on target when the user cancels the login. */
    public static void requireLogin(Context c, Object target, String cb, String onCancel) {
        login(c, target, cb, null, onCancel);
    }

    /**
     * When the user is logged in, the target runs at once. Otherwise the target is recorded before
     * any dialog is shown, so even when there is no activity to show the dialog on, a login
     * finished elsewhere still reaches the target through postLogin.
     */
    private static void login(Context c, final Object target, String cb, Bundle extras, final String onCancel) {
        if (getIsLoggedIn()) {
            run(c, target, cb, extras);
            return;
        }
        pendingTarget = target;
        pendingCallback = cb;
        pendingExtras = extras;
        // A non-Activity context falls back to App.activity; when there is neither, no dialog is
        // shown.
        final Activity a = c instanceof Activity ? (Activity) c : activity;
        if (a == null) {
            return;
        }
        // Shared by the cancel button and by back or outside taps, so every way of closing the
        // dialog without choosing drops the pending record and runs onCancel on the target.
        final Runnable cancel = new Runnable() {
            public void run() {
                pendingTarget = null;
                pendingCallback = null;
                pendingExtras = null;
                if (onCancel != null) JUtils.invoke(target, onCancel);
            }
        };
        String[] choices = {res.getString(R.string.title_facebook), res.getString(R.string.title_twitter),
                res.getString(R.string.title_google)};
        new AlertDialog.Builder(a)
                .setTitle(R.string.login_choose)
                .setItems(choices, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        // Choice 0 is Facebook, 1 is Twitter and 2 is Google; the Google login
                        // needs the dialog's activity to be a JActivity, and otherwise the tap
                        // does nothing.
                        if (which == 0) {
                            a.startActivity(new Intent(a, FacebookTwitterConnectActivity.class)
                                    .putExtra("facebook_login", JActivity.FB_FOR_LOGIN));
                        } else if (which == 1) {
                            a.startActivity(new Intent(a, TwitterActivity.class));
                        } else if (a instanceof JActivity) {
                            ((JActivity) a).loginGmail();
                        }
                    }
                })
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        cancel.run();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface d) {
                        cancel.run();
                    }
                })
                .show();
    }

    /** A Class target is started with its extras; any other target gets cb invoked. */
    private static void run(Context c, Object target, String cb, Bundle extras) {
        // An activity class is started; when no context is given, as from postLogin, App.activity
        // is used, or else the Application.
        if (target instanceof Class) {
            if (c == null) c = activity != null ? activity : app;
            Intent i = new Intent(c, (Class<?>) target);
            if (extras != null) i.putExtras(extras);
            // Starting from a non-Activity context such as the Application requires
            // FLAG_ACTIVITY_NEW_TASK.
            if (!(c instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(i);
        } else if (target != null && cb != null) {
            JUtils.invoke(target, cb);
        }
    }

    /** Called when a login or a social connection has completed. */
    public static void postLogin(boolean ok) {
        // The record is read and cleared before anything runs, so a second postLogin call finds
        // nothing to run.
        Object target = pendingTarget;
        String cb = pendingCallback;
        Bundle extras = pendingExtras;
        pendingTarget = null;
        pendingCallback = null;
        pendingExtras = null;
        // Drafts saved while logged out are sent once a user id exists and pending_post_login is
        // set; commit writes the cleared flag synchronously.
        if (getUserId() > 0 && pref.getBoolean("pending_post_login", false)) {
            appDB.draftHearts.submitPendingHearts();
            appDB.draftReviews.submitPendingReviews();
            appDB.draftFollowers.submitPendingFollows();
            pref.edit().putBoolean("pending_post_login", false).commit();
        }
        // After a failed login the recorded target is dropped without running.
        if (ok) {
            run(null, target, cb, extras);
        }
    }

    public static void logout() {
        // Clears the id, the login flag, the stored social ids and the picture in one synchronous
        // commit.
        pref.edit().remove(PREF_USER_ID).putBoolean(PREF_LOGGED, false)
                .remove(FacebookTwitterConnectActivity.PREF_FACEBOOK_ID).remove("twitter_id")
                .remove("google_plus_id").remove("user_img").remove("last_login_method").commit();
        pendingPlusLogout = true;
        // the dashboard's greeting belongs to the user who logged out
        DashFragment.savedJson = null;
        // The Facebook session is closed only while it still holds an access token.
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut();
        }
    }

    public static void connectFacebook(String source, Activity a, Object target, String cb) {
        AnalyticsLogger.log("User", "Connect Facebook", source);
        // Records the target as login does, so postLogin runs cb once the connection completes;
        // extras are cleared so those of an earlier activity target cannot carry over.
        pendingTarget = target;
        pendingCallback = cb;
        pendingExtras = null;
        a.startActivity(new Intent(a, FacebookTwitterConnectActivity.class)
                .putExtra("facebook_login", JActivity.FB_FOR_LOGIN));
    }

    public static void connectTwitter(String source, Activity a, Object target, String cb) {
        AnalyticsLogger.log("User", "Connect Twitter", source);
        pendingTarget = target;
        pendingCallback = cb;
        pendingExtras = null;
        a.startActivity(new Intent(a, TwitterActivity.class));
    }

    /** Keeps the resources in the app's language. */
    public static void fixLocale() {
        Configuration conf = res.getConfiguration();
        // Only the language is compared, so a region change alone does not trigger an update.
        if (!lang.equals(conf.locale.getLanguage())) {
            conf.locale = new Locale(lang);
            res.updateConfiguration(conf, res.getDisplayMetrics());
        }
    }

    private static int immutable() {
        // FLAG_IMMUTABLE exists from Android M onward; earlier versions get 0, which leaves the
        // other flags unchanged.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    }

    /** Asks for a rating in the store; once only, unless forced. */
    public static void offerRate(final Activity a, boolean once, boolean force) {
        // With force the dialog always shows; with once false it shows on every call; with once
        // true and no force it shows only until rate_offered has been set.
        if (!force && once && pref.getBoolean("rate_offered", false)) {
            return;
        }
        // The flag is stored before the dialog is shown, so the rating counts as offered even when
        // the user picks later.
        pref.edit().putBoolean("rate_offered", true).apply();
        new AlertDialog.Builder(a)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_body)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        track("Rate App Accepted");
                        a.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + a.getPackageName())));
                    }
                })
                .setNegativeButton(R.string.rate_later, null)
                .show();
    }

    public static void email(String to, String subject, String body, String chooserTitle) {
        // The recipient goes into both the mailto URI and EXTRA_EMAIL.
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_TEXT, body);
        Intent chooser = Intent.createChooser(i, chooserTitle);
        // Without a current activity the chooser starts from the Application, which needs
        // FLAG_ACTIVITY_NEW_TASK.
        Context c = activity != null ? activity : app;
        if (!(c instanceof Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(chooser);
    }

    public static void track(String event) {
        AnalyticsLogger.log("App", event, event);
    }

    public static void debug(String msg) {
        // String.valueOf logs a null message as "null".
        Log.d(TAG, String.valueOf(msg));
    }

    public static void debugOnScreen(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    /** Logs a long text in pieces, as the log cuts lines at about 4000 characters. */
    public static void debugLongInfo(String msg) {
        // A 9000-character message is logged as characters 0–3999, 4000–7999 and 8000–8999; an
        // empty message logs nothing.
        for (int i = 0; i < msg.length(); i += 4000) {
            Log.d(TAG, msg.substring(i, Math.min(msg.length(), i + 4000)));
        }
    }
}
