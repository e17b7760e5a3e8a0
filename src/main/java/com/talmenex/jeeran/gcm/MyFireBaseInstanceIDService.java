package com.talmenex.jeeran.gcm;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.talmenex.jeeran.App;
import com.talmenex.jeeran.RegistrationIntentService;

/**
 * Keeps App.firebaseRegId in step with the current token whenever it is refreshed.
 */
public class MyFireBaseInstanceIDService extends FirebaseInstanceIdService {

	private static final String TAG = MyFireBaseInstanceIDService.class.getSimpleName();


	@Override
	public void onTokenRefresh() {
		// Get updated InstanceID token.
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        App.firebaseRegId = refreshedToken;

		Log.i(TAG, "Refreshed token: " + refreshedToken);


		// If you want to send messages to this application instance or
		// manage this apps subscriptions on the server side, send the
		// FCM registration token to your app server.
		if (refreshedToken != null) {
			// Skipped on a null token.
			sendRegistrationToServer(refreshedToken);
		}
	}

	private void sendRegistrationToServer(String token) {
		// the service registers App.firebaseRegId for the logged-in user
		startService(new Intent(this, RegistrationIntentService.class));
	}
}
