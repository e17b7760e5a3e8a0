/*
 * Drives the hot-list screens of one city against the backend: places, users and photos. The test
 * itself creates these in city 36, and they must show up in the lists. Tapping an entry must start
 * the place, profile or photo screen with the right id. signUp leaves the newest user logged in,
 * so the order of sign-ups decides who adds a place and who follows whom. Lists fill from server
 * replies, so each test waits with waitFor before it reads an adapter.
 */
package com.talmenex.jeeran;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;


import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** The hot lists of a city as the dashboard opens them: places, users, photos. */
public class HotNewTest extends BackendTestBase {

    @Before
    public void setUp() throws Exception {
        DashFragment.hotTrending = null; // nothing kept from a dashboard
        new PhotosTest().forgetCachedFileProviderRoots();
    }

    /** A new place in Tabuk (city 36), added by the logged-in user. */
    static int placeInTabuk(String name) {
        // With useTheUserLocation at 0, the given latitude and longitude are sent for the place.
        // The reply's place_id is returned so the caller can look for the place in the lists.
        return call("Place/addPlace", "place_name", name, "category_id", "6", "useTheUserLocation", "0",
                "place_lat", "28.38", "place_long", "36.57").getAsJsonObject().get("place_id").getAsInt();
    }

    static <T extends Activity> T open(Class<T> c, Intent extras) {
        // The caller's extras go in first and city_id 36 and selectedCityName are put after them,
        // so any same-named keys in extras are overwritten. setup runs the activity through its
        // start-up calls.
        return Robolectric.buildActivity(c, new Intent(App.app, c).putExtras(extras)
                .putExtra("city_id", 36).putExtra("selectedCityName", "Tabuk")).setup().get();
    }

    /**
     * Collects the id field of each adapter item in adapter order; an item without an id would
     * throw.
     */
    static List<Integer> ids(JsonArrayAdapter adapter) {
        List<Integer> l = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            l.add(adapter.getItem(i).getAsJsonObject().get("id").getAsInt());
        return l;
    }

    static int friends() {
        // The size of the logged-in user's jeeran_friends array, used to see follows arrive on the
        // server.
        return call("User/getFriends").getAsJsonObject().getAsJsonObject("results").getAsJsonArray("jeeran_friends").size();
    }

    @Test
    public void listsTheHotPlacesOfTheCityAndOpensOne() {
        signUp("hotPlacer1");
        int id = placeInTabuk("Tabuk Grill");
        HotNewActivity a = open(HotNewActivity.class, new Intent());
        // The list fills from a server reply, so the new place is waited for rather than expected
        // at once.
        waitFor(() -> ids(a.adapter).contains(id));
        int pos = ids(a.adapter).indexOf(id);
        ListView lv = (ListView) a.findViewById(R.id.hot_new_results);
        // The row is built straight from the adapter. Its text is the name, then city and class,
        // then review and heart counts, which are both zero for a new place.
        View row = a.adapter.getView(pos, null, lv);
        assertTrue(text(row), text(row).startsWith("Tabuk Grill\nTabuk · Restaurants\n0 reviews · 0 hearts\n"));
        lv.performItemClick(row, pos, pos);
        assertEquals(id, Shadows.shadowOf(a).getNextStartedActivity().getIntExtra("id", 0));
    }

    @Test
    public void listsHotUsersButNotMeNorMyFriendsAndFollowsBehindLogin() {
        int friend = signUp("hotFriend2");
        placeInTabuk("Friend Spot");
        int other = signUp("hotOther2");
        placeInTabuk("Other Spot");
        int stranger = signUp("hotStranger2");
        placeInTabuk("Stranger Spot");
        int me = signUp("hotMe2");
        placeInTabuk("My Spot");
        // Sent as hotMe2, the last user to sign up, so only hotFriend2 is followed before the
        // guest part starts.
        call("User/follow", "target_user_id", "" + friend);

        // a guest sees every user of the city once, and follows one after logging in
        App.pref.edit().clear().commit();
        HotNewUserActivity g = open(HotNewUserActivity.class, new Intent());
        waitFor(() -> ids(g.adapter).contains(other));
        List<Integer> all = ids(g.adapter);
        assertTrue(all.containsAll(java.util.Arrays.asList(friend, other, stranger, me)));
        // A list with no repeats has as many entries as its set.
        assertEquals(all.size(), new HashSet<>(all).size());
        ListView glv = (ListView) g.findViewById(R.id.hot_new_results);
        g.adapter.getView(all.indexOf(other), null, glv).findViewById(R.id.hot_follow_me).performClick();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog()); // the login choice
        logIn(me);
        App.postLogin(true);
        // Two follows are expected after login: hotFriend2 from before, and hotOther2 from the
        // click made as a guest, which is sent once postLogin runs.
        waitFor(() -> friends() == 2);

        // logged in: neither me nor the people I follow
        HotNewUserActivity a = open(HotNewUserActivity.class, new Intent());
        waitFor(() -> ids(a.adapter).contains(stranger));
        // hotOther2 is now followed too, so it is filtered out along with me and the friend.
        assertFalse(ids(a.adapter).contains(me) || ids(a.adapter).contains(friend) || ids(a.adapter).contains(other));
        ListView lv = (ListView) a.findViewById(R.id.hot_new_results);
        View row = a.adapter.getView(ids(a.adapter).indexOf(stranger), null, lv);
        row.performClick();
        assertEquals(stranger, Shadows.shadowOf(a).getNextStartedActivity().getIntExtra("user_id", 0));
        row.findViewById(R.id.hot_follow_me).performClick();
        // This is checked right after the click, with no wait, so the row leaves the adapter
        // before the server answers. The server count is checked only after the Followed message
        // appears.
        assertFalse(ids(a.adapter).contains(stranger));
        waitFor(() -> PlaceTest.screen(a).contains("Followed"));
        assertEquals(3, friends());
    }

    @Test
    public void showsTheHotPhotosAlbumAndOpensAPhotosPlaceAndUser() throws Exception {
        int owner = signUp("hotPhotographer3");
        int place = placeInTabuk("Tabuk Photo Cafe");
        int photo = PhotosTest.uploadPhoto(place, "Hot view");
        signUp("hotFan3");
        HotNewPhotosActivity a = open(HotNewPhotosActivity.class, new Intent().putExtra("place_id", place).putExtra("photo_id", photo));
        waitFor(() -> a.viewPager != null);
        // pageByPhotoId maps a photo id to its pager page, and the pager opens on the page of the
        // photo passed in the intent.
        assertEquals(a.pageByPhotoId.get(photo), a.viewPager.getCurrentItem());
        PhotoViewFragment f = PhotosTest.page(a, photo);
        assertTrue(text(f.getView()).contains("hotPhotographer3 Tester\nTabuk Photo Cafe\n"));
        f.heartView.performClick();
        // The heart shows once the server answers, as a count of one at the start of the stats
        // line.
        waitFor(() -> f.statsView.getText().toString().startsWith("♥ 1 useful"));
        f.placeView.performClick();
        assertEquals(place, Shadows.shadowOf(a).getNextStartedActivity().getIntExtra("id", 0));
        f.userNameView.performClick();
        assertEquals(owner, Shadows.shadowOf(a).getNextStartedActivity().getIntExtra("user_id", 0));

        // Page 0 holds the album grid and its first cell opens page 1, so each photo page sits one
        // place after the grid.
        a.viewPager.setCurrentItem(0);
        // The grid's fragment is taken as the first fragment in the activity's fragment manager.
        GridView grid = (GridView) a.getSupportFragmentManager().getFragments().get(0).getView();
        assertEquals(a.album.size(), grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        assertEquals(1, a.viewPager.getCurrentItem());
    }
}
