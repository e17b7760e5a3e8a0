/*
 * Tests the search screen against the test backend: each test signs up a user whose name ends in
 * System.nanoTime and adds places sharing a word with the same kind of suffix, so places from
 * other tests do not match its queries. A search is a SearchActivity built from an intent; the
 * search helper waits until its adapter holds the expected count. The device position is faked
 * through the LocationManager shadow's last known GPS fix together with the fine-location
 * permission, which the @Before grants, and that method also resets the static filter fields of
 * SearchActivity, which otherwise keep the previous test's values. The last tests cover
 * LocationController adding lat and long to call parameters and calls that must go on after the
 * handshake fails.
 */
package com.talmenex.jeeran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.sun.net.httpserver.HttpServer;
import com.talmenex.jeeran.controller.LocationController;
import com.talmenex.server.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.HashMap;

/** Search, its filters and dialogs, and the device location on every call. */
public class SearchTest extends BackendTestBase {

    @Before
    public void freshFilters() {
        // Granted by default; only the no-location test denies it.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // These static fields outlive each activity, so each test resets them.
        SearchActivity.lastShown = -1;
        SearchActivity.filterOnlyOpen = SearchActivity.filterOverrideOrder = SearchActivity.filterNearest = false;
        SearchActivity.dollars1 = SearchActivity.dollars2 = SearchActivity.dollars3 = SearchActivity.dollars4 = false;
    }

    static void setLocation(double lat, double lon) {
        // A latitude of 0 stands for no fix: the last known location is set to null.
        Location l = null;
        if (lat != 0) {
            l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(lat);
            l.setLongitude(lon);
            l.setAccuracy(10);
            l.setTime(System.currentTimeMillis());
        }
        Shadows.shadowOf((LocationManager) App.context.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    /**
     * Unlike ReviewsTest.newPlace, the category and coordinates are chosen by the caller.
     */
    static int addPlace(String name, String cls, double lat, double lon) {
        return call("Place/addPlace", "place_name", name, "category_id", cls, "place_lat", String.valueOf(lat),
                "place_long", String.valueOf(lon)).getAsJsonObject().get("place_id").getAsInt();
    }

    /** Starts a search and waits until it lists n places. */
    static SearchActivity search(Intent i, int n) {
        // setClass lets callers pass bare intents with no component.
        SearchActivity sa = Robolectric.buildActivity(SearchActivity.class, i.setClass(App.context, SearchActivity.class)).setup().get();
        // With n 0 an empty adapter is also the state before the reply, so the wait goes on until
        // the footer shows some text.
        waitFor(() -> sa.adapter.getCount() == n && (n > 0 || sa.listFooterView.getText().length() > 0));
        return sa;
    }

    static String row(SearchActivity sa, int pos) {
        // Builds a fresh row with no recycled view, so the item need not be on screen.
        return text(sa.adapter.getView(pos, null, (ListView) sa.findViewById(R.id.search_results)));
    }

    static int idAt(SearchActivity sa, int pos) {
        return sa.adapter.getItem(pos).getAsJsonObject().get("id").getAsInt();
    }

    @Test
    public void toolbarSearchListsAndMapsPlacesSavesTheQueryAndOpensAPlace() {
        String word = "Kunafa" + System.nanoTime();
        signUp("searcher" + System.nanoTime());
        int near = addPlace(word + " Downtown", "6", 31.95, 35.93);
        int far = addPlace(word + " Hills", "6", 31.99, 35.87);
        setLocation(31.95, 35.93);
        SearchActivity sa = search(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, word), 2);

        assertEquals(word, sa.getTitle().toString());
        String first = row(sa, 0);
        // Row 0 is the place at the device location.
        assertTrue(first, first.contains(word + " Downtown") && first.contains("Amman") && first.contains("Restaurants"));
        assertEquals(2, sa.map.getMarkers().size());
        // The camera centres between both markers: (31.95+31.99)/2 = 31.97 and (35.93+35.87)/2 =
        // 35.90.
        LatLng centre = sa.map.getCameraPosition().target;
        assertEquals(31.97, centre.latitude, 0.001);
        assertEquals(35.90, centre.longitude, 0.001);

        // the query is offered again by the recent suggestions
        Uri uri = Uri.parse("content://" + MySuggestionProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        waitFor(() -> {
            // The suggestion provider is queried with an 8-character prefix of the word and must
            // return the full word as its first row.
            Cursor c = App.context.getContentResolver().query(uri, null, " ?", new String[]{word.substring(0, 8)}, null);
            return c != null && c.moveToFirst() && word.equals(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        });

        ListView list = sa.findViewById(R.id.search_results);
        // Item position 2 opens the second result, the farther place, while marker 0 opens the
        // first.
        list.performItemClick(null, 2, 0);
        Intent opened = Shadows.shadowOf(sa).getNextStartedActivity();
        assertEquals(PlaceActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(far, opened.getIntExtra("id", 0));
        Marker m = sa.map.getMarkers().get(0);
        sa.map.getOnInfoWindowClickListener().onInfoWindowClick(m);
        opened = Shadows.shadowOf(sa).getNextStartedActivity();
        assertEquals(near, opened.getIntExtra("id", 0));
    }

    @Test
    public void bannerClassAndNearMeSearches() {
        String word = "Mansaf" + System.nanoTime();
        signUp("searcher" + System.nanoTime());
        // a spot of its own, away from other tests' places
        double lat = 30.4321, lon = 36.1234;
        // The cafe lies 0.01° of latitude north, about 1.1 km, which the near-me row shows; the
        // "Far" place a whole degree away is expected in neither search.
        int cafe = addPlace(word + " Cafe", "15", lat + 0.01, lon);
        int restaurant = addPlace(word + " Grill", "6", lat, lon);
        addPlace(word + " Far", "6", lat + 1, lon);
        setLocation(lat, lon);

        SearchActivity sa = search(new Intent().putExtra("q", word).putExtra("near", false), 2);
        assertEquals(word, sa.getTitle().toString());
        // A word search with a location orders by best_nearest until the filters pick nearest.
        assertEquals("best_nearest", sa.getOpts.get("order"));
        sa.showFilters();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((RadioButton) d.findViewById(R.id.nearest)).setChecked(true);
        click(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("nearest", sa.getOpts.get("order"));

        // A category banner search takes its title from class_name and sends the category, here
        // 15.
        sa = search(new Intent().putExtra("class_id", 15).putExtra("class_name", "Cafes"), 1);
        assertEquals("Cafes", sa.getTitle().toString());
        assertEquals("15", sa.getOpts.get("category"));
        assertEquals(cafe, idAt(sa, 0));

        sa = search(new Intent().putExtra("near", true).putExtra("q", ""), 2);
        assertEquals("nearest", sa.getOpts.get("order"));
        sa.showFilters();
        d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // In a near-me search the best-match order is disabled and nearest is chosen.
        assertFalse(d.findViewById(R.id.bestMatch).isEnabled());
        assertTrue(((RadioButton) d.findViewById(R.id.nearest)).isChecked());
        assertEquals(restaurant, idAt(sa, 0));
        assertEquals(cafe, idAt(sa, 1));
        assertTrue(row(sa, 1), row(sa, 1).contains("1.1 "));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        String word = "Falafel" + System.nanoTime();
        signUp("searcher" + System.nanoTime());
        // Twelve places 0.01° apart, so they fill one page of 10 plus two more.
        for (int i = 0; i < 12; i++)
            addPlace(word + " " + i, "6", 31.9 + i / 100.0, 35.9);
        SearchActivity sa = search(new Intent().putExtra("q", word), 10);
        assertEquals(10, sa.map.getMarkers().size());
        AbsListView list = sa.findViewById(R.id.search_results);
        // First visible 5 plus 7 visible reaches the 12 total; idle then fetches page 2.
        sa.onScroll(list, 5, 7, 12);
        sa.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> sa.adapter.getCount() == 12);
        // Ranks continue across pages: item index 10 carries rank 11.
        assertEquals(11, sa.adapter.getItem(10).getAsJsonObject().get("rank").getAsInt());
    }

    @Test
    public void filtersPickACityThatIsSavedAndSearchAgain() {
        String word = "Kabsa" + System.nanoTime();
        signUp("searcher" + System.nanoTime());
        int amman = addPlace(word + " Amman", "6", 31.95, 35.93);
        addPlace(word + " Riyadh", "6", 24.71, 46.68);
        SearchActivity sa = search(new Intent().putExtra("q", word), 2);

        sa.findViewById(R.id.filters).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) d.findViewById(R.id.locationEntry)).setSelection(1);
        ((CheckBox) d.findViewById(R.id.onlyOpen)).setChecked(true);
        ((CheckBox) d.findViewById(R.id.dollars1)).setChecked(true);
        ((CheckBox) d.findViewById(R.id.dollars3)).setChecked(true);
        click(d, DialogInterface.BUTTON_POSITIVE);
        // Ticked prices are joined by commas, then the open-now feature follows after a bar.
        assertEquals("prices:1,3|features:Open Now", sa.getOpts.get("filters"));
        // No place matches these filters, so the footer shows no_results.
        waitFor(() -> sa.adapter.getCount() == 0);
        assertEquals(App.res.getString(R.string.no_results), sa.listFooterView.getText().toString());

        sa.showFilters();
        d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((CheckBox) d.findViewById(R.id.onlyOpen)).isChecked());
        ((CheckBox) d.findViewById(R.id.onlyOpen)).setChecked(false);
        // With all four prices ticked and open-now off, no filters parameter is sent at all.
        for (int i = 1; i <= 4; i++)
            ((CheckBox) d.findViewById(getId("dollars" + i))).setChecked(true);
        click(d, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> sa.adapter.getCount() == 1);
        assertNull(sa.getOpts.get("filters"));
        assertEquals("amman", sa.getOpts.get("city"));
        assertEquals(0, App.pref.getInt("preferred_city", -1));
        assertEquals(amman, idAt(sa, 0));
        assertTrue(((TextView) sa.findViewById(R.id.filters)).getText().toString().contains("Amman"));

        // the next search uses the saved city and shows it in its filters
        SearchActivity next = search(new Intent().putExtra("q", word), 1);
        assertTrue(((TextView) next.findViewById(R.id.filters)).getText().toString().contains("Amman"));
        next.showFilters();
        // Confirming the dialog unchanged keeps the saved city.
        click((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, App.pref.getInt("preferred_city", -1));
    }

    static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        // Runs work the click posted on the main looper, so its effects are visible to the next
        // assertion.
        ShadowLooper.idleMainLooper();
    }

    static int getId(String name) {
        return App.res.getIdentifier(name, "id", App.context.getPackageName());
    }

    @Test
    public void noCityNoLocationThenLocationGrantedAndNoResults() {
        signUp("searcher" + System.nanoTime());
        int place = addPlace("Wadi camp " + System.nanoTime(), "18", 29.8765, 35.4321);
        // No fix and a denied permission make the screen show the location dialog without a
        // positive button.
        setLocation(0, 0);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SearchActivity sa = Robolectric.buildActivity(SearchActivity.class, new Intent().putExtra("q", "")).setup().get();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(android.view.View.GONE, d.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertEquals(App.res.getString(R.string.body_location_proplem),
                ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        // The neutral button asks for the fine-location permission, and the map stays unset.
        click(d, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, Shadows.shadowOf(sa).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(sa.map);

        // the user grants the permission and a location comes: the map is set up and the search runs again
        setLocation(29.8765, 35.4321);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission result is delivered by hand, with request code 123.
        sa.onRequestPermissionsResult(123, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> sa.map != null && sa.adapter.getCount() > 0);
        assertEquals(place, idAt(sa, 0));
        assertEquals(sa.adapter.getCount(), sa.map.getMarkers().size());

        SearchActivity none = search(new Intent().putExtra("q", "nothing-like-this-" + System.nanoTime()), 0);
        assertEquals(App.res.getString(R.string.no_results), none.listFooterView.getText().toString());
    }

    @Test
    public void theDeviceLocationGoesWithEveryCallAndTheLastOneIsKept() {
        setLocation(31.95, 35.93);
        HashMap<String, String> params = new HashMap<>();
        // The current fix is written as the lat and long strings.
        App.locationController.applyLocationParam(params);
        assertEquals("31.95", params.get("lat"));
        assertEquals("35.93", params.get("long"));
        setLocation(0, 0);
        // A new controller sees no fix but still sends the last one, so the last location outlives
        // the controller that read it.
        LocationController next = new LocationController();
        assertNull(next.getLocation());
        params.clear();
        next.applyLocationParam(params);
        assertEquals("31.95", params.get("lat"));
        assertEquals("35.93", params.get("long"));
    }

    @Test
    public void aNewControllerTakesTheFusedLocationOnceConnected() {
        setLocation(31.95, 35.93);
        LocationController c = new LocationController();
        // The fix arrives after construction, so the test polls for it.
        waitFor(() -> c.location != null);
        assertEquals(31.95, c.location.getLatitude(), 1e-6);
    }

    /** A handshake that fails, or whose reply has no salt or is cut off, lets the call waiting for it go on. */
    @Test
    public void aCallGoesOnAfterAFailedHandshake() throws Exception {
        // Reads BackendServer's private HttpServer to put its own handler on the handshake path.
        Field f = BackendServer.class.getDeclaredField("http");
        f.setAccessible(true);
        HttpServer http = (HttpServer) f.get(server);
        String path = URI.create(server.baseUrl()).getPath() + "handshake";
        // Three replies: an empty 503, JSON with no salt, and JSON cut off mid-value.
        for (String reply : new String[]{null, "{}", "{\"salt\":"}) {
            http.createContext(path, x -> {
                byte[] b = reply == null ? new byte[0] : reply.getBytes();
                // A null reply sends status 503 with a zero-length body.
                x.sendResponseHeaders(reply == null ? 503 : 200, b.length);
                x.getResponseBody().write(b);
                x.close();
            });
            try {
                // Each call must still return its JSON array despite the broken handshake.
                assertTrue(call("PlaceTagItem/get_all").isJsonArray());
            } finally {
                // Removed even on failure, because HttpServer refuses to create a second context
                // on a path already in use.
                http.removeContext(path);
            }
        }
    }
}
