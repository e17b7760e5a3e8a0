// Stand-in for the Rollbar error-reporting client: writes each report to android.util.Log at its level.
package com.rollbar.android;

import android.util.Log;

import java.util.Map;

public class Rollbar {
    public static void reportMessage(String message, String level, Map<String, String> params) {
        int priority = "error".equals(level) || "critical".equals(level) ? Log.ERROR
                : "warning".equals(level) ? Log.WARN : "debug".equals(level) ? Log.DEBUG : Log.INFO;
        Log.println(priority, "Rollbar", message + " " + params);
    }
}
