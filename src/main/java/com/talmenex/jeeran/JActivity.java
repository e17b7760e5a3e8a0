/*
 * Shared activity behavior for the app's screens: it keeps App.activity and App.isRunning pointed
 * at the foreground screen, wires Facebook, Twitter and Google sign-in, and receives server
 * replies by method name. Each App.api.call passes a receiver (this activity, or the static
 * toConnection) plus a callback name such as "gotUser", and that public method later gets the JSON
 * reply. onCreate must run first, because it builds the sign-in client, the Facebook trackers and
 * the Google API client that onStart, onResume, onStop and onDestroy use. Google login flows
 * through onActivityResult, onConnected and gotGooglePlusLogin. A signed-in user's visible Google+
 * people are uploaded through onResult and onAllPlusFriendsLoaded, and a successful upload blocks
 * the next one for seven days.
 */
package com.talmenex.jeeran;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginResult;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.bratedor.objectcache.CacheManager;
import com.bratedor.objectcache.DiskCache;
import com.talmenex.jeeran.activities.FacebookTwitterConnectActivity;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class JActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener, ResultCallback<People.LoadPeopleResult>{

    /**
     * The activity itself, used as the context for the please-wait dialog in showDialog.
     */
    protected Context mContext = this;
    /**
     * Receives the Twitter server replies in saveTwitterData; it is static because that method is
     * static, and each onCreate sets it to the newest activity.
     */
    static Context toConnection ;
    /**
     * Built by setUpApplicationCache on every onCreate; because it is static, each new activity
     * replaces the shared instance.
     */
    static CacheManager cacheManager;
    /**
     * Request code for the location permission prompt; onRequestPermissionsResult matches it to
     * decide whether to show the skip confirmation.
     */
    public static final int REQUEST_CODE_ASK_PERMISSIONS     = 123;
    public static final int REQ_CODE_ATTACH    = 555;
    public static final int REQ_CODE_STORAGE    = 666;
    /**
     * Request code for the GET_ACCOUNTS prompt that onConnected issues; a grant leads to
     * gPlusSignInPermissionGranted, and a refusal leads to a retry dialog.
     */
    public static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS    = 124;
    /**
     * Request code for resolution intents started by onConnectionFailed and resolveSignInError;
     * onActivityResult clears mIntentInProgress and connects again when the intent returns.
     */
    public static final int RC_SIGN_IN = 9005;
    /**
     * Request code for the GoogleSignInClient intent from loginGmail; its result supplies the
     * account that onConnected uses when the Plus API returns no person.
     */
    public static final int RC_GOOGLE_SIGN_IN = 9006;
    /**
     * Holds the add-friends dialog while it is on screen; the dialog's dismiss listener nulls it,
     * and onSaveInstanceState checks it.
     */
    private AlertDialog addFriendsDialog = null;
    private GoogleApiClient mGoogleApiClient;
    GoogleSignInClient mGoogleSignInClient;
    /**
     * True while a resolution intent is out, so onConnectionFailed never launches a second one on
     * top of it.
     */
    private boolean mIntentInProgress=false;

    private boolean mSignInClicked=false;

    private ConnectionResult mConnectionResult;
    /**
     * Optional view toggled by onProgressStart and onProgressEnd; while it is null, those calls
     * only log.
     */
    protected View progress = null;
    /**
     * Set by setupMenu; until then, updateNotifications makes no server call.
     */
    protected MenuItem notificationIndicator;

    /**
     * Account from the GoogleSignInClient flow, stored by onActivityResult; onConnected falls back
     * to it when Plus.PeopleApi returns no current person.
     */
    GoogleSignInAccount account;

    /**
     * Installs a callback on the shared Twitter login button. On success it reads the token and
     * secret from the active session and the id and name from the result, then passes them to
     * saveTwitterData. Because the method is static, the server reply goes to whichever activity
     * toConnection holds at that moment.
     */
    public static void callBackTwitter() {
        App.loginButton.setCallback(new com.twitter.sdk.android.core.Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
                TwitterAuthToken authToken = session.getAuthToken();
                String token = authToken.token;
                String secret = authToken.secret;
                long userID = result.data.getUserId();
                String userName = result.data.getUserName();
                saveTwitterData(token, secret, "" + userID, userName);
            }

            @Override
            public void failure(TwitterException exception) {
                Log.e("failure", "failure");
            }
        });
    }

    /**
     * Stores the credentials as pending, then either links Twitter to the logged-in account, with
     * the reply going to onConnected2, or logs in through Twitter, with the reply going to
     * gotUser. A user id of 0 or less counts as not logged in. Both calls send toConnection as the
     * receiver, so an onCreate must already have run.
     */
    static void saveTwitterData(String access_token, String token_secret, String twitter_id, String screen_name) {
        TwitterActivity.savePending(access_token, token_secret, twitter_id, screen_name);
        int user_id = App.getUserId();
        if (user_id > 0) {
            // already logged in: attach twitter to the current account
            App.api.call("User/addSocialConnection", JUtils.hashMapBuilder(null,
                    "user_id", String.valueOf(user_id),
                    "twitter_id", twitter_id,
                    "screen_name", screen_name,
                    "oauth_token", access_token,
                    "oauth_token_secret", token_secret,
                    "type", "twitter",
                    "mobile", "android"), toConnection, "onConnected2");
        } else {
            App.api.call("User/connectWithTwitter", JUtils.hashMapBuilder(null,
                    "oauth_token", access_token,
                    "oauth_token_secret", token_secret,
                    "mobile", "android",
                    "twitter_id", twitter_id,
                    "screen_name", screen_name), toConnection, "gotUser");
        }
    }

    /**
     * Reply to addSocialConnection. Any reply takes this path, and its content is only logged. The
     * pending Twitter data becomes current, the activity closes, and Twitter is recorded as the
     * last login method before postLogin runs.
     */
    public void onConnected2(JsonElement json) {
        App.debug(" ***** twitter: " + json);
        TwitterActivity.promotePending();
        finish();
        App.pref.edit().putString("last_login_method", "twitter").putBoolean("twitter_confirmed", true).commit();
        App.postLogin(true);
    }

    /**
     * Reply to connectWithTwitter. Only errno "0" can succeed: with a non-empty user_id the login
     * is stored, and with user "new_user" the signup screen opens. Every other reply, including
     * errno "0" with neither field, shows the failure toast. The pending data is promoted and the
     * activity finishes before any of these branches.
     */
    public void gotUser(JsonElement json) {
        TwitterActivity.promotePending();
        finish();
        App.debug("got user json: " + json.getAsJsonObject().toString());
        String errno = JUtils.jsonOptString(json, "errno");
        String user = JUtils.jsonOptString(json, "user");
        String user_id = JUtils.jsonOptString(json, "user_id");
        App.debug("errno [" + errno + "]");
        if ("0".equals(errno)) {
            if (user_id != null && user_id.length() > 0) {
                // A single editor collects all the prefs, so one commit writes the login state and
                // the optional linked ids together.
                SharedPreferences.Editor editor = App.pref.edit();
                editor.putString("last_login_method", "twitter")
                        .putBoolean("twitter_confirmed", true)
                        .putString("com.talmenex.jeeran.filter.userID", user_id)
                        .putString("user_img", JUtils.jsonOptString(json, "photo_uri"))
                        .putBoolean("com.talmenex.jeeran.filter.logged", true);
                String google_plus_id = JUtils.jsonOptString(json, "google_plus_id");
                String facebook_id = JUtils.jsonOptString(json, "facebook_id");
                // Null or empty linked ids are not written, so ids stored earlier stay as they
                // are.
                if (google_plus_id != null && google_plus_id.length() > 0) {
                    editor.putString("google_plus_id", google_plus_id);
                }
                if (facebook_id != null && facebook_id.length() > 0) {
                    editor.putString("com.talmenex.jeeran.filter.faceID", facebook_id);
                }
                editor.commit();
                App.postLogin(true);
                return;
            }
            if ("new_user".equals(user)) {
                // The Twitter credentials for the signup form are read from prefs rather than from
                // the reply; user_id and lastname are sent empty.
                Intent intent = new Intent(App.app, SingupActivity.class);
                intent.putExtra("type", "twitter");
                intent.putExtra("user_id", "");
                intent.putExtra("firstname", JUtils.jsonOptString(json, "user_name"));
                intent.putExtra("lastname", "");
                intent.putExtra("twitter_oauth_token", App.pref.getString("twitter_token", ""));
                intent.putExtra("twitter_oauth_token_secret", App.pref.getString("twitter_secret", ""));
                intent.putExtra("twitter_screen_name", App.pref.getString("twitter_screen_name", ""));
                intent.putExtra("twitter_twitter_id", App.pref.getString("twitter_id", ""));
                startActivity(intent);
                return;
            }
            App.debug("new case");
        }
        Toast.makeText(this, "Could not login", Toast.LENGTH_SHORT).show();
    }

    /**
     * Claims App.activity, then sets up, in order: the Google sign-in client, the Facebook SDK and
     * its trackers, the last-seen time, the action bar, the Google API client and the disk cache.
     * The trackers and the API client must exist before onStart and onResume run, because both use
     * them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Synchronizes on App.app, the same lock that onPause, onStop and onDestroy use, so
        // App.activity and App.isRunning change together.
        synchronized (App.app) {
            App.activity = this;
            App.isRunning = true;
        }
        App.fixLocale();
        super.onCreate(savedInstanceState);
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        // A null current token means the Facebook session ended, and that logs the user out of the
        // app.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                if (currentAccessToken != null) {
                    accessToken = AccessToken.getCurrentAccessToken();
                } else {
                    App.logout();
                }
            }
        };
        accessTokenTracker.startTracking();
        // Read once here because the tracker only reports later changes.
        accessToken = AccessToken.getCurrentAccessToken();
        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
            }
        };
        // Stored as whole seconds since the epoch, cast to int.
        App.pref.edit().putInt("last_seen_screen_at", (int) (System.currentTimeMillis() / 1000)).commit();
        setupActionBar();
        // Plus client used for the Google+ login and the friends sync; onConnected and
        // onConnectionFailed on this activity receive its callbacks.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .build();
        // A cache failure is only printed, and cacheManager keeps whatever an earlier activity
        // set, or null.
        try {
            setUpApplicationCache();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (savedInstanceState != null && savedInstanceState.getBoolean("addFriend")) {
            savedInstanceState.putBoolean("addFriend", false);
        }
        // Set last, so Twitter replies handled in saveTwitterData reach the newest activity.
        toConnection = this;
    }

    /**
     * Creates a disk cache capped at 10 * 1024 * 1024 = 10,485,760 bytes in the app's cache
     * directory; the folder name and the second DiskCache argument are both 122.
     */
    private void setUpApplicationCache() throws IOException {
        String cachePath = getApplicationContext().getCacheDir().getPath();
        File cacheFile = new File(cachePath + File.separator + "122");
        DiskCache diskCache = new DiskCache(cacheFile, 122, 10 * 1024 * 1024);
        cacheManager = CacheManager.getInstance(diskCache);
    }

    /**
     * Requests the indeterminate progress feature, which Android only accepts before content is
     * set, and configures the up arrow on every screen except MainActivity.
     */
    private void setupActionBar() {
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        if (!(this instanceof MainActivity) && getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(NavUtils.getParentActivityName(this) == null);
        }
    }

    /**
     * Takes back App.activity, restarts both Facebook trackers, refreshes the notification icon,
     * rechecks the background service and logs the screen under getScreenName.
     */
    @Override
    public void onResume() {
        synchronized (App.app) {
            App.activity = this;
            App.isRunning = true;
        }
        App.fixLocale();
        super.onResume();
        profileTracker.startTracking();
        accessTokenTracker.startTracking();
        AppEventsLogger.activateApp(this);
        updateNotifications();
        App.app.checkBackgroundService();
        AnalyticsLogger.logScreen(this, getScreenName());
    }

    /**
     * Screen name passed to AnalyticsLogger in onResume; it returns null at this level.
     */
    protected String getScreenName() {
        return null;
    }

    @Override
    public void onStart() {
        App.isRunning = true;
        super.onStart();
        // A logout requested while no activity could finish it is completed when an activity
        // starts.
        if (App.pendingPlusLogout) {
            plusLogout();
        }
        // onStop disconnects; a user logged in with a Google account connects again, which runs
        // the weekly friends sync
        if (App.getIsLoggedIn() && GoogleSignIn.getLastSignedInAccount(this) != null) {
            mGoogleApiClient.connect();
        }
        // Runs on every start, so a token or user change since the last start gets registered.
        firebaseToken();
    }

    /**
     * Uses the cached App.firebaseRegId, or asks FirebaseInstanceId when none is cached. It
     * registers only when a user id exists and the token or user differs from the last successful
     * registration. For example, a stored REGISTERED_USER_ID "5" with current user "7" triggers
     * registerUser even if the token is unchanged. A null token skips registration and leaves the
     * cache null, so the next start asks Firebase again.
     */
    private void firebaseToken() {
        String token;
        if (App.firebaseRegId == null) {
            token = FirebaseInstanceId.getInstance().getToken();
        } else {
            token = App.firebaseRegId;
        }
        App.firebaseRegId = token;
        String registeredToken = App.pref.getString("REGISTERED_FIREBASE_ID", null);
        String registeredUserId = App.pref.getString("REGISTERED_USER_ID", null);
        String userId = App.pref.getString("com.talmenex.jeeran.filter.userID", null);
        // register again when the token or the logged in user changed
        if (userId != null && !userId.isEmpty() && token != null
                && (registeredToken == null || !registeredToken.equals(token)
                || registeredUserId == null || !registeredUserId.equals(userId))) {
            registerUser(userId, token);
        }
    }

    /**
     * Sends user_id and fir_id in separate maps; onRegistered receives the reply.
     */
    private void registerUser(String userId, String token) {
        App.api.call("User/registerFirebase", JUtils.hashMapBuilder(null, "user_id", userId),
                JUtils.hashMapBuilder(null, "fir_id", token), this, "onRegistered");
    }

    /**
     * Registration is recorded only when the reply text contains "success", so any other reply
     * leads to another attempt on the next onStart. The values stored are App.firebaseRegId and
     * the user id as they are at reply time.
     */
    public void onRegistered(JsonElement json) {
        Log.e("registerUser", "" + json);
        if (json != null && json.toString().contains("success")) {
            App.pref.edit().putString("REGISTERED_FIREBASE_ID", App.firebaseRegId).apply();
            App.pref.edit().putString("REGISTERED_USER_ID", App.pref.getString("com.talmenex.jeeran.filter.userID", null)).apply();
        }
    }

    /**
     * Clears isRunning only if this activity is still App.activity, because a newer activity may
     * already have claimed it in its onCreate or onResume.
     */
    @Override
    public void onPause() {
        synchronized (App.app) {
            if (App.activity == this) {
                App.isRunning = false;
            }
        }
        super.onPause();
        // Each pause stops the profile tracker on a new thread.
        Thread t = new Thread() {
            @Override
            public void run() {
                profileTracker.stopTracking();
            }
        };
        t.start();
        AppEventsLogger.deactivateApp(this);
        App.app.checkBackgroundService();
    }

    /**
     * Also drops any pending Plus login and disconnects the Google client; onStart connects it
     * again for signed-in Google users.
     */
    @Override
    public void onStop() {
        synchronized (App.app) {
            // pendingPlusLogin is cleared even when another activity is current, so a login
            // started before the stop is not resumed by a later connect.
            App.pendingPlusLogin = false;
            if (App.activity == this) {
                App.isRunning = false;
            }
        }
        super.onStop();
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        Thread t = new Thread() {
            @Override
            public void run() {
                profileTracker.stopTracking();
            }
        };
        t.start();
    }

    /**
     * Stops both Facebook trackers, each on its own thread, and hands this activity to App.api.gc.
     */
    @Override
    protected void onDestroy() {
        synchronized (App.app) {
            if (App.activity == this) {
                App.isRunning = false;
            }
        }
        super.onDestroy();
        Thread t = new Thread() {
            @Override
            public void run() {
                accessTokenTracker.stopTracking();
            }
        };
        t.start();
        Thread t2 = new Thread() {
            @Override
            public void run() {
                profileTracker.stopTracking();
            }
        };
        t2.start();
        App.api.gc(this);
    }

    /**
     * Shows the progress view when one is set; otherwise it only logs.
     */
    public void onProgressStart(String method) {
        App.debug("progress started");
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
    }

    public void onProgressEnd(String method) {
        App.debug("progress done");
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
    }

    public void onApiError(String method) {
    }

    /**
     * Connects the search item's SearchView to this activity's searchable configuration, keeps the
     * notification item and requests the unread count at once. A menu without a search view skips
     * that part.
     */
    public void setupMenu(Menu menu) {
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }
        notificationIndicator = menu.findItem(R.id.action_notification);
        updateNotifications();
    }

    /**
     * Home goes to the declared parent when the manifest names one, and to MainActivity otherwise.
     * The default branch returns the superclass result, and the other branches return true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        App.debug(" ** menu clicked");
        switch (item.getItemId()) {
            case android.R.id.home:
                App.debug("home clicked");
                if (NavUtils.getParentActivityName(this) != null) {
                    NavUtils.navigateUpFromSameTask(this);
                    break;
                }
                NavUtils.navigateUpTo(this, new Intent(this, MainActivity.class));
                break;
            case R.id.action_notification:
                App.requireLogin(this, NotificationsActivity.class);
            default:
                handled = super.onOptionsItemSelected(item);
                break;
            case R.id.action_search:
                onSearchRequested();
                break;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsMainActivity.class));
                break;
        }
        return handled;
    }

    /**
     * Reply to getNotificationsCount. Only a JSON object with an "unread" key changes the icon,
     * and 0 is the fallback when the value can't be read.
     */
    public void gotNotificationCount(JsonElement json) {
        App.debug("got notif count:" + json);
        if (json != null && json.isJsonObject()) {
            JsonObject res = json.getAsJsonObject();
            if (res != null && res.has("unread")) {
                int n = JUtils.jsonOptInt(res, "unread", 0);
                setNotificationCount(n);
            }
        }
    }

    /**
     * Posted to the UI thread because menu icons can only change there.
     */
    public void setNotificationCount(final int n) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                trySetCount(n);
            }
        });
    }

    /**
     * Only two states exist: a count of 0 shows the plain bell, and any other count, negative
     * included, shows the active bell. Exceptions such as a null menu item are printed and
     * ignored.
     */
    private void trySetCount(int n) {
        try {
            notificationIndicator.setIcon(n == 0 ? R.drawable.ic_notifications_white_24dp
                    : R.drawable.ic_notifications_active_white_24dp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs a logged-in user (id above 0) and a menu item; the request carries an empty parameter
     * map.
     */
    public void updateNotifications() {
        if (App.getUserId() > 0 && notificationIndicator != null) {
            App.api.call("User/getNotificationsCount", new HashMap<String, String>(), this, "gotNotificationCount");
        }
    }

    /**
     * Starts the offered resolution only when none is already out. If sending fails, it clears the
     * flag and connects again. Results without a resolution are ignored.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        if (!mIntentInProgress && result.hasResolution()) {
            try {
                mIntentInProgress = true;
                if (result.getResolution() != null) {
                    startIntentSenderForResult(result.getResolution().getIntentSender(), RC_SIGN_IN, null, 0, 0, 0);
                }
            } catch (IntentSender.SendIntentException e) {
                mIntentInProgress = false;
                mGoogleApiClient.connect();
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        App.debug("google services disconnected");
    }

    /**
     * Confirms a refusal of location access. The negative button (yes_sure) just closes the
     * dialog, and the positive one asks for ACCESS_FINE_LOCATION again under
     * REQUEST_CODE_ASK_PERMISSIONS. Tapping outside does not close it.
     */
    protected void permssionConfirmSkip() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                if (id == DialogInterface.BUTTON_NEGATIVE) {
                    dialog.dismiss();
                } else {

                    ActivityCompat.requestPermissions(JActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            REQUEST_CODE_ASK_PERMISSIONS);

                }
            }
        };
        builder.setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.sure)
                .setMessage(R.string.permission_confirm_deny)

                .setNegativeButton(R.string.yes_sure, dialogClickListener)
                .setPositiveButton(R.string.permission_skip_reconsider, dialogClickListener);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Location: the confirm dialog appears only when access was refused and Android still allows a
     * rationale, so a refusal with "don't ask again" stays silent. Accounts: a grant resumes the
     * Google login, and a refusal offers a similar confirm-or-retry dialog for GET_ACCOUNTS.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // An empty grantResults, as from a cancelled request, counts as refused.
                if (!((grantResults.length > 0) && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    permssionConfirmSkip();
                }
                break;

            case MY_PERMISSIONS_REQUEST_READ_CONTACTS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                   gPlusSignInPermissionGranted();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            if (id == DialogInterface.BUTTON_NEGATIVE) {
                                dialog.dismiss();
                            } else {

                                ActivityCompat.requestPermissions(JActivity.this, new String[]{Manifest.permission.GET_ACCOUNTS},
                                        MY_PERMISSIONS_REQUEST_READ_CONTACTS);

                            }
                        }
                    };
                    builder.setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.sure)
                            .setMessage(R.string.google_plus_permission_confirm_deny)

                            .setNegativeButton(R.string.yes_sure, dialogClickListener)
                            .setPositiveButton(R.string.permission_skip_reconsider, dialogClickListener);
                    AlertDialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();


                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Runs after the Google client connects. Without GET_ACCOUNTS it only asks for the permission;
     * a grant reconnects, and then this runs again. With the permission, a pending login posts the
     * profile to googlePlusLogin. Otherwise a friends sync starts, but only if none is running and
     * the last successful one is over a week old.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        if (ActivityCompat.checkSelfPermission(JActivity.this, Manifest.permission.GET_ACCOUNTS) != PackageManager
                .PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                            .GET_ACCOUNTS},
                    MY_PERMISSIONS_REQUEST_READ_CONTACTS);
        }
        else{
            String gender = "";
        String email = Plus.AccountApi.getAccountName(mGoogleApiClient);
        Person person = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);

        App.debug("bundle=" + JUtils.toString(connectionHint));
        App.debug("email=" + email + ", pending=" + App.pendingPlusLogin + ", collecting friends=" + App.collectingPlusFriends);
        if (App.pendingPlusLogin) {
            App.pendingPlusLogin = false;
            if (person != null) {

                // A language that is set and differs from "en" is sent as "ar"; a null language is
                // sent as "en".
                String lang = (person.getLanguage() != null && !person.getLanguage().equals("en")) ? "ar" : "en";
                HashMap<String, String> post = JUtils.hashMapBuilder(null,
                        "email", email,
                        "name", person.getDisplayName(),
                        "lang", lang);
                if (person.getBirthday() != null) {
                    post.put("birthdate", person.getBirthday());
                }
                // A gender code of 2 sends no gender; 1 becomes "m", and any other value becomes
                // "f". The same letter is stored for the signup form.
                if (person.getGender() != 2) {
                    gender = person.getGender() == 1 ? "m" : "f";
                    post.put("gender", gender);
                }
                if (person.getImage() != null && person.getImage().getUrl() != null) {
                    post.put("avatar", person.getImage().getUrl());
                }

                // Saved before the request because gotGooglePlusLogin reads these prefs to prefill
                // the signup screen.
                App.pref.edit()
                        .putString("google_plus_id", person.getId())
                        .putString("google_plus_screen_name", person.getDisplayName())
                        .putString("google_plus_email", email)
                        .putString("google_plus_gender", gender)
                        .commit();
                App.api.call("User/googlePlusLogin", JUtils.hashMapBuilder(null,
                        "google_plus_id", person.getId()), post, this, "gotGooglePlusLogin");
            }
            else if(account!=null)
            {
                // Fallback for when the Plus API returns no person but the GoogleSignInClient flow
                // supplied an account. It carries no language, birthday or gender, so gender is
                // stored empty.
                HashMap<String, String> post = JUtils.hashMapBuilder(null,
                        "email", account.getEmail(),
                        "name", account.getDisplayName());

                if (account.getPhotoUrl() != null) {
                    post.put("avatar", account.getPhotoUrl().toString());
                }

                App.pref.edit()
                        .putString("google_plus_id", account.getId())
                        .putString("google_plus_screen_name", account.getDisplayName())
                        .putString("google_plus_email", account.getEmail())
                        .putString("google_plus_gender", "")
                        .commit();
                App.api.call("User/googlePlusLogin", JUtils.hashMapBuilder(null,
                        "google_plus_id", account.getId()), post, this, "gotGooglePlusLogin");

            }
        }

        else if(!App.collectingPlusFriends) {

            // sync_at is 0 when no sync has succeeded yet, and a week is 604,800 seconds. For
            // example, sync_at 1,000,000 and now 1,700,000 give a delta of 700,000, which is above
            // 604,800, so a sync starts.
            int sync_at = App.pref.getInt("google_plus_sync_at", 0);
            int week = 7 * 24 * 60 * 60;
            int now = (int) (System.currentTimeMillis() / 1000);

            App.debug(" ** sync_at=" + sync_at + ", now=" + now + ", delta=" + (now - sync_at));

            if (now - sync_at > week) {

                // request visible friends
                App.collectingPlusFriends = true;
                // Clearing the map means only this load's people are sent; collectingPlusFriends
                // blocks a second load until the reply or a failure clears it.
                plusFriends.clear();
                Plus.PeopleApi.loadVisible(mGoogleApiClient, null).setResultCallback(this);
            }
        }
    }

}

/**
 * Branches on the reply's "status". "login" stores the user and any linked ids, then runs
 * postLogin. "signup" stores the user as logged in and opens the signup screen, prefilled from the
 * Google prefs saved in onConnected. Anything else shows a failure snackbar.
 */
public void gotGooglePlusLogin (JsonElement json) {
    App.debug(" **** Google Plus Login: json " + json);
    String status = JUtils.jsonOptString(json, "status");
    App.debugOnScreen("status of google plus is:"+status);
    if ("login".equals(status)) {
        SharedPreferences.Editor editor = App.pref.edit();
        editor.putString("last_login_method", "google_plus")
                .putBoolean("google_plus_confirmed", true)
                .putString("com.talmenex.jeeran.filter.userID", JUtils.jsonOptString(json, "user_id"))
                .putBoolean("com.talmenex.jeeran.filter.logged", true);
        String twitter_id = JUtils.jsonOptString(json, "twitter_id");
        String facebook_id = JUtils.jsonOptString(json, "facebook_id");

        // Empty linked ids leave ids stored earlier unchanged.
        if (twitter_id.length() > 0) {
            editor.putString("twitter_id", twitter_id);
        }

        if (facebook_id.length() > 0) {
            editor.putString("com.talmenex.jeeran.filter.faceID", facebook_id);
        }

        editor.commit();

        App.postLogin(true);
    } else if ("signup".equals(status)) {
        App.pref.edit().putString("last_login_method", "google_plus")
                .putBoolean("google_plus_confirmed", true)
                .putString("com.talmenex.jeeran.filter.userID", JUtils.jsonOptString(json, "user_id"))
                .putBoolean("com.talmenex.jeeran.filter.logged", true)
                .commit();

        // Widens the stored one-letter gender for the form: "m" becomes "male", "f" becomes
        // "female", and any other value is passed as it is.
        String gender = App.pref.getString("google_plus_gender", "");
        if ("m".equals(gender)) {
            gender = "male";
        }
        else if ("f".equals(gender)) {
            gender = "female";
        }

        Intent intent = new Intent(App.app, SingupActivity.class);
        intent.putExtra("type", "google_plus");
        // The signup screen gets user_id as an int read straight from the reply, whereas the
        // Twitter signup path sends an empty string.
        intent.putExtra("user_id", json.getAsJsonObject().get("user_id").getAsInt());
        intent.putExtra("google_plus_id", App.pref.getString("google_plus_id", ""));
        intent.putExtra("firstname", App.pref.getString("google_plus_screen_name", ""));
        intent.putExtra("lastname", "");
        intent.putExtra("email", App.pref.getString("google_plus_email", ""));
        intent.putExtra("gender", gender);
        startActivity(intent);
    } else {
        Snackbar.make(findViewById(android.R.id.content), R.string.action_failed, Snackbar.LENGTH_SHORT).show();
    }
}





    /**
     * Routes results by request code: RC_SIGN_IN returns from a resolution intent,
     * RC_GOOGLE_SIGN_IN from loginGmail, and 140 from Twitter. All other codes go to the
     * superclass and then to the Facebook callback manager.
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {

        if (requestCode == RC_SIGN_IN) {
            mIntentInProgress = false;
            // Skips connect while a connection is already under way.
            if (!mGoogleApiClient.isConnecting()) {
                mGoogleApiClient.connect();
            }
        }
        else if(requestCode==RC_GOOGLE_SIGN_IN){
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
            try {
                // On success the account is kept and a login is marked pending; reconnect makes
                // onConnected run again with that account.
                account = task.getResult(ApiException.class);
                App.pendingPlusLogin = true;
                mGoogleApiClient.reconnect();
            } catch (ApiException e) {
                Log.w(TAG, "Google sign in failed", e);
                // Status code 8 opens the Google sign-in screen again; any other failure is only
                // logged.
                if(e.getStatusCode()==8){
                    loginGmail();
                }
            }

        } else if (requestCode == 140) {
            // Twitter login result. Pass the result to the loginButton.

            if (App.loginButton != null) {
                App.loginButton.onActivityResult(requestCode, responseCode, intent);
            }
        } else {
            super.onActivityResult(requestCode, responseCode, intent);
            callbackManager.onActivityResult(requestCode, responseCode, intent);

        }
    }

    /**
     * Marks a login pending, so the next onConnected posts the profile. When no connection is
     * under way, it resolves or connects; the "already connected" log line is the branch taken
     * while connecting.
     */
    public void gPlusSignInClicked() {
        App.pendingPlusLogin = true;
        if (!mGoogleApiClient.isConnecting()) {
            resolveSignInError();
        } else {
            App.debug("already connected");
        }
    }

    /**
     * Called once GET_ACCOUNTS is granted. The reconnect makes onConnected run again, now past the
     * permission check, with the login still pending.
     */
    public void gPlusSignInPermissionGranted(){
        App.pendingPlusLogin = true;

        mGoogleApiClient.reconnect();

    }

    // handle friends

    private HashMap<String, String> plusFriends = new HashMap<>();







    /**
     * Launches the resolution of mConnectionResult when it has one, and otherwise just connects. A
     * failed launch clears mIntentInProgress and connects.
     */
    private void resolveSignInError() {

        if (mConnectionResult != null && mConnectionResult.hasResolution()) {


            try {

                mIntentInProgress=true;
                if (mConnectionResult.getResolution() != null) {
                    startIntentSenderForResult(mConnectionResult.getResolution().getIntentSender(), RC_SIGN_IN, null, 0, 0, 0);
                }
            } catch (IntentSender.SendIntentException e) {
                mIntentInProgress = false;
                mGoogleApiClient.connect();
            }
        } else {
            mGoogleApiClient.connect();

        }


    }



    /**
     * Receives the result of loadVisible from onConnected. On success each person's id and name go
     * into plusFriends, where a repeated id keeps the last name, and the upload starts. The buffer
     * is closed in finally even if the upload throws. A failed status clears
     * collectingPlusFriends, so a later connect can retry.
     */
    @Override
    public void onResult(@NonNull People.LoadPeopleResult peopleData) {
        if (peopleData.getStatus().getStatusCode() == CommonStatusCodes.SUCCESS) {
            PersonBuffer personBuffer = peopleData.getPersonBuffer();
            try {
                for (Person person : personBuffer) {
                    plusFriends.put(person.getId(), person.getDisplayName());
                }
                onAllPlusFriendsLoaded();
            } finally {
                personBuffer.close();
            }
        } else {
            App.debug("Error requesting visible circles: " + peopleData.getStatus());
            App.collectingPlusFriends = false;
        }
    }

    /**
     * Posts each friend as a "friends[<id>]" field whose value is the name; for example, id 42
     * named A becomes friends[42]=A. Without a current person id, no request is made and the
     * collecting flag is cleared.
     */
    public void onAllPlusFriendsLoaded() {

        Person person = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);

        HashMap<String,String> post = new HashMap<>(plusFriends.size());
        for (Map.Entry<String, String> entry : plusFriends.entrySet()) {
            post.put("friends[" + entry.getKey() + "]", entry.getValue());
        }

        if (person != null && person.getId() != null) {
            App.api.call("User/updateGooglePlusFriends", JUtils.hashMapBuilder(null,
                    "google_plus_id", person.getId()), post, this, "onGooglePlusFriendsUpdated");
        } else
            App.collectingPlusFriends = false;
    }

    /**
     * Clears the collecting flag on any reply. Only a "success" status moves google_plus_sync_at
     * forward, so a failed upload is tried again on the next connect.
     */
    public void onGooglePlusFriendsUpdated(JsonElement json) {
        App.debug(" ** friends updated and got " + json);
        App.collectingPlusFriends = false;
        if (json != null && "success".equals(JUtils.jsonOptString(json, "status"))) {
            App.pref.edit().putInt("google_plus_sync_at", (int)(System.currentTimeMillis() / 1000)).commit();
        }
    }

    /**
     * Clears the Plus default account and cycles the connection only while connected; otherwise
     * App.pendingPlusLogout stays set, and the next onStart tries again. The GoogleSignInClient is
     * signed out in either case, and the result of that sign-out is ignored.
     */
    public void plusLogout() {
        App.debug("logging out of gplus");
        if (mGoogleApiClient.isConnected()) {
            Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
            mGoogleApiClient.disconnect();
            mGoogleApiClient.connect();
            App.pendingPlusLogout = false;
        }
        if (mGoogleSignInClient != null) {
            mGoogleSignInClient.signOut()
                    .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                        }
                    });
        }
    }

    /**
     * Receives Facebook results that onActivityResult forwards for request codes it does not
     * handle itself.
     */
    private CallbackManager callbackManager;
    private ProfileTracker profileTracker;
    private AccessTokenTracker accessTokenTracker;
    /**
     * Latest Facebook token, updated by the tracker set up in onCreate and by the login callback
     * below.
     */
    private AccessToken accessToken;
    /**
     * Login success stores the new token; cancel and error do nothing.
     */
    private FacebookCallback<LoginResult> callback = new FacebookCallback<LoginResult>() {

        @Override
        public void onSuccess(LoginResult loginResult) {
          accessToken=loginResult.getAccessToken();
            Profile.getCurrentProfile();
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onError(FacebookException e) {
        }

    };


    // ----------------------------------------------------------------------------------------
    // Mobile facebook login
    // ----------------------------------------------------------------------------------------

    public static final int FB_FOR_INVITE = 1;
    /**
     * Values for facebookSessionFor; FB_FOR_INVITE also serves as the request code in
     * facebookFindFriend.
     */
    public static final int FB_FOR_LOGIN = 2;

    /**
     * Static, so the value is shared across activities; 0 means no Facebook session purpose is
     * pending, and doInvite resets it to 0.
     */
    public static int facebookSessionFor = 0;

    /**
     * Facebook ids picked in the invite list; showAddFriends empties it, and
     * onInviteCheckboxClicked fills it.
     */
    public static HashSet<String> checkedUsers = new HashSet<>(); // checked or unchecked state
    public static HashSet<String> allUsers = new HashSet<>(); // all shown


    /**
     * Facebook id read from prefs when the invite button is pressed, or empty if none is stored.
     */
    public static String oldFacebookId = "";

    /**
     * Opens the connect screen in invite mode, passing FB_FOR_INVITE both as the extra and as the
     * request code.
     */
    public void facebookFindFriend(View view) {
        Intent intent = new Intent(App.app, FacebookTwitterConnectActivity.class);
        intent.putExtra("facebook_login", FB_FOR_INVITE);
        startActivityForResult(intent, FB_FOR_INVITE);

    }

    public void invitationMarked(JsonElement json) {
    }

    /**
     * Logs the count, then tells the server which Facebook ids have pending invitation requests;
     * ids is sent as a single string, and invitationMarked receives the reply.
     */
    public void markInviteDone(long count, String ids) {
        AnalyticsLogger.log("User", "Invite", "Facebook Request Sent", count);
        App.api.call("User/saveFriendPendingInvitationRequests", JUtils.hashMapBuilder(null, "friends_facebook_ids", ids), this, "invitationMarked");
    }

    /**
     * Clears the pending Facebook purpose, then shows the App Invite dialog only when the SDK
     * reports it can; otherwise nothing appears.
     */
    public void doInvite() {

        facebookSessionFor = 0; // no pending
        String appLinkUrl, previewImageUrl;

        appLinkUrl = "https://fb.me/YOUR_APP_LINK_ID";
        previewImageUrl = "http://i.imgur.com/dMdfYWm.jpg";

        if (AppInviteDialog.canShow()) {
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(appLinkUrl)
                    .setPreviewImageUrl(previewImageUrl)
                    .build();
            AppInviteDialog.show(this, content);
        }
    }

    /**
     * Acts only on the onboarding screen, where it marks onboarding done and closes the screen;
     * elsewhere it does nothing. The add-friends dialog calls it on every dismiss.
     */
    public void postOnBoarding() {
        if (this instanceof OnBoardingActivity) {
            App.pref.edit().putBoolean("onboarded", true)
                    .commit();
            finish();
        }
    }

    /**
     * Confirms skipping the invites. The negative button logs the skip and dismisses the
     * add-friends dialog, whose dismiss listener then runs postOnBoarding; the positive button
     * only closes this confirmation.
     */
    protected void inviteConfirmSkip() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                if (id == DialogInterface.BUTTON_NEGATIVE) {
                    AnalyticsLogger.log("User", "Invite", "Friend Invite Skip Clicked");
                    // The field is copied and cleared before the dismiss, and the null check
                    // covers a dialog that has already closed.
                    AlertDialog fb_dialog = addFriendsDialog;
                    addFriendsDialog = null;
                    if (fb_dialog != null) {
                        fb_dialog.dismiss();
                    }
                }
            }
        };
        builder.setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.sure)
                .setMessage(R.string.fb_confirm_skip_invite)
                .setNegativeButton(R.string.yes_sure, dialogClickListener)
                .setPositiveButton(R.string.fb_skip_reconsider, dialogClickListener);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Shows the add-friends dialog after clearing the pending flag and the earlier selections.
     * Facebook sign-in sets pending_add_friends back to true, closes the dialog and connects
     * Facebook. Invite records the current Facebook id and starts the invite. Skip asks for
     * confirmation, and the first friend image opens the followers list.
     */
    public void showAddFriends() {

        App.inviteFriendsJustShown = true;
        App.pref.edit().putBoolean("pending_add_friends", false).commit();
        checkedUsers.clear();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.add_friends)
                .setTitle(R.string.title_add_friends);

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.find_friends_frag, null);
        builder.setView(view);

        final AlertDialog dialog = builder.create();
        addFriendsDialog = dialog;
        // Runs however the dialog closes, including through the buttons below.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                addFriendsDialog = null;
                // the dialog's fragment goes with it, so that the dialog can be shown again
                Fragment f = getSupportFragmentManager().findFragmentById(R.id.find_friends_fragment);
                if (f != null)
                    getSupportFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
                postOnBoarding();
            }
        });


        View.OnClickListener onclick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();

                if (id == R.id.fb_signin) {
                    App.pref.edit().putBoolean("pending_add_friends", true).commit();
                    dialog.dismiss();
                    App.connectFacebook("add friend dialog", JActivity.this, null, null);
                } else if (id == R.id.invite) {
                    AnalyticsLogger.log("User", "Invite", "Friend Follow And Finish Clicked");
                    oldFacebookId = App.pref.getString("com.talmenex.jeeran.filter.faceID", "");
                    facebookSessionFor = FB_FOR_INVITE;
                    doInvite();
                    dialog.dismiss();

                } else if (id == R.id.skip) {
                    inviteConfirmSkip();
                }else if(id==R.id.friendImg1){
                    showFollowers();
                }
            }
        };

        // All four views share one listener, which switches on the clicked view's id.
        view.findViewById(R.id.skip).setOnClickListener(onclick);
        view.findViewById(R.id.invite).setOnClickListener(onclick);
        view.findViewById(R.id.fb_signin).setOnClickListener(onclick);
        view.findViewById(R.id.friendImg1).setOnClickListener(onclick);
        dialog.show();

    }
    public Toolbar toolbar;
    /**
     * For layouts that contain R.id.tool_bar: it makes the toolbar the action bar and sets the up
     * arrow the same way setupActionBar does.
     */
    public void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(NavUtils.getParentActivityName(this) == null);
        }
    }
    /**
     * Lists App.jeeranFriends in a dialog with round avatars and names; nothing is shown while
     * that list is null. Row views are reused through FriendRowHolder tags.
     */
    public void showFollowers(){
        if(App.jeeranFriends!=null){


            final LayoutInflater inflater = LayoutInflater.from(this);
            ListView view=new ListView(getApplicationContext());
            ArrayAdapter<JsonElement> adapter = new ArrayAdapter<JsonElement>(getApplicationContext(), R.layout.invite_friends_row) {

                @Override
                public View getView(int position, View view, ViewGroup parent) {

                    JsonElement json = getItem(position);
                    final FriendRowHolder holder;



                    // A new row hides its checked view and keeps its name and image views in a
                    // holder; a recycled row takes the holder back from its tag.
                    if (view == null) {
                        App.debug("#### inflating view");
                        view = inflater.inflate(R.layout.invite_friends_row, null, false);
                        view.findViewById(R.id.checked).setVisibility(View.GONE);
                        holder = new FriendRowHolder(JActivity.this);
                        holder.name = (TextView) view.findViewById(R.id.name);
                        holder.avatar = (ImageView) view.findViewById(R.id.img);
                        view.setTag(holder);
                    } else {
                        holder = (FriendRowHolder) view.getTag();
                    }
                    // The image is cropped to a circle, and rows without a URI show the person
                    // placeholder.
                    Glide.with(getApplicationContext())
                            .load(JUtils.jsonOptString(json, "uri"))
                            .asBitmap()
                            .centerCrop()
                            .fallback(R.drawable.person)
                            .dontAnimate()
                            .into(new BitmapImageViewTarget(holder.avatar) {
                                @Override
                                protected void setResource(Bitmap resource) {
                                    RoundedBitmapDrawable circularBitmapDrawable =
                                            RoundedBitmapDrawableFactory.create(getResources(), resource);
                                    circularBitmapDrawable.setCircular(true);
                                    holder.avatar.setImageDrawable(circularBitmapDrawable);
                                }
                            });
                    // The full name is "first_name last_name", shortened by JUtils.snippet with 16
                    // as the limit.
                    holder.name.setText(JUtils.snippet(JUtils.jsonOptString(json, "first_name") + " " + JUtils.jsonOptString(json, "last_name"), 16));

                    return view;
                }

            };

            view.setAdapter(adapter);
            // Rows are added after setAdapter, and each add notifies the list.
            for (JsonElement friend: App.jeeranFriends) {
                adapter.add(friend);
            }
            AlertDialog.Builder builder=new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.add_friends)
                    .setTitle(R.string.followers);
            builder.setView(view);
            // OK only closes the dialog; tapping outside does not.
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });


            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);

            dialog.show();

        }

    }


    /**
     * Toggle handler for invite rows; it expects a ToggleButton tagged with a
     * FindFriendsFragment.ViewHolder. Rows without a holder or with a pending invitation are
     * ignored. Otherwise the row's Facebook id is added when checked and removed when unchecked,
     * and the set ignores duplicates.
     */
    public void onInviteCheckboxClicked(View view) {
        boolean checked = ((ToggleButton) view).isChecked();
        FindFriendsFragment.ViewHolder holder = (FindFriendsFragment.ViewHolder) view.getTag();

        if (holder != null && !holder.pendingInvitation) {
            if (checked) {
                checkedUsers.add(holder.facebook_id);
            }
            else {
                checkedUsers.remove(holder.facebook_id);
            }
        }
    }


    /**
     * Writes "addFriend" only while the add-friends dialog is on screen; onCreate reads that key
     * back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (addFriendsDialog != null && addFriendsDialog.isShowing()) {
            outState.putBoolean("addFriend", true);
        }

    }

    /**
     * Starts the GoogleSignInClient flow; onActivityResult handles the result under
     * RC_GOOGLE_SIGN_IN.
     */
    public void loginGmail() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_GOOGLE_SIGN_IN);
    }

    ProgressDialog progressDialog;
    /**
     * Shows a please-wait dialog that the user cannot cancel; the field keeps it so it can be
     * closed later.
     */
    private void showDialog() {
        progressDialog = ProgressDialog.show(mContext, "", mContext.getString(R.string.please_wait), true);
        progressDialog.setCancelable(false);
    }

    /**
     * Log tag, used for the sign-in failure warning in onActivityResult.
     */
    public static final String TAG = JActivity.class.getSimpleName();


}
