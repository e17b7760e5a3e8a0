/*
 * Tracks the device's best-known position by merging fixes from every Android location provider
 * and, when Google Play services is available, from the fused location client. Fixes arrive
 * through onLocationChanged and onConnected and are also pulled on demand by getLocation, and each
 * one passes through betterLocation before it replaces the shared location field. getLocation
 * saves its result to preferences so that applyLocationParam can fall back to it later.
 * moveMapCamera, applyLocationParam and getDistance all read the position through getLocation. The
 * constructor starts listening at once, and the owner must call onPause and onResume to stop and
 * restart provider updates.
 */
package com.talmenex.jeeran.controller;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.talmenex.jeeran.App;

import java.util.HashMap;

/**
 * need to call onPause() and onResume() methods
 */
public class LocationController implements LocationListener, com.google.android.gms.location.LocationListener,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	public static final int MINUTE = 60 * 1000;
	public static final String PREF_LAST_LAT = "com.talmenex.jeeran.lat_lastgood";
	public static final String PREF_LAST_LON = "com.talmenex.jeeran.lon_lastgood";
	public static final String PREF_LAST_LOCATION_TIME = "com.talmenex.jeeran.location_time";
	/**
	 * Latest winning fix, or null until a provider or the fused client reports one; getLocation,
	 * onLocationChanged and onConnected overwrite it.
	 */
	public Location location;
	/**
	 * True between onConnected and onConnectionSuspended; getLocation asks the fused client only
	 * while it is set.
	 */
	private boolean connected = false;
	private LocationManager locationManager;
	/**
	 * Null when Play services is unavailable; onResume connects only when it is non-null, and
	 * connected can only become true through its callbacks.
	 */
	private GoogleApiClient mGoogleApiClient;
	private LocationRequest locationRequest;

	/**
	 * Guards onResume and onPause so that repeated calls register or remove the provider listeners
	 * only once.
	 */
	private volatile boolean isListening = false;

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public LocationController() {
		Context ctx = App.context;
		locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx) == ConnectionResult.SUCCESS) {
			mGoogleApiClient = new GoogleApiClient.Builder(ctx).addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this).addApi(LocationServices.API).build();

			locationRequest = LocationRequest.create();
			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			// 3600 * 500 ms is 1,800,000 ms, a thirty-minute interval; the fastest interval caps
			// delivery at one update every five seconds.
			locationRequest.setInterval(3600 * 500);
			locationRequest.setFastestInterval(5000);
		}

		// Listening starts during construction, so a new controller already holds provider
		// registrations that onPause must release.
		onResume();
	}

	/**
	 * One method serves both the platform and the fused listener interfaces, since both declare
	 * this same signature.
	 */
	@Override
	public void onLocationChanged(Location fix) {
		location = betterLocation(fix, location);
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Picks the clearly newer fix; when both are within five minutes of each
	 * other, the more accurate one wins.
	 */
	public Location betterLocation(Location l1, Location l2) {
		// A null on either side returns the other, so the result is null only when both are null.
		if (l2 == null)
			return l1;
		if (l1 == null)
			return l2;
		long t1 = l1.getTime(), t2 = l2.getTime();
		float a1 = l1.getAccuracy(), a2 = l2.getAccuracy();
		if (t1 - t2 >= 5 * MINUTE)
			return l1;
		if (t2 - t1 >= 5 * MINUTE)
			return l2;
		// Example: l1 at 10:00 with accuracy 50 m and l2 at 09:58 with accuracy 20 m are 2 minutes
		// apart, under 300,000 ms, and 50 > 20, so l2 is returned. An accuracy of 0 means none is
		// known, so such an l1 never wins on accuracy.
		if (a1 > 0 && a1 <= a2)
			return l1;
		return l2;
	}

	public boolean getIsGpsEnabled() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public Location getLocation() {
		// Folds in each enabled provider's last known fix; a SecurityException, thrown when
		// location permission is missing, is logged and that provider is skipped.
		for (String provider : locationManager.getAllProviders()) {
			App.debug("location provider=[" + provider + "] enabled=[" + locationManager.isProviderEnabled(provider)
					+ "]");
			if (locationManager.isProviderEnabled(provider)) {
				try {
					location = betterLocation(locationManager.getLastKnownLocation(provider), location);
				} catch (SecurityException e) {
					e.printStackTrace();
				}
			}
		}

		if (connected) {
			try {
				location = betterLocation(LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient), location);
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}

		// Latitude and longitude are stored as strings and the save time as epoch seconds in a
		// float; a failure while writing preferences is logged and the fix is still returned.
		if (location != null) {
			try {
				App.pref.edit().putString(PREF_LAST_LAT, String.valueOf(location.getLatitude()))
						.putString(PREF_LAST_LON, String.valueOf(location.getLongitude()))
						.putFloat(PREF_LAST_LOCATION_TIME, (float) (System.currentTimeMillis() / 1000.0)).commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return location;
	}

	public void moveMapCamera(GoogleMap map, float zoom) {
		if (map != null) {
			Location location = getLocation();
			if (location != null) {
				LatLng latlon = new LatLng(location.getLatitude(), location.getLongitude());
				// A zoom of 0 or below keeps the map's current zoom and only recenters it.
				if (zoom > 0) {
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlon, zoom));
				} else {
					map.moveCamera(CameraUpdateFactory.newLatLng(latlon));
				}
			}
		}
	}

	/**
	 * Adds "lat" and "long" to params from a fresh fix, or else from the coordinates getLocation
	 * last saved; with neither, params is left unchanged.
	 */
	public void applyLocationParam(HashMap<String, String> params) {
		Location location = getLocation();
		if (location != null) {
			params.put("lat", String.valueOf(location.getLatitude()));
			params.put("long", String.valueOf(location.getLongitude()));
		} else {
			String lat = App.pref.getString(PREF_LAST_LAT, "");
			String lon = App.pref.getString(PREF_LAST_LON, "");
			// Only lat is checked, since getLocation writes both keys together.
			if (lat.length() > 0) {
				App.debug("no location but got some very old value in pref");
				params.put("lat", lat);
				params.put("long", lon);
			} else {
				App.debug("no location and no saved last location");
			}
		}
	}

	/**
	 * Returns the distance in kilometres from the current fix to latitude a, longitude b, or -1
	 * when no fix is known; for example, 2500 m from distanceBetween becomes 2.5.
	 */
	public float getDistance(double a, double b) {
		float[] r = { -1 };
		Location location = getLocation();
		if (location != null) {
			Location.distanceBetween(location.getLatitude(), location.getLongitude(), a, b, r);
			r[0] = r[0] / 1000;
		}
		return r[0];
	}

	@Override
	public void onConnected(Bundle dataBundle) {
		connected = true;
		try {
			location = betterLocation(LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient), location);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	@Override
	public void onConnectionSuspended(int cause) {
		connected = false;
	}

	/**
	 * Removes only the platform provider listeners; the check and the flag update share one lock,
	 * so concurrent pause and resume calls cannot both act.
	 */
	public void onPause() {
		synchronized (this) {
			if (!isListening)
				return;
			isListening = false;
		}
		try {
			locationManager.removeUpdates(this);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	public void onResume() {
		synchronized (this) {
			if (isListening)
				return;
			isListening = true;
		}
		// Every provider except passive gets a periodic request, at most every thirty minutes or
		// 1000 m of movement. Above API level 8 each also gets a one-shot request for a quick
		// first fix.
		for (String provider : locationManager.getAllProviders()) {
			if (LocationManager.PASSIVE_PROVIDER.equals(provider))
				continue;
			try {
				locationManager.requestLocationUpdates(provider, 3600 * 500, 1000, this);
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
					locationManager.requestSingleUpdate(provider, this, null);
				}
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
		try {
			// The passive provider gets only the periodic request and no single-update request.
			locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 3600 * 500, 1000, this);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		// onConnected runs once the fused client is connected
		if (mGoogleApiClient != null)
			mGoogleApiClient.connect();
	}
}
