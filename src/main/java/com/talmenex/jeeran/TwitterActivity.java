package com.talmenex.jeeran;

import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.twitter.sdk.android.core.identity.TwitterLoginButton;

/**
 * Twitter sign-in screen: it hosts App.loginButton, whose session reaches
 * JActivity.callBackTwitter/saveTwitterData. The Twitter login result (request code 140) is
 * handed to the button by JActivity.onActivityResult. The server's reply goes to this screen,
 * the last created JActivity, which then closes.
 */
public class TwitterActivity extends JActivity {
    static final String PENDING_TOKEN = "twitter.pending.token";
    static final String PENDING_SECRET = "twitter.pending.secret";
    static final String PENDING_ID = "twitter.pending.id";
    static final String PENDING_SCREEN_NAME = "twitter.pending.screen_name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_twitter);
        setupToolbar();
        setTitle(R.string.title_twitter);
        // a new button for each screen: a button can have only one parent
        App.loginButton = new TwitterLoginButton(this);
        App.loginButton.setText(R.string.title_twitter);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        ((ViewGroup) findViewById(R.id.twitter_button_box)).addView(App.loginButton, params);
        callBackTwitter();
    }

    /**
     * Keeps the credentials of a Twitter sign-in that the server has not accepted yet.
     */
    public static void savePending(String token, String secret, String twitterId, String screenName) {
        App.pref.edit()
                .putString(PENDING_TOKEN, token)
                .putString(PENDING_SECRET, secret)
                .putString(PENDING_ID, twitterId)
                .putString(PENDING_SCREEN_NAME, screenName)
                .commit();
    }

    /**
     * Makes the pending credentials the account's Twitter data (twitter_token, twitter_secret,
     * twitter_id, twitter_screen_name).
     */
    public static void promotePending() {
        App.pref.edit()
                .putString("twitter_token", App.pref.getString(PENDING_TOKEN, ""))
                .putString("twitter_secret", App.pref.getString(PENDING_SECRET, ""))
                .putString("twitter_id", App.pref.getString(PENDING_ID, ""))
                .putString("twitter_screen_name", App.pref.getString(PENDING_SCREEN_NAME, ""))
                .commit();
    }

    @Override
    protected String getScreenName() {
        return "Twitter Login Screen";
    }
}
