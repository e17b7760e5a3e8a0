/*
 * On every incoming Firebase message, sets the notification count to 1 on the current activity
 * when it is a JActivity; otherwise the message is only logged.
 */
package com.talmenex.jeeran.gcm;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.talmenex.jeeran.App;
import com.talmenex.jeeran.JActivity;

public class GCMNotificationIntentService extends FirebaseMessagingService {
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.i("TAG", "notification received");
		if (App.activity instanceof JActivity) {
			((JActivity) App.activity).setNotificationCount(1);
		}
	}
}
