/*
 * Runs the main settings screen. It opens this app's store page, preferences, profile settings and
 * notification settings, sends app invitations, and logs out, logging each choice to analytics.
 * Profile and notification settings go through App.requireLogin, which is given the name of the
 * method that opens each screen. Invitations start an activity for a result, and onActivityResult
 * reads the sent invitation ids back under REQUEST_INVITE.
 */
package com.talmenex.jeeran;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.appinvite.AppInviteInvitation;

public class SettingsMainActivity extends JActivity {


    /**
     * Request code that pairs the startActivityForResult call in onInviteClicked with the check in
     * onActivityResult.
     */
    static int REQUEST_INVITE = 141;
    TextView settingsLogoutTxtView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setupToolbar();

        TextView appVersionTxt = (TextView) findViewById(R.id.appVersionTxtView);
        TextView settingsPreferencesTxtView = (TextView) findViewById(R.id.settingsPreferencesTxtView);
        settingsLogoutTxtView = (TextView) findViewById(R.id.settingsLogoutTxtView);

        // The logout row is shown only for a logged-in user; onLogoutSettingsClicked hides it
        // again.
        if(App.getIsLoggedIn()) settingsLogoutTxtView.setVisibility(View.VISIBLE);

        Button rateApp = (Button) findViewById(R.id.btnRateApp);
        rateApp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AnalyticsLogger.log("Settings", "Click", "Rate App");
                startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.talmenex.jeeran"))
                );
            }
        });

        settingsPreferencesTxtView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsLogger.log("Settings","Click", "Preferences");
                Intent intent = new Intent(App.app, SettingsActivity.class);
                startActivity(intent);

            }
        });


        // The version text is appended after whatever the layout already shows in that view.
        appVersionTxt.append(" 5.8");

    }


    public void onInviteClicked(View btn) {
        AnalyticsLogger.log("Invites", "InvitesDialogOpen", "");
        String link = "http://reviews.example";
        // A logged-in user's id is added as a path segment, so user 42 adds /u/42; an id of 0
        // leaves the link bare.
        if (App.getUserId() != 0) link += "/u/" + App.getUserId();
        Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.invite))
                .setMessage(getString(R.string.friend_invite_subject))
                .setGoogleAnalyticsTrackingId("UA-00000000-0")
                .setDeepLink(Uri.parse(link))
                .setCustomImage(Uri.parse("http://i.imgur.com/dMdfYWm.jpg"))
                .build();
        startActivityForResult(intent, REQUEST_INVITE);
    }

    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        if (requestCode == REQUEST_INVITE) {
            // Check how many invitations were sent and log.
            String[] ids = AppInviteInvitation.getInvitationIds(responseCode, intent);
            if ((ids != null) && (ids.length > 0)) {
                AnalyticsLogger.log("Invites", "Sent", String.valueOf(ids.length));
            }
        }
    }

    /**
     * openMeSettings is named as the method to run behind the login check.
     */
    public void onMeSettingsClicked(View btn) {
        App.requireLogin(this, this, "openMeSettings");
    }
    public void onNotificationSettingsClicked(View btn) {
        App.requireLogin(this, this, "openNotificationsSettings");
    }

    public void onLogoutSettingsClicked(View btn) {

        // Logs out first, then opens the main screen and hides this screen's logout row for when
        // the user returns.
        App.logout();
        Intent intent = new Intent(App.app, MainActivity.class);
        startActivity(intent);
        settingsLogoutTxtView.setVisibility(View.GONE);


    }
    public void openMeSettings() {
        AnalyticsLogger.log("Settings","Click", "Me");
        Intent intent = new Intent(App.app, SettingsProfileActivity.class);
        startActivity(intent);
    }
    public void openNotificationsSettings() {
        AnalyticsLogger.log("Settings","Click", "Notifications");
        Intent intent = new Intent(App.app, SettingsNotificationsActivity.class);
        startActivity(intent);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.setting, menu);
        setupMenu(menu);
        return true;
    }

    protected String getScreenName() {
        return "Main Settings Screen";
    }
}
