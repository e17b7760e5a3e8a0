/*
 * Sends each analytics event and screen view to both Firebase Analytics and a Google Analytics
 * tracker. init must run first, because it sets the two static instances that every other method
 * reads. log and setUserProperty log an error and return early when Firebase is not set. logScreen
 * does no such check. The Google Analytics tracker is created lazily by getTracker on first use.
 */
package com.talmenex.jeeran;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsLogger {

	public static GoogleAnalytics sAnalytics;
	public static FirebaseAnalytics mFirebaseAnalytics;
	public static Tracker sTracker;

	public static final String TAG = AnalyticsLogger.class.getSimpleName();
	public static final String TRACKING_ID = "UA-XXXXXXXX-X";

	public static void init(Context context) {
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
		sAnalytics = GoogleAnalytics.getInstance(context);
	}

	public static void log(String category, String action, String label) {
		// Shorter overload that sends the event with a value of 0.
		log(category, action, label, 0);
	}

	public static void log(String category, String action, String label, long value) {
		if (mFirebaseAnalytics == null) {
			Log.e("Firebase", "Instance has not been initialized!");
			return;
		}

		Bundle bundle = new Bundle();
		bundle.putString("category", category);
		bundle.putString("action", action);
		bundle.putString("label", label);
		bundle.putLong("value", value);
		// The Firebase event is named by the action, and the bundle carries all four fields so
		// both back ends receive the same data.
		mFirebaseAnalytics.logEvent(action, bundle);

		// Fetch Default Tracker for making tracker requests
		Tracker tracker = getTracker();

		// Build and Send and Event
		tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value)
				.build());

		Log.i(TAG, "Event: " + action);

	}

	public static void setUserProperty(String key, String val) {
		if (mFirebaseAnalytics == null) {
			Log.e("Firebase", "Instance has not been initialized!");
			return;
		}
		mFirebaseAnalytics.setUserProperty(key, val);
	}

	/**
	 * Synchronized so that concurrent first calls create only one tracker; sAnalytics must already
	 * have been set by init.
	 */
	synchronized static
	public Tracker getTracker() {
		if (sTracker == null) {
			sTracker = sAnalytics.newTracker(TRACKING_ID);
		}

		return sTracker;
	}

	public static void logScreen(Activity activity, String screenName) {
		if (activity == null || screenName == null){
			return;
		}
		// The screen class reported to Firebase is the activity's simple class name.
		mFirebaseAnalytics.setCurrentScreen(activity, screenName, activity.getClass().getSimpleName());

		// Fetch default Tracker for making tracker requests
		getTracker().setScreenName(screenName);
		// Tell Google Analytics to send screen view
		getTracker().send(new HitBuilders.ScreenViewBuilder().build());

		Log.i(TAG, "Screen: " + screenName);
	}
}
