/*
 * Drives MainActivity and the tabs at positions 0 to 4 against the backend: dashboard, friends
 * feed, questions, profile and class grid. The users, places, questions and photos come from the
 * tests themselves. main builds the activity on one tab and frag finds that tab's fragment. Tests
 * then click views, wait with waitFor for server replies, and check the intents started or the
 * state on the server. freshStart resets the static caches before each test, and the preferences
 * decide login, onboarding and the chosen city. The stored preferred_city number differs from the
 * city id sent on, as with 10 stored and 12 read back.
 */
package com.talmenex.jeeran;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.talmenex.jeeran.view.JeeranWidgetProvider;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The main screen and its tabs. */
public class MainScreenTest extends BackendTestBase {

    @Before
    public void freshStart() {
        // the dashboard's caches are static: a new process starts without them
        DashFragment.hotTrending = null;
        DashFragment.MealsBanner = null;
        DashFragment.savedJson = null;
        DashFragment.friends = null;
        // dismissed is static as well and would keep a feed header hidden in later tests.
        // onboarded true keeps the onboarding screen from starting, and preferred_city 0 is the
        // city each test starts from unless it sets another.
        FriendsFeedFragment.dismissed = false;
        App.pref.edit().putBoolean("onboarded", true).putInt("preferred_city", 0).commit();
    }

    static MainActivity main(int tab) {
        // setup runs the activity's creation and start-up calls before the pager is moved to the
        // requested tab.
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        m.mViewPager.setCurrentItem(tab);
        waitFor(() -> true);
        return m;
    }

    @SuppressWarnings("unchecked")
    static <T> T frag(JActivity a, Class<T> c) {
        // Returns the first fragment in the activity's manager that is an instance of c, or null
        // when none is attached.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (c.isInstance(f))
                return (T) f;
        return null;
    }

    /** Destroys the fragment's view and builds it again, as when it comes back from the back stack. */
    static void rebuildView(JActivity a, Fragment f) {
        // commitNow runs each transaction at once, so the view is destroyed and built again before
        // this method returns.
        a.getSupportFragmentManager().beginTransaction().detach(f).commitNow();
        a.getSupportFragmentManager().beginTransaction().attach(f).commitNow();
    }

    /** A user with a place of class 6 at lat/lon; returns the user id. */
    static int userWithPlace(String name, double lat, double lon) {
        int id = signUp(name);
        // The place goes to the user just signed up, who stays logged in. Services, website and
        // phone are sent empty.
        call("Place/addPlace", "place_name", name + " Grill", "category_id", "6", "place_lat", "" + lat,
                "place_long", "" + lon, "place_services", "", "place_website", "", "place_phone", "");
        return id;
    }

    /** A new place of the logged-in user, stored and called on this device as the ribbon reads it. */
    static PlaceModel calledPlace(String name) {
        PlaceModel place = new PlaceModel();
        place.id = ProfilesTest.addPlace(name);
        place.name_en = name;
        // The short name is the lowercased name with spaces turned into hyphens and the id
        // appended, so Ribbon Cafe with id 42 gives ribbon-cafe-42.
        place.short_name = name.toLowerCase().replace(' ', '-') + "-" + place.id;
        App.appDB.places.add(place);
        // The recorded call is what the dashboard ribbon reports as You called with the place's
        // name.
        App.appDB.places.recordCall(place.id);
        return place;
    }

    /** The row of the user named name among the hot users in v, or null. */
    static View userRow(View root, String name) {
        ViewGroup users = root.findViewById(R.id.users);
        // Rows are matched by the start of their text, so the first row beginning with name is
        // returned.
        for (int i = 0; i < users.getChildCount(); i++)
            if (text(users.getChildAt(i)).startsWith(name))
                return users.getChildAt(i);
        return null;
    }

    static boolean follows(int follower, int user) {
        // Only page 0 of the user's followers is searched for the follower id.
        for (JsonElement u : call("User/getFollowers", "target_user_id", "" + user, "page", "0")
                .getAsJsonObject().getAsJsonArray("results"))
            if (u.getAsJsonObject().get("id").getAsInt() == follower)
                return true;
        return false;
    }

    @Test
    public void dashboardShowsTheCityPicksAqabaKeepsItAndFollowsAHotUser() {
        int owner = userWithPlace("aqabaOwner", 29.53, 35.01);
        int me = signUp("dashViewer");
        MainActivity m = main(0);
        DashFragment d = frag(m, DashFragment.class);
        // The greeting comes from a server reply, so it is waited for. With preferred_city at 0
        // the dashboard opens on Amman.
        waitFor(() -> text(d.root).contains("Welcome dashViewer"));
        assertTrue(text(d.root).startsWith("Amman\n"));
        settle(); // the start's Amman hot lists, answered late, would replace the picked city's

        // The city picker is an AlertDialog, and its Aqaba view is clicked directly.
        d.root.findViewById(R.id.pickcity_txt).performClick();
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        pick.findViewById(R.id.aqaba).performClick();
        waitFor(() -> text(d.root.findViewById(R.id.places)).contains("Aqaba · Restaurants"));
        // Aqaba is stored as preferred_city 10, while the city id read back in the new main screen
        // is 12.
        assertEquals(10, App.pref.getInt("preferred_city", -1));

        // the stored city reads back as Aqaba in a new main screen, on the dashboard and the questions tab;
        // its hot list is fetched anew, as in a new process
        DashFragment.hotTrending = null;
        MainActivity m2 = main(1);
        DashFragment d2 = frag(m2, DashFragment.class);
        assertEquals(12, DashFragment.city_id);
        assertTrue(text(d2.root).contains("Hot and new in Aqaba"));
        assertEquals(12, frag(m2, AskJeeranFragment.class).city_id);

        // View more starts the hot places list with the same city id, 12.
        d2.root.findViewById(R.id.viewMorePlacesbtn).performClick();
        Intent more = Shadows.shadowOf(m2).getNextStartedActivity();
        assertEquals(HotNewActivity.class.getName(), more.getComponent().getClassName());
        assertEquals(12, more.getIntExtra("city_id", 0));

        waitFor(() -> userRow(d2.root, "aqabaOwner") != null);
        // the clicked button itself: the start's second hot-list reply may still rebuild the rows
        TextView follow = (TextView) userRow(d2.root, "aqabaOwner").findViewById(R.id.hot_follow_me);
        follow.performClick();
        // The follow is first confirmed on the server, and only then is the clicked button's own
        // text read.
        waitFor(() -> follows(me, owner));
        assertEquals("Followed", follow.getText().toString());
    }

    @Test
    public void ribbonHeartsTheCalledPlaceAfterLoginAndTheMealBannerSearches() {
        signUp("ribbonOwner");
        // calledPlace runs as ribbonOwner, so the place is that user's. ribbonFan then signs up
        // and everyone is logged out.
        PlaceModel place = calledPlace("Ribbon Cafe");
        int me = signUp("ribbonFan");
        App.logout();
        MainActivity m = main(0);
        DashFragment d = frag(m, DashFragment.class);
        assertEquals("You called Ribbon Cafe. How was it?", d.ribbonText.getText().toString());
        // As a guest, the heart opens the login choice instead of hearting.
        d.ribbonHeart.performClick();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog()); // the login choice
        logIn(me);
        App.postLogin(true);
        // After login and postLogin the pending heart is sent, and the place's is_hearted flag is
        // polled on the server until it turns true.
        waitFor(() -> call("Place/getPlace", "place_id", "" + place.id).getAsJsonObject()
                .getAsJsonObject("results").get("is_hearted").getAsBoolean());

        d.meals.performClick();
        Intent search = Shadows.shadowOf(m).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        // The plain meal banner searches one of three meal words.
        assertTrue(search.getStringExtra("q").matches("Breakfast|Lunch|Dinner"));
    }

    @Test
    public void guestFeedShowsHotUsersAndTheConnectCardAndFollowsAfterLogin() {
        int owner = userWithPlace("feedHotUser", 29.53, 35.01);
        int me = signUp("feedGuest");
        App.logout();
        // City 10 is the one the Aqaba test stores, and the hot user's place uses the same
        // coordinates as there.
        App.pref.edit().putInt("preferred_city", 10).commit();
        MainActivity m = main(1);
        FriendsFeedFragment f = frag(m, FriendsFeedFragment.class);
        waitFor(() -> userRow(f.root, "feedHotUser") != null);
        // A guest's feed header asks to sign in and shows both social buttons.
        assertEquals("Sign in to see what your friends are up to", f.h1.getText().toString());
        assertEquals(View.VISIBLE, f.facebook.getVisibility());
        assertEquals(View.VISIBLE, f.twitter.getVisibility());

        userRow(f.root, "feedHotUser").findViewById(R.id.hot_follow_me).performClick();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog()); // the login choice
        logIn(me);
        App.postLogin(true);
        // The follow clicked as a guest is sent once the user is logged in, and the Followed
        // snackbar follows it.
        waitFor(() -> follows(me, owner));
        waitFor(() -> m.findViewById(R.id.snackbar_text) != null); // "Followed"
    }

    @Test
    public void feedListsFriendsActivityPagesHeartsAndComments() throws Exception {
        int friend = userWithPlace("feedFriend", 31.2, 35.2);
        int friend2 = signUp("feedFriendToo");
        // Sleeps until 100 ms past the next full second. At a clock ending in 300 ms it sleeps 800
        // ms, so the 24 places and the review start early in a fresh second.
        Thread.sleep(1100 - System.currentTimeMillis() % 1000); // the friends' next 25 items share a second or two
        int place = 0;
        for (int i = 0; i < 24; i++) {
            // Even rounds log in as feedFriend and odd rounds as feedFriendToo, 12 places each.
            // Round 23 is the last, so its place is feedFriendToo's and gets the review.
            logIn(i % 2 == 0 ? friend : friend2);
            place = call("Place/addPlace", "place_name", "Feed Place " + i, "category_id", "15", "place_lat", "31.2",
                    "place_long", "35.2", "place_services", "", "place_website", "", "place_phone", "")
                    .getAsJsonObject().get("place_id").getAsInt();
        }
        int review = call("PlaceReview/addReview", "place_id", "" + place, "rate", "4", "content", "Lovely tea and cake")
                .getAsJsonObject().get("type").getAsInt();
        // feedReader signs up last and follows both friends. The feed then holds feedFriend's
        // first place, 24 more places and the review: 26 items.
        int me = signUp("feedReader");
        call("User/follow", "target_user_id", "" + friend);
        call("User/follow", "target_user_id", "" + friend2);

        MainActivity m = main(1);
        FriendsFeedFragment f = frag(m, FriendsFeedFragment.class);
        // The test waits for at least 20 items of the first page. The newest item, the review, is
        // row 0.
        waitFor(() -> f.adapter.getCount() >= 20);
        assertEquals("What your friends are up to", f.h1.getText().toString());
        View row = f.adapter.getView(0, null, f.listView);
        assertTrue(text(row), text(row).contains("Lovely tea and cake"));

        row.findViewById(R.id.heart).performClick();
        // The heart and the comment are each confirmed by polling the review's vote and comment
        // counts on the server.
        waitFor(() -> review(review).get("stat_votes").getAsInt() == 1);
        row.findViewById(R.id.comment).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) Shadows.shadowOf(d).getView()).setText("So true");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> review(review).get("stat_comments").getAsInt() == 1);

        // scrolling to the end loads the next page: every item once, none lost at the page break
        f.onScroll(f.listView, 0, 22, 22);
        f.onScrollStateChanged(f.listView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> f.adapter.getCount() == 26);
        Set<String> items = new HashSet<>();
        for (int i = 0; i < 26; i++)
            items.add(f.adapter.getItem(i).toString());
        // 26 distinct item strings mean no item came twice across the page break.
        assertEquals(26, items.size());
        // Row 25, the oldest item, is feedFriend's first place from userWithPlace.
        assertTrue(text(f.adapter.getView(25, null, f.listView)).contains("feedFriend Grill"));

        // a view built again gets its own header and footer
        rebuildView(m, f);
        // After detach and attach the list still has exactly one header and one footer.
        assertEquals(1, f.listView.getHeaderViewsCount());
        assertEquals(1, f.listView.getFooterViewsCount());
    }

    @Test
    public void feedTakesAVoteOrAHotListCallWithoutAReply() {
        signUp("noReplyReader");
        MainActivity m = main(1);
        FriendsFeedFragment f = frag(m, FriendsFeedFragment.class);
        f.lastHeart = new ImageView(m);
        // A null heart reply shows Could not heart it. A null hot-places reply must pass through
        // populatePlaces without throwing, which the test shows simply by ending.
        f.onHearted(null);
        waitFor(() -> m.findViewById(R.id.snackbar_text) != null);
        assertEquals("Could not heart it", ((TextView) m.findViewById(R.id.snackbar_text)).getText().toString());
        f.populatePlaces(null);
    }

    @Test
    public void aCityBannerShowsItsTextAndSearchesItsQuery() {
        App.pref.edit().putInt("preferred_city", 5).commit(); // Dubai
        MainActivity m = main(0);
        DashFragment d = frag(m, DashFragment.class);
        // The city's banner text comes from the server, so the button text is waited for. Its
        // search query is iftar.
        waitFor(() -> d.meals.getText().toString().equals("Find an iftar"));
        assertTrue(text(d.root).contains("Ramadan Kareem, Dubai"));
        d.meals.performClick();
        Intent search = Shadows.shadowOf(m).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("iftar", search.getStringExtra("q"));
    }

    @Test
    public void aUserWhoFollowsNobodyIsNotOfferedThemselfAmongTheHotUsers() {
        userWithPlace("irbidOther", 32.56, 35.85);
        userWithPlace("irbidSelf", 32.56, 35.85);
        freshStart(); // a late reply to an earlier test's call may have filled the caches meanwhile
        App.pref.edit().putInt("preferred_city", 9).commit(); // Irbid
        // irbidSelf signed up last and is logged in, following nobody. irbidOther must appear
        // among the hot users, and irbidSelf must not.
        DashFragment d = frag(main(0), DashFragment.class);
        waitFor(() -> userRow(d.root, "irbidOther") != null);
        assertNull(userRow(d.root, "irbidSelf"));
    }

    static com.google.gson.JsonObject review(int id) {
        // The review object from Place/getReview, read for its vote and comment counts.
        return call("Place/getReview", "review_id", "" + id).getAsJsonObject().getAsJsonObject("review");
    }

    @Test
    public void questionsTabPagesTheCityQuestionsAndAsksBehindLogin() {
        signUp("asker");
        // Eleven questions in city 38 make one more than a first page of ten.
        for (int i = 0; i < 11; i++)
            call("Discussion/addQuestion", "primary_tag_id", "6", "city_id", "38", "subject", "Where to eat " + i,
                    "content", "Any good place?");
        App.pref.edit().putInt("preferred_city", 35).commit(); // Jizan
        MainActivity m = main(2);
        AskJeeranFragment a = frag(m, AskJeeranFragment.class);
        waitFor(() -> a.adapter.getCount() == 10);
        ListView list = a.root.findViewById(R.id.questions);
        // First visible 0, 10 visible and 10 in total put the list at its end. The idle scroll
        // state then loads the next page, which brings at least the eleventh question.
        a.onScroll(list, 0, 10, 10);
        a.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> a.adapter.getCount() >= 11);

        View row = a.adapter.getView(0, null, list);
        row.findViewById(R.id.name).performClick();
        assertEquals(ProfileActivity.class.getName(), Shadows.shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        row.findViewById(R.id.subject_card_view).performClick();
        assertEquals(QuestionActivity.class.getName(), Shadows.shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        a.root.findViewById(R.id.ask_question_btn).performClick();
        Intent ask = Shadows.shadowOf(m).getNextStartedActivity();
        assertEquals(AddQuestionActivity.class.getName(), ask.getComponent().getClassName());
        // The stored preferred_city 35 is sent as city id 38 to the ask screen.
        assertEquals(38, ask.getIntExtra("city_id", 0));

        // a view built again starts at the first page
        rebuildView(m, a);
        waitFor(() -> a.adapter.getCount() == 10);
    }

    @Test
    public void questionsTabAsksWhereTheUserLivesWithoutACityOrALocation() {
        signUp("jeddahAsker");
        call("Discussion/addQuestion", "primary_tag_id", "6", "city_id", "3", "subject", "Breakfast in Jeddah?",
                "content", "Any good place?");
        // With no stored city, the questions tab opens a dialog asking where the user lives.
        App.pref.edit().remove("preferred_city").commit();
        AskJeeranFragment a = frag(main(2), AskJeeranFragment.class);
        AlertDialog where = ShadowAlertDialog.getLatestAlertDialog();
        AskJeeranFragment.filterHolder.locationEntry.setSelection(2); // Jeddah
        where.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> a.adapter.getCount() == 1);
        // Entry 2 of the location list leads to city id 3, and the one question of that city is
        // the only one listed.
        assertEquals(3, a.city_id);
    }

    @Test
    public void profileTabShowsGuestLoginOrTheOwnProfileWithItsLinks() {
        App.logout();
        MainActivity g = main(3);
        ProfileFragment guest = frag(g, ProfileFragment.class);
        // As a guest, the profile tab's login button opens the login choice.
        guest.root.findViewById(R.id.login).performClick();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog()); // the login choice

        int me = userWithPlace("profileOwner", 31.95, 35.93);
        MainActivity m = main(3);
        ProfileFragment p = frag(m, ProfileFragment.class);
        waitFor(() -> text(p.root).contains("profileOwner Tester"));
        // The own profile hides its follow button.
        assertEquals(View.GONE, p.root.findViewById(R.id.follow).getVisibility());
        assertTrue(text(p.root.findViewById(R.id.places_box)).contains("profileOwner Grill"));
        p.root.findViewById(R.id.stat_followers).performClick();
        Intent i = Shadows.shadowOf(m).getNextStartedActivity();
        assertEquals(FollowersActivity.class.getName(), i.getComponent().getClassName());
        // The followers screen gets the profile's own user id.
        assertEquals(me, i.getIntExtra("user_id", 0));
        p.root.findViewById(R.id.showHearts).performClick();
        assertEquals(UserHeartsActivity.class.getName(), Shadows.shadowOf(m).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void classesGridSearchesTheTappedClass() {
        MainActivity m = main(4);
        ClassesGridFragment c = frag(m, ClassesGridFragment.class);
        // Five classes load into the grid, and cell 0 is class 6, Restaurants.
        waitFor(() -> c.adapter.getCount() == 5);
        AbsListView grid = c.root.findViewById(R.id.classes_grid);
        grid.performItemClick(null, 0, 0);
        Intent i = Shadows.shadowOf(m).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(6, i.getIntExtra("class_id", 0));
        assertEquals("Restaurants", i.getStringExtra("class_name"));
    }

    @Test
    public void firstStartOnboardsAndWidgetButtonsOpenTheirScreens() {
        // With onboarded false, the main screen starts the onboarding screen.
        App.pref.edit().putBoolean("onboarded", false).commit();
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(OnBoardingActivity.class.getName(), Shadows.shadowOf(m).getNextStartedActivity().getComponent().getClassName());

        App.pref.edit().putBoolean("onboarded", true).commit();
        // The widget's near action makes the main screen open search with near set to true.
        MainActivity w = Robolectric.buildActivity(MainActivity.class,
                new Intent(JeeranWidgetProvider.ACTION_NEAR_CLICK)).setup().get();
        Intent near = Shadows.shadowOf(w).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), near.getComponent().getClassName());
        assertTrue(near.getBooleanExtra("near", false));
    }

    @Test
    public void ribbonOpensTheReviewAndThePlaceAndASwipeRightMutesIt() {
        signUp("swipeOwner");
        PlaceModel place = calledPlace("Swipe Cafe");
        MainActivity m = main(0);
        DashFragment d = frag(m, DashFragment.class);
        d.ribbonAddReview.performClick();
        Intent review = Shadows.shadowOf(m).getNextStartedActivity();
        assertEquals(AddReviewActivity.class.getName(), review.getComponent().getClassName());
        assertEquals(place.id, review.getIntExtra("place_id", 0));
        d.ribbonLogo.performClick();
        Intent open = Shadows.shadowOf(m).getNextStartedActivity();
        assertEquals(PlaceActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(place.id, open.getIntExtra("id", 0));

        long t = SystemClock.uptimeMillis();
        // Down at x 5, a move to x 100, then up at x 300, all within 40 ms. That is 295 pixels to
        // the right while y shifts by only 2, which makes a right swipe.
        d.ribbon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        d.ribbon.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 6, 0));
        d.ribbon.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 300, 7, 0));
        // Three seconds of main-looper time let the swipe's delayed work run before the ribbon is
        // checked.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(View.GONE, d.ribbon.getVisibility());
        assertNull(App.appDB.places.getTopPlace()); // muted
    }

    @Test
    public void dashboardHotPhotoAndViewAllOpenTheCityPhotos() throws Exception {
        new PhotosTest().forgetCachedFileProviderRoots();
        signUp("dashPhotographer");
        int place = call("Place/addPlace", "place_name", "Dash Photo Spot", "category_id", "6", "place_lat", "24.45",
                "place_long", "54.38").getAsJsonObject().get("place_id").getAsInt(); // Abu Dhabi
        PhotosTest.uploadPhoto(place, "Dash view");
        // The stored city 4 is sent on as city id 6 and named Abu Dhabi, as the view-all intent
        // shows.
        App.pref.edit().putInt("preferred_city", 4).commit();
        MainActivity m = main(0);
        DashFragment d = frag(m, DashFragment.class);
        // Once the hot photos arrive, the first photo view is tagged with its PhotoModel, whose
        // ids the click passes on.
        waitFor(() -> d.photoViews[0].getTag() != null);
        PhotoModel tag = (PhotoModel) d.photoViews[0].getTag();
        d.photoViews[0].performClick();
        Intent one = Shadows.shadowOf(m).getNextStartedActivity();
        assertEquals(HotNewPhotosActivity.class.getName(), one.getComponent().getClassName());
        assertEquals(tag.id, one.getIntExtra("photo_id", 0));
        assertEquals(tag.place_id, one.getIntExtra("place_id", 0));
        d.root.findViewById(R.id.showPhotos).performClick();
        Intent all = Shadows.shadowOf(m).getNextStartedActivity();
        assertEquals(HotNewPhotosActivity.class.getName(), all.getComponent().getClassName());
        assertEquals(6, all.getIntExtra("city_id", 0));
        assertEquals("Abu Dhabi", all.getStringExtra("selectedCityName"));
    }

    @Test
    public void afterLogoutTheDashboardGreetsNoOldUser() {
        signUp("greetedOnce");
        DashFragment d = frag(main(0), DashFragment.class);
        waitFor(() -> text(d.root).contains("Welcome greetedOnce"));
        App.logout();
        DashFragment d2 = frag(main(0), DashFragment.class);
        // After logout, a new main screen shows the generic greeting at once, without waiting.
        assertTrue(text(d2.root).contains("Welcome To Jeeran"));
        signUp("greetedNext");
        DashFragment d3 = frag(main(0), DashFragment.class);
        waitFor(() -> text(d3.root).contains("Welcome greetedNext"));
    }

    @Test
    public void feedHeaderConnectsTwitterOffersTheMailInviteAndIsDismissed() {
        signUp("headerUser");
        MainActivity m = main(1);
        FriendsFeedFragment f = frag(m, FriendsFeedFragment.class);
        waitFor(() -> f.email.getVisibility() == View.GONE); // the header once the feed has come
        // A Twitter session is placed in TwitterCore's session manager before the Twitter screen
        // opens from the intent the header button started.
        TwitterCore.getInstance().getSessionManager().setActiveSession(
                new TwitterSession(new TwitterAuthToken("tw-h", "tw-hs"), 7101L, "headerTw"));
        f.twitter.performClick();
        TwitterActivity t = Robolectric.buildActivity(TwitterActivity.class, Shadows.shadowOf(m).getNextStartedActivity()).setup().get();
        App.loginButton.performClick();
        // Clicking the login button finishes TwitterActivity. The header then hides the Twitter
        // button and shows the mail invite.
        waitFor(t::isFinishing);
        waitFor(() -> f.twitter.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, f.email.getVisibility());

        f.email.performClick();
        Intent chooser = Shadows.shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a send intent whose text is the friend invite string.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(App.res.getString(R.string.friend_invite_body), send.getStringExtra(Intent.EXTRA_TEXT));

        f.dismiss.performClick();
        assertEquals(View.GONE, f.header_root.getVisibility());
        // The dismissed header stays hidden in a new main screen as well, since
        // FriendsFeedFragment.dismissed is static and is reset by freshStart.
        assertEquals(View.GONE, frag(main(1), FriendsFeedFragment.class).header_root.getVisibility());
    }

    @Test
    public void feedAsksTheFriendToReviewTheirNewPlace() {
        int friend = userWithPlace("askedFriend", 24.71, 46.68);
        signUp("askingReader");
        call("User/follow", "target_user_id", "" + friend);
        MainActivity m = main(1);
        FriendsFeedFragment f = frag(m, FriendsFeedFragment.class);
        // The friend's single place is the reader's only feed item.
        waitFor(() -> f.adapter.getCount() == 1);
        f.adapter.getView(0, null, f.listView).findViewById(R.id.reviewRequest).performClick();
        waitFor(() -> m.findViewById(R.id.snackbar_text) != null);
        assertEquals("Done", ((TextView) m.findViewById(R.id.snackbar_text)).getText().toString());
        logIn(friend);
        // Logged in as the friend, the first notification on page 0 must be of type ask_to_review.
        assertEquals("ask_to_review", call("User/getNotifications", "page", "0").getAsJsonObject()
                .getAsJsonArray("results").get(0).getAsJsonObject().get("action_type").getAsString());
    }
}
