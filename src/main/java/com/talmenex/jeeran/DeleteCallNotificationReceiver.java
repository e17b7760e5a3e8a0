/*
 * Resets the stored call_counter preference to zero on each broadcast this receiver gets, saving
 * it synchronously with commit.
 */
package com.talmenex.jeeran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DeleteCallNotificationReceiver extends BroadcastReceiver {
	 @Override
	 public void onReceive(Context context, Intent intent) {
			App.debug(" ### reset call counter");
			App.pref.edit().putInt("call_counter", 0).commit();
	 }
	}
