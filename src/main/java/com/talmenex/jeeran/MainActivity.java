/*
 * Builds the app's main tabbed screen and routes the intents that open it. onCreate fills a
 * ViewPager with five tab fragments and links them to the TabLayout; only on a fresh start does it
 * open onboarding (while the "onboarded" preference is false) and route the launching intent, and
 * onNewIntent routes later intents the same way. handleIntent sends each widget action to search,
 * a place or the user's hearts, and the profile tab's buttons log an analytics event, then go to
 * search with a picking flag set or ask for login.
 */
package com.talmenex.jeeran;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;

import com.talmenex.jeeran.view.JeeranWidgetProvider;

/**
 * The main screen: tabs for the dashboard, the friends' feed, the questions, the profile and the
 * place classes. It also starts onboarding on the first start and acts on the widget's buttons.
 */
public class MainActivity extends JActivity {
    /**
     * The pager that holds the tab fragments; assigned in onCreate.
     */
    ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setupToolbar();
        // progress is not declared here, so it is the inherited field that JActivity shows while
        // work is running.
        progress = findViewById(R.id.progress);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        // The titles and fragment classes are passed in pairs, in the order the tabs appear.
        JUtils.tabBuilder(getSupportFragmentManager(), mViewPager, tabLayout,
                R.string.title_home, DashFragment.class,
                R.string.tab_friends, FriendsFeedFragment.class,
                R.string.tab_questions, AskJeeranFragment.class,
                R.string.tab_profile, ProfileFragment.class,
                R.string.tab_classes, ClassesGridFragment.class);
        // Lets a tap on a tab switch the page and a swipe of the page move the selected tab.
        tabLayout.setupWithViewPager(mViewPager);
        // On a restore, such as after rotation, onboarding and the intent were already handled
        // when the activity was first created, so neither is repeated.
        if (savedInstanceState == null) {
            if (!App.pref.getBoolean("onboarded", false)) {
                startActivity(new Intent(this, OnBoardingActivity.class));
            }
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent() calls see it and not the one that first
        // created the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so while this flag is true each return to the screen shows the
        // add-friends step again.
        if (App.pref.getBoolean("pending_add_friends", false)) {
            showAddFriends();
        }
    }

    /** The widget's four buttons open this screen with their action. */
    void handleIntent(Intent intent) {
        String action = intent.getAction();
        // A launcher start or any action the widget provider does not accept ends here without
        // opening anything.
        if (!JeeranWidgetProvider.isValidAction(action)) {
            return;
        }
        if (JeeranWidgetProvider.ACTION_NEAR_CLICK.equals(action)) {
            startActivity(new Intent(this, SearchActivity.class).putExtra("near", true).putExtra("q", ""));
        } else if (JeeranWidgetProvider.ACTION_RESTAURANT_CLICK.equals(action)) {
            // catIds[0] goes with entry 1 of classes_array; editing either array means keeping
            // these two indexes in step.
            startActivity(new Intent(this, SearchActivity.class).putExtra("class_id", App.catIds[0])
                    .putExtra("class_name", getResources().getStringArray(R.array.classes_array)[1]));
        } else if (JeeranWidgetProvider.ACTION_RECENT_CLICK.equals(action)) {
            PlaceModel place = App.appDB.places.getTopPlace();
            // With no place in the local database the recent button opens nothing.
            if (place != null) {
                App.lastPlace = place;
                startActivity(new Intent(this, PlaceActivity.class).putExtra("id", place.id));
            }
        } else {
            // The one valid action left is the hearts button; the method to run after login is
            // passed as the string "showMyHearts", so renaming that method means changing this
            // string too.
            App.requireLogin(this, this, "showMyHearts");
        }
    }

    public void showMyHearts() {
        startActivity(new Intent(this, UserHeartsActivity.class).putExtra("id", App.getUserId()));
    }

    /** The guest profile's login button; once logged in it reads "restart". */
    public void onLoginClicked(View v) {
        guestLogin(this);
    }

    /**
     * Static so other screens can reuse the same login step with their own Activity.
     */
    static void guestLogin(Activity a) {
        if (App.getIsLoggedIn()) {
            ProfileFragment.refresh();
        } else {
            // the guest profile rebuilds itself on resume once the login is done
            App.requireLogin(a, (Object) null, null);
        }
    }

    public void onProfileAddReviewClicked(View v) {
        AnalyticsLogger.log("Review", "ReviewAdded", "From Profile Tab");
        pickPlace(this, false);
    }

    public void onProfileAddPlaceClicked(View v) {
        AnalyticsLogger.log("Place", "PlaceAdded", "From Profile Tab");
        App.requireLogin(this, AddPlaceActivity.class);
    }

    public void onProfileAddPhotoClicked(View v) {
        AnalyticsLogger.log("Photo", "PhotoAdded", "From Profile Tab");
        pickPlace(this, true);
    }

    /** Opens search so the user picks the place to review or to add a photo to. */
    static void pickPlace(Activity a, boolean photo) {
        // Exactly one of the two flags ends up true, which replaces any request left over from an
        // earlier review or photo pick.
        App.addingReview = !photo;
        App.addingPhoto = photo;
        Snackbar.make(a.findViewById(android.R.id.content), R.string.pick_place, Snackbar.LENGTH_SHORT).show();
        // An empty query opens search with no text typed.
        a.startActivity(new Intent(a, SearchActivity.class).putExtra("q", ""));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.common, menu);
        setupMenu(menu);
        return true;
    }

    @Override
    protected String getScreenName() {
        return "Main Screen";
    }
}
