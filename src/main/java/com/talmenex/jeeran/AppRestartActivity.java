/*
 * Ends the app's process on request: doRestart sets a static flag and launches this activity,
 * whose onCreate calls System.exit when the flag is set and otherwise just finishes.
 */
package com.talmenex.jeeran;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class AppRestartActivity extends Activity {

	public static boolean restarting = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (restarting)
			System.exit(0);
		else
			finish();
	}

	static public void doRestart(){
		restarting = true;
		App.activity.startActivity(new Intent(App.context, AppRestartActivity.class));
	}
}
