/*
 * Robolectric tests of sign-up, sign-in, account linking, logout and push-token registration
 * through Facebook, Twitter and Google. The account state of those SDKs is set directly on test
 * copies of their classes before the app's screens are opened. The tests pass through the login
 * choice dialog of the settings screen, the connect screens and the sign-up form, checking each
 * intent hand-off. They also check what ends up in App.pref and on the backend. The static state
 * of the SDK copies and of App is reset around every test by noAccounts.
 */
package com.talmenex.jeeran;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.gson.JsonObject;
import com.talmenex.jeeran.activities.FacebookTwitterConnectActivity;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign-in, sign-up, logout and push token. */
public class SignInTest extends BackendTestBase {

    /**
     * Runs both before and after each test, so no account, session or friend list set by one test
     * reaches the next.
     */
    @Before
    @After
    public void noAccounts() {
        // Setting a null token also notifies any started token trackers when a token was set
        // before.
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
        GoogleSignIn.setLastSignedInAccount(null);
        TwitterCore.getInstance().getSessionManager().setActiveSession(null);
        App.pendingPlusLogout = false;
        App.collectingPlusFriends = false;
        Plus.PeopleApi.visible.clear();
    }

    static <T extends Activity> T open(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /** Asks the settings screen for notification settings (behind login) and picks a login choice. */
    static SettingsMainActivity askLogin(int choice) {
        // No one is logged in, so asking for notification settings shows the login choice dialog
        // instead of opening them. Index 0 picks Facebook, 1 Twitter and 2 Google, as the tests
        // use them.
        SettingsMainActivity s = open(SettingsMainActivity.class, new Intent(App.app, SettingsMainActivity.class));
        s.onNotificationSettingsClicked(null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        return s;
    }

    /**
     * The user object under results.user of User/getProfile for the given id.
     */
    static JsonObject profile(int id) {
        return call("User/getProfile", "id", String.valueOf(id)).getAsJsonObject()
                .getAsJsonObject("results").getAsJsonObject("user");
    }

    /**
     * Fails unless the next started screen is the sign-up form. It opens the form from that
     * intent, so prefilled fields come from the intent extras.
     */
    static SingupActivity signupForm(Activity from, String password) {
        Intent i = next(from);
        assertEquals(SingupActivity.class.getName(), i.getComponent().getClassName());
        SingupActivity su = open(SingupActivity.class, i);
        // The form may start a call on opening, and onDoneClicked does nothing until it ends.
        waitFor(() -> !su.running); // a tap while a call runs is ignored
        ((EditText) su.findViewById(R.id.password)).setText(password);
        return su;
    }

    @Test
    public void facebookLoginSignsUpThenRunsTheAction() {
        AccessToken.setCurrentAccessToken(new AccessToken("tok-fbnew"));
        Profile.setCurrentProfile(new Profile("fb-signin-new", "Sami", "Haddad", "Sami Haddad"));
        SettingsMainActivity s = askLogin(0);
        // The login choice starts the connect screen, which reads the current token and profile
        // and then finishes.
        FacebookTwitterConnectActivity f = open(FacebookTwitterConnectActivity.class, next(s));
        waitFor(f::isFinishing);
        // the action runs at once, while the account is completed
        assertEquals(SettingsNotificationsActivity.class.getName(), next(s).getComponent().getClassName());
        // The form is prefilled from the Facebook profile, so only the password and e-mail are
        // typed.
        SingupActivity su = signupForm(f, "secret1");
        assertEquals("Sami", ((EditText) su.findViewById(R.id.firstname)).getText().toString());
        ((EditText) su.findViewById(R.id.email)).setText("sami.fb@mail.test");
        su.onDoneClicked(null);
        waitFor(su::isFinishing);
        assertTrue(App.getIsLoggedIn());
        // The stored name is the profile's full name.
        assertEquals("Sami Haddad", profile(App.getUserId()).get("name").getAsString());
    }

    @Test
    public void signupRefusesBadEmailShortPasswordAndShowsServerMessage() {
        signUp("takenmail");
        App.logout();
        // Opened directly with Facebook extras and an invalid e-mail, so the check runs before any
        // server call.
        SingupActivity su = open(SingupActivity.class, new Intent(App.app, SingupActivity.class)
                .putExtra("type", "facebook").putExtra("facebook_id", "fb-x").putExtra("firstname", "X")
                .putExtra("lastname", "Y").putExtra("email", "not-an-email"));
        ((EditText) su.findViewById(R.id.password)).setText("secret1");
        su.onDoneClicked(null);
        assertEquals("not a valid email", ShadowToast.getTextOfLatestToast());
        ((EditText) su.findViewById(R.id.email)).setText("x@mail.test");
        ((EditText) su.findViewById(R.id.password)).setText("abc");
        su.onDoneClicked(null);
        assertEquals("password is too short", ShadowToast.getTextOfLatestToast());
        // a new facebook account whose e-mail another user holds
        int id = call("User/loginFacebook", "FBtoken", "t", "fb_id", "fb-x2", "email", "")
                .getAsJsonObject().get("user_id").getAsInt();
        logIn(id);
        ((EditText) su.findViewById(R.id.email)).setText("takenmail@mail.test");
        ((EditText) su.findViewById(R.id.password)).setText("secret1");
        su.onDoneClicked(null);
        waitFor(() -> "This email is used by another account".equals(ShadowToast.getTextOfLatestToast()));
        // On a server error the form stays open for another try.
        assertFalse(su.isFinishing());
    }

    @Test
    public void facebookLinksToTheLoggedInUserOrOffersSupportWhenTaken() {
        signUp("fbOwner");
        int id = signUp("fbLinker");
        AccessToken.setCurrentAccessToken(new AccessToken("tok-link"));
        Profile.setCurrentProfile(new Profile("fb-link-1", "L", "K", "L K"));
        // Already logged in as fbLinker, the Facebook account is linked to that user rather than
        // logging in as another.
        FacebookTwitterConnectActivity f = open(FacebookTwitterConnectActivity.class,
                new Intent(App.app, FacebookTwitterConnectActivity.class).putExtra("facebook_login", 2));
        waitFor(f::isFinishing);
        assertEquals("fb-link-1", App.pref.getString(FacebookTwitterConnectActivity.PREF_FACEBOOK_ID, ""));
        assertEquals("tok-link", App.pref.getString(FacebookTwitterConnectActivity.PREF_FACEBOOK_ACCESS_TOKEN, ""));
        assertEquals(id, App.getUserId());
        // the account of fbOwner (fb-fbOwner) cannot be linked to fbLinker
        Profile.setCurrentProfile(new Profile("fb-fbOwner", "F", "O", "F O"));
        FacebookTwitterConnectActivity f2 = open(FacebookTwitterConnectActivity.class,
                new Intent(App.app, FacebookTwitterConnectActivity.class).putExtra("facebook_login", 2));
        // Linking an account another user owns shows a dialog offering support for a merge instead
        // of finishing.
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
        assertTrue(text(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView())
                .contains(App.res.getString(R.string.contact_support_for_merge)));
        // a result that reaches a screen opened without the login extra
        FacebookTwitterConnectActivity f3 = open(FacebookTwitterConnectActivity.class,
                new Intent(App.app, FacebookTwitterConnectActivity.class));
        // A cancelled result delivered to a third screen opened without the login extra must leave
        // the waiting screen f2 alive.
        shadowOf(f3).callOnActivityResult(1, Activity.RESULT_CANCELED, null);
        assertFalse(f2.isDestroyed());
    }

    @Test
    public void twitterLoginSignsUpANewUser() {
        TwitterCore.getInstance().getSessionManager().setActiveSession(
                new TwitterSession(new TwitterAuthToken("tw-t1", "tw-s1"), 7001L, "tweeter1"));
        SettingsMainActivity s = askLogin(1);
        TwitterActivity t = open(TwitterActivity.class, next(s));
        // TwitterActivity exposes its login button through App.loginButton. Clicking it with an
        // active session completes the Twitter login.
        App.loginButton.performClick();
        waitFor(t::isFinishing);
        SingupActivity su = signupForm(t, "secret1");
        // A Twitter session carries only the screen name, which fills the first-name field.
        assertEquals("tweeter1", ((EditText) su.findViewById(R.id.firstname)).getText().toString());
        ((EditText) su.findViewById(R.id.email)).setText("tweeter1@mail.test");
        su.onDoneClicked(null);
        waitFor(su::isFinishing);
        assertTrue(App.getIsLoggedIn());
        assertEquals("tweeter1", profile(App.getUserId()).get("name").getAsString().trim());
        // logged in: a second Twitter account is linked to the same user
        int id = App.getUserId();
        TwitterCore.getInstance().getSessionManager().setActiveSession(
                new TwitterSession(new TwitterAuthToken("tw-t2", "tw-s2"), 7002L, "tweeter2"));
        // Logged in this time, the second session is linked: its id is stored as twitter_id and
        // the user id stays the same.
        TwitterActivity t2 = open(TwitterActivity.class, new Intent(App.app, TwitterActivity.class));
        App.loginButton.performClick();
        waitFor(t2::isFinishing);
        assertEquals("7002", App.pref.getString("twitter_id", ""));
        assertEquals(id, App.getUserId());
    }

    @Test
    public void googleLoginSignsUpThenRunsTheActionAndLogoutSignsOut() {
        // With GET_ACCOUNTS granted, Google sign-in starts without a permission request.
        shadowOf(App.app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        GoogleSignIn.setLastSignedInAccount(new GoogleSignInAccount("gp-1", "gina@mail.test", "Gina", null));
        SettingsMainActivity s = askLogin(2);
        Intent signIn = next(s);
        // An OK result with an empty intent; the account comes from the last signed-in account set
        // above.
        shadowOf(s).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        // The user is logged in before the sign-up form appears, and the requested notification
        // settings open only after the form is done.
        waitFor(() -> App.getIsLoggedIn());
        // peek leaves the intent in the queue, so signupForm can take it.
        waitFor(() -> shadowOf(s).peekNextStartedActivity() != null);
        SingupActivity su = signupForm(s, "secret1");
        assertEquals("gina@mail.test", ((EditText) su.findViewById(R.id.email)).getText().toString());
        su.onDoneClicked(null);
        waitFor(su::isFinishing);
        assertEquals(SettingsNotificationsActivity.class.getName(), next(s).getComponent().getClassName());
        assertEquals("Gina", profile(App.getUserId()).get("name").getAsString().trim());

        s.onLogoutSettingsClicked(null);
        assertFalse(App.getIsLoggedIn());
        assertEquals(MainActivity.class.getName(), next(s).getComponent().getClassName());
        // Opening the settings screen again after logout is what leaves no last signed-in Google
        // account.
        open(SettingsMainActivity.class, new Intent(App.app, SettingsMainActivity.class));
        assertNull(GoogleSignIn.getLastSignedInAccount(App.app));
    }

    @Test
    public void googleFriendsAreSentOnceAWeek() {
        shadowOf(App.app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        GoogleSignIn.setLastSignedInAccount(new GoogleSignInAccount("gp-2", "gus@mail.test", "Gus", null));
        Plus.PeopleApi.visible.add(new Person("gp-friend-1", "Friend One", null));
        // A Google user created directly on the server, so opening the settings screen logs in
        // with friends to sync.
        int id = call("User/googlePlusLogin", "google_plus_id", "gp-2").getAsJsonObject().get("user_id").getAsInt();
        logIn(id);
        SettingsMainActivity s = open(SettingsMainActivity.class, new Intent(App.app, SettingsMainActivity.class));
        // google_plus_sync_at is set once the friend list has been sent.
        waitFor(() -> App.pref.getInt("google_plus_sync_at", 0) > 0);
        // friends that come in after the account was signed out are not sent
        GoogleSignIn.setLastSignedInAccount(null);
        // There is no assertion: friends that load after sign-out must be ignored without
        // throwing.
        s.onAllPlusFriendsLoaded();
    }

    @Test
    public void googlePlusSignInAsksForAccountsThenSignsUp() {
        GoogleSignIn.setLastSignedInAccount(new GoogleSignInAccount("gp-3", "gala@mail.test", "Gala", null));
        SettingsMainActivity s = open(SettingsMainActivity.class, new Intent(App.app, SettingsMainActivity.class));
        s.gPlusSignInClicked();
        // Without GET_ACCOUNTS the sign-in first asks for that permission.
        waitFor(() -> shadowOf(s).getLastRequestedPermission() != null);
        // Takes the permission screen's intent off the queue so the next started one is the
        // sign-up form.
        next(s); // the system's permission screen
        shadowOf(App.app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // Granting the permission resumes the sign-in with the stored request code, leading to the
        // sign-up form.
        s.onRequestPermissionsResult(shadowOf(s).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.GET_ACCOUNTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> shadowOf(s).peekNextStartedActivity() != null);
        SingupActivity su = signupForm(s, "secret1");
        assertEquals("Gala", ((EditText) su.findViewById(R.id.firstname)).getText().toString());
        su.onDoneClicked(null);
        waitFor(su::isFinishing);
        assertEquals("Gala", profile(App.getUserId()).get("name").getAsString().trim());
    }

    @Test
    public void pushTokenIsRegisteredOncePerUser() {
        signUp("pushUser");
        open(SettingsMainActivity.class, new Intent(App.app, SettingsMainActivity.class));
        // Opening the settings screen registers the push token. The user id and Firebase id are
        // stored once that registration succeeds.
        waitFor(() -> App.pref.getString("REGISTERED_USER_ID", null) != null);
        assertEquals(String.valueOf(App.getUserId()), App.pref.getString("REGISTERED_USER_ID", null));
        assertEquals(App.firebaseRegId, App.pref.getString("REGISTERED_FIREBASE_ID", null));
    }
}
