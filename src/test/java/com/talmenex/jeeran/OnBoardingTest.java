/*
 * Exercises OnBoardingActivity against the test backend: the heart page, the people-to-follow
 * page, the review step and the login dialog that closes the flow. Choices are held in static
 * members of the fragments (hearts, followers, pendingReviews). In these tests they reach the
 * server only after a Facebook login, or are kept as local drafts when the login is cancelled.
 * Those statics, the Facebook access token and the profile all outlive a single test, so fresh()
 * clears them around each one. Tests step through pages with next(null), answer dialogs through
 * ShadowAlertDialog and poll with waitFor for loads and sends that finish later.
 */
package com.talmenex.jeeran;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talmenex.jeeran.activities.FacebookTwitterConnectActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Onboarding: hearts and follows chosen before login are sent once the user logs in. */
public class OnBoardingTest extends BackendTestBase {

    /**
     * Runs both before and after each test, so static choices or a Facebook session left by one
     * test cannot reach the next one, even in another test class.
     */
    @Before
    @After
    public void fresh() {
        OnBoardingHeartFragment.hearts.clear();
        OnBoardingFollowersFragment.followers.clear();
        OnBoardingReviewFragment.pendingReviews = 0;
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    /**
     * Returns the first fragment of the given class held by the activity's manager; it fails the
     * test instead of returning null, so a missing page shows up at once.
     */
    static <T extends Fragment> T frag(OnBoardingActivity a, Class<T> c) {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (c.isInstance(f))
                return c.cast(f);
        throw new AssertionError("no " + c);
    }

    /** Toggles the button of the list row whose item has the given id. */
    static void toggle(JsonArrayAdapter adapter, View root, int listId, int id, int buttonId) {
        // Walks the adapter rather than the ListView's children, so a row that is not on screen
        // can still be found. getView with a null convert view builds a fresh row for that
        // position, and its toggle is clicked.
        ListView list = (ListView) root.findViewById(listId);
        // Items without an id read as 0 through the default, and the first match wins.
        for (int i = 0; i < adapter.getCount(); i++)
            if (JUtils.jsonOptInt(adapter.getItem(i), "id", 0) == id) {
                ((ToggleButton) adapter.getView(i, null, list).findViewById(buttonId)).performClick();
                return;
            }
        throw new AssertionError("no row for " + id);
    }

    @Test
    public void choicesAreSentAfterTheLogin() {
        // The owner lives in Dammam and adds a place there. This puts the place on the heart page
        // and the owner on the follow page for that city.
        int owner = signUp("obOwner");
        call("User/updateProfile", "city_id", "5"); // lives in Dammam
        int place = call("Place/addPlace", "place_name", "Dammam Grill Onboard", "category_id", "6",
                "place_lat", "26.42", "place_long", "50.09").getAsJsonObject().get("place_id").getAsInt();
        // Onboarding runs logged out; everything chosen from here on is held until the Facebook
        // login below.
        App.logout();
        App.pref.edit().putInt("preferred_city", 3).commit(); // Dammam in the city list
        OnBoardingActivity a = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
        OnBoardingHeartFragment hearts = frag(a, OnBoardingHeartFragment.class);
        OnBoardingFollowersFragment follows = frag(a, OnBoardingFollowersFragment.class);
        waitFor(() -> hearts.adapter.getCount() > 0);
        // Hearts the new place by its id; toggle throws if the place is not listed.
        toggle(hearts.adapter, hearts.getView(), R.id.places, place, R.id.heart);
        // what AddReviewActivity keeps when the review step opens it in draft mode
        App.appDB.draftReviews.addDraft(place, "Tasty grill and kind staff", 4, 2, false, 0, 0);
        // Three steps move from the heart page to the follow page, whose list only loads once that
        // page is shown.
        for (int i = 0; i < 3; i++)
            a.next(null);
        waitFor(() -> follows.adapter.getCount() > 0); // loaded as its page is shown
        toggle(follows.adapter, follows.getView(), R.id.followers, owner, R.id.hot_follow_me);
        // One more step brings up the login dialog that is answered below.
        a.next(null);

        // The token and profile are set before item 0 of the login dialog is chosen, so the
        // connect activity started next finds a logged-in session.
        AccessToken.setCurrentAccessToken(new AccessToken("tok-ob"));
        Profile.setCurrentProfile(new Profile("fb-onboarded", "On", "Boarded", "On Boarded"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent fb = shadowOf(a).getNextStartedActivity();
        // Running the started intent as its own activity completes the login in the app.
        Robolectric.buildActivity(FacebookTwitterConnectActivity.class, fb).setup();
        // the add-friends dialog follows the login; skipping it ends the onboarding
        waitFor(() -> {
            // Ready only when the find-friends fragment has a view attached to a window; an
            // existing fragment without a view is not enough.
            Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.find_friends_fragment);
            return f != null && f.getView() != null && f.getView().isAttachedToWindow();
        });
        assertFalse(a.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.skip).performClick();
        // The dialog's negative button is the confirming one here, after which the activity
        // finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // yes, sure
        waitFor(a::isFinishing);
        assertTrue(App.pref.getBoolean("onboarded", false));
        int me = App.getUserId();
        // Each check polls, because the stored heart, follow and draft review are sent after the
        // login at their own pace. The checks are: no pending hearts remain, the new user is among
        // the owner's followers, and the place shows this user's review and heart.
        waitFor(() -> App.appDB.draftHearts.getPendingHearts().size() == 0);
        waitFor(() -> contains(call("User/getFollowers", "target_user_id", String.valueOf(owner)), me));
        waitFor(() -> placePage(place).get("my_review_id").getAsInt() > 0);
        assertTrue(placePage(place).get("is_hearted").getAsBoolean());
    }

    static JsonObject placePage(int place) {
        return call("Place/getPlace", "place_id", String.valueOf(place)).getAsJsonObject().getAsJsonObject("results");
    }

    /**
     * True if any user in the reply's results array has the id; entries without an id read as 0.
     */
    static boolean contains(JsonElement reply, int id) {
        for (JsonElement u : reply.getAsJsonObject().getAsJsonArray("results"))
            if (JUtils.jsonOptInt(u, "id", 0) == id)
                return true;
        return false;
    }

    @Test
    public void aCancelledLoginAsksAndKeepsTheChoicesAsDrafts() {
        // A preferred city is stored, unlike the follow-page test below where a missing city opens
        // a location dialog first, so the login dialog is the one reached by the four steps.
        App.pref.edit().putInt("preferred_city", 0).commit();
        OnBoardingActivity a = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
        // Added straight to the static map under an id no list shows; it only needs to end up
        // among the drafts.
        OnBoardingHeartFragment.hearts.put(424242, new JsonObject());
        for (int i = 0; i < 4; i++)
            a.next(null);
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        // Declining the login does not finish the activity; a second dialog asks first.
        login.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(login, ask);
        assertFalse(a.isFinishing());
        // Confirming finishes onboarding but keeps pending_post_login set and the heart as a draft
        // for a later login.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // no problem
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
        assertTrue(App.pref.getBoolean("pending_post_login", false));
        // The heart's place id is the first value among the pending drafts.
        assertEquals(424242, App.appDB.draftHearts.getPendingHearts().valueAt(0));
    }

    @Test
    public void thePeopleToFollowAreOfTheCityPickedOnTheHeartPage() {
        int local = signUp("jeddahLocal");
        call("User/updateProfile", "city_id", "3");
        App.logout();
        OnBoardingActivity a = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
        // With no location and no stored city, the heart page opens this dialog; the spinner is
        // set before confirming so the pick is what gets used.
        AlertDialog where = ShadowAlertDialog.getLatestAlertDialog(); // no location and no city yet
        OnBoardingHeartFragment.filterHolder.locationEntry.setSelection(2); // Jeddah
        where.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 3; i++)
            a.next(null);
        OnBoardingFollowersFragment follows = frag(a, OnBoardingFollowersFragment.class);
        waitFor(() -> follows.adapter.getCount() > 0);
        // Finding the local's row is the check itself: toggle throws if no row has that id.
        toggle(follows.adapter, follows.getView(), R.id.followers, local, R.id.hot_follow_me);
    }

    @Test
    public void theAddFriendsFacebookButtonEndsOnboardingAndTheMainScreenShowsTheDialogAgain() {
        signUp("obFacebook");
        App.pref.edit().putInt("preferred_city", 0).commit();
        OnBoardingActivity a = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
        // Called directly to reach the add-friends dialog without going through a real login.
        a.onLoggedIn();
        // This dialog's Facebook button finishes onboarding and starts the connect activity.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.fb_signin).performClick();
        waitFor(a::isFinishing);
        assertEquals(FacebookTwitterConnectActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // back on the main screen the dialog shows again, and again after its Facebook button
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shown.isShowing());
        shown.findViewById(R.id.fb_signin).performClick();
        ShadowLooper.idleMainLooper(); // the Facebook screen is up
        // Pausing and resuming, as after returning from the Facebook screen, is expected to show a
        // new instance of the dialog.
        main.pause().resume();
        assertNotSame(shown, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void skipEndsTheOnboarding() {
        App.pref.edit().putInt("preferred_city", 0).commit();
        OnBoardingActivity a = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
        // The cancel view skips every remaining page and still marks the user as onboarded.
        a.findViewById(R.id.cancel).performClick();
        assertTrue(a.isFinishing());
        assertTrue(App.pref.getBoolean("onboarded", false));
    }
}
