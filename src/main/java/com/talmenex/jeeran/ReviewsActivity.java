/*
 * Shows one place's header row above a paged list of its reviews, and lets the user heart a
 * review, comment on it, or open the review or its author. An intent carrying place_id starts page
 * 1, and populateReviews then either clears or appends the adapter's rows. Scrolling to the end
 * and then stopping asks for the next page, and pendingMore blocks a second request until
 * onProgressEnd. Heart and comment clicks keep the chosen review in App.lastReview and in the
 * static review_id and reviewHolder, then pass through App.requireLogin. Their reply handlers
 * update that stored JSON, and the row too if it still shows that review.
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
import android.view.MenuInflater;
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

public class ReviewsActivity extends JActivity implements JsonFragment, AbsListView.OnScrollListener {
    public JsonArrayAdapter adapter;
    TextView listFooterView;
    ViewGroup listHeaderView;
    private ListView listView;
    /**
     * Page last requested; 1 means the next reply replaces the rows, and higher values append to
     * them.
     */
    private int page = 1;
    int place_id = -1;
    /**
     * Set by onScroll when the last item is on screen, and consumed by onScrollStateChanged once
     * scrolling stops.
     */
    private boolean moreIsNeeded = false;
    /**
     * True from a next-page request until onProgressEnd, so only one next-page request runs at a
     * time.
     */
    private boolean pendingMore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reviews);
        setupToolbar();

        //Progress and list views
        progress = findViewById(R.id.progress);
        listView = (ListView) findViewById(R.id.reviews);
        if (listHeaderView == null) {
            listHeaderView = (ViewGroup) getLayoutInflater().inflate(R.layout.place_row, listView, false);
            // The header takes list position 0, so the click handlers subtract 1 from list
            // positions to reach the adapter's index.
            listView.addHeaderView(listHeaderView);
        }
        if (listFooterView == null) {
            listFooterView = new TextView(this);
            listFooterView.setBackgroundColor(Color.GRAY);
            listFooterView.setHeight(20);
            listView.addFooterView(listFooterView);
        }
        listView.setOnScrollListener(this);
        adapter = JUtils.attachAdaptedList(this, listView, R.layout.review_row, 1);

        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent.hasExtra("place_id")) {
            place_id = intent.getIntExtra("place_id", -1);
            populatePlace();
            // Resetting page to 1 makes populateReviews replace the rows rather than append,
            // including when onNewIntent reuses this screen for another place.
            page = 1;
            App.api.call("Place/reviews", JUtils.hashMapBuilder(null, "id", String.valueOf(place_id),
                            "page", "1"), null, this, "populateReviews"
            );
        }
    }

    public void populatePlace() {
        // The header is filled only from the cached App.lastPlace, and only when that is the place
        // asked for; otherwise the header keeps what the layout gives it.
        if (App.lastPlace == null || place_id != App.lastPlace.id) return;
        final PlaceModel place = App.lastPlace;

        listHeaderView.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(App.app, PlaceActivity.class);
                        intent.putExtra("id", place_id);
                        startActivity(intent);
                    }
                }
        );
        ((TextView) findViewById(R.id.name)).setText(place.getName());
        int avg_price = place.stat_avg_price;
        ((TextView) findViewById(R.id.price)).setText(App.dollars[avg_price]);

        ((TextView) findViewById(R.id.stats)).setText(getString(R.string.stats, place.stat_reviews, place.stat_hearts));
        ((TextView) findViewById(R.id.description)).setText(getString(R.string.region_class, place.getRegion(), place.getCategory()));

        // Asks for the logo at another size by rewriting the size text in its URL, and falls back
        // to the stored URL when the result is empty.
        String uri = place.logo.replace("320x150", "192x192");
        String logo = place.logo;
        if (uri != null && uri.length() != 0) logo = uri;
        Glide.with(App.context).load(logo).dontAnimate().into((android.widget.ImageView) findViewById(R.id.place_header));
        ((RatingBar) findViewById(R.id.rating)).setRating((float) place.rating);
        if (place.got_map) {
        }
    }

    /**
     * Needs a "reviews" array in the reply. At page 1 or below the rows are replaced; otherwise
     * the new reviews are appended after those already shown.
     */
    public void populateReviews(JsonElement json) {
        App.debug("got Reviews first review:" + json.toString());
        JsonObject res = json.getAsJsonObject();
        if (res != null) {
            JsonArray reviews = json.getAsJsonObject().get("reviews").getAsJsonArray();
            if (page <= 1) adapter.clear();
            adapter.addAll(reviews.iterator());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.common, menu);
        setupMenu(menu);
        return true;
    }

    static class ViewHolder {
        ImageView avatar;
        RatingBar rating;
        TextView user;
        TextView review;
        TextView stats;
        TextView time;
        ImageView heart;
        ImageView comment;
        JsonElement item;
    }

    /**
     * Reuses v when the list recycles a row and takes its ViewHolder from the tag, so the
     * findViewById lookups run once per row view.
     */
    @Override
    public View render(JsonArrayAdapter adapter, JsonElement item, int position, View v, ViewGroup parent) {
        ViewHolder holder;
        if (v == null) {
            v = adapter.inflater.inflate(R.layout.review_row, null, false);
            holder = new ViewHolder();
            holder.avatar = (ImageView) v.findViewById(R.id.avatar);
            holder.user = (TextView) v.findViewById(R.id.user);
            holder.rating = (RatingBar) v.findViewById(R.id.rating);
            holder.review = (TextView) v.findViewById(R.id.review);
            holder.stats = (TextView) v.findViewById(R.id.stats);
            holder.time = (TextView) v.findViewById(R.id.time);
            holder.heart = (ImageView) v.findViewById(R.id.heart);
            holder.comment = (ImageView) v.findViewById(R.id.comment);
            v.setTag(holder);
            // The heart and comment icons carry the holder too, so their click handlers can reach
            // the row's views from the clicked icon alone.
            holder.heart.setTag(holder);
            holder.comment.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        // The holder records which review it now shows; the reply handlers compare against it to
        // tell whether the row has been reused.
        holder.item = item;

        // Clearing the avatar first stops a recycled row from showing the previous review's
        // picture while Glide loads the new one.
        holder.avatar.setImageResource(android.R.color.transparent);
        holder.user.setText(JUtils.jsonOptString(item, "pretty_name"));
        Glide.with(App.context).load(JUtils.jsonOptString(item, "user_img")).dontAnimate().into(holder.avatar);
        // Jsoup parses the body as HTML and keeps only its text, so tags do not appear in the row.
        holder.review.setText(Jsoup.parse(JUtils.jsonOptString(item, "body")).text());

        // For example, stat_votes 3 and stat_comments 1 give two lines: a heart with 3 and the
        // useful label, then 1 with the comments label. Missing counts show 0.
        holder.stats.setText(String.format("♥ %d %s\n≡ %d %s",
                        JUtils.jsonOptInt(item, "stat_votes", 0),
                        App.res.getString(R.string.useful),
                        JUtils.jsonOptInt(item, "stat_comments", 0),
                        App.res.getString(R.string.comments)
                )
        );
        holder.time.setText(JUtils.fuzzyTime(JUtils.jsonOptInt(item, "ctime", -1)));
        // Unlike the other fields, rating has no default, so the item must carry it or this line
        // throws.
        holder.rating.setRating(item.getAsJsonObject().get("rating").getAsJsonPrimitive().getAsFloat());
        return v;
    }

    /**
     * These carry the clicked review's id and row across the login step to the heart or comment
     * handlers. A later click on any row replaces them.
     */
    static private int review_id = -1;
    static ViewHolder reviewHolder;

    public void onReviewHeartClicked(View v) {
        // Subtracting 1 skips the header: the first review is at list position 1 and adapter index
        // 0.
        int pos = listView.getPositionForView(v) - 1;
        App.lastReview = adapter.getItem(pos).getAsJsonObject();
        review_id = App.lastReview.get("id").getAsInt();
        reviewHolder = (ViewHolder) v.getTag();
        AnalyticsLogger.log("Review", "HeartedReview", "All reviews");
        // reviewHeartForLoggedIn is named as the step to run behind the login check.
        App.requireLogin(this, this, "reviewHeartForLoggedIn");
    }

    /**
     * Turns the heart green before the server answers; a failure turns it back to grey and offers
     * a retry.
     */
    public void reviewHeartForLoggedIn() {
        reviewHolder.heart.setImageResource(R.drawable.ic_heart_grey600_18dp_green);
        App.api.call("PlaceReview/vote",
                JUtils.hashMapBuilder(null, "review_id", String.valueOf(review_id)), this, "onReviewHearted"
        );
    }

    public void onReviewHearted(JsonElement json) {
        JsonObject res = json.getAsJsonObject();
        // Success needs status "success". The vote total is then raised by one on App.lastReview
        // and shown in the row if the row still holds that review.
        if (res.has("status") && "success".equals(res.get("status").getAsString())) {
            Snackbar.make(listView, R.string.hearted, Snackbar.LENGTH_SHORT).show();
            // The row is left alone if it was scrolled away and reused for another review meanwhile;
            // its review's new total shows when it is drawn again.
            if (reviewHolder.item == App.lastReview)
                reviewHolder.heart.setImageResource(R.drawable.ic_heart_grey600_18dp_green);
            // For example, a review with stat_votes 4 becomes 5, and a missing count becomes 1.
            App.lastReview.addProperty("stat_votes", JUtils.jsonOptInt(App.lastReview, "stat_votes", 0) + 1);

            if (reviewHolder.item == App.lastReview) reviewHolder.stats.setText(String.format("♥ %d %s\n≡ %d %s",
                            JUtils.jsonOptInt(App.lastReview, "stat_votes", 0),
                            App.res.getString(R.string.useful),
                            JUtils.jsonOptInt(App.lastReview, "stat_comments", 0),
                            App.res.getString(R.string.comments)
                    )
            );
        } else {
            // Failure undoes the early green heart, but only when the row still shows this review.
            if (reviewHolder.item == App.lastReview)
                reviewHolder.heart.setImageResource(R.drawable.ic_heart_grey600_18dp);
            Snackbar.make(listView, R.string.cant_heart, Snackbar.LENGTH_LONG
            ).setAction(R.string.undo, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            reviewHeartForLoggedIn();
                        }
                    }
            ).show();
        }
    }

    @Override
    public void onItemClicked(int pos, JsonElement item, View v) {
        // Stores the tapped review in App.lastReview before opening it; the id extra is -1 when
        // the item has no id.
        App.lastReview = item.getAsJsonObject();
        Intent intent = new Intent(App.app, ReviewActivity.class);
        intent.putExtra("review_id", JUtils.jsonOptInt(item, "id", -1));
        startActivity(intent);
    }

    public void onAddCommentClicked(View v) {
        int pos = listView.getPositionForView(v) - 1;
        App.lastReview = adapter.getItem(pos).getAsJsonObject();
        review_id = App.lastReview.get("id").getAsInt();
        reviewHolder = (ViewHolder) v.getTag();
        AnalyticsLogger.log("Review", "CommentOnReview", "All reviews");
        // showAddComment runs behind the login check, using the review_id and reviewHolder saved
        // just above.
        App.requireLogin(this, this, "showAddComment");
    }

    public void showAddComment() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_comment_text_grey600_18dp)
                .setTitle("Add Comment");
        final EditText txt = new EditText(this);
        txt.setGravity(Gravity.TOP);
        txt.setLines(3);
        txt.setSingleLine(false);
        builder.setView(txt);
        txt.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1
                )
        );
        // Both buttons share this listener. Only the positive button sends, and the text is read
        // at that moment.
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (id == DialogInterface.BUTTON_POSITIVE) {
                    String content = txt.getText().toString();
                    App.debug("submit: " + content);
                    App.api.call("PlaceReview/addComment",
                            JUtils.hashMapBuilder(null, "review_id", String.valueOf(review_id)),
                            JUtils.hashMapBuilder(null, "content", content),
                            ReviewsActivity.this, "onCommentAdded"
                    );
                }
            }
        };
        builder.setPositiveButton(R.string.action_submit, listener);
        builder.setNegativeButton(R.string.action_cancel, listener);
        AlertDialog dialog = builder.create();
        // Touching outside does not dismiss the dialog, so a half-written comment is not lost that
        // way.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public void onCommentAdded(JsonElement json) {
        if ("success".equals(json.getAsJsonObject().get("status").getAsString())) {
            Snackbar.make(listView, R.string.comment_added, Snackbar.LENGTH_SHORT).show();
            // The comment count rises by one, as the vote count does in onReviewHearted, with a
            // missing count becoming 1.
            App.lastReview.addProperty("stat_comments", JUtils.jsonOptInt(App.lastReview, "stat_comments", 0) + 1);

            if (reviewHolder.item == App.lastReview) reviewHolder.stats.setText(String.format("♥ %d %s\n≡ %d %s",
                            JUtils.jsonOptInt(App.lastReview, "stat_votes", 0),
                            App.res.getString(R.string.useful),
                            JUtils.jsonOptInt(App.lastReview, "stat_comments", 0),
                            App.res.getString(R.string.comments)
                    )
            );
            // After a successful comment the review itself is opened. onItemClicked uses neither
            // position nor view, so -1 and null are enough.
            onItemClicked(-1, App.lastReview, null);
        } else {
            Snackbar.make(listView, R.string.cant_comment, Snackbar.LENGTH_LONG
            )
                    .setAction(R.string.undo, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Retrying opens a new, empty dialog; the earlier text is not
                                    // kept.
                                    showAddComment();
                                }
                            }
                    )
                    .show();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // True when the last item, the footer, is on screen. For example, 12 items with the first
        // visible at 5 and 7 visible gives 5 + 7 = 12.
        boolean loadMore = totalItemCount == firstVisibleItem + visibleItemCount;
        // A list of one item or none never asks for more.
        if (loadMore && totalItemCount > 1) {
            moreIsNeeded = true;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loading waits until scrolling stops, and pendingMore blocks a second request while one
        // is running.
        if (scrollState == SCROLL_STATE_IDLE && moreIsNeeded && !pendingMore) {
            pendingMore = true;
            moreIsNeeded = false;
            // page rises before the call, so populateReviews appends instead of clearing.
            page++;
            App.api.call("Place/reviews", JUtils.hashMapBuilder(null, "id", String.valueOf(place_id),
                            "page", String.valueOf(page)), null, this, "populateReviews"
            );
        }
    }

    @Override
    public void onProgressEnd(String method) {
        // Clearing pendingMore here lets the next idle stop at the end ask for another page.
        pendingMore = false;
        super.onProgressEnd(method);
    }

    public void onReviewUserClicked(View v) {
        // Uses the same header offset as the other handlers; the profile gets user_id -1 when the
        // review has none.
        int pos = listView.getPositionForView(v) - 1;
        int user_id = JUtils.jsonOptInt(adapter.getItem(pos), "user_id", -1);
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("user_id", user_id);
        startActivity(intent);
    }

    protected String getScreenName() {
        return "All Reviews Screen";
    }
}
