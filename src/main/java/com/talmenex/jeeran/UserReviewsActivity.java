/*
 * Shows one user's reviews as a list that grows a page at a time from "User/getReviews", using the
 * same paging as the places list. Each row shows the reviewed place next to the review text, its
 * rating, its time and its vote and comment counts. Taps on the row, the place, the heart or the
 * comment button all go through setLastPlace. setLastPlace points App.lastPlace at the row's
 * PlaceModel and gives that model a new featuredReview, built from the row and from
 * App.lastProfile. Hearting and commenting first pass through App.requireLogin, naming the method
 * that continues the action. reviewHolder remembers the row acted on, and sameRow checks that this
 * row still shows App.lastReview before a server reply updates it.
 */
package com.talmenex.jeeran;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.jsoup.Jsoup;

public class UserReviewsActivity extends JActivity implements JsonFragment, ListView.OnScrollListener {

    /**
     * -1 until an intent with an "id" extra arrives; sent as target_user_id.
     */
    int user_id = -1;
    /**
     * While this is 1, populateReviews replaces the list; any higher page is appended.
     */
    int page = 1;

    /**
     * Set by onScroll at the bottom of the list and consumed once scrolling stops.
     */
    boolean moreIsNeeded = false;
    /**
     * Blocks a second scroll-triggered request until onProgressEnd clears it.
     */
    boolean pendingMore = false;

    TextView listFooterView;

    public JsonArrayAdapter adapter;
    /**
     * Kept as a field because the vote and comment callbacks anchor their Snackbars to it.
     */
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_reviews);
        setupToolbar();

        progress = findViewById(R.id.progress);

        listView = (ListView) findViewById(R.id.reviews);
        // The field is null on a fresh instance, so the footer is added once per activity.
        if (listFooterView == null) {
            listFooterView = new TextView(this);
            listFooterView.setBackgroundColor(Color.GRAY);
            listFooterView.setHeight(20);
            listView.addFooterView(listFooterView);
        }

        listView.setOnScrollListener(this);
        adapter = JUtils.attachAdaptedList(this, listView, R.layout.user_review_row, 0);

        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Intents without "id" keep the current user and list.
        if (intent.hasExtra("id")) {
            user_id = intent.getIntExtra("id", -1);
            // Paging restarts so the response replaces the current list.
            page = 1;
            App.api.call("User/getReviews", JUtils.hashMapBuilder(null, "target_user_id", String.valueOf(user_id), "page", String.valueOf(page)), null, this, "populateReviews");
        }
    }

    public void populateReviews(JsonElement json) {
        App.debug("json: " + json);
        JsonObject res = json.getAsJsonObject();
        // A status other than "success" closes the screen.
        if (! "success".equals(JUtils.jsonOptString(json, "status"))) {
            finish();
        } else {
            JsonArray reviews = res.get("reviews").getAsJsonArray();

            // An empty first page still clears the list, while an empty later page adds nothing.
            if (page <= 1) adapter.clear();
            if (page != 1 || reviews.size() != 0) adapter.addAll(reviews.iterator());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.common, menu);
        setupMenu(menu);
        return true;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Bottom reached when the visible rows end at the last item; for example, 8 plus 4 visible
        // with a total of 12.
        boolean moreNeeded = (totalItemCount == firstVisibleItem + visibleItemCount);
        if (moreNeeded && totalItemCount > 2) {
            moreIsNeeded = true;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Raises page before the call so populateReviews appends the next page.
        if (scrollState == SCROLL_STATE_IDLE && moreIsNeeded && ! pendingMore) {
            pendingMore = true;
            moreIsNeeded = false;
            page += 1;
            App.api.call("User/getReviews", JUtils.hashMapBuilder(null, "target_user_id", String.valueOf(user_id), "page", String.valueOf(page)), null, this, "populateReviews");
        }
    }

    /**
     * Row last hearted or commented on. It is read by reviewHeartForLoggedIn, showAddComment, the
     * reply callbacks and sameRow, and by onItemClicked when it gets no view.
     */
    ViewHolder reviewHolder;
    @Override
    public View render(JsonArrayAdapter adapter, JsonElement item, int position, View v, ViewGroup parent) {
        ViewHolder holder;
        if (v == null) {
            v = adapter.inflater.inflate(R.layout.user_review_row, null, false);
            holder = new ViewHolder();

            holder.logo = (ImageView) v.findViewById(R.id.place_header);
            holder.name = (TextView) v.findViewById(R.id.place);
            holder.rating = (RatingBar) v.findViewById(R.id.rating);
            holder.review = (TextView) v.findViewById(R.id.review);
            holder.stats = (TextView) v.findViewById(R.id.stats);
            holder.time = (TextView) v.findViewById(R.id.time);

            holder.heart = (ImageView) v.findViewById(R.id.heart);
            holder.comment = (ImageView) v.findViewById(R.id.comment);

            // The holder is tagged on the row, heart and comment views, and on logo and name at
            // each render, so a click handler handed any of them reaches the same holder through
            // setLastPlace.
            v.setTag(holder);
            holder.heart.setTag(holder);
            holder.comment.setTag(holder);

            // Each row view owns one PlaceModel, overwritten on each render.
            holder.place = new PlaceModel();
        } else {
            holder = (ViewHolder) v.getTag();
        }

        // The place shown beside a review comes from the item's place_-prefixed keys, not from its
        // own id or rating.
        int place_id = JUtils.jsonOptInt(item, "place_id", 0);
        // is_fully_loaded is reset only when the row moves to a different place id.
        if (place_id != holder.place.id) holder.place.is_fully_loaded = false;
        holder.place.id = place_id;
        holder.place.logo = JUtils.jsonOptString(item, "place_img");
        holder.place.name_ar = JUtils.jsonOptString(item, "place_name_ar");
        holder.place.name_en = JUtils.jsonOptString(item, "place_name_en");
        holder.place.region_ar = JUtils.jsonOptString(item, "place_region_ar");
        holder.place.region_en = JUtils.jsonOptString(item, "place_region_en");
        holder.place.class_ar = JUtils.jsonOptString(item, "place_class_ar");
        holder.place.class_en = JUtils.jsonOptString(item, "place_class_en");
        holder.place.stat_hearts = JUtils.jsonOptInt(item, "place_stat_hearts", 0);
        holder.place.stat_reviews = JUtils.jsonOptInt(item, "place_stat_reviews", 0);
        holder.place.rating = item.getAsJsonObject().get("place_rating").getAsJsonPrimitive().getAsFloat();
        holder.place.featuredReview = null;

        holder.logo.setImageResource(android.R.color.transparent);
        Glide.with(App.context).load(holder.place.logo).dontAnimate().into(holder.logo);
        holder.name.setText(holder.place.getName());
        // Jsoup reduces the review's HTML content to plain text, and setLastPlace later copies
        // this text as the featured review body.
        holder.review.setText(Jsoup.parse(JUtils.jsonOptString(item, "content")).text());
        // With stat_votes 3 and stat_comments 1, this gives "♥ 3" followed by the useful label,
        // then a new line with "≡ 1" followed by the comments label.
        holder.stats.setText(String.format("♥ %d %s\n≡ %d %s",
                JUtils.jsonOptInt(item, "stat_votes", 0), App.res.getString(R.string.useful),
                JUtils.jsonOptInt(item, "stat_comments", 0), App.res.getString(R.string.comments)
        ));
        // Stored because setLastPlace copies it into the featured review; a missing ctime gives
        // -1.
        holder.ctime = JUtils.jsonOptInt(item, "ctime", -1);
        holder.time.setText(JUtils.fuzzyTime(holder.ctime));
        holder.rating.setRating(item.getAsJsonObject().get("rating").getAsJsonPrimitive().getAsFloat());
        // Review id, later used as the vote and comment target and compared by sameRow.
        holder.review_id = JUtils.jsonOptInt(item, "id", -1);
        holder.item = item.getAsJsonObject();

        holder.logo.setTag(holder);
        holder.name.setTag(holder);

        // A nonzero is_voted shows the green heart, the same image used after a vote succeeds.
        if (JUtils.jsonOptInt(item, "is_voted", 0) == 0) {
            holder.heart.setImageResource(R.drawable.ic_heart_grey600_18dp);
        } else {
            holder.heart.setImageResource(R.drawable.ic_heart_grey600_18dp_green);
        }

        return  v;
    }

    @Override
    public void onItemClicked(int pos, JsonElement item, View v) {
        // Without a view, the review last commented on (App.lastReview) is opened: a re-render of
        // the row clears the featuredReview of the place that setLastPlace shared
        ViewHolder holder = v != null ? setLastPlace(v) : reviewHolder;
        // Null when the view has no holder tag or App.lastProfile is null, and then nothing opens.
        if (holder != null) {
            if (v != null) App.lastReview = App.lastPlace.featuredReview;
            Intent intent = new Intent(App.app, ReviewActivity.class);
            // The review id is read from App.lastReview, giving -1 when it has none.
            intent.putExtra("review_id", JUtils.jsonOptInt(App.lastReview, "id", -1));
            startActivity(intent);
        }
    }
    public void onReviewPlaceClicked(View v) {
        ViewHolder holder = setLastPlace(v);
        if (holder != null) {
            Intent intent = new Intent(App.app, PlaceActivity.class);
            // Uses the place id that setLastPlace has just stored in App.lastPlace.
            intent.putExtra("id", App.lastPlace.id);
            startActivity(intent);
        }
    }

    /**
     * Returns null both for an untagged view and when App.lastProfile is null, even if a holder
     * exists. Otherwise it returns the holder after replacing the place's featuredReview.
     */
    public ViewHolder setLastPlace(View v) {
        ViewHolder holder = (ViewHolder) v.getTag();
        if (holder != null) {
            App.lastPlace = holder.place;

            if (App.lastProfile != null) {
                JsonObject featuredReview = new JsonObject();
                // Attached before it is filled, but it is the same object, so every property added
                // below is visible through App.lastPlace.
                App.lastPlace.featuredReview = featuredReview;

                featuredReview.addProperty("id", holder.review_id);
                // Author fields come from App.lastProfile, so every review here is presented as
                // that profile's.
                featuredReview.addProperty("pretty_name", App.lastProfile.name);
                featuredReview.addProperty("user_img", App.lastProfile.avatar);
                featuredReview.addProperty("user_id", App.lastProfile.id);
                // Body and rating are copied from what the row displays, not from the raw item.
                featuredReview.addProperty("body", holder.review.getText().toString());
                featuredReview.addProperty("rating", holder.rating.getRating());
                featuredReview.addProperty("ctime", holder.ctime);
                featuredReview.addProperty("stat_votes", JUtils.jsonOptInt(holder.item, "stat_votes", 0));
                featuredReview.addProperty("stat_comments", JUtils.jsonOptInt(holder.item, "stat_comments", 0));
            } else {
                return null;
            }
        }
        return holder;
    }

    public void onReviewHeartClicked(View v) {

        // The heart view carries the holder tag, so this resolves to the row being hearted.
        ViewHolder holder = setLastPlace(v);
        if (holder != null) {
            reviewHolder = holder;

            // App.lastReview becomes the freshly built featured review, which later vote-count
            // updates change.
            App.lastReview = App.lastPlace.featuredReview;
            AnalyticsLogger.log("Review", "HeartedReview", "User Reviews");
            // The vote itself is sent by reviewHeartForLoggedIn, which is named here for
            // requireLogin.
            App.requireLogin(this, this, "reviewHeartForLoggedIn");
        }
    }
    public void reviewHeartForLoggedIn() {
        // The heart turns green before the server answers; onReviewHearted turns it grey again if
        // the vote fails.
        reviewHolder.heart.setImageResource(R.drawable.ic_heart_grey600_18dp_green);
        App.api.call(
                "PlaceReview/vote",
                JUtils.hashMapBuilder(null, "review_id", String.valueOf(reviewHolder.review_id)),
                this,
                "onReviewHearted"
        );
    }
    public void onReviewHearted(JsonElement json) {
        JsonObject res = json.getAsJsonObject();
        if (res.has("status") && "success".equals(res.get("status").getAsString())) {
            Snackbar.make(listView, R.string.hearted, Snackbar.LENGTH_SHORT).show();
            // A row scrolled away and reused for another review meanwhile is left alone
            if (sameRow()) reviewHolder.heart.setImageResource(R.drawable.ic_heart_grey600_18dp_green);
            // The count on App.lastReview is raised whether or not the row was reused; for
            // example, 3 becomes 4.
            App.lastReview.addProperty("stat_votes", JUtils.jsonOptInt(App.lastReview, "stat_votes", 0) + 1);
            // The row's item keeps the new total for its next render and the next setLastPlace
            if (sameRow()) {
                reviewHolder.item.addProperty("stat_votes", JUtils.jsonOptInt(App.lastReview, "stat_votes", 0));
                reviewHolder.stats.setText(String.format("♥ %s %s\n≡ %s %s",
                        JUtils.jsonOptString(App.lastReview, "stat_votes"), App.res.getString(R.string.useful),
                        JUtils.jsonOptString(App.lastReview, "stat_comments"), App.res.getString(R.string.comments)
                ));
            }
        } else {
            // The vote was not recorded, so the heart turns back to grey
            if (sameRow()) reviewHolder.heart.setImageResource(R.drawable.ic_heart_grey600_18dp);
            // The Snackbar action re-sends the same vote through reviewHeartForLoggedIn, which
            // again targets reviewHolder.
            Snackbar.make(listView, R.string.cant_heart, Snackbar.LENGTH_LONG).setAction(R.string.undo, retryOnClickLisnter = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reviewHeartForLoggedIn();
                }
            }).show();
        }
    }

    public void onAddCommentClicked(View v) {
        ViewHolder holder = setLastPlace(v);
        if (holder != null) {
            App.lastReview = App.lastPlace.featuredReview;
            // This is the same holder that setLastPlace returned from this view's tag.
            reviewHolder = (ViewHolder) v.getTag();
            AnalyticsLogger.log("Review", "CommentOnReview", "User Reviews");
            // The dialog opens only through showAddComment, after login.
            App.requireLogin(this, this, "showAddComment");
        }
    }
    public void showAddComment() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_comment_text_grey600_18dp).setTitle("Add Comment");
        // Multi-line text box of three lines, with text starting at the top.
        final EditText txt = new EditText(this);
        txt.setGravity(Gravity.TOP);
        txt.setLines(3);
        txt.setSingleLine(false);
        builder.setView(txt);
        txt.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.0f
        ));
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Both buttons share this listener, and only the positive one submits; cancel just
                // closes the dialog.
                if (id == DialogInterface.BUTTON_POSITIVE) {
                    final String content = txt.getText().toString();
                    App.debug("submit: " + content);

                    // review_id is read from reviewHolder when submit is pressed, not when the
                    // dialog opened.
                    App.api.call(
                            "PlaceReview/addComment",
                            JUtils.hashMapBuilder(null, "review_id", String.valueOf(reviewHolder.review_id)),
                            JUtils.hashMapBuilder(null, "content", content),
                            UserReviewsActivity.this, "onCommentAdded"
                    );
                }
            }
        };
        builder.setPositiveButton(R.string.action_submit, listener);
        builder.setNegativeButton(R.string.action_cancel, listener);
        AlertDialog dialog = builder.create();
        // Touching outside does not close the dialog, so typed text is not dropped by a stray tap.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
    public void onCommentAdded(JsonElement json) {
        if ("success".equals(json.getAsJsonObject().get("status").getAsString())) {
            Snackbar.make(listView, R.string.comment_added, Snackbar.LENGTH_SHORT).show();
            // The comment count is raised on App.lastReview before the matching row is refreshed.
            App.lastReview.addProperty("stat_comments", JUtils.jsonOptInt(App.lastReview, "stat_comments", 0) + 1);
            if (sameRow()) {
                reviewHolder.item.addProperty("stat_comments", JUtils.jsonOptInt(App.lastReview, "stat_comments", 0));
                reviewHolder.stats.setText(String.format("♥ %s %s\n≡ %s %s",
                        JUtils.jsonOptString(App.lastReview, "stat_votes"), App.res.getString(R.string.useful),
                        JUtils.jsonOptString(App.lastReview, "stat_comments"), App.res.getString(R.string.comments)
                ));
            }
            // With a null view, onItemClicked opens ReviewActivity for App.lastReview through the
            // reviewHolder path.
            onItemClicked(-1, App.lastReview, null);
        } else {
            // Retrying opens a new, empty dialog rather than re-sending the earlier text.
            Snackbar.make(listView, R.string.cant_comment, Snackbar.LENGTH_LONG).setAction(R.string.undo, retryOnClickLisnter = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAddComment();
                }
            }).show();
        }
    }
    private View.OnClickListener retryOnClickLisnter;

    /**
     * Whether reviewHolder still shows App.lastReview, the review acted on.
     */
    boolean sameRow() {
        // A missing id in App.lastReview gives -1 for the comparison.
        return reviewHolder.review_id == JUtils.jsonOptInt(App.lastReview, "id", -1);
    }

    @Override
    protected String getScreenName() {
        return "All Reviews Screen";
    }

    @Override
    public void onProgressEnd(String method) {
        // Clears the guard after any call ends, so the next bottom scroll can load another page.
        pendingMore = false;
        super.onProgressEnd(method);
    }

    /**
     * Per-row state bound to one recycled row view; besides the views, it holds the ids, time and
     * JSON item that setLastPlace and the reply callbacks need.
     */
    static class ViewHolder {
        int review_id;
        ImageView logo;
        TextView name;
        RatingBar rating;
        TextView stats;
        TextView review;
        TextView time;
        ImageView heart;
        ImageView comment;
        PlaceModel place;
        int ctime;
        JsonObject item;
    }
}
