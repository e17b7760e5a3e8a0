/*
 * Registers this device's Firebase token with the server for the logged-in user, running on the
 * IntentService worker thread. process picks the token and compares the token and user id with the
 * pair saved after the last successful registration. It calls "User/registerFirebase" only when
 * either value differs, and onRegistered then saves the new pair.
 */
package com.talmenex.jeeran;

import android.app.IntentService;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonElement;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any exception is printed and swallowed; nothing is saved in that case, so a later start
        // tries again.
        try {
            process();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void process() {
        String token = null;

        // Reuses the token already held in App.firebaseRegId. getToken can return null before a
        // token exists, and then no registration happens.
        if (App.firebaseRegId == null) {
            token = FirebaseInstanceId.getInstance().getToken();
        }
        else {
            token = App.firebaseRegId;
        }

        App.firebaseRegId = token;

        String registeredToken = App.pref.getString("REGISTERED_FIREBASE_ID", null);
        String registeredUserId = App.pref.getString("REGISTERED_USER_ID", null);
        String userId = App.pref.getString("com.talmenex.jeeran.filter.userID", null);

        if (
                userId != null && !userId.isEmpty() &&
                token != null &&
                (registeredToken == null || !registeredToken.equals(token) ||
                 registeredUserId == null || !registeredUserId.equals(userId)
                 )
            ) {
            // token or user changed since the last registration
            registerUser(userId, token);
        }
    }

    private void registerUser(String userId, String token) {
        App.api.call(
                "User/registerFirebase",
                JUtils.hashMapBuilder(
                        null,
                        "user_id", userId
                ),
                JUtils.hashMapBuilder(
                        null,
                        "fir_id", token
                ),
                this,
                "onRegistered"
        );
    }

    public void onRegistered(JsonElement json) {
        // Success is judged by a substring match on the whole JSON text. Saving the pair lets the
        // next run skip registration until the token or the user changes.
        if (json != null && json.toString().contains("success")) {
            App.pref.edit().putString("REGISTERED_FIREBASE_ID", App.firebaseRegId).apply();
            App.pref.edit().putString("REGISTERED_USER_ID", App.pref.getString("com.talmenex.jeeran.filter.userID", null)).apply();
        }
    }
}
