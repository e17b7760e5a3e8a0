/*
 * Drives MapActivity under Robolectric in two modes. As a viewer, it is opened with a place's
 * coordinates, title and description in the intent. As a picker, it is started for a result by
 * AddPlaceActivity. Each test builds the activity, waits until its map field is set, then calls
 * the map's registered listeners directly and checks markers, map type, started intents and the
 * activity result. The location permission must be granted on the shadow application before the
 * map appears; in the viewer test that grant comes after creation and is delivered through
 * onRequestPermissionsResult.
 */
package com.talmenex.jeeran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** MapActivity shows a place, picks a point, and switches to satellite. */
public class MapTest extends BackendTestBase {

    /**
     * Grants fine location to the shadow application; the viewer test shows the map field stays
     * null while this permission is missing, so it must come before the map is expected.
     */
    static void grant() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Builds a MapActivity in picker mode: the calling activity is set on the shadow before setup,
     * and the empty intent carries no coordinates. Returns only once the map exists, so callers
     * can use its listeners and map type at once.
     */
    static MapActivity picker() {
        grant();
        ActivityController<MapActivity> c = Robolectric.buildActivity(MapActivity.class, new Intent());
        Shadows.shadowOf(c.get()).setCallingActivity(new ComponentName(App.context, AddPlaceActivity.class));
        MapActivity ma = c.setup().get();
        // Listeners and getMapType are only reachable through map, which is assigned after setup
        // returns, hence the polling.
        waitFor(() -> ma.map != null);
        return ma;
    }

    @Test
    public void viewerShowsThePlaceAndItsInfoWindowGivesDirections() {
        PlaceModel place = new PlaceModel(1, new JsonParser().parse(
                "{id:4711,cat_id:6,title_en:'Hashem',place_short_name:'hashem-4711',rating:4}").getAsJsonObject());
        // The place is stored locally so that the info-window click below can move it to the top
        // of the local list.
        App.appDB.places.add(place);
        // the intent PlaceActivity.onMapClicked sends; the location permission is asked for first
        Intent i = new Intent(App.context, MapActivity.class).putExtra("lat", 31.95).putExtra("lon", 35.93)
                .putExtra("title", "Hashem").putExtra("description", "Amman").putExtra("marker", R.drawable.marker)
                .putExtra("place_id", 4711);
        // Built before the permission is granted, so the map is expected not to be created yet.
        MapActivity ma = Robolectric.buildActivity(MapActivity.class, i).setup().get();
        assertNull(ma.map);
        ma.satToggle.performClick(); // no map yet: nothing happens
        grant();
        // Feeds a granted result back as the system would; the shadow grant above must come first
        // so the activity's own permission check passes.
        ma.onRequestPermissionsResult(123, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> ma.map != null);

        assertEquals("Hashem", ma.getTitle().toString());
        Marker m = ma.map.getMarkers().get(0);
        assertEquals("Hashem", m.getTitle());
        assertEquals(31.95, ma.map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, ma.map.getMapType());
        // The info window's content is expected to carry the description extra, not only the
        // title.
        assertTrue(text(ma.map.getInfoWindowAdapter().getInfoContents(m)).contains("Amman"));

        // Calls the registered listener directly, as a tap on the window would, then reads the
        // intent it started.
        ma.map.getOnInfoWindowClickListener().onInfoWindowClick(m);
        Intent directions = Shadows.shadowOf(ma).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // The destination is title and coordinates URL-encoded: '@' becomes %40 and ',' becomes
        // %2C, so 31.95,35.93 reads 31.95%2C35.93.
        assertTrue(directions.getDataString(), directions.getDataString().contains("daddr=Hashem%4031.95%2C35.93"));
        assertEquals(4711, App.appDB.places.getTopPlace().id);
        assertEquals("map", App.pref.getString("last_action_place_view", ""));
    }

    @Test
    public void pickerReturnsTheTappedPoint() {
        MapActivity ma = picker();
        // A picker starts in hybrid mode with its satellite toggle already checked.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, ma.map.getMapType());
        assertTrue(ma.satToggle.isChecked());
        // Two taps leave one marker: the second point replaces the first, and only 31.9/35.8 is
        // returned.
        ma.map.getOnMapClickListener().onMapClick(new LatLng(31.5, 35.5));
        ma.map.getOnMapClickListener().onMapClick(new LatLng(31.9, 35.8));
        assertEquals(1, ma.map.getMarkers().size());
        Shadows.shadowOf(ma).clickMenuItem(R.id.done);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(ma).getResultCode());
        Intent r = Shadows.shadowOf(ma).getResultIntent();
        assertEquals(31.9, r.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(35.8, r.getDoubleExtra("lon", 0), 1e-9);
        assertTrue(ma.isFinishing());
    }

    @Test
    public void aPointRemovedThroughItsInfoWindowIsNotReturned() {
        MapActivity ma = picker();
        ma.map.getOnMapClickListener().onMapClick(new LatLng(31.9, 35.8));
        // A click on the picked point's info window removes its marker, leaving nothing to return.
        ma.map.getOnInfoWindowClickListener().onInfoWindowClick(ma.map.getMarkers().get(0));
        assertEquals(0, ma.map.getMarkers().size());
        Shadows.shadowOf(ma).clickMenuItem(R.id.done);
        // With no point left, done cancels and the result intent carries no lat extra.
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(ma).getResultCode());
        assertFalse(Shadows.shadowOf(ma).getResultIntent().hasExtra("lat"));
    }

    @Test
    public void satelliteToggle() {
        MapActivity ma = picker();
        // Each click flips between normal and hybrid, starting from hybrid.
        ma.satToggle.performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, ma.map.getMapType());
        ma.satToggle.performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, ma.map.getMapType());
    }
}
