/*
 * Drives the profile screen and the lists reached from it against the backend. Each test creates
 * users, places, reviews and follows through call(), then opens activities under Robolectric and
 * uses waitFor until their asynchronous loads show up. The helpers chain together: profile opens a
 * user link and waits until the fragment's profile field is filled, next clicks a view in that
 * fragment and returns the intent it started, and open launches that intent. The assertions rely
 * on each signUp making the new user the one that later calls act for, so the order of setup calls
 * decides who owns, follows or hearts what.
 */
package com.talmenex.jeeran;

import static com.talmenex.jeeran.MainScreenTest.follows;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** Profiles, their lists and finding friends. */
public class ProfilesTest extends BackendTestBase {

    /**
     * Runs the activity through setup, so it is created, started and resumed before the caller
     * touches its views.
     */
    static <T extends android.app.Activity> T open(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    static ProfileFragment profile(int id) {
        ProfileActivity a = open(ProfileActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("jeeran://user?id=" + id)));
        waitFor(() -> a.frag.profile != null);
        return a.frag;
    }

    static Intent next(ProfileFragment p, int view) {
        p.root.findViewById(view).performClick();
        // Returns the intent the click started, or null when it started none; reading it takes it
        // off the shadow's queue, so a second call sees the next one.
        return Shadows.shadowOf(p.getActivity()).getNextStartedActivity();
    }

    static int addPlace(String name) {
        // Adds a place for the current user with fixed category and coordinates and blank
        // services, website and phone, and returns the place_id from the reply.
        return call("Place/addPlace", "place_name", name, "category_id", "6", "place_lat", "31.95", "place_long", "35.93",
                "place_services", "", "place_website", "", "place_phone", "").getAsJsonObject().get("place_id").getAsInt();
    }

    @Test
    public void userLinkShowsTheProfileFollowsAfterLoginUnfollowsAndUndoes() {
        int owner = signUp("profiled");
        call("User/updateProfile", "id", "" + owner, "city_id", "1");
        int place = addPlace("Profiled Grill");
        call("PlaceReview/addReview", "place_id", "" + place, "rate", "5", "content", "Great hummus here");
        int me = signUp("profileVisitor");
        // Logging out makes the profile open as a guest, so the follow click below has to ask for
        // a login first.
        App.logout();

        ProfileFragment p = profile(owner);
        String t = text(p.root);
        // The name and city line are separated by a newline in the text dump; the city line comes
        // from the city_id set above, and the review and place come from the owner's own posts.
        assertTrue(t, t.contains("profiled Tester\nAmman · Jordan") && t.contains("Great hummus here")
                && t.contains("Profiled Grill"));
        Button follow = p.root.findViewById(R.id.follow);
        assertEquals("Follow", follow.getText().toString());
        follow.performClick();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog()); // the login choice
        // Logging in and then calling postLogin(true) completes the pending follow, so the button
        // turns to Following without a second click.
        logIn(me);
        App.postLogin(true);
        waitFor(() -> "Following".equals(follow.getText().toString()));
        assertTrue(follows(me, owner));

        follow.performClick();
        waitFor(() -> "Follow".equals(follow.getText().toString()));
        assertFalse(follows(me, owner));
        // Unfollowing offers an undo action labelled Retry in the window; clicking it follows
        // again.
        PlaceTest.find(p.getActivity().getWindow().getDecorView(), "Retry").performClick(); // undo
        waitFor(() -> "Following".equals(follow.getText().toString()));
        assertTrue(follows(me, owner));
    }

    @Test
    public void profileOpensTheUsersReviewsPlacesHeartsAndFollowers() {
        int owner = signUp("listOwner");
        int place = addPlace("Listed Grill");
        call("Place/heart", "place_id", "" + place);
        // The new review's id is read from the reply's type field.
        int review = call("PlaceReview/addReview", "place_id", "" + place, "rate", "4", "content", "Nice grill")
                .getAsJsonObject().get("type").getAsInt();
        int fan = signUp("listFan");
        // Runs as the fan just signed up, giving the owner exactly one follower for the followers
        // list below.
        call("User/follow", "target_user_id", "" + owner);
        ProfileFragment p = profile(owner);

        UserReviewsActivity reviews = open(UserReviewsActivity.class, next(p, R.id.showReviews));
        waitFor(() -> reviews.adapter.getCount() == 1);
        // Rows are built straight from the adapter instead of from laid-out list children, so
        // their click handlers can be used without a layout pass.
        View row = reviews.adapter.getView(0, null, (ViewGroup) reviews.findViewById(R.id.reviews));
        row.findViewById(R.id.heart).performClick();
        // Hearting the review from its row must raise its stored vote count from zero to one.
        waitFor(() -> MainScreenTest.review(review).get("stat_votes").getAsInt() == 1);
        row.findViewById(R.id.place).performClick();
        assertEquals(place, Shadows.shadowOf(reviews).getNextStartedActivity().getIntExtra("id", 0));

        UserPlacesActivity places = open(UserPlacesActivity.class, next(p, R.id.showPlaces));
        waitFor(() -> places.adapter.getCount() == 1);
        ListView list = places.findViewById(R.id.places);
        list.performItemClick(places.adapter.getView(0, null, list), 0, 0);
        Intent opened = Shadows.shadowOf(places).getNextStartedActivity();
        assertEquals(PlaceActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(place, opened.getIntExtra("id", 0));

        UserHeartsActivity hearts = open(UserHeartsActivity.class, next(p, R.id.showHearts));
        waitFor(() -> hearts.adapter.getCount() == 1);
        // The places ListView serves only as the parent for inflating the hearts row.
        assertTrue(text(hearts.adapter.getView(0, null, list)).contains("Listed Grill"));

        FollowersActivity followers = open(FollowersActivity.class, next(p, R.id.stat_followers));
        waitFor(() -> followers.adapter.getCount() == 1);
        ViewGroup users = followers.findViewById(R.id.users);
        followers.adapter.getView(0, null, users).findViewById(R.id.name).performClick();
        // Tapping a follower's name starts that user's profile with the id in the user_id extra.
        assertEquals(fan, Shadows.shadowOf(followers).getNextStartedActivity().getIntExtra("user_id", 0));
    }

    @Test
    public void followersListLoadsTheNextPageWhenScrolledToTheEnd() {
        int star = signUp("pagedStar");
        // Twenty-one followers is one more than the 20 rows the first page is expected to hold, so
        // exactly one row must come from the second page.
        for (int i = 0; i < 21; i++) {
            signUp("pagedFan" + i);
            call("User/follow", "target_user_id", "" + star);
        }
        FollowersActivity a = open(FollowersActivity.class, new Intent(App.app, FollowersActivity.class).putExtra("user_id", star));
        waitFor(() -> a.adapter.getCount() == 20);
        ListView rows = a.findViewById(R.id.users);
        // Selecting row 19 and forcing a measure and layout at 480 by 400 makes the list report a
        // scroll position at its end, which must set the static moreIsNeeded flag.
        rows.setSelection(19);
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 400); // the list reports the scroll position to its listener
        assertTrue(FollowersActivity.moreIsNeeded);
        // The idle scroll state is what starts the fetch of the next page; the count then grows
        // from 20 to 21, and pendingMore is cleared once the page arrives.
        a.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> a.adapter.getCount() == 21);
        assertFalse(FollowersActivity.pendingMore); // a later page may be asked for
    }

    @Test
    public void aFreshReplyShowsThePlacesReviewAndPhotoACachedCopyLacked() throws Exception {
        // Clears cached file provider roots before the photo upload below.
        new PhotosTest().forgetCachedFileProviderRoots();
        int owner = signUp("cachedOwner");
        addPlace("First Cached Grill");
        // This first open caches the reply; the second open below may show that copy first, so the
        // test waits for stat_places to read 2 before checking that the fresh review and photo
        // replaced the empty-state texts.
        profile(owner); // the reply is cached with one place, no review and no photo
        int place = addPlace("Second Cached Grill");
        call("PlaceReview/addReview", "place_id", "" + place, "rate", "5", "content", "Fresh review here");
        PhotosTest.uploadPhoto(place, "Fresh view");
        ProfileFragment p = profile(owner);
        waitFor(() -> ((TextView) p.root.findViewById(R.id.stat_places)).getText().toString().equals("2"));
        String t = text(p.root);
        assertTrue(t, t.contains("Second Cached Grill") && t.contains("First Cached Grill")
                && t.contains("Fresh review here") && !t.contains("No reviews yet.") && !t.contains("No photos yet."));
        assertEquals(View.VISIBLE, p.root.findViewById(R.id.card_view_photo).getVisibility());
    }

    @Test
    public void userLinkWithoutIdShowsTheDefaultAndARecreatedScreenKeepsOneProfile() {
        ProfileActivity a = open(ProfileActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("jeeran://user")));
        // A user link without an id query leaves user_id at -1.
        assertEquals(-1, a.user_id);
        int owner = signUp("recreatedOwner");
        org.robolectric.android.controller.ActivityController<ProfileActivity> c = Robolectric.buildActivity(
                ProfileActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("jeeran://user?id=" + owner))).setup();
        // Recreating the activity and then delivering the same link again must leave exactly one
        // ProfileFragment, which the count below checks.
        c.recreate();
        c.get().onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("jeeran://user?id=" + owner)));
        waitFor(() -> true);
        int profiles = 0;
        for (android.support.v4.app.Fragment f : c.get().getSupportFragmentManager().getFragments())
            if (f instanceof ProfileFragment)
                profiles++;
        assertEquals(1, profiles);
    }

    @Test
    public void addFriendsDialogShowsFriendsOnJeeranAndFacebookInvites() {
        int friend = signUp("ffFriend");
        signUp("ffUser");
        call("User/follow", "target_user_id", "" + friend);
        call("User/saveFriendPendingInvitationRequests", "friends_facebook_ids", "fbx-1,fbx-2");
        // Clearing the friend list lets the wait below tell when the main screen has fetched it
        // again.
        App.jeeranFriends = null;
        // With onboarded and pending_add_friends set the main screen opens the add friends dialog
        // on start, and with a stored face id the invite list is shown instead of the sign in
        // button.
        App.pref.edit().putBoolean("onboarded", true).putBoolean("pending_add_friends", true)
                .putString("com.talmenex.jeeran.filter.faceID", "fb-ffUser").commit();
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        View root = m.getSupportFragmentManager().findFragmentById(R.id.find_friends_fragment).getView();
        waitFor(() -> App.jeeranFriends != null);
        assertEquals("1 friend is on Jeeran", ((TextView) root.findViewById(R.id.jeeranFriendsText)).getText().toString());
        assertEquals(View.VISIBLE, root.findViewById(R.id.invite).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.fb_signin).getVisibility());
        ListView invites = root.findViewById(R.id.facebookFriendsListView);
        assertEquals(2, invites.getAdapter().getCount());
        ToggleButton pending = invites.getAdapter().getView(0, null, invites).findViewById(R.id.checked);
        // The first invite is one of the two ids saved as pending above, so its toggle is checked
        // and disabled.
        assertTrue(pending.isChecked() && !pending.isEnabled()); // already invited

        // Tapping a friend picture opens a separate dialog listing the friends already on the app.
        d.findViewById(R.id.friendImg1).performClick();
        AlertDialog friends = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(d, friends);
        ListView list = (ListView) Shadows.shadowOf(friends).getView();
        assertTrue(text(list.getAdapter().getView(0, null, list)).contains("ffFriend Tester"));
        // Skip opens a confirmation dialog and clears pending_add_friends.
        d.findViewById(R.id.skip).performClick();
        assertNotSame(friends, ShadowAlertDialog.getLatestAlertDialog()); // are you sure?
        assertFalse(App.pref.getBoolean("pending_add_friends", true));
        assertNotNull(m);
    }
}
