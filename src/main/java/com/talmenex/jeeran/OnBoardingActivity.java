/*
 * Runs a four-page onboarding pager and decides how it ends. Page changes relabel the next button
 * and tell the review and followers pages, through their static frag fields, to start or to load
 * users. next moves forward one page at a time; on the last page it saves the picks and asks for
 * login. Signing in leads to the add-friends dialog. Skipping or cancelling login ends onboarding
 * at once if nothing was collected, and otherwise asks the user first. State is shared with the
 * page fragments through their static fields.
 */
package com.talmenex.jeeran;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.google.gson.JsonElement;

public class OnBoardingActivity extends JActivity {
    ViewPager mViewPager;
    JUtils.GenericPagerAdapter tabs;
    TabLayout tabLayout;
    LayoutInflater inflater;
    Button nextButton;
    Button cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkedUsers.clear();
        setContentView(R.layout.activity_on_boarding);
        setupToolbar();
        mViewPager = (ViewPager) findViewById(R.id.pager);
        nextButton = (Button) findViewById(R.id.next);
        cancelButton = (Button) findViewById(R.id.cancel);
        // skipping the onboarding is handled as a cancelled login
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginCancel();
            }
        });
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 123);
        }

        progress = findViewById(R.id.progress);
        // Pages are given as title and fragment pairs, and their order fixes the positions used
        // below: welcome 0, hearts 1, reviews 2, followers 3.
        tabs = JUtils.tabBuilder(getSupportFragmentManager(), mViewPager, tabLayout,
                R.string.title_home, OnBoardingWelcome.class,
                R.string.title_home, OnBoardingHeartFragment.class,
                R.string.title_home, OnBoardingReviewFragment.class,
                R.string.title_home, OnBoardingFollowersFragment.class
        );

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Positions are counted from the end, so with four pages n-2 is the review page
                // (2) and n-1 the followers page (3). Adding a page after them would change which
                // fragment each branch triggers.
                int n = tabs.getCount();
                App.debug(" ** page = " + position);

                if (position == n - 2) {
                    if (OnBoardingReviewFragment.frag != null) {
                        // The null check skips the call when no instance has registered itself
                        // yet.
                        OnBoardingReviewFragment.frag.started();
                    }

                } else if (position == n - 1) {
                    nextButton.setText(R.string.action_finish);
                    if (OnBoardingFollowersFragment.frag != null) {
                        // The user list is loaded only when this page is reached, so it uses
                        // whatever city is stored by then.
                        OnBoardingFollowersFragment.frag.getUsers();
                    }

                } else {
                    nextButton.setText(R.string.action_next);
                    cancelButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

        // With four pages, a limit of 4 keeps every built page alive while the user swipes back
        // and forth.
        mViewPager.setOffscreenPageLimit(4);
        mViewPager.setPageTransformer(true, new DepthPageTransformer());
    }

    public void populatePlaces(JsonElement json) {
        App.debug("got places:" + json);
    }


    public void next(View v) {
        int i = mViewPager.getCurrentItem();
        int n = tabs.getCount();
        App.debug("i=" + i+", n="+n);
        // On the last page the button reads finish, so this branch ends onboarding instead of
        // advancing.
        if (i == n - 1) {
            // LAST
            App.debug("Done clicked");
            saveToDb();
            // The two strings name this activity's public onLoggedIn and onLoginCancel methods, so
            // renaming either method means changing these strings too.
            App.requireLogin(this, this,
                    "onLoggedIn",
                    "onLoginCancel");
        } else {
            // Changing the page fires onPageSelected above, which updates the button text and
            // triggers the page's loading.
            mViewPager.setCurrentItem(i + 1);
        }
    }

    public void onLoginCancel() {
        // Counts everything picked so far; for example, 2 hearts, 0 pending reviews and 1 follow
        // give 3, so the warning dialog is shown instead of finishing silently.
        int sum = OnBoardingHeartFragment.hearts.size() + OnBoardingReviewFragment.pendingReviews + OnBoardingFollowersFragment.followers.size();
        if (sum == 0) {
            // commit writes synchronously, so the onboarded flag is stored before the activity
            // finishes.
            App.pref.edit().putBoolean("onboarded", true).commit();
            finish();
        } else {
            DialogInterface.OnClickListener onclick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (id == DialogInterface.BUTTON_POSITIVE) {
                        App.pref.edit().putBoolean("onboarded", true).commit();
                        finish();
                    } else if (id == DialogInterface.BUTTON_NEGATIVE) {
                        // Retrying login registers the same callbacks, so cancelling again brings
                        // this dialog back.
                        App.requireLogin(OnBoardingActivity.this, OnBoardingActivity.this,
                                "onLoggedIn",
                                "onLoginCancel");
                    }
                }
            };
            new AlertDialog.Builder(this)
                    .setTitle(R.string.title_attention)
                    .setMessage(R.string.onboarding_cancel_body)
                    .setPositiveButton(R.string.no_problem, onclick)
                    .setNegativeButton(R.string.sign_in_now, onclick)
                    .show();
        }
    }

    public void saveToDb() {
        OnBoardingHeartFragment.saveToDb();
        // Set in next before login is requested, so the flag is stored whether or not login then
        // succeeds.
        App.pref.edit().putBoolean("pending_post_login", true).commit();
    }

    /** Onboarding ends when the add-friends dialog closes (its dismiss listener). */
    public void onLoggedIn() {
        showAddFriends();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean status = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes to the parent activity rather than through onLoginCancel.
                NavUtils.navigateUpFromSameTask(this);
                break;

            default:
                status = super.onOptionsItemSelected(item);
        }
        return status;
    }

    @Override
    public void onProgressEnd(String method) {
        // Both flags are cleared whichever method's progress ended, before JActivity does its own
        // handling.
        OnBoardingHeartFragment.pendingMore = false;
        OnBoardingReviewFragment.pendingMore = false;
        super.onProgressEnd(method);
    }


    @Override
    protected String getScreenName() {
        return "On-Boarding Welcome Screen";
    }
}
