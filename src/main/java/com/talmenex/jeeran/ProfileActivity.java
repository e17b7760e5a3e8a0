/*
 * Shows a user's profile by hosting a single ProfileFragment in the frame view. The user id comes
 * from the id parameter of a deep link with host "user", otherwise from a "user_id" extra,
 * otherwise -1. onCreate and onNewIntent both go through handleIntent, which creates the fragment
 * only while frag is null, so a later intent delivered to a running activity does not change the
 * profile shown. The add-photo and add-review buttons set App's adding flags and open
 * SearchActivity with an empty query so the user can pick a place; adding a place goes through
 * App.requireLogin.
 */
package com.talmenex.jeeran;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

public class ProfileActivity extends JActivity{


    /**
     * Static and shared by every instance, so after one notification click is logged, later ones
     * are not logged while the class stays loaded.
     */
    static boolean sendEvent=false;
    ViewGroup frame;
    /**
     * -1 means no specific user; it is passed to the fragment as-is.
     */
    int user_id = -1;

    /**
     * Null until handleIntent creates the fragment or onCreate finds the restored one.
     */
    ProfileFragment frag=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        frame=(ViewGroup)findViewById(R.id.frame);
        // On recreation the fragment manager restores the existing fragment, so handling the
        // intent again would add a second one; frag is pointed at the restored one instead.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        } else {
            frag = (ProfileFragment) getSupportFragmentManager().findFragmentById(R.id.frame);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Once a fragment exists, new intents are ignored, including their deep-link id and
        // notification extras.
        if (frag == null) {
            Uri data = intent.getData();
            if (data != null && "user".equals(data.getHost())) {
                // A deep link with host "user" takes precedence over the extra. A missing or
                // non-numeric id query parameter falls back to -1, as without a user.
                try {
                    user_id = Integer.parseInt(data.getQueryParameter("id"));
                } catch (NumberFormatException e) {
                    user_id = -1;
                }
            } else if (!intent.hasExtra("user_id")) {
                user_id = -1;
            } else {
                user_id = intent.getIntExtra("user_id", -1);
            }

            // Both extras must be present, and their names must match exactly the keys the
            // notification intent carries.
            if (intent.hasExtra("push_notfication") && intent.hasExtra("alert") && sendEvent == false) {
                App.debug("sending::Notification Click Event ");
                AnalyticsLogger.log("Notification", "Clicked", intent.getStringExtra("alert"));
                sendEvent = true;
            }

            frag = new ProfileFragment();
            Bundle args = new Bundle();
            // Passed as a fragment argument, so the fragment manager restores it together with the
            // fragment on recreation.
            args.putInt("user_id", user_id);
            frag.setArguments(args);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.frame, frag).commit();
        }
    }

    /** The guest profile's login button. */
    public void onLoginClicked(View v) {
        MainActivity.guestLogin(this);
    }

    public void onProfileAddReviewClicked(View v) {
        AnalyticsLogger.log("Review", "ReviewAdded", "From Profile Tab");
        startAddingReview();
    }

    public void onProfileAddPlaceClicked(View v) {
        AnalyticsLogger.log("Place", "PlaceAdded", "From Profile Tab");
        startAddingPlace();
    }

    public void onProfileAddPhotoClicked(View v) {
        AnalyticsLogger.log("Photo", "PhotoAdded", "From Profile Tab");
        startAddingPhoto();
    }

    public void startAddingPlace() {
        App.requireLogin(this, AddPlaceActivity.class);
    }

    public void startAddingPhoto() {
        // The two flags are set as a mutually exclusive pair before the search opens, so the place
        // picked there can tell a photo from a review.
        App.addingReview=false;
        App.addingPhoto=true;
        Snackbar sb= Snackbar.make(findViewById(android.R.id.content),R.string.pick_place,Snackbar.LENGTH_SHORT);
        sb.show();
        Intent i=new Intent(App.app,SearchActivity.class);
        // An empty query opens the search without a term.
        i.putExtra("q", "");
        startActivity(i);
    }

    public void startAddingReview() {
        App.addingPhoto=false;
        // Mirrors startAddingPhoto with the flags reversed.
        App.addingReview=true;
        Snackbar sb= Snackbar.make(findViewById(android.R.id.content),R.string.pick_place,Snackbar.LENGTH_SHORT);
        sb.show();
        Intent i=new Intent(App.app,SearchActivity.class);
        i.putExtra("q", "");
        startActivity(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.common, menu);
        // setupMenu is given the menu after inflation, so it can reach the items from
        // R.menu.common.
        setupMenu(menu);
        return true;
    }

    @Override
    protected String getScreenName() {
        return "Profile Screen";
    }

}
