/*
 * Completes a social-login signup: the user checks the prefilled name and email, picks a password,
 * and the form goes either to a Twitter-specific endpoint or to a general profile-update endpoint.
 * handleIntent reads the provider type, the prefilled values and the provider ids or tokens; both
 * onCreate and onNewIntent run it. The keyboard Done action, the menu item and a view click all go
 * through onDoneClicked, which validates and then dispatches. The API reply comes back by method
 * name to onProfileUpdated or onTwitterSignupResponse. The running flag, switched by the progress
 * callbacks, blocks repeat submissions.
 */
package com.talmenex.jeeran;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SingupActivity extends JActivity {
	String facebook_id;
	String type,email;
	int user_id;
	String firstname;
	String lastname;
	String gender;
	EditText firstnameEntry;
	EditText lastnameEntry;
	EditText emailEntry;
	EditText passwordEntry;
	/**
	 * Set by onProgressStart and cleared by onProgressEnd, so onDoneClicked ignores taps while a
	 * request is in progress.
	 */
	boolean running = false;
	

	// google plus
	String google_plus_id;
	
	// twitter
	String twitter_oauth_token;
	String twitter_oauth_token_secret;
	String twitter_screen_name;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_singup);
		setupToolbar();
		handleIntent(getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		handleIntent(intent);
	}
	
	/**
	 * Every field is read again from the given intent, so a new intent replaces the values from
	 * the previous one.
	 */
	private void handleIntent(Intent intent) {
		type = intent.getStringExtra("type");
		// Only these three provider types are accepted; any other value, including a missing
		// extra, shows a toast and closes the screen.
		if (!"facebook".equals(type) &&
			!"twitter".equals(type) &&
			!"google_plus".equals(type)) {
			Toast.makeText(App.app, "not supported", Toast.LENGTH_SHORT).show();
			finish();
		}
		
		// Falls back to -1 when the extra is absent.
		user_id = intent.getIntExtra("user_id", -1);
		firstname = intent.getStringExtra("firstname");
		lastname = intent.getStringExtra("lastname");
		email = intent.getStringExtra("email");
		
		firstnameEntry = (EditText) findViewById(R.id.firstname);
		lastnameEntry = (EditText) findViewById(R.id.lastname);
		emailEntry = (EditText) findViewById(R.id.email);
		passwordEntry = (EditText) findViewById(R.id.password);
		
		passwordEntry.setOnEditorActionListener(
			new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					App.debug("foo:" + actionId);
					
					// Only the Done IME action submits; returning false for other actions leaves
					// them to the default handling.
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						SingupActivity.this.onDoneClicked(null);
						return true;
					}
					return false;
				}
			});
		
		firstnameEntry.setText(firstname);
		lastnameEntry.setText(lastname);
		emailEntry.setText(email);
		
		
		
		if (intent.hasExtra("gender")) {
			gender = intent.getStringExtra("gender");
		} else {
			// Clearing gender when the extra is absent stops a value from an earlier intent from
			// reaching updateProfile.
			this.gender = null;
		}
		
		if ("twitter".equals(type)) {
			twitter_oauth_token        = intent.getStringExtra("twitter_oauth_token");
			twitter_oauth_token_secret = intent.getStringExtra("twitter_oauth_token_secret");
			twitter_screen_name        = intent.getStringExtra("twitter_screen_name");
		} else {
			// For non-Twitter types a facebook_id extra takes precedence, and google_plus_id is
			// read only when it is absent.
			if (intent.hasExtra("facebook_id")) {
				facebook_id = intent.getStringExtra("facebook_id");				
			} else {
				google_plus_id = intent.getStringExtra("google_plus_id");
			}
		}
	}
	
	public static Pattern emailRegex = Pattern.compile("^[A-Za-z0-9_.%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,6}$");
	public void onDoneClicked(View v) {
		if (running) return;
		Matcher mtch = emailRegex.matcher(emailEntry.getText().toString());
		if (!mtch.matches()) {
			Toast.makeText(App.app, "not a valid email", Toast.LENGTH_SHORT).show();
		} else if (passwordEntry.getText().toString().length() < 4) {
			Toast.makeText(App.app, "password is too short", Toast.LENGTH_SHORT).show();
		} else {
			// Only Twitter has its own endpoint; Facebook and Google Plus signups both go through
			// updateProfile.
			if ("twitter".equals(type)) {
				onTwitterSingup();
			} else {
				updateProfile();
			}
		}
	}
	
	public void updateProfile() {
		HashMap<String, String> opts = JUtils.hashMapBuilder(null,
				"firstname", firstnameEntry.getText().toString(),
				"lastname",  lastnameEntry.getText().toString(),
				"email",     emailEntry.getText().toString(),
				"password",  passwordEntry.getText().toString(),
				"fb_id",     this.facebook_id
			);
		// Gender is added only when non-empty, so an empty extra leaves the key out of the
		// request.
		if (gender != null && gender.length() > 0)
			opts.put("gender", gender);
		
		// The reply is delivered to onProfileUpdated by name, so renaming that method means
		// changing this string too.
		App.api.call("User/signupUpdate", opts, null, SingupActivity.this, "onProfileUpdated");
	}
	
	public void onTwitterSingup() {
		App.api.call("User/completeTwitterSignup", JUtils.hashMapBuilder(null,
				"first_name",  firstnameEntry.getText().toString(),
				"last_name",   lastnameEntry.getText().toString(),
				"email",       emailEntry.getText().toString(),
				"password",    passwordEntry.getText().toString(),
				"oauth_token", this.twitter_oauth_token,
				"oauth_token_secret", this.twitter_oauth_token_secret,
				"screen_name",this.twitter_screen_name,
				"mobile",      "android",
				"os",          "Android"
			), null, SingupActivity.this, "onTwitterSignupResponse");
	}
	
	/**
	 * Acts only on a "status" of "failed", which shows the server message, or "success", which
	 * closes the screen and continues login; any other reply is ignored.
	 */
	public void onProfileUpdated(JsonElement json) {
		App.debug("got res: " + json.toString());
		JsonObject obj = json.getAsJsonObject();
		if (obj != null && obj.has("status")) {
			String status = obj.get("status").getAsString();
			
			if ("failed".equals(status)) {
				Toast.makeText(App.app, obj.get("message").getAsString(), Toast.LENGTH_SHORT).show();
			} else if ("success".equals(status)) {
				finish();
				App.postLogin(true);
			}
		}
	}
	
	/**
	 * Success here means errno "0"; on success the login method, user id and photo are stored
	 * before the screen closes.
	 */
	public void onTwitterSignupResponse(JsonElement json) {
		App.debug("got res: " + json.toString());
		JsonObject obj = json.getAsJsonObject();
		if (obj != null && obj.has("errno")) {
			String errno = obj.get("errno").getAsString();
			
			if (!"0".equals(errno)) {
				Toast.makeText(App.app, obj.get("errmsg").getAsString(), Toast.LENGTH_SHORT).show();
			} else {
				// commit writes synchronously, so the stored login state is in place before
				// App.postLogin runs.
				App.pref.edit()
					.putString("last_login_method",      "twitter")
					.putBoolean("twitter_confirmed",     true)
					.putString("com.talmenex.jeeran.filter.userID",  obj.get("user_id").getAsString())
					.putString("user_img", obj.get("photo_uri").getAsString())
					.putBoolean("com.talmenex.jeeran.filter.logged", true)
					.commit();
				finish();
				App.postLogin(true);
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.done, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.done:
			onDoneClicked(null);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void onProgressStart(String reason) {
		running = true;
		setSupportProgressBarIndeterminateVisibility(true);
		super.onProgressStart(reason);
	}
	public void onProgressEnd(String reason) {
		running = false;
		setSupportProgressBarIndeterminateVisibility(false);
		super.onProgressEnd(reason);
	}

	@Override
	protected String getScreenName() {
		return "Signup Screen";
	}

}
