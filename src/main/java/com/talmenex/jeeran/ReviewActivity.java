/*
 * Shows one review with its place and its comments: the place and the review are two header rows
 * above a list of comment rows. Both onCreate and onNewIntent go through handleIntent, which reads
 * review_id and fills both headers from the cached App.lastPlace and App.lastReview. It then calls
 * Place/getReview, whose reply reaches populateResponse by method name. That method rebuilds
 * App.lastReview in the cached key layout and refreshes the header and comments. Commenting and
 * hearting first pass through App.requireLogin, and their replies bump the cached counters and
 * redraw the stats line.
 */
package com.talmenex.jeeran;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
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

public class ReviewActivity extends JActivity implements JsonFragment {
  /**
   * Static, so once one notification click has been logged, later notification clicks in the same
   * process are not logged, because nothing shown here resets it.
   */
  static boolean sendEvent = false;

  /**
   * Each screen keeps its own, so one opened on top of it does not redirect its comment, vote or
   * profile tap; -1 means not yet known.
   */
  public int place_id = -1, review_id = -1, review_user_id = -1;
  ViewGroup placeHeader, reviewHeader;
  private int page = 1;
  public JsonArrayAdapter adapter;
  private ListView listView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_review);

    setupToolbar();
    progress = findViewById(R.id.progress);
    listView = (ListView) findViewById(R.id.comments);

    // The place header is added before the review header, and that order is why
    // onCommentUserClicked subtracts 2 to get an adapter index.
    if (placeHeader == null) {
      placeHeader = (ViewGroup) getLayoutInflater().inflate(R.layout.place_row, listView, false);
      listView.addHeaderView(placeHeader);
    }
    if (reviewHeader == null) {
      reviewHeader = (ViewGroup) getLayoutInflater().inflate(R.layout.review_row, listView, false);
      reviewHeader.findViewById(R.id.more).setVisibility(View.GONE);
      reviewHeader.findViewById(R.id.dv4).setVisibility(View.VISIBLE);
      listView.addHeaderView(reviewHeader);
    }
    // The adapter's rows are drawn by render() below, and this activity receives the list
    // callbacks as the JsonFragment.
    adapter = JUtils.attachAdaptedList(this, listView, R.layout.comment_row, 2);

    // A reused instance receives later intents through onNewIntent, which uses this same path so
    // the screen reloads for the new review.
    handleIntent(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    handleIntent(intent);
  }

  private void handleIntent(Intent intent) {
    App.debug("inside handleintent of review");
    // review_id must be set before populateReview, because that method only draws a cached review
    // whose id matches it.
    if (intent.hasExtra("review_id")) {
      review_id = intent.getIntExtra("review_id", -1);
      populateReview();
      populatePlace();
      // The cached headers show at once, and this reply later overwrites them with fresh server
      // data.
      App.api.call("Place/getReview", JUtils.hashMapBuilder(null, "review_id", String.valueOf(review_id)), null, this, "populateResponse");
    }
    // Analytics are logged only for intents from a notification that carry an alert text, and only
    // while the static flag is still false.
    if (intent.hasExtra("from_notfication") && intent.hasExtra("alert") && !sendEvent) {
      App.debug("sending::Notification Click Event review");
      AnalyticsLogger.log("Notification", "Clicked", intent.getStringExtra("alert"));
      sendEvent = true;
    }
  }

  public void populatePlace() {
    // Without a cached place, the place header keeps its inflated layout and has no click handler.
    if (App.lastPlace != null) {
      place_id = App.lastPlace.id;
      placeHeader.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = new Intent(App.app, PlaceActivity.class);
          intent.putExtra("id", place_id);
          ReviewActivity.this.startActivity(intent);
        }
      });
      ((TextView) placeHeader.findViewById(R.id.name)).setText(App.lastPlace.getName());
      // The value indexes App.dollars directly, so it must lie within that array's bounds.
      int avg_price = App.lastPlace.stat_avg_price;
      ((TextView) placeHeader.findViewById(R.id.price)).setText(App.dollars[avg_price]);
      ((TextView) placeHeader.findViewById(R.id.stats)).setText(getString(R.string.stats, App.lastPlace.stat_reviews, App.lastPlace.stat_hearts));
      ((TextView) placeHeader.findViewById(R.id.description)).setText(getString(R.string.region_class, App.lastPlace.getRegion(), App.lastPlace.getCategory()));
      // The logo URL with its size segment swapped; if the segment is absent, url2 is just the
      // same string.
      String url2 = App.lastPlace.logo.replace("320x150", "192x192");
      String url = App.lastPlace.logo;
      // The swapped URL is used whenever it is non-empty; otherwise it falls back to the original
      // logo.
      if (!(url2 == null || url2.length() == 0)) {
        url = url2;
      }
      Glide.with(App.context).load(url).dontAnimate().fitCenter().into((ImageView) placeHeader.findViewById(R.id.place_header));
      ((RatingBar) placeHeader.findViewById(R.id.rating)).setRating((float) App.lastPlace.rating);
    }
  }

  public void populateReview() {
    // If the cached review has id 12 but review_id is 15, the header stays untouched until
    // populateResponse rebuilds the cache with the server's copy.
    if (App.lastReview != null && JUtils.jsonOptInt(App.lastReview, "id", 0) == review_id) {
      JsonObject review = App.lastReview;
      // Stored for onReviewUserClicked; -1 when absent means that tapping the user does nothing.
      review_user_id = JUtils.jsonOptInt(review, "user_id", -1);
      ((ImageView) reviewHeader.findViewById(R.id.avatar)).setImageResource(android.R.color.transparent);
      ((TextView) reviewHeader.findViewById(R.id.user)).setText(JUtils.jsonOptString(review, "pretty_name"));
      Glide.with(App.context).load(JUtils.jsonOptString(review, "user_img")).dontAnimate().into((ImageView) reviewHeader.findViewById(R.id.avatar));
      // The body may hold HTML; Jsoup parses it and text() keeps only the plain text.
      String text = Jsoup.parse(JUtils.jsonOptString(review, "body")).text();
      ((TextView) reviewHeader.findViewById(R.id.review)).setText(text);
      ((TextView) reviewHeader.findViewById(R.id.time)).setText(JUtils.fuzzyTime(JUtils.jsonOptInt(review, "ctime", -1)));
      ((RatingBar) reviewHeader.findViewById(R.id.rating)).setRating(review.getAsJsonObject().get("rating").getAsJsonPrimitive().getAsFloat());
      ((TextView) reviewHeader.findViewById(R.id.stats)).setText(String.format("♥ %d %s\n≡ %d %s", JUtils.jsonOptInt(review, "stat_votes", 0), App.res.getString(R.string.useful), JUtils.jsonOptInt(review, "stat_comments", 0), App.res.getString(R.string.comments)));
    }
  }

  /**
   * The server names fields user_name, content, rate, created_at and stat_positive_votes, and
   * these are copied under the names that populateReview and the counter handlers read:
   * pretty_name, body, rating, ctime and stat_votes.
   */
  public void populateResponse(JsonElement json) {
    App.debug("got comment: " + json.toString());
    JsonObject obj = json.getAsJsonObject();
    if (obj != null && obj.has("review")) {
      JsonObject review = obj.get("review").getAsJsonObject();
      if (review != null) {
        ((TextView) reviewHeader.findViewById(R.id.stats)).setText(String.format("♥ %d %s\n≡ %d %s", JUtils.jsonOptInt(review, "stat_positive_votes", 0), App.res.getString(R.string.useful), JUtils.jsonOptInt(review, "stat_comments", 0), App.res.getString(R.string.comments)));
        // The same object is linked to the place before it is filled, so the place's
        // featuredReview ends up holding every property added below.
        JsonObject fReview = new JsonObject();
        if (App.lastPlace != null) {
          App.lastPlace.featuredReview = fReview;
        }
        fReview.addProperty("id", JUtils.jsonOptInt(review, "id", -1));
        fReview.addProperty("pretty_name", JUtils.jsonOptString(review, "user_name"));
        fReview.addProperty("user_img", JUtils.jsonOptString(review, "user_img"));
        String parsedText = Jsoup.parse(JUtils.jsonOptString(review, "content")).text();
        fReview.addProperty("body", parsedText);
        fReview.addProperty("user_id", JUtils.jsonOptInt(review, "user_id", -1));
        fReview.addProperty("rating", JUtils.jsonOptInt(review, "rate", -1));
        fReview.addProperty("ctime", JUtils.jsonOptInt(review, "created_at", -1));
        fReview.addProperty("stat_votes", JUtils.jsonOptInt(review, "stat_positive_votes", 0));
        fReview.addProperty("stat_comments", JUtils.jsonOptInt(review, "stat_comments", 0));
        // Replacing the cache and then calling populateReview redraws the header; the id check
        // passes only when the server's id equals review_id.
        App.lastReview = fReview;
        populateReview();
        // Comment rows are only replaced when the reply carries a comments array.
        if (review.has("comments")) {
          JsonArray comments = review.get("comments").getAsJsonArray();
          if (comments != null) {
            populateComments(comments);
          }
        }
      }
    }
  }

  public void populateComments(JsonArray comments) {
    // Clears first so that a refresh replaces the rows instead of appending duplicates.
    adapter.clear();
    adapter.addAll(comments.iterator());
  }

  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.common, menu);
    setupMenu(menu);
    return true;
  }

  /**
   * Reuses recycled rows through the ViewHolder kept in the view tag, so findViewById only runs
   * when a row is first inflated.
   */
  public View render(JsonArrayAdapter adapter, JsonElement item, int pos, View view, ViewGroup root) {
    ViewHolder holder;
    if (view == null) {
      view = adapter.inflater.inflate(R.layout.comment_row, null, false);
      holder = new ViewHolder();
      holder.avatar = (ImageView) view.findViewById(R.id.avatar);
      holder.user = (TextView) view.findViewById(R.id.user);
      holder.content = (TextView) view.findViewById(R.id.content);
      holder.time = (TextView) view.findViewById(R.id.time);
      view.setTag(holder);
    } else {
      holder = (ViewHolder) view.getTag();
    }
    // Cleared so that a recycled row does not show the previous commenter's avatar while the new
    // one loads.
    holder.avatar.setImageResource(android.R.color.transparent);
    Glide.with(App.context).load(JUtils.jsonOptString(item, "user_img")).dontAnimate().into(holder.avatar);
    holder.user.setText(JUtils.jsonOptString(item, "user_name"));
    holder.content.setText(Jsoup.parse(JUtils.jsonOptString(item, "content")).text());
    holder.time.setText(JUtils.fuzzyTime(JUtils.jsonOptInt(item, "created_at", -1)));
    return view;
  }

  public void onItemClicked(int position, JsonElement item, View v) {
  }

  public void onAddCommentClicked(View v) {

    AnalyticsLogger.log("Review", "CommentOnReview", "Single Review");

    // requireLogin is given this activity and the name of the method to run, showAddComment, for
    // the logged-in case.
    App.requireLogin(this, this, "showAddComment");
  }

  public void showAddComment() {
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this).setIcon(R.drawable.ic_comment_text_grey600_18dp).setTitle("Add Comment");
    final EditText txt = new EditText(this);
    // Text starts at the top of the three-line box.
    txt.setGravity(Gravity.TOP);
    txt.setLines(3);
    txt.setSingleLine(false);
    alertDialogBuilder.setView(txt);
    // Full width, natural height.
    txt.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        // Because the same listener is also attached to Cancel, this check makes Cancel do nothing
        // but close the dialog.
        if (id == DialogInterface.BUTTON_POSITIVE) {
          String content = txt.getText().toString();
          App.debug("submit: " + content);
          App.api.call("PlaceReview/addComment", JUtils.hashMapBuilder(null, "review_id", String.valueOf(review_id)), JUtils.hashMapBuilder(null, "content", content), ReviewActivity.this, "onCommentAdded");
        }
      }
    };
    alertDialogBuilder.setPositiveButton(R.string.action_submit, dialogClickListener);
    alertDialogBuilder.setNegativeButton(R.string.action_cancel, dialogClickListener);
    AlertDialog alertDialog = alertDialogBuilder.create();
    // Stops a stray tap outside the dialog from discarding typed text.
    alertDialog.setCanceledOnTouchOutside(false);
    alertDialog.show();
  }

  public void onCommentAdded(JsonElement result) {
    // The reply must be an object with a status string; success alone is treated as posted.
    if ("success".equals(result.getAsJsonObject().get("status").getAsString())) {
      Snackbar.make(listView, R.string.comment_added, Snackbar.LENGTH_SHORT).show();
      if (App.lastReview != null) {
        JsonObject obj = App.lastReview;
        // Bumps the cached count, for example 4 to 5, so the stats line updates without waiting
        // for the server.
        obj.addProperty("stat_comments", JUtils.jsonOptInt(obj, "stat_comments", 0) + 1);
        ((TextView) reviewHeader.findViewById(R.id.stats)).setText(String.format("♥ %d %s\n≡ %d %s", JUtils.jsonOptInt(obj, "stat_votes", 0), App.res.getString(R.string.useful), JUtils.jsonOptInt(obj, "stat_comments", 0), App.res.getString(R.string.comments)));
        App.api.call("Place/getReview", JUtils.hashMapBuilder(null, "review_id", String.valueOf(review_id)), null, this, "populateResponse");
        return;
      }
      return;
    }
    // On failure, the Snackbar action reopens a fresh, empty comment dialog.
    Snackbar.make(listView, R.string.cant_comment, Snackbar.LENGTH_LONG).setAction(R.string.undo, new View.OnClickListener() {
      public void onClick(View v) {
        ReviewActivity.this.showAddComment();
      }
    }).show();
  }

  public void onReviewHeartClicked(View v) {
    AnalyticsLogger.log("Review", "HeartedReview", "Single Review");

    App.requireLogin(this, this, "reviewHeartForLoggedIn");
  }

  public void reviewHeartForLoggedIn() {
    // The icon turns green before the reply arrives, and onReviewHearted sets it again on success.
    if (review_id >= 0) {
      ((ImageView) findViewById(R.id.heart)).setImageResource(R.drawable.ic_heart_grey600_18dp_green);
      App.api.call("PlaceReview/vote", JUtils.hashMapBuilder(null, "review_id", String.valueOf(review_id)), this, "onReviewHearted");
    }
  }

  public void onReviewHearted(JsonElement result) {
    JsonObject res = result.getAsJsonObject();
    // Unlike onCommentAdded, a missing status counts as a failure here rather than throwing.
    if (res.has("status") && "success".equals(res.get("status").getAsString())) {
      Snackbar.make(listView, R.string.hearted, Snackbar.LENGTH_SHORT).show();
      ((ImageView) findViewById(R.id.heart)).setImageResource(R.drawable.ic_heart_grey600_18dp_green);
      if (App.lastReview != null) {
        JsonObject obj = App.lastReview;
        // Adds one to the cached vote count, for example 7 to 8, and redraws the stats line from
        // the cache.
        obj.addProperty("stat_votes", JUtils.jsonOptInt(obj, "stat_votes", 0) + 1);
        ((TextView) reviewHeader.findViewById(R.id.stats)).setText(String.format("♥ %d %s\n≡ %d %s", JUtils.jsonOptInt(obj, "stat_votes", 0), App.res.getString(R.string.useful), JUtils.jsonOptInt(obj, "stat_comments", 0), App.res.getString(R.string.comments)));
        return;
      }
      return;
    }
    // The vote was not recorded, so the icon turns back to grey. The retry action calls the
    // logged-in path directly and skips requireLogin.
    ((ImageView) findViewById(R.id.heart)).setImageResource(R.drawable.ic_heart_grey600_18dp);
    Snackbar.make(listView, R.string.cant_heart, Snackbar.LENGTH_LONG).setAction(R.string.undo, new View.OnClickListener() {
      public void onClick(View v) {
        ReviewActivity.this.reviewHeartForLoggedIn();
      }
    }).show();
  }

  public void onReviewUserClicked(View v) {
    // Only opens a profile once populateReview has found a user_id.
    if (review_user_id >= 0) {
      Intent intent = new Intent(this, ProfileActivity.class);
      intent.putExtra("user_id", review_user_id);
      startActivity(intent);
    }
  }

  public void onCommentUserClicked(View v) {
    // the list has two header views (place and review) before the comments
    int pos = listView.getPositionForView(v) - 2;
    // A comment without user_id still opens ProfileActivity, with -1 as the id.
    int user_id = JUtils.jsonOptInt(adapter.getItem(pos), "user_id", -1);
    Intent intent = new Intent(this, ProfileActivity.class);
    intent.putExtra("user_id", user_id);
    startActivity(intent);
  }

  /**
   * Holds one comment row's views so that recycled rows skip lookups.
   */
  static class ViewHolder {
    ImageView avatar;
    TextView content;
    TextView time;
    TextView user;
  }
  
  @Override
  protected String getScreenName() {
    return "Review Screen";
  }
}
