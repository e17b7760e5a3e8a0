/*
 * Lists the users who hearted the place held in App.lastPlace, with friendHearts first and then
 * heartedBy, each row with a review button. render sets the button to one of four states, checked
 * in order: view the user's review, add your own, a pending request, or ask to review.
 * onReviewClicked acts on the same order. Asking requires login, marks the "place/user" key
 * pending in App.pendingReviewRequest before the request is sent, and removes the mark if the
 * request fails. Rows are redrawn with invalidateViews after each reply. The list is filled only
 * from App.lastPlace, and an intent without a place_id finishes the screen.
 */
package com.talmenex.jeeran;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.gson.JsonElement;

public class PlaceHeartsActivity extends JActivity {
    public ArrayAdapter<UserModel> adapter;

    private ListView listView;
    TextView listFooterView;
    LayoutInflater inflater;
    int place_id = -1;
    int loggedId = -1;

    boolean moreIsNeeded = false;
    boolean pendingMore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_place_users);

        setupToolbar();

        // Read once at creation. render compares the row's user with both this value and the
        // current App.getUserId().
        loggedId = App.getUserId();

        progress = findViewById(R.id.progress);
        listView = (ListView) findViewById(R.id.users);

        // Adds a gray strip 20 pixels high below the last row.
        if (listFooterView == null) {
            listFooterView = new TextView(this);
            listFooterView.setBackgroundColor(Color.GRAY);
            listFooterView.setHeight(20);
            listView.addFooterView(listFooterView);
        }

        // Each row is drawn by render, which uses inflater. That field is set a few lines below,
        // and must be set before the first row is drawn.
        adapter = new ArrayAdapter<UserModel>(listView.getContext(), R.layout.hearts_user_row) {
            public View getView(int position, View v, ViewGroup parent) {
                UserModel item = getItem(position);
                return render(item, position, v, parent);
            }
        };
        listView.setAdapter(adapter);

        inflater = LayoutInflater.from(this);

        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    /**
     * Static so the request target survives the login flow and can be read in the no-argument
     * onReviewRequested callback; requestReview sets them too, so a failed reply can clear its
     * pending mark.
     */
    public static int last_place_id = -1;
    public static int last_user_id = -1;

    private void handleIntent(Intent intent) {

        if (intent.hasExtra("place_id")) {
            place_id = intent.getIntExtra("place_id", -1);

            // The user lists come only from App.lastPlace. When it is missing or is not the
            // requested place, the screen finishes.
            if (App.lastPlace == null) {
                finish();
            } else {
                if (App.lastPlace.id != place_id) {
                    finish();
                }
                populateUsers();
            }
        } else {
            finish();
        }
    }

    public void populateUsers() {
        // Clearing first keeps a second intent from duplicating the rows.
        adapter.clear();
        // friendHearts are added before heartedBy; a list that is null adds nothing.
        if (App.lastPlace.friendHearts != null) {
            for (UserModel u : App.lastPlace.friendHearts) {
                adapter.add(u);
            }
        }
        if (App.lastPlace.heartedBy != null) {
            for (UserModel u : App.lastPlace.heartedBy) {
                adapter.add(u);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.common, menu);
        setupMenu(menu);
        return true;
    }

    static class ViewHolder {
        ImageView img;
        TextView name;
        Button review;
        UserModel user;
    }

    public View render(UserModel item, int position, View v, ViewGroup parent) {

        ViewHolder holder;
        if (v == null) {
            v = inflater.inflate(R.layout.hearts_user_row, null, false);
            holder = new ViewHolder();
            holder.img = (ImageView) v.findViewById(R.id.img);
            holder.name = (TextView) v.findViewById(R.id.name);
            holder.review = (Button) v.findViewById(R.id.review);
            holder.user = null;

            v.setTag(holder);

            // The holder is tagged on the button, name and image as well, so the click handlers
            // can read the row's user from whichever view was tapped.
            holder.review.setTag(holder);
            holder.name.setTag(holder);
            holder.img.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        holder.user = item;

        holder.img.setImageResource(android.R.color.transparent);
        final ViewHolder imageHolder = holder;
        // The avatar is cropped to a circle. A null avatar falls back to the person drawable.
        Glide.with(App.context).load(item.avatar).asBitmap().centerCrop().fallback(R.drawable.person).dontAnimate().into(new BitmapImageViewTarget(holder.img) {
            @Override
            protected void setResource(Bitmap resource) {
                RoundedBitmapDrawable circularBitmapDrawable =
                        RoundedBitmapDrawableFactory.create(getResources(), resource);
                circularBitmapDrawable.setCircular(true);
                imageHolder.img.setImageDrawable(circularBitmapDrawable);
            }
        });

        if (holder.user.id == App.getUserId()) {
            holder.name.setText(item.name + " (" + App.res.getString(R.string.you) + ")");
        } else {
            holder.name.setText(item.name);
        }

        // An existing review takes priority even on your own row. Pending requests are keyed
        // "place/user", so place 12 and user 34 give "12/34".
        if (holder.user.review_id > 0) {
            holder.review.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.review_circle_on, 0, 0);
            holder.review.setText(R.string.view_review);
        } else if (holder.user.id == loggedId) {
            holder.review.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.review_circle_off, 0, 0);
            holder.review.setText(R.string.plus_add_review);
        } else if (App.pendingReviewRequest.contains(place_id + "/" + holder.user.id)) {
            holder.review.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.review_circle_disabled, 0, 0);
            holder.review.setText(R.string.pending_review);
        } else {
            holder.review.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.review_circle_off, 0, 0);
            holder.review.setText(R.string.ask_to_review);
        }

        return v;
    }

    public void onProgressEnd(String method) {
        // Clears the flag before the base class ends the progress display.
        pendingMore = false;
        super.onProgressEnd(method);
    }

    public void onReviewClicked(View v) {
        ViewHolder holder = (ViewHolder) v.getTag();
        if (holder != null) {
            if (holder.user.review_id > 0) {
                Intent intent = new Intent(App.app, ReviewActivity.class);
                intent.putExtra("review_id", holder.user.review_id);
                startActivity(intent);
            } else if (holder.user.id == loggedId) {
                Intent intent = new Intent(App.app, AddReviewActivity.class);
                intent.putExtra("place_id", place_id);
                intent.putExtra("class_id", App.lastPlace.class_id);
                startActivity(intent);
            } else {
                AnalyticsLogger.log("Review", "ReviewRequestClicked", "Hearted Places");
                // A logged-out user must log in first. The target is kept in the static fields so
                // that the no-argument onReviewRequested can send the request afterwards.
                if (App.getIsLoggedIn()) {
                    requestReview(place_id, holder.user.id);
                } else {
                    last_place_id = place_id;
                    last_user_id = holder.user.id;

                    App.requireLogin(this, this, "onReviewRequested");
                }
            }
        }
    }

    public void onReviewRequested() {
        requestReview(last_place_id, last_user_id);
    }

    public void requestReview(int place_id, int user_id) {
        // The row is marked pending before the reply arrives, so it shows the pending label on its
        // next redraw.
        App.pendingReviewRequest.add(place_id + "/" + user_id);
        last_place_id = place_id;
        last_user_id = user_id;

        App.debug("ask to review user_id=" + user_id);
        AnalyticsLogger.log("Review", "ReviewRequestClicked", "Hearted Places");
        // The reply goes to the onReviewRequested overload that takes a JsonElement.
        App.api.call("Place/requestReview", JUtils.hashMapBuilder(null,
                "place_id", String.valueOf(place_id),
                "target_user_id", String.valueOf(user_id)), this, "onReviewRequested");
    }

    public void onReviewRequested(JsonElement json) {

        // Any status other than "success" is handled like an API error, which clears the pending
        // mark.
        if ("success".equals(JUtils.jsonOptString(json, "status"))) {
            AnalyticsLogger.log("Review", "userWantToReview", "Hearted Places");
            listView.invalidateViews();
            Snackbar.make(listView, R.string.review_requested, Snackbar.LENGTH_SHORT).show();
        } else {
            onApiError("Place/requestReview");
        }
    }

    /**
     * A request that failed or was refused is not pending, so its row asks again.
     */
    @Override
    public void onApiError(String method) {
        if ("Place/requestReview".equals(method)) {
            // Only the most recent target, held in last_place_id and last_user_id, is unmarked. An
            // earlier request still awaiting its reply keeps its mark.
            App.pendingReviewRequest.remove(last_place_id + "/" + last_user_id);
            listView.invalidateViews();
        }
    }

    public void onUserClicked(View v) {
        ViewHolder holder = (ViewHolder) v.getTag();
        // A profile opens only for a row whose user has a positive id.
        if (holder != null && holder.user.id > 0) {
            Intent intent = new Intent(App.app, ProfileActivity.class);
            intent.putExtra("user_id", holder.user.id);
            startActivity(intent);
        }
    }

    @Override
    protected String getScreenName() {
        return "My Hearts Screen";
    }

}
