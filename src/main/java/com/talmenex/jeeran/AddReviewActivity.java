/*
 * Review form for one place: text, star rating, price rating and an option to include the user's
 * location. In draft mode a valid review is saved to the local draft table and the place id goes
 * back to the caller; otherwise it is posted to PlaceReview/addReview. A successful post clears
 * the cached place data and moves on to ReviewDataPointsActivity. The running flag blocks a second
 * post until onProgressEnd clears it, and the typed text is kept across recreation through the
 * saved instance state.
 */
package com.talmenex.jeeran;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonElement;

import java.util.HashMap;

public class AddReviewActivity extends JActivity {
    /**
     * Minimum number of characters for the review text.
     */
    private static final int MIN_LENGTH = 20;
    private static final String REVIEW_SAVED_TEXT = "review";
    private String[] rates;
    private TextView ratingText;
    /**
     * Stays -1 when the intent lacks the extra; it is used as is in the request, the draft and the
     * cache keys.
     */
    private int place_id = -1;
    private int class_id = -1;
    private boolean running = false;
    /**
     * Set only by the presence of the draftMode extra, whatever its value.
     */
    private boolean draftMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes notification 1, the call prompt that AlarmReceiver shows to open this screen.
        App.app.clearNotification(1);
        Intent intent = getIntent();
        if (intent == null || !intent.hasExtra("place_id")) {
            Toast.makeText(getApplicationContext(), "no place passed", Toast.LENGTH_SHORT).show();
            finish();
        }
        // Logged only on the first creation, so recreating the activity, for example on rotation,
        // does not count it again.
        if (intent != null && savedInstanceState == null && intent.hasExtra("from_notification")) {
            AnalyticsLogger.log("Review", "ReviewAdded", "After Call Notification");
        }
        if (intent != null) {
            this.draftMode = intent.hasExtra("draftMode");
            this.place_id = intent.getIntExtra("place_id", -1);
            this.class_id = intent.getIntExtra("class_id", -1);
        }
        this.rates = getResources().getStringArray(R.array.rates_array);
        setContentView(R.layout.activity_add_review);
        setupToolbar();
        this.progress = findViewById(R.id.progress);
        Button submit = (Button) findViewById(R.id.submit);
        this.ratingText = (TextView) findViewById(R.id.ratingText);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddReviewActivity.this.onSubmit();
            }
        });
        RatingBar ratingBar = (RatingBar) findViewById(R.id.rating);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar v, float value, boolean byUser) {
                // The fractional rating is truncated to an array index: 3.5 stars shows rates[3].
                AddReviewActivity.this.ratingText.setText(AddReviewActivity.this.rates[(int) value]);
            }
        });
        // Restores text saved by onSaveInstanceState after the activity was recreated.
        if (savedInstanceState != null) {
            CharSequence savedText = savedInstanceState.getCharSequence(REVIEW_SAVED_TEXT);
            EditText content = (EditText) findViewById(R.id.content);
            content.setText(savedText);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        EditText content = (EditText) findViewById(R.id.content);
        outState.putCharSequence(REVIEW_SAVED_TEXT, content.getText());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.submit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_submit:
                onSubmit();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    public boolean validate(String content, int rating) {
        // Rating 0 means no stars were picked.
        if (content.length() < MIN_LENGTH) {
            Snackbar.make(findViewById(android.R.id.content), R.string.review_too_short, Snackbar.LENGTH_SHORT).show();
            return false;
        } else if (rating == 0) {
            Snackbar.make(findViewById(android.R.id.content), R.string.pick_rating, Snackbar.LENGTH_SHORT).show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Stores the review locally instead of sending it; lat and lon stay 0 whenever includeLocation
     * ends up false.
     */
    public void saveDraftAndReturn(String content, int rating, int price, boolean includeLocation) {
        float lat = 0.0f;
        float lon = 0.0f;
        // When the permission is missing, it is requested for later drafts, and this draft is saved
        // as not having a location, as with no location fix.
        if (ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 123);
            includeLocation = false;
        } else {
            Location location = App.locationController.getLocation();
            if (location != null) {
                lat = (float) location.getLatitude();
                lon = (float) location.getLongitude();
            } else {
                includeLocation = false;
            }
        }
        // includeLocation is false for a draft without a fix, so its zero coordinates are marked
        // as absent.
        App.appDB.draftReviews.addDraft(this.place_id, content, rating, price, includeLocation, lat, lon);
        Intent returnIntent = new Intent();
        returnIntent.putExtra("place_id", this.place_id);
        // The caller gets back place_id to find the draft.
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    public void onSubmit() {
        // Both ratings are truncated to whole numbers: 4.5 stars is sent as 4.
        int rating = (int) ((RatingBar) findViewById(R.id.rating)).getRating();
        int price = (int) ((RatingBar) findViewById(R.id.price)).getRating();
        boolean includeLocation = ((CheckBox) findViewById(R.id.includeLocation)).isChecked();
        String content = ((EditText) findViewById(R.id.content)).getText().toString();
        // Drafts skip the running check and the login check and only need valid content.
        if (this.draftMode) {
            if (validate(content, rating)) {
                saveDraftAndReturn(content, rating, price, includeLocation);
            }
        } else if (!this.running) {
            // Logged before validation, so each attempt that is not blocked by running counts,
            // even if it fails the checks.
            AnalyticsLogger.log("Review", "ReviewAdded", String.valueOf(this.place_id));
            if (validate(content, rating)) {
                HashMap<String, String> params = JUtils.hashMapBuilder(null, "rate", String.valueOf(rating), "user_at_place", includeLocation ? "1" : "0", "facebook_publish_actions_old_status", "0", "facebook_publish_actions", "no", "twitter_publish_actions", "no", "content", content);
                // A price rating of 0 means not set, and the price key is then left out.
                if (price > 0) {
                    params.put("price", String.valueOf(price));
                }
                // The request is sent only when a user id is stored; otherwise nothing is sent and
                // no message is shown.
                if (!App.pref.getString("com.talmenex.jeeran.filter.userID", "").equals("")) {
                    this.running = true;
                    // place_id goes in the first map and the form fields in the second.
                    App.api.call("PlaceReview/addReview", JUtils.hashMapBuilder(null, "place_id", String.valueOf(this.place_id)), params, this, "onDone");
                }
            }
        }
    }

    public void onDone(JsonElement json) {
        if ("success".equals(JUtils.jsonOptString(json, "status"))) {
            // The photos entry is removed only when the place entry existed, so both are refetched
            // together next time.
            if (this.cacheManager.exists(String.valueOf(this.place_id))) {
                this.cacheManager.unset(String.valueOf(this.place_id));
                if (this.cacheManager.exists(String.valueOf(this.place_id) + "_photos")) {
                    this.cacheManager.unset(String.valueOf(this.place_id) + "_photos");
                }
            }
            // Drops the user's cached entry so that their data is loaded again with the new
            // review.
            if (this.cacheManager.exists("u_" + App.pref.getString("com.talmenex.jeeran.filter.userID", ""))) {
                this.cacheManager.unset("u_" + App.pref.getString("com.talmenex.jeeran.filter.userID", ""));
            }
            // Records locally that this place has been reviewed.
            App.appDB.places.recordReview(this.place_id);
            Snackbar.make(findViewById(android.R.id.content), R.string.review_added_body, Snackbar.LENGTH_SHORT).show();
            Intent intent = new Intent(App.app, ReviewDataPointsActivity.class);
            // The new review's id is read from the "type" field of the response.
            intent.putExtra("review_id", json.getAsJsonObject().get("type").getAsInt());
            intent.putExtra("place_id", this.place_id);
            intent.putExtra("class_id", this.class_id);
            startActivity(intent);
            finish();
            return;
        }
        Snackbar.make(findViewById(android.R.id.content), R.string.review_not_added, Snackbar.LENGTH_LONG).setAction(R.string.snackbar_action, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry goes through onSubmit, so the current form values are checked and sent
                // again.
                AddReviewActivity.this.onSubmit();
            }
        }).show();
    }

    @Override
    public void onProgressEnd(String method) {
        // Clearing the flag lets the user retry after both success and failure.
        this.running = false;
        super.onProgressEnd(method);
    }

    @Override
    protected String getScreenName() {
        return "Add Review Screen";
    }
}
