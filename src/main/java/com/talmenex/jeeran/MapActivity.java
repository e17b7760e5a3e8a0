/*
 * Shows a Google map, either to display one place passed in the launching intent or, when started
 * for a result, to let the user pick a point and return it. onCreate requests the map
 * asynchronously. onMapReady checks location permission, wires the click listeners, stores the map
 * in the map field and only then applies the intent through handleIntent, so map stays null until
 * setup has finished. In picker mode the single marker is what onDoneClicked returns as lat and
 * lon extras. Otherwise, tapping a marker's info window hands off to navigate, which opens
 * directions in an external viewer.
 */
package com.talmenex.jeeran;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ToggleButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapActivity extends JActivity implements OnMapReadyCallback {
    public SupportMapFragment mapFrag;
    public GoogleMap map = null;
    public Marker marker = null;
    boolean isPicker = false;
    public int placeId;
    ToggleButton satToggle;
    int markerDrawable = R.drawable.marker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        setupToolbar();

        satToggle = (ToggleButton) findViewById(R.id.satToggle);
        // getCallingActivity is non-null only when this activity was started with
        // startActivityForResult, so picker mode means a caller is waiting for a result.
        isPicker = getCallingActivity() != null;
        mapFrag = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady is called back later; until it finishes its setup, map stays null.
        mapFrag.getMapAsync(this);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Reset first so that an icon from an earlier intent isn't reused when this intent has no
        // marker extra; the map-click marker in picker mode also draws with this value.
        markerDrawable = R.drawable.marker;
        // Both coordinates are required; if either is missing nothing is drawn, so the 0 defaults
        // below never take effect.
        if (intent.hasExtra("lat") && intent.hasExtra("lon")) {
            LatLng point = new LatLng(
                    intent.getDoubleExtra("lat", 0),
                    intent.getDoubleExtra("lon", 0));

            markerDrawable = intent.getIntExtra("marker", R.drawable.marker);
            String title = intent.getStringExtra("title");
            setTitle(title);
            String desc = intent.getStringExtra("description");
            // Defaults to -1 when absent; this is the id navigate later receives when the info
            // window is tapped.
            placeId = intent.getIntExtra("place_id", -1);

            // Anchor (.5, 1) puts the bottom centre of the icon on the point, so the tip of a pin
            // marks the spot.
            marker = map.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(markerDrawable))
                    .anchor(.5f, 1f)
                    .title(title)
                    .snippet(desc)
                    .position(point));

            // Only recentres the camera; the zoom level is left as it was.
            map.moveCamera(CameraUpdateFactory.newLatLng(point));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isPicker) {
            getMenuInflater().inflate(R.menu.done, menu);
        } else {
            getMenuInflater().inflate(R.menu.common, menu);
            setupMenu(menu);
        }
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean status = true;
        switch (item.getItemId()) {
            // The up arrow cancels, so in picker mode a waiting caller gets RESULT_CANCELED.
            case android.R.id.home:
                onCancel();
                break;
            case R.id.done:
                // The view argument isn't read, so passing null is fine.
                onDoneClicked(null);
                break;
            default:
                status = super.onOptionsItemSelected(item);
        }
        return status;
    }

    public void onDoneClicked(View v) {
        // Without a map or a placed marker there is nothing to return, so this falls back to
        // cancelling.
        if (map != null && marker != null) {
            if (isPicker) {
                Intent returnIntent = new Intent();
                LatLng latlon = marker.getPosition();
                // The result uses the same lat and lon keys that handleIntent reads.
                returnIntent.putExtra("lat", latlon.latitude);
                returnIntent.putExtra("lon", latlon.longitude);
                setResult(RESULT_OK, returnIntent);
            }
            finish();
        } else {
            onCancel();
        }
    }

    public void onCancel() {
        if (isPicker) {
            Intent returnIntent = new Intent();
            setResult(RESULT_CANCELED, returnIntent);
        }
        finish();
    }

    public static void navigate(Context context, Double lat, Double lon, String title, int placeId) {
        App.appDB.places.recordMap(placeId);
        AnalyticsLogger.log("Place", "MapDirectionClicked", "Map");
        Intent intent;
        Uri uri;
        // For example, title Cafe at 31.95, 35.93 gives the daddr value Cafe%4031.95%2C35.93,
        // since Uri.encode escapes the @ and the comma.
        String geoUri = "https://maps.google.com/?z=16&daddr=" + Uri.encode(title + "@" + lat + "," + lon);
        uri = Uri.parse(geoUri);
        intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
        // Starting an activity from a non-Activity context such as the application requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (context == null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context = App.app;
        }
        context.startActivity(intent);
    }

    /**
     * Does nothing until onMapReady has set map (it isn't set while location permission is
     * missing).
     */
    public void onSatToggled(View view) {
        if (map == null) {
            return;
        }
        if (satToggle.isChecked()) {
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        } else {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        if (googleMap == null) {
            App.debug("map=null");
            Snackbar.make(findViewById(android.R.id.content), "no map support", Snackbar.LENGTH_SHORT).show();
            onCancel();
            satToggle.setEnabled(false);
        } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Request missing location permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    123);
        } else {
            googleMap.setInfoWindowAdapter(new MapPopupAdapter(getLayoutInflater()));
            // setMyLocationEnabled needs the location permission, which is why this branch runs
            // only after the check above.
            googleMap.setMyLocationEnabled(true);

            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    if (isPicker) {
                        // clear removes every marker, including one drawn from the intent, so at
                        // most one picked marker exists and the marker field always refers to it.
                        map.clear();
                        marker = map.addMarker(new MarkerOptions()
                                .icon(BitmapDescriptorFactory.fromResource(markerDrawable))
                                .anchor(.5f, 1f)
                                .title("The New Place")
                                .snippet("Tab to remove")
                                .position(latLng));
                    }
                }
            });

            googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    // In picker mode, tapping the info window clears the pick, which matches the
                    // "Tab to remove" snippet.
                    if (isPicker) {
                        map.clear();
                        // The listener's parameter shadows the field, hence the qualified name;
                        // nulling the field makes onDoneClicked cancel instead of returning a
                        // cleared point.
                        MapActivity.this.marker = null;
                    } else {
                        LatLng latlon = marker.getPosition();
                        // placeId comes from the activity's intent, not from the tapped marker.
                        navigate(MapActivity.this, latlon.latitude, latlon.longitude, marker.getTitle(), placeId);
                    }
                }
            });

            if (isPicker) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            } else {
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
            // Keeps the toggle in step with the map type just set: hybrid and checked for pickers.
            satToggle.setChecked(isPicker);
            // Assigned before handleIntent, which draws on map; this assignment is also what lets
            // onSatToggled and onDoneClicked proceed.
            map = googleMap;
            handleIntent(getIntent());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // onMapReady set nothing up while the permission was missing
        if (map == null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Only the first result is read because a single permission was requested. The map ==
            // null test stops the setup from running a second time once it has succeeded.
            mapFrag.getMapAsync(this);
        }
    }

    @Override
    protected String getScreenName() {
        return "Place Map Screen";
    }
}
