/*
 * Lets the user add a new place by giving a name, a category, extra details and either the
 * device's current location or a point picked on a map, and then posts it to Place/addPlace.
 * onCreate builds the views and asks for the map, and onMapReady installs the tap listeners once
 * location permission is held. A map tap opens MapActivity for a result, and onActivityResult
 * turns the returned point into the single marker. onDoneClicked checks the form and sends it, and
 * onPlaceSubmitted either opens the new place or offers a retry. The running flag is shared by
 * submit and the progress callbacks to block a second request while one is in flight.
 */
package com.talmenex.jeeran;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonElement;

import java.util.HashMap;

public class AddPlaceActivity extends JActivity implements OnMapReadyCallback {
    EditText name;
    EditText extraInfo;
    Spinner cat;
    CheckBox inPlace;
    View mapOverlay;
    /**
     * The point picked on the map, or null when none is picked or it was removed from its info
     * window; it is read only when the current-location box is unchecked.
     */
    Marker marker;
    /**
     * True from submit until onProgressEnd, so repeated taps on Done send only one request.
     */
    boolean running;
    /**
     * Null until onMapReady runs; onInPlaceClicked and onActivityResult do nothing to the map
     * while it is null.
     */
    protected GoogleMap map = null;
    public static final int PICK_MAP = 1;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_place);
        setupToolbar();
        this.marker = null;
        this.running = false;
        initializeViews();
        SupportMapFragment mapFrag = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFrag.getMapAsync(this);
        // Applies the overlay state for the checkbox; it changes nothing unless the map is already
        // set, and later clicks on the box apply it again.
        onInPlaceClicked(null);
    }

    
    private void initializeViews() {
        this.progress = findViewById(R.id.progress);
        this.running = false;
        this.name = (EditText) findViewById(R.id.name);
        this.extraInfo = (EditText) findViewById(R.id.extraInfo);
        this.cat = (Spinner) findViewById(R.id.classPicker);
        this.inPlace = (CheckBox) findViewById(R.id.inPlace);
        this.mapOverlay = findViewById(R.id.mapOverlay);
    }

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.done, menu);
        return true;
    }

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.done:
                onDoneClicked(null);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    
    /**
     * Ignored while a request is running, so both the menu item and the snackbar retry go through
     * this one guard.
     */
    public void onDoneClicked(View v) {
        if (!this.running) {
            String placeName = this.name.getText().toString();
            String extra = this.extraInfo.getText().toString();
            // Names shorter than two characters are rejected; for example "A" shows the prompt and
            // nothing is sent.
            if (placeName.length() < 2) {
                Snackbar.make(findViewById(android.R.id.content), R.string.type_place_name, Snackbar.LENGTH_SHORT).show();
                return;
            }
            long catIndex = this.cat.getSelectedItemId();
            // Spinner item 0 is the prompt row, so picking it is treated as no category.
            if (catIndex == 0) {
                Snackbar.make(findViewById(android.R.id.content), R.string.class_prompt, Snackbar.LENGTH_SHORT).show();
                return;
            }
            // Spinner positions are shifted by one against the id table: item id 3 maps to
            // App.catIds[2].
            int catId = App.catIds[(int) (catIndex - 1)];
            // Website and phone are always sent empty, and useTheUserLocation starts at "0" so
            // that a request without a fix is sent as not using the user's location.
            HashMap<String, String> getOpts = JUtils.hashMapBuilder(null, "place_name", placeName, "useTheUserLocation", "0", "category_id", String.valueOf(catId), "place_services", extra, "place_website", "", "place_phone", "");
            Location location = null;
            if (this.inPlace.isChecked()) {
                // When the permission is missing, the request is asynchronous, so nothing is sent
                // now and the user submits again after granting.
                if (ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 123);
                    return;
                } else {
                    location = App.locationController.getLocation();
                }
                // With the box checked but no fix available, the request goes out with no
                // coordinates and useTheUserLocation left at "0".
                if (location != null) {
                    getOpts.put("useTheUserLocation", "1");
                    getOpts.put("place_lat", String.valueOf(location.getLatitude()));
                    getOpts.put("place_long", String.valueOf(location.getLongitude()));
                }
            } else if (this.marker != null) {
                LatLng latlon = this.marker.getPosition();
                getOpts.put("place_lat", String.valueOf(latlon.latitude));
                getOpts.put("place_long", String.valueOf(latlon.longitude));
            }
            // Set before the call so that a tap during the request is ignored; onProgressEnd
            // clears it.
            this.running = true;
            setSupportProgressBarIndeterminateVisibility(true);
            App.api.call("Place/addPlace", getOpts, this, "onPlaceSubmitted");
        }
    }

    
    /**
     * Treats any place_id above zero as success; a missing id falls back to -1 and goes to the
     * failure branch.
     */
    public void onPlaceSubmitted(JsonElement json) {
        App.debug(json.toString());
        int place_id = JUtils.jsonOptInt(json, "place_id", -1);
        if (place_id > 0) {
            // finish() only schedules the close, so the steps below still run on this activity.
            finish();
            if (this.cacheManager.exists("u_" + App.pref.getString("com.talmenex.jeeran.filter.userID", ""))) {
                // Drops the user's cached entry so that the next load fetches data that includes
                // the new place.
                this.cacheManager.unset("u_" + App.pref.getString("com.talmenex.jeeran.filter.userID", ""));
            }
            Snackbar.make(findViewById(android.R.id.content), R.string.place_thank_you, Snackbar.LENGTH_SHORT).show();
            PlaceModel place = new PlaceModel();
            place.id = place_id;
            // The same typed name fills both name fields, because the form has only one name
            // input.
            place.name_ar = this.name.getText().toString();
            place.name_en = this.name.getText().toString();
            App.lastPlace = place;
            // Tells PlaceActivity that it is opening a place that was just created.
            PlaceActivity.justAdded = true;
            AnalyticsLogger.log("Place", "PlaceAdded", place.name_en);
            Intent intent = new Intent(App.app, PlaceActivity.class);
            intent.putExtra("id", place_id);
            startActivity(intent);
            return;
        }
        // The retry action calls onDoneClicked again, which re-reads the current field values.
        Snackbar.make(findViewById(android.R.id.content), R.string.place_not_added, Snackbar.LENGTH_LONG).setAction(R.string.snackbar_action, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddPlaceActivity.this.onDoneClicked(null);
            }
        }).show();
    }

    
    /**
     * Checking the box clears any picked marker from the map; unchecking only hides the overlay,
     * so a new point has to be picked.
     */
    public void onInPlaceClicked(View v) {
        if (this.map != null) {
            if (this.inPlace.isChecked()) {
                // This clears only what is drawn on the map; the marker field keeps its last
                // value, but onDoneClicked reads it only while the box is unchecked.
                this.map.clear();
                // The overlay covers the map while the current location is used.
                this.mapOverlay.setVisibility(View.VISIBLE);
                return;
            }
            // Hiding the overlay makes the map usable for picking a point again.
            this.mapOverlay.setVisibility(View.GONE);
        }
    }

    
    @Override
    public void onProgressStart(String method) {
        // Keeps the running flag in step with requests started through the base class.
        this.running = true;
        setSupportProgressBarIndeterminateVisibility(true);
        super.onProgressStart(method);
    }

    
    @Override
    public void onProgressEnd(String method) {
        // Clearing the flag here is what re-enables Done after both success and failure.
        this.running = false;
        setSupportProgressBarIndeterminateVisibility(false);
        super.onProgressEnd(method);
    }

    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a point picked on the map replaces the marker; any other result leaves it as it is.
        if (requestCode == PICK_MAP && resultCode == RESULT_OK) {
            // If an extra is missing, -1.0 is used for that coordinate.
            double lat = data.getDoubleExtra("lat", -1.0d);
            double lon = data.getDoubleExtra("lon", -1.0d);
            if (this.map != null) {
                // Clearing first keeps at most one marker on the map.
                this.map.clear();
                // Anchor (0.5, 1.0) puts the bottom centre of the icon on the point; a tap on its
                // info window removes it.
                this.marker = this.map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.marker)).anchor(0.5f, 1.0f).title("The New Place").snippet("Tab to remove").position(new LatLng(lat, lon)));
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        if (map != null) {
            // Without the permission, no listeners are set, so map taps do nothing until the map
            // becomes ready again once it is granted (onRequestPermissionsResult).
            if (ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 123);
            } else {
                map.setInfoWindowAdapter(new MapPopupAdapter(getLayoutInflater()));
                map.setMyLocationEnabled(true);
                App.locationController.moveMapCamera(map, -1.0f);
                map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng point) {
                        if (!AddPlaceActivity.this.inPlace.isChecked()) {
                            Intent i = new Intent(AddPlaceActivity.this, MapActivity.class);
                            AddPlaceActivity.this.startActivityForResult(i, PICK_MAP);
                        }
                    }
                });
                map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        // "Tab to remove": the point is dropped, so a later submit sends none.
                        map.clear();
                        AddPlaceActivity.this.marker = null;
                    }
                });
            }
            // The map is stored even without permission, so the overlay and the marker still work
            // on it.
            this.map = map;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 123 is the location request of onMapReady and onDoneClicked
        if (requestCode == 123 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        }
    }

    @Override
    protected String getScreenName() {
        return "Add Place Screen";
    }
}
