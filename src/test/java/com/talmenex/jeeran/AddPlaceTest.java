/*
 * Runs AddPlaceActivity against the test backend: each test signs a user up, fills the name, class
 * and extra-info fields, chooses a location by map pick, device location or none, submits from the
 * menu and reads the stored place back by the id handed to PlaceActivity. Fine location is granted
 * before every test; the last test revokes it before the screen starts and grants it afterwards.
 */
package com.talmenex.jeeran;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Adding a place. */
public class AddPlaceTest extends BackendTestBase {

    @Before
    public void allowLocation() {
        // Granted before each test so the map can be set up without a permission request.
        Shadows.shadowOf(App.app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The device's location, as the location stand-in hands it on to LocationManager. */
    static void setLocation(double lat, double lon) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        here.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) App.app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled before the fix is simulated so the location reaches
        // LocationManager.
        Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Shadows.shadowOf(lm).simulateLocation(here);
    }

    static AddPlaceActivity start(String name, int classPos) {
        AddPlaceActivity a = Robolectric.buildActivity(AddPlaceActivity.class).setup().get();
        // Field filling and pickOnMap use a.map, so the map must exist before anything else.
        waitFor(() -> a.map != null);
        ((EditText) a.findViewById(R.id.name)).setText(name);
        ((Spinner) a.findViewById(R.id.classPicker)).setSelection(classPos);
        ((EditText) a.findViewById(R.id.extraInfo)).setText("Wi-Fi, parking");
        return a;
    }

    static void pickOnMap(AddPlaceActivity a) {
        // A tap opens MapActivity; the point that counts is the one in its result, 31.97/35.88,
        // not the tapped 31.9/35.9.
        a.map.getOnMapClickListener().onMapClick(new LatLng(31.9, 35.9));
        Intent pick = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), pick.getComponent().getClassName());
        Shadows.shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("lat", 31.97).putExtra("lon", 35.88));
    }

    static JsonObject submit(AddPlaceActivity a) {
        // The done item submits; a started activity shows the backend has replied with the new
        // place.
        Shadows.shadowOf(a).clickMenuItem(R.id.done);
        waitFor(() -> Shadows.shadowOf(a).peekNextStartedActivity() != null);
        Intent next = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(PlaceActivity.class.getName(), next.getComponent().getClassName());
        // A successful add also finishes AddPlaceActivity itself.
        assertTrue(a.isFinishing());
        return PlaceTest.place(next.getIntExtra("id", 0)).getAsJsonObject("place_basic_info");
    }

    @Test
    public void addsAPlaceAtAPointPickedOnTheMapAndOpensIt() {
        signUp("placeAdder1");
        AddPlaceActivity a = start("Zaatar Oven", 2);
        pickOnMap(a);
        assertEquals(1, a.map.getMarkers().size());
        JsonObject p = submit(a);
        assertEquals("Zaatar Oven", p.get("name_en").getAsString());
        // Spinner position 2 must be stored as class_id 15.
        assertEquals(15, p.get("class_id").getAsInt());
        // The latitude comes from MapActivity's result (31.97), not from the tap.
        assertEquals(31.97, p.get("lat").getAsDouble(), 1e-6);
        assertEquals("Wi-Fi, parking", p.get("direction_en").getAsString());

        PlaceActivity place = Robolectric.buildActivity(PlaceActivity.class,
                new Intent(App.app, PlaceActivity.class).putExtra("id", p.get("place_id").getAsInt())).setup().get();
        // Checks the new place only once PlaceActivity has finished loading it.
        waitFor(() -> place.place.is_fully_loaded);
        assertTrue(PlaceTest.screen(place).contains("Zaatar Oven"));
        assertEquals("Your place was added.", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void refusesAShortNameOrNoClassAndUsesTheDeviceLocationOrNone() {
        signUp("placeAdder2");
        // Position 1 is a valid class, so only the one-letter name can cause the refusal.
        AddPlaceActivity a = start("Z", 1);
        Shadows.shadowOf(a).clickMenuItem(R.id.done);
        ShadowLooper.idleMainLooper();
        assertTrue(PlaceTest.screen(a).contains("Please type the place name"));
        // Position 0 means no class picked.
        AddPlaceActivity b = start("Zaatar Corner", 0);
        Shadows.shadowOf(b).clickMenuItem(R.id.done);
        ShadowLooper.idleMainLooper();
        assertTrue(PlaceTest.screen(b).contains("Please pick a class"));
        // No PlaceActivity was started, so the refused form sent nothing.
        assertNull(Shadows.shadowOf(b).getNextStartedActivity());

        // "here": the device's location
        setLocation(24.7, 46.7);
        AddPlaceActivity c = start("Kabsa Home", 1);
        // The inPlace button uses the device's location, so the stored latitude is the simulated
        // 24.7.
        c.findViewById(R.id.inPlace).performClick();
        assertEquals(24.7, submit(c).get("lat").getAsDouble(), 1e-6);

        // a picked point removed from its info window is not sent
        AddPlaceActivity d = start("Mandi House", 1);
        pickOnMap(d);
        // Clicking the marker's info window removes the picked point, so the sent place has no
        // lat.
        d.map.getOnInfoWindowClickListener().onInfoWindowClick(d.map.getMarkers().get(0));
        assertFalse(submit(d).has("lat"));
    }

    @Test
    public void theMapIsSetUpOnceLocationIsAllowed() {
        signUp("placeAdder3");
        // Denied before start, so the map's tap listener is not set up yet.
        Shadows.shadowOf(App.app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        AddPlaceActivity a = start("Sahlab Stand", 1);
        Shadows.shadowOf(App.app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // Delivers the grant as if the user had answered the system's permission request.
        a.onRequestPermissionsResult(123, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        // The tap listener only appears once the grant has been handled.
        waitFor(() -> a.map.getOnMapClickListener() != null);
        Shadows.shadowOf(a).clearNextStartedActivities(); // the system's permission screen
        pickOnMap(a);
        assertEquals(31.97, submit(a).get("lat").getAsDouble(), 1e-6);
    }
}
