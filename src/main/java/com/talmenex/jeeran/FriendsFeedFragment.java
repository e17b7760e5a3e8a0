/*
 * Shows a friends activity feed in a list, with a header card for social connections and a box of
 * suggested users when the feed is empty. onCreateView builds the list and, for a signed-in user
 * with a stored user id, requests User/getFriendsFeed. Replies go to the method named in each
 * App.api.call; populateFeed appends items and keeps the last item's created_at in last_item_time
 * as the cursor for the next page, which onScroll and onScrollStateChanged request once the list
 * end is on screen and scrolling stops. render fills a reused ViewHolder per row and picks a
 * renderer by activity_type, while one shared click listener routes row taps to votes, comments,
 * review requests and other screens. The static flags dismissed, moreIsNeeded and pendingMore are
 * shared by every instance and gate header visibility and paging.
 */
package com.talmenex.jeeran;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jsoup.Jsoup;

public class FriendsFeedFragment extends Fragment implements JsonFragment, AbsListView.OnScrollListener {

    /**
     * Static, so once the header card is dismissed it stays hidden for every instance built later
     * in the same process; onCreateView reads it when setting header_root visibility.
     */
    public static boolean dismissed = false;
    /**
     * Set by onScroll when the last list position is on screen, and consumed and reset by
     * onScrollStateChanged once scrolling goes idle.
     */
    public static boolean moreIsNeeded = false;
    /**
     * While true, onScrollStateChanged starts no further page load and onResume skips refreshHead.
     * It is set before each fetch and cleared when populateFeed gets the reply.
     */
    public static boolean pendingMore = false;
    /**
     * Holds the feed items as JsonElements; render, refreshHead and populateFeed all read or
     * change this adapter, and onCreateView replaces it on each fresh view build.
     */
    public JsonArrayAdapter adapter;
    View card_view;
    ViewGroup container;
    View dismiss;
    View email;
    View facebook;
    /**
     * Query for City/getHotTrending, rebuilt on every noFeed call from the current page and the
     * dashboard city.
     */
    HashMap<String, String> getOpts;
    View.OnClickListener headerOnClick;
    View header_root;
    LayoutInflater inflater;
    /**
     * Friends list taken from DashFragment when suggestions arrive; its user_id values are used to
     * leave friends out of the suggested users.
     */
    JsonArray friends;
    /**
     * Heart image of the most recently tapped row; onHearted changes whichever heart this holds
     * when the vote reply arrives.
     */
    ImageView lastHeart;
    ViewGroup listHeader;
    ListView listView;
    View.OnClickListener onClick;
    View twitter;
    /**
     * True while the view shows guest mode; onScroll never asks for more pages while it is set,
     * and onResume compares it with the login state to notice a login or logout.
     */
    boolean showingGuest = false;
    /**
     * Kept across view rebuilds: onCreateView returns this same view when there is saved state and
     * it is non-null.
     */
    View root = null;
    TextView listFooterView = null;
    TextView h1 = null;
    TextView h2 = null;
    /**
     * Paging cursor in seconds. 0 means the next reply is a first page, which clears the adapter;
     * otherwise it holds the created_at of the last item received and is sent as last_item_time.
     */
    int last_item_time = 0;
    /**
     * Stops fetchFeed from starting a second request while one is in flight; populateFeed and
     * onDestroyView clear it.
     */
    private boolean isRequestRunning;
    /**
     * Stays 1 in this class, so populatePlaces always takes its page-1 branch and noFeed always
     * sends page 1.
     */
    private int page = 1;

    /**
     * Builds or reuses the feed view. Saved state with an existing root only refreshes the header
     * and returns that root; otherwise it inflates the layout, adds header and footer, wires the
     * click listeners and then chooses guest mode or the first feed request.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        App.debug(" *** creating friends feed");

        if (savedInstanceState != null && root != null) {
            refreshHead();
            return root;
        }

        // Starting from 0 makes the next populateFeed treat its reply as the first page and clear
        // the adapter before adding items.
        last_item_time = 0;
        int user_id = App.getUserId();

        this.container = container;
        this.inflater = inflater;

        // One listener for the four header buttons, told apart by view id. Dismiss sets the static
        // flag and hides the header parts; Facebook and Twitter start a connect flow that names
        // onNewSocialConnected as its callback; email opens a share chooser holding the invite
        // subject and body.
        headerOnClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.dismiss) {
                    FriendsFeedFragment.dismissed = true;
                    header_root.setVisibility(View.GONE);
                    card_view.setVisibility(View.GONE);
                    App.debug(" ** dismissed **");
                    listView.invalidate();
                } else if (id == R.id.facebook) {
                    App.connectFacebook(
                            "friend feed connect",
                            getActivity(),
                            FriendsFeedFragment.this,
                            "onNewSocialConnected");
                } else if (id == R.id.twitter) {
                    App.connectTwitter("friend feed connect", getActivity(),
                            FriendsFeedFragment.this, "onNewSocialConnected");
                } else if (id == R.id.email) {

                    AnalyticsLogger.log("User", "FriendsInvitationClicked", "email");

                    // ACTION_SEND with text/plain lets any app that accepts shared text take the
                    // invite, and the chooser lets the user pick one.
                    Intent i = new Intent(android.content.Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(android.content.Intent.EXTRA_SUBJECT,
                            getResources().getString(R.string.friend_invite_subject));
                    i.putExtra(android.content.Intent.EXTRA_TEXT,
                            getResources().getString(R.string.friend_invite_body));
                    startActivity(Intent.createChooser(i, getResources().getString(R.string.invite_using)));
                }
            }
        };

        App.debug(" *** debug 1 ***");
        root = inflater.inflate(R.layout.feed, container, false);
        App.debug(" *** debug 2 ***");

        // Get ListView object from xml
        listView = (ListView) root.findViewById(R.id.items);

        // The header and footer are added once to each new list, so a list built again for a
        // rebuilt view gets its own, and no list stacks duplicate header or footer views.
        if (listView.getHeaderViewsCount() == 0) {

            listHeader = (ViewGroup) inflater.inflate(R.layout.feed_header,
                    listView, false);
            header_root = listHeader.findViewById(R.id.header_root);
            card_view = listHeader.findViewById(R.id.card_view);
            dismiss = listHeader.findViewById(R.id.dismiss);
            dismiss.setOnClickListener(headerOnClick);
            twitter = listHeader.findViewById(R.id.twitter);
            facebook = listHeader.findViewById(R.id.facebook);
            email = listHeader.findViewById(R.id.email);
            twitter.setOnClickListener(headerOnClick);
            facebook.setOnClickListener(headerOnClick);
            email.setOnClickListener(headerOnClick);

            h1 = (TextView) listHeader.findViewById(R.id.h1);
            h2 = (TextView) listHeader.findViewById(R.id.h2);

            listView.addHeaderView(listHeader);
        }

        // The footer is a plain TextView with empty text; setHeight takes pixels, so its 30 does
        // not scale with screen density.
        if (listView.getFooterViewsCount() == 0) {
            listFooterView = new TextView(getActivity());
            listFooterView.setBackgroundColor(0xeeeeee);
            listFooterView.setGravity(Gravity.CENTER);
            listFooterView.setHeight(30);
            listView.addFooterView(listFooterView);
        }
        listFooterView.setText("");
        // The fragment is its own scroll listener, so onScroll and onScrollStateChanged drive
        // paging for this list.
        listView.setOnScrollListener(this);

        adapter = new JsonArrayAdapter(this, getActivity(),
                R.layout.feed_row);

        // The adapter returned by attachAdaptedList is the one bound to the list, and it is the
        // one the rest of the class works with.
        adapter = JUtils.attachAdaptedList(this, listView, R.layout.feed_row,
                2);
        // header_root is only found when a header was inflated in this call, hence the null check;
        // the static dismissed flag decides whether it shows.
        if (header_root != null) {
            header_root.setVisibility(dismissed ? View.GONE : View.VISIBLE);
        }

        // Shared by every tappable view in every row. Each such view carries its row's ViewHolder
        // as its tag, set in render, so the handler reads the item the row shows now without a
        // list position. App.lastPlace is set to the holder's place before dispatching on the view
        // id.
        onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();

                ViewHolder holder = (ViewHolder) v.getTag();
                App.lastPlace = holder.place;

                if (id == R.id.comment) {
                    onCommentClicked(v, holder);
                } else if (id == R.id.heart) {
                    onHeartClicked(v, holder);
                } else if (id == R.id.user) {
                    onObjectUserClicked(v, holder);
                } else if (id == R.id.avatar) {
                    onObjectUserClicked(v, holder);
                } else if (id == R.id.photo) {
                    onPhotoClicked(v, holder);
                } else if (id == R.id.reviewRequest) {
                    onReviewRequestClicked(v, holder);
                } else if (id == R.id.more || id == R.id.review) {
                    onReviewMoreClicked(v, holder);
                } else if (id == R.id.card) {
                    // A tap on the card itself opens the review for review and review-vote rows
                    // and the photo for photo and photo-like rows; other types do nothing.
                    if ("PlaceReview".equals(holder.activity_type)
                            || "PlaceReviewVote".equals(holder.activity_type)) {
                        onReviewMoreClicked(v, holder);
                    } else if ("PlacePhoto".equals(holder.activity_type)
                            || "PlacePhotoLike".equals(holder.activity_type)) {
                        onPhotoClicked(v, holder);
                    }
                }
            }

            // Asks, through Place/requestReview, for a review of the row's place, sending the
            // subject user's id as the target; onDone only reports success or failure in a
            // snackbar.
            public void onReviewRequestClicked(View v, ViewHolder holder) {
                AnalyticsLogger.log("Review", "ReviewRequestClicked", "Friends Feed");

                App.api.call("Place/requestReview", JUtils.hashMapBuilder(null,
                                "place_id", String.valueOf(holder.place.id),
                                "target_user_id",
                                JUtils.jsonOptString(holder.subject_user, "id")
                        )
                        , FriendsFeedFragment.this, "onDone");
            }

            // Opens the photo screen at the row's place and photo_id, with from_feed set to true.
            public void onPhotoClicked(View v, ViewHolder holder) {
                Intent intent = new Intent(getActivity(), PhotosActivity.class);
                intent.putExtra("place_id", holder.place.id);
                intent.putExtra("photo_id", holder.photo_id);
                intent.putExtra("from_feed", true);
                startActivity(intent);
            }

            // Because render falls back to subject_user when object_user is missing, this opens
            // the object user's profile when present and the subject user's otherwise; the id is 0
            // when it cannot be read.
            public void onObjectUserClicked(View v, ViewHolder holder) {
                Intent intent = new Intent(getActivity(), ProfileActivity.class);
                intent.putExtra("user_id", JUtils.jsonOptInt(
                        holder.object_user, "id", 0));
                startActivity(intent);
            }

            // The heart turns green at once, before the server answers; onHearted keeps or reverts
            // it. Photo and photo-like rows vote on photo_id through PlacePhoto/vote, review and
            // review-vote rows on review_id through PlaceReview/vote, and other types send
            // nothing.
            public void onHeartClicked(View v, ViewHolder holder) {
                lastHeart = (ImageView) v;
                lastHeart
                        .setImageResource(R.drawable.ic_heart_grey600_18dp_green);

                if ("PlacePhoto".equals(holder.activity_type)
                        || "PlacePhotoLike".equals(holder.activity_type)) {

                    AnalyticsLogger.log("Photo", "Hearted", "Friends Feed");

                    App.api.call("PlacePhoto/vote", JUtils.hashMapBuilder(null,
                                    "photo_id", String.valueOf(holder.photo_id)),
                            FriendsFeedFragment.this, "onHearted");
                } else if ("PlaceReview".equals(holder.activity_type)
                        || "PlaceReviewVote".equals(holder.activity_type)) {

                    AnalyticsLogger.log("Review", "HeartedReview", "Friends Feed");

                    App.api.call("PlaceReview/vote", JUtils.hashMapBuilder(null,
                                    "review_id", String.valueOf(holder.review_id)),
                            FriendsFeedFragment.this, "onHearted");
                } else {
                    App.debug("type can't be hearted");
                }
            }

            // Only PlacePhoto counts as a photo here, unlike in onHeartClicked, so PlacePhotoLike
            // rows only log a debug line. The id that does not apply is passed as 0, which
            // showAddComment treats as absent.
            public void onCommentClicked(View v, ViewHolder holder) {
                boolean is_photo = "PlacePhoto".equals(holder.activity_type);
                boolean is_review = "PlaceReview".equals(holder.activity_type)
                        || "PlaceReviewVote".equals(holder.activity_type);
                if (is_photo) {
                    AnalyticsLogger.log("Photo", "CommentOnPhoto", "Friends Feed");
                    showAddComment(0, holder.photo_id);
                } else if (is_review) {
                    AnalyticsLogger.log("Review", "CommentOnReview", "Friends Feed");
                    showAddComment(holder.review_id, 0);
                } else {
                    App.debug("this type can't be commented::"
                            + holder.activity_type);
                }
            }

            // Opens the review screen for review_id, which renderReview set from the row's review.
            public void onReviewMoreClicked(View v, ViewHolder holder) {
                Intent intent = new Intent(App.app, ReviewActivity.class);
                intent.putExtra("review_id", holder.review_id);
                startActivity(intent);
            }
        };

        // A non-positive user id means nobody is signed in; refreshHead then finds the adapter
        // empty and goes to noFeed, which shows the guest header and loads suggestions.
        if (user_id <= 0) {
            showingGuest = true;
            refreshHead();
        } else {
            // pendingMore is set before the first request so onResume skips refreshHead and the
            // scroll handler waits; if the stored user id is empty no request runs here and the
            // flag stays set until some later populateFeed clears it.
            pendingMore = true;

            if (App.pref.getString("com.talmenex.jeeran.filter.userID", "").length() > 0) {
                fetchFeed();
            }
        }

        return root;
    }

    /**
     * Updates the header card from login and social state, then goes to noFeed when the adapter is
     * empty or shows the more text otherwise. Facebook and Twitter buttons hide once their ids are
     * stored in preferences. Worked: with neither connected, connections is 0 and 2 - 0 = 2 is not
     * below 2, so email stays hidden; with one or both connected the difference is 1 or 0 and
     * email shows.
     */
    public void refreshHead() {
        final int items_count = adapter.getCount();
        final int connection_target = 2;
        int connections = 0;

        // The dismiss button only shows to a logged-in user; a guest keeps the header card.
        dismiss.setVisibility(App.getIsLoggedIn() ? View.VISIBLE : View.GONE);

        boolean facebook_connected = App.pref.getString(
                "com.talmenex.jeeran.filter.faceID", "").length() > 0;

        boolean twitter_connected = App.pref.getString("twitter_id", "")
                .length() > 0;

        boolean google_connected = App.pref.getString("google_plus_id", "")
                .length() > 0;

        connections += (facebook_connected ? 1 : 0) + (twitter_connected ? 1 : 0);

        facebook.setVisibility(facebook_connected ? View.GONE : View.VISIBLE);
        twitter.setVisibility(twitter_connected ? View.GONE : View.VISIBLE);

        email.setVisibility(View.GONE);
        if (connection_target - connections < 2) {
            email.setVisibility(View.VISIBLE);
        }

        if (items_count == 0) {
            noFeed();
        } else {
            h1.setText(R.string.feed_h1_more);
            h2.setText(R.string.feed_h2_more);
            h1.setVisibility(View.VISIBLE);
            h2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the empty-feed header text and then loads suggested users. A user id of exactly 0 gets
     * the guest text with h2 hidden; any other id gets the zero-feed text, where h2 names the
     * connected networks in place of the # in feed_h2_zero.
     */
    public void noFeed() {

        int user_id = App.getUserId();
        if (user_id == 0) {
            showingGuest = true;
            h1.setText(R.string.feed_h_guest);
            h1.setVisibility(View.VISIBLE);
            h2.setVisibility(View.GONE);
        } else {
            boolean facebook_connected = App.pref.getString(
                    "com.talmenex.jeeran.filter.faceID", "").length() > 0;

            boolean twitter_connected = App.pref.getString("twitter_id", "")
                    .length() > 0;

            boolean google_connected = App.pref.getString("google_plus_id", "")
                    .length() > 0;
            // Worked: with only Twitter connected the string starts as a slash then the Twitter
            // title, and the check below drops the leading slash; Facebook and Google together
            // give the two titles joined by one slash.
            String current_social = "";
            if (facebook_connected) {
                current_social += App.res.getString(R.string.title_facebook);
            }
            if (twitter_connected) {
                current_social += "/"
                        + App.res.getString(R.string.title_twitter);
            }
            if (google_connected) {
                current_social += "/"
                        + App.res.getString(R.string.title_google);
            }
            if (current_social.startsWith("/")) {
                current_social = current_social.substring(1);
            }

            h1.setText(R.string.feed_h1_zero);
            h2.setText(App.res.getString(R.string.feed_h2_zero).replace("#",
                    current_social));

            h1.setVisibility(View.VISIBLE);
            h2.setVisibility(View.VISIBLE);

        }

        // The same map is sent to City/getHotTrending, with city_id taken from the dashboard and
        // users, reviews and the android flag switched on.
        getOpts = JUtils.hashMapBuilder(null, "page", String.valueOf(page),
                "with_photos", "0", "with_reviews", "1", "with_videos", "0");

        getOpts.put("city_id", String.valueOf(DashFragment.city_id));
        getOpts.put("with_users", "1");
        getOpts.put("android", "1");

        // Hot-trending data already cached by the dashboard is used directly; otherwise the reply
        // comes back through populatePlaces.
        if (DashFragment.hotTrending != null) populatePlaces(DashFragment.hotTrending);
        else
            App.api.call("City/getHotTrending", getOpts, null, this, "populatePlaces");
    }

    /**
     * Requests one page of the friends feed after last_item_time. It returns without a request
     * when the stored user id is empty or a request is already running, and in neither case does
     * it touch pendingMore.
     */
    public void fetchFeed() {

        if (App.pref.getString("com.talmenex.jeeran.filter.userID", "")
                .equals("")) {
            return;
        }
        if (isRequestRunning) {
            return;
        }

        isRequestRunning = true;
        // aggregate is sent as 0 and last_item_time as the paging cursor, where 0 asks for the
        // newest page.
        App.api.call("User/getFriendsFeed", JUtils.hashMapBuilder(null,
                        "aggregate", "0", "last_item_time",
                        String.valueOf(last_item_time)), this,
                "populateFeed");

    }

    /**
     * Reply handler for User/getFriendsFeed. A first page, meaning a cursor of 0, clears the
     * adapter before the reply is checked, so even a null or failed reply leaves the list empty.
     * Only an errno of 0 with a results array adds items.
     */
    public void populateFeed(JsonElement json) {

        // The flags are cleared first, so a null or failed response still allows the next fetch.
        isRequestRunning = false;
        pendingMore = false;
        boolean initial = (last_item_time == 0);

        if (initial) {
            adapter.clear();
        }

        // now is the fallback created_at for items that lack one, so such an item moves the cursor
        // to the current time in seconds.
        int now = (int) (System.currentTimeMillis() / 1000);

        if (json != null) {
            JsonObject res = json.getAsJsonObject();
            if (res != null && JUtils.jsonOptInt(res, "errno", -1) == 0) {
                if (res.get("results").isJsonArray()) {
                    JsonArray items = res.get("results").getAsJsonArray();
                    // An empty first page leaves the adapter empty, so refreshHead goes to noFeed
                    // and suggestions load; an empty later page adds nothing and changes no state.
                    if (initial && items.size() == 0) {
                        refreshHead();
                    } else {

                        Iterator<JsonElement> iterator = items.iterator();
                        while (iterator.hasNext()) {
                            JsonElement item = iterator.next();
                            // The cursor ends as the created_at of the last element in the array.
                            // Example: items with created_at 1500, 1400 and 1300 leave
                            // last_item_time at 1300 for the next request.
                            last_item_time = JUtils.jsonOptInt(item, "created_at", now);

                            adapter.add(item);
                        }
                        // Only a first page refreshes the header; later pages just append to the
                        // adapter.
                        if (initial) {
                            refreshHead();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Clears the in-flight flag with the view so fetchFeed is not blocked for the view built
        // next.
        isRequestRunning = false;
        super.onDestroyView();
    }

    // OnScrollListener

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // atEnd holds when the last list position, footer included, is on screen. Example: 20
        // positions with the first visible at 12 and 8 visible give 12 + 8 = 20. Requiring more
        // than 2 positions keeps a list holding only header and footer from asking for more.
        final boolean atEnd = (totalItemCount == firstVisibleItem + visibleItemCount);

        if (!showingGuest && atEnd && totalItemCount > 2) {
            FriendsFeedFragment.moreIsNeeded = true;
            App.debug("more");
        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The next page loads only after scrolling has stopped.
        if (scrollState == SCROLL_STATE_IDLE && FriendsFeedFragment.moreIsNeeded && !FriendsFeedFragment.pendingMore) {
            // moreIsNeeded is reset here, so another page needs a fresh scroll to the list end
            // after this one arrives.
            FriendsFeedFragment.pendingMore = true;
            FriendsFeedFragment.moreIsNeeded = false;

            fetchFeed();
        }

    }

    /**
     * Builds or reuses a row. A new row gets a ViewHolder whose clickable views are tagged with it
     * for the shared onClick listener; a recycled row reads its holder from the tag. The item's
     * users, place, photos and review are then copied into the holder, every section box is
     * hidden, and activity_type picks the renderer; an unknown type leaves all boxes hidden.
     */
    @Override
    public View render(JsonArrayAdapter adapter, JsonElement item, int position,
                       View v, ViewGroup parent) {

        ViewHolder holder;
        if (v == null) {
            v = adapter.inflater.inflate(R.layout.feed_row, null, false);
            holder = new ViewHolder();
            holder.action = (TextView) v.findViewById(R.id.action);
            holder.user = (TextView) v.findViewById(R.id.user);
            holder.useful = (TextView) v.findViewById(R.id.useful);
            holder.avatar = (ImageView) v.findViewById(R.id.avatar);
            holder.photo = (ImageView) v.findViewById(R.id.photo);
            holder.photoDescription = (TextView) v
                    .findViewById(R.id.photoDescription);
            holder.photoBox = v.findViewById(R.id.photoBox);
            holder.reviewBox = v.findViewById(R.id.reviewBox);
            holder.placeBox = v.findViewById(R.id.placeBox);
            holder.usefulBox = v.findViewById(R.id.usefulBox);
            holder.actionsBox = v.findViewById(R.id.actionsBox);
            holder.content = (TextView) v.findViewById(R.id.review);
            holder.card = v.findViewById(R.id.card);
            holder.rating = (RatingBar) v.findViewById(R.id.rating);
            holder.time = (TextView) v.findViewById(R.id.time);
            holder.stats = (TextView) v.findViewById(R.id.activity_stats);
            holder.more = v.findViewById(R.id.more);
            holder.heart = (ImageView) v.findViewById(R.id.heart);
            holder.comment = v.findViewById(R.id.comment);
            holder.reviewRequest = v.findViewById(R.id.reviewRequest);

            // The link-bearing text views are made unfocusable so they do not take focus from the
            // row, while LinkMovementMethod still handles taps on their links.
            holder.useful.setFocusable(false);
            holder.useful.setFocusableInTouchMode(false);
            holder.useful.setMovementMethod(LinkMovementMethod.getInstance());

            holder.action.setFocusable(false);
            holder.action.setFocusableInTouchMode(false);
            holder.action.setMovementMethod(LinkMovementMethod.getInstance());

            // One PlaceModel per holder, cleared and refilled on each bind rather than created per
            // item.
            holder.place = new PlaceModel();
            v.setTag(holder);

            holder.user.setTag(holder);
            holder.user.setOnClickListener(onClick);

            holder.avatar.setTag(holder);
            holder.avatar.setOnClickListener(onClick);

            holder.more.setTag(holder);
            holder.more.setOnClickListener(onClick);

            holder.heart.setTag(holder);
            holder.heart.setOnClickListener(onClick);

            holder.comment.setTag(holder);
            holder.comment.setOnClickListener(onClick);

            holder.content.setTag(holder);
            holder.content.setOnClickListener(onClick);

            holder.card.setTag(holder);
            holder.card.setOnClickListener(onClick);

            holder.reviewRequest.setTag(holder);
            holder.reviewRequest.setOnClickListener(onClick);

            holder.photo.setTag(holder);
            holder.photo.setOnClickListener(onClick);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        // activity_type is read before anything else because both the click handlers and the
        // renderer choice depend on it.
        holder.activity_type = JUtils.jsonOptString(item, "activity_type");
        JsonObject itemObject = item.getAsJsonObject();
        if (itemObject.has("subject_user")) {
            holder.subject_user = itemObject.get("subject_user").getAsJsonObject();
        } else {
            holder.subject_user = null;
        }
        if (itemObject.has("object_user")) {
            holder.object_user = itemObject.get("object_user").getAsJsonObject();
        } else {
            holder.object_user = null;
        }
        // Items without object_user fall back to the subject user, so the avatar, name and profile
        // tap all use the subject.
        if (holder.object_user == null)
            holder.object_user = holder.subject_user;
        // Place fields are copied into the holder's PlaceModel; missing ids default to -1 and
        // missing counts to 0, while stat_average_rating is read directly and has to be present.
        if (itemObject.has("place")) {
            holder.place_json = itemObject.get("place").getAsJsonObject();
            holder.place.clear();
            holder.place.is_fully_loaded = false;
            holder.place.logo = JUtils.jsonOptString(holder.place_json, "img"
                    , "");
            holder.place.name_ar = JUtils.jsonOptString(holder.place_json, "name_ar"
                    , "");
            holder.place.name_en = JUtils.jsonOptString(holder.place_json, "name_en"
                    , "");
            holder.place.id = JUtils.jsonOptInt(holder.place_json, "id", -1);
            holder.place.region_id = JUtils.jsonOptInt(holder.place_json, "region_id", -1);
            holder.place.class_id = JUtils.jsonOptInt(holder.place_json, "class_id", -1);
            holder.place.stat_reviews = JUtils.jsonOptInt(holder.place_json, "stat_reviews", 0);
            holder.place.stat_hearts = JUtils.jsonOptInt(holder.place_json, "stat_hearts", 0);
            holder.place.rating = holder.place_json.get("stat_average_rating").getAsDouble();
            holder.place.region_ar = JUtils.jsonOptString(holder.place_json, "region_ar"
                    , "");
            holder.place.region_en = JUtils.jsonOptString(holder.place_json, "region_en"
                    , "");
            holder.place.class_ar = JUtils.jsonOptString(holder.place_json, "class_ar"
                    , "");
            holder.place.class_en = JUtils.jsonOptString(holder.place_json, "class_en"
                    , "");
            holder.place.created_at = JUtils.jsonOptInt(holder.place_json, "created_at", -1);
        } else {
            holder.place_json = null;
        }
        if (itemObject.has("photos")) {
            holder.photos = itemObject.get("photos").getAsJsonArray();
        } else {
            holder.photos = null;
        }
        // review_vote items carry their review under that key, so renderReview reads holder.review
        // the same way for both types.
        if (itemObject.has("review")) {
            holder.review = itemObject.get("review").getAsJsonObject();
        } else {
            if (itemObject.has("review_vote")) {
                holder.review = itemObject.get("review_vote").getAsJsonObject();
            } else {
                holder.review = null;
            }
        }

        // Every section box starts hidden, so a recycled row shows only the sections the current
        // renderer turns on.
        holder.placeBox.setVisibility(View.GONE);
        holder.reviewBox.setVisibility(View.GONE);
        holder.photoBox.setVisibility(View.GONE);
        holder.usefulBox.setVisibility(View.GONE);
        holder.actionsBox.setVisibility(View.GONE);

        // Remove any loaded images
        holder.avatar
                .setImageResource(android.R.color.transparent);

        // The avatar tag is set again on every bind so taps always carry this row's holder.
        holder.avatar.setTag(holder);
        if (item.isJsonObject()) {
            holder.json = item.getAsJsonObject();
        } else {
            holder.json = null;
        }

        // DiskCacheStrategy.SOURCE caches the downloaded original, and dontAnimate skips the fade
        // when a recycled row gets a new image.
        Glide.with(getActivity())
                .load(JUtils.jsonOptString(holder.object_user, "img"))
                .diskCacheStrategy(DiskCacheStrategy.SOURCE).dontAnimate()
                .into(holder.avatar);
        holder.user.setText(JUtils.jsonOptString(holder.object_user, "name"));
        // place_name is empty when the item has no place.
        holder.place_name = JUtils.jsonLocalOptString(holder.place_json, "name", "");

        // Heart and comment show by default; renderPlace hides them and shows the review request
        // button instead.
        holder.heart.setVisibility(View.VISIBLE);
        holder.comment.setVisibility(View.VISIBLE);
        holder.reviewRequest.setVisibility(View.GONE);

        // The vote and heart types reuse a base renderer with isFinal set to false and then add
        // their own mark or usefulBox line.
        if ("Place".equals(holder.activity_type)) {
            renderPlace(v, holder, true);
        } else if ("PlaceReview".equals(holder.activity_type)) {
            renderReview(v, holder, true);
        } else if ("PlacePhoto".equals(holder.activity_type)) {
            renderPhoto(v, holder, true);
        } else if ("PlaceReviewVote".equals(holder.activity_type)) {
            renderReviewVote(v, holder, true);
        } else if ("PlaceHeart".equals(holder.activity_type)) {
            renderPlaceHeart(v, holder, true);
        } else if ("PlacePhotoLike".equals(holder.activity_type)) {
            renderPhotoLike(v, holder, true);
        }
        return v;
    }

    @Override
    public void onItemClicked(int pos, JsonElement item, View v) {
    }

    /**
     * Shows the place card for an added place. stats is made INVISIBLE rather than GONE, so it
     * keeps its space. With isFinal false, as renderPlaceHeart calls it, the mark and action text
     * are left for the caller.
     */
    public void renderPlace(View v, ViewHolder holder, boolean isFinal) {
        holder.placeBox.setVisibility(View.VISIBLE);

        populatePlace(holder.placeBox, holder.place);
        holder.heart.setVisibility(View.GONE);
        holder.comment.setVisibility(View.GONE);
        holder.reviewRequest.setVisibility(View.VISIBLE);

        holder.stats.setVisibility(View.INVISIBLE);
        holder.stats.setText("");
        holder.time.setText(JUtils.fuzzyTime(holder.place.created_at));

        if (isFinal) {
            ImageView mark = (ImageView) holder.placeBox
                    .findViewById(R.id.actvityMark);
            mark.setImageResource(R.drawable.added);
            mark.setVisibility(View.VISIBLE);

            holder.action.setText(JUtils.htmlSpan(App.res
                    .getString(R.string.feed_added)
                    + " <a href=\"jeeran://place?id="
                    + holder.place.id
                    + "\">" + htmlText(holder.place_name) + "</a>"));
        }
    }

    /**
     * Reuses renderPlace without its final step, then sets the hearted mark and the hearted action
     * text; isFinal is not read here.
     */
    public void renderPlaceHeart(View v, ViewHolder holder, boolean isFinal) {
        renderPlace(v, holder, false);
        ImageView mark = (ImageView) holder.placeBox
                .findViewById(R.id.actvityMark);
        mark.setImageResource(R.drawable.hearted);
        mark.setVisibility(View.VISIBLE);
        holder.action.setText(JUtils.htmlSpan(App.res
                .getString(R.string.feed_hearted)
                + " <a href=\"jeeran://place?id="
                + holder.place.id
                + "\">"
                + htmlText(holder.place_name) + "</a>"));
    }

    /**
     * Fills the review section from holder.review and records its id for voting, commenting and
     * opening; isFinal is not read. A missing review gives id 0, rating 0 and a created_at of -1
     * for fuzzyTime.
     */
    public void renderReview(View v, ViewHolder holder, boolean isFinal) {
        holder.reviewBox.setVisibility(View.VISIBLE);
        holder.time.setText(JUtils.fuzzyTime(JUtils.jsonOptInt(holder.review,
                "created_at", -1)));
        holder.review_id = JUtils.jsonOptInt(holder.review, "id", 0);
        holder.action.setText(JUtils.htmlSpan(App.res
                .getString(R.string.review_on)
                + " <a href=\"jeeran://place?id="
                + holder.place.id
                + "\">"
                + htmlText(holder.place_name) + "</a>"));

        holder.rating.setRating(JUtils.jsonOptInt(holder.review, "rate", 0));
        // The review content is HTML; Jsoup.parse(...).text() strips the tags and decodes entities
        // before JUtils.snippet receives the plain text.
        holder.content.setText(
                JUtils.snippet(
                        Jsoup.parse(
                                JUtils.jsonOptString(holder.review, "content")
                        ).text()
                )
        );
        holder.stats.setVisibility(View.VISIBLE);
        // Example: 3 votes and 5 comments give a heart line with 3 and the useful label, then a
        // second line with 5 and the comments label.
        holder.stats.setText(String.format("♥ %d %s\n≡ %d %s",
                JUtils.jsonOptInt(holder.review, "stat_votes", 0),
                App.res.getString(R.string.useful),
                JUtils.jsonOptInt(holder.review, "stat_comments", 0), App.res
                        .getString(R.string.comments)));

        holder.actionsBox.setVisibility(View.VISIBLE);
    }

    /**
     * Adds to the review section a line linking to the subject user's profile, followed by the
     * found-this-review-useful text; the id and name are escaped by htmlText.
     */
    public void renderReviewVote(View v, ViewHolder holder, boolean isFinal) {
        renderReview(v, holder, false);
        holder.usefulBox.setVisibility(View.VISIBLE);

        holder.useful.setText(JUtils.htmlSpan("<a href=\"jeeran://user?id="
                + htmlText(JUtils.jsonOptString(holder.subject_user, "id")) + "\">"
                + htmlText(JUtils.jsonOptString(holder.subject_user, "name")) + "</a> "
                + App.res.getString(R.string.found_this_review_useful)));

    }

    /**
     * Only the first element of photos is shown; when photos is null or empty, only the photo box
     * is made visible.
     */
    public void renderPhoto(View v, ViewHolder holder, boolean isFinal) {
        holder.photoBox.setVisibility(View.VISIBLE);
        if (holder.photos != null && holder.photos.size() > 0) {
            holder.action.setText(JUtils.htmlSpan(App.res
                    .getString(R.string.photo_on)
                    + " <a href=\"jeeran://place?id="
                    + holder.place.id
                    + "\">"
                    + htmlText(holder.place_name) + "</a>"));

            final JsonObject item = holder.photos.iterator().next().getAsJsonObject();

            holder.time.setText(JUtils.fuzzyTime(JUtils.jsonOptInt(item, "created_at",
                    -1)));
            holder.photo_id = JUtils.jsonOptInt(item, "id", 0);

            // The placeholder is set first so a recycled row does not show its previous photo
            // while Glide loads the new one.
            holder.photo.setImageResource(R.drawable.placeholder);
            App.debug("got photo:: " + JUtils.jsonOptString(item, "img"));

            App.debug("got photo:: " + JUtils.jsonOptInt(item, "id", 0));

            Glide.with(getActivity())
                    .load(JUtils.jsonOptString(item, "img"))
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(holder.photo);

            holder.photoDescription.setText(JUtils.jsonOptString(
                    item, "description"));

            holder.stats.setVisibility(View.VISIBLE);

            holder.stats.setText(String.format("♥ %d %s\n≡ %d %s",
                    JUtils.jsonOptInt(item, "stat_votes", 0),
                    App.res.getString(R.string.useful),
                    JUtils.jsonOptInt(item, "stat_comments", 0), App.res
                            .getString(R.string.comments)));

            holder.actionsBox.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Renders the photo with isFinal false, then adds the line naming the subject user with the
     * found-this-photo-useful text.
     */
    public void renderPhotoLike(View v, ViewHolder holder, boolean isFinal) {
        renderPhoto(v, holder, false);
        holder.usefulBox.setVisibility(View.VISIBLE);
        holder.useful.setText(JUtils.htmlSpan("<a href=\"jeeran://user?id="
                + htmlText(JUtils.jsonOptString(holder.subject_user, "id")) + "\">"
                + htmlText(JUtils.jsonOptString(holder.subject_user, "name")) + "</a> "
                + App.res.getString(R.string.found_this_photo_useful)));
    }

    private static String htmlText(String s) {
        // String.valueOf turns a null argument into the text null before encoding, so a missing
        // value shows as that word instead of throwing.
        return TextUtils.htmlEncode(String.valueOf(s));
    }

    /**
     * Fills a place card and makes it open PlaceActivity. The model is stored as the view's tag
     * and read back in the click handler, so a tap opens the place bound at tap time even though
     * the holder's PlaceModel is reused.
     */
    public void populatePlace(View v, PlaceModel placeModel) {
        v.setTag(placeModel);
        v.findViewById(R.id.price).setVisibility(View.GONE);
        v.findViewById(R.id.distance).setVisibility(View.GONE);
        v.findViewById(R.id.pointer).setVisibility(View.GONE);

        ImageView logo = (ImageView) v.findViewById(R.id.place_header);
        Glide.with(getActivity()).load(placeModel.logo)
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(logo);

        TextView name = (TextView) v.findViewById(R.id.name);
        name.setText(placeModel.getName());

        TextView description = (TextView) v.findViewById(R.id.description);
        description.setText(getString(R.string.region_class,
                placeModel.getRegion(), placeModel.getKlass()));

        TextView stats = (TextView) v.findViewById(R.id.stats);
        stats.setText(getString(R.string.stats, placeModel.stat_reviews,
                placeModel.stat_hearts));

        RatingBar rating = (RatingBar) v.findViewById(R.id.rating);
        rating.setRating((float) placeModel.rating);

        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PlaceModel placeModel = (PlaceModel) v.getTag();
                if (placeModel != null) {
                    App.lastPlace = placeModel;
                    Intent intent = new Intent(App.app, PlaceActivity.class);
                    intent.putExtra("id", placeModel.id);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Callback for both vote endpoints. Success keeps the green heart that was set on tap; any
     * other status, or no reply object, puts back the grey one on the last tapped heart.
     */
    public void onHearted(JsonElement json) {
        // A null or non-object reply becomes an empty object, which has no status and so takes the
        // failure branch.
        JsonObject res = json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
        if (res.has("status") && "success".equals(res.get("status").getAsString())) {
            lastHeart.setImageResource(R.drawable.ic_heart_grey600_18dp_green);
            Snackbar.make(listView, R.string.hearted, Snackbar.LENGTH_SHORT).show();
        } else {
            Snackbar.make(listView, R.string.cant_heart, Snackbar.LENGTH_SHORT).show();
            lastHeart.setImageResource(R.drawable.ic_heart_grey600_18dp);
        }
    }

    /**
     * Result handler shared by review requests and both comment endpoints; only a status of
     * success shows the done message, and any other status shows the failure message.
     */
    public void onDone(JsonElement json) {
        if ("success".equals(JUtils.jsonOptString(json, "status"))) {
            Snackbar.make(listView, R.string.action_done, Snackbar.LENGTH_SHORT).show();
        } else {
            Snackbar.make(listView, R.string.action_failed, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a three-line text dialog and, on submit, posts the text as a comment. A positive
     * review_id wins; photo_id is used only when review_id is 0 or less, and with neither positive
     * nothing is sent. Both buttons share one listener, which acts only on the positive button;
     * empty text is sent as it is.
     */
    public void showAddComment(final int review_id, final int photo_id) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.ic_comment_text_grey600_18dp).setTitle(
                "Add Comment");

        final EditText txt = new EditText(getActivity());
        txt.setGravity(Gravity.TOP);
        txt.setLines(3);
        txt.setSingleLine(false);

        builder.setView(txt);
        txt.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                if (id == DialogInterface.BUTTON_POSITIVE) {

                    String content = txt.getText().toString();

                    App.debug("review_id=" + review_id + ", photo_id="
                            + photo_id + ", submit: " + content);

                    if (review_id > 0) {
                        // The id goes in the first map and the comment text in the second, with
                        // onDone as the callback.
                        App.api.call(
                                "PlaceReview/addComment",
                                JUtils.hashMapBuilder(null, "review_id",
                                        String.valueOf(review_id)),
                                JUtils.hashMapBuilder(null, "content", content),
                                FriendsFeedFragment.this, "onDone");

                    } else if (photo_id > 0) {
                        App.api.call(
                                "PlacePhoto/addComment",
                                JUtils.hashMapBuilder(null, "photo_id",
                                        String.valueOf(photo_id)),
                                JUtils.hashMapBuilder(null, "content", content),
                                FriendsFeedFragment.this, "onDone");

                    } else {
                        App.debug("unknown type");
                    }
                }
            }
        };

        builder.setPositiveButton(R.string.action_submit, listener);
        builder.setNegativeButton(R.string.action_cancel, listener);
        AlertDialog dialog = builder.create();
        // Outside taps do not close the dialog, so typed text is only dropped by Cancel or the
        // back key.
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();
    }

    /**
     * Refreshes the header unless a page load is pending, then reloads when the login state
     * differs from what the view shows. Example: a guest view (showingGuest true) after login
     * (true) resets the cursor, clears the list and fetches; a feed view (false) after logout
     * (false) turns guest mode on, clears the list and fetches nothing.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!pendingMore) {
            refreshHead();
        }
        if (showingGuest == App.getIsLoggedIn()) {
            last_item_time = 0;

            showingGuest = !App.getIsLoggedIn();
            adapter.clear();

            if (App.getIsLoggedIn()) {
                fetchFeed();
            }
        }
    }

    /**
     * Callback after a Facebook or Twitter connect: moves the MainActivity pager to page 0 and
     * reloads the feed from the start. The host activity has to be a MainActivity for the cast to
     * work.
     */
    public void onNewSocialConnected() {
        ((MainActivity) getActivity()).mViewPager.setCurrentItem(0);
        last_item_time = 0;
        adapter.clear();
        fetchFeed();
    }

    /**
     * Per-row cache of views and of the current item's data. One instance is made per inflated row
     * and set as the tag of the row and its clickable views, so click handlers read whatever item
     * the row shows now.
     */
    static class ViewHolder {
        TextView action;
        View actionsBox;
        String activity_type;
        ImageView avatar;
        View card;
        View comment;
        TextView content;
        ImageView heart;
        JsonObject json;
        View more;
        JsonObject object_user;
        ImageView photo;
        View photoBox;
        TextView photoDescription;
        JsonArray photos;
        PlaceModel place;
        View placeBox;
        JsonObject place_json;
        String place_name;
        RatingBar rating;
        JsonObject review;
        View reviewBox;
        View reviewRequest;
        TextView stats;
        JsonObject subject_user;
        TextView time;
        TextView useful;
        View usefulBox;
        TextView user;
        /**
         * Both stay 0 until a renderer sets them; showAddComment treats 0 as no id.
         */
        int photo_id = 0;
        int review_id = 0;
    }

    /**
     * Fills the hot-users box with at most four shuffled users from City/getHotTrending. When
     * the friends list is set, users found in it by user_id and the current user are left out.
     */
    public void populatePlaces(JsonElement json) {

        // The friends list is the one the dashboard fetched for the logged-in user.
        friends = DashFragment.friends;
        // With no root view there is nothing to fill, and the reply is dropped.
        if (root != null) {

            Button viewMoreUsersbtn = (Button) root.findViewById(R.id.viewMoreUsersbtn);
            final LinearLayout hot_new_users_box = (LinearLayout) root
                    .findViewById(R.id.hot_new_users_box);

            // The view-more button opens the full hot users screen for the dashboard city.
            viewMoreUsersbtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onAllUsersClicked(v);
                }
            });

            if (page == 1) {
                // A reply without a results member leaves the box as it was.
                if (json != null && json.isJsonObject() && json.getAsJsonObject().has("results")) {

                    final LinearLayout users_layout = (LinearLayout) root
                            .findViewById(R.id.users);
                    TextView header_user = (TextView) root
                            .findViewById(R.id.hot_new_user_txtView);

                    // The header reads the hot_new_users text followed by a space and the
                    // dashboard city name.
                    header_user.setText("");
                    header_user.setText(R.string.hot_new_users);
                    header_user.append(" " + DashFragment.city);

                    // Earlier rows are removed first so repeated calls do not stack suggestions.
                    users_layout.removeAllViews();

                    int count = 0;


                    JsonArray users;

                    // A results object without users hides the outer box, the header and the
                    // button.
                    if (json.getAsJsonObject().get("results").getAsJsonObject().get("users") != null) {
                        users = json.getAsJsonObject().get("results").getAsJsonObject().get("users").getAsJsonArray();

                        List<JsonElement> candidates = new ArrayList<JsonElement>();

                        for (Iterator itr = users.iterator(); itr.hasNext(); ) {
                            JsonElement item = (JsonElement) itr.next();
                            boolean checkFriend = true;
                            // Without a friends list nothing is filtered, so the current user can
                            // appear in the list.
                            if (friends != null) {
                                for (Iterator friendsItr = friends.iterator(); friendsItr.hasNext(); ) {
                                    JsonElement friend = (JsonElement) friendsItr.next();
                                    // Each candidate is compared with every friend's user_id; a
                                    // match with any friend, or with the current user's id, drops
                                    // the candidate.
                                    if (item.getAsJsonObject().get("id").getAsInt() == friend.getAsJsonObject().get("user_id").getAsInt()) {
                                        checkFriend = false;
                                    }
                                    if (item.getAsJsonObject().get("id").getAsInt() == App.getUserId()) {
                                        checkFriend = false;
                                    }
                                }

                                if (checkFriend == true) {
                                    candidates.add(item);
                                }
                            } else {
                                candidates.add(item);
                            }

                        }
                        // Shuffling picks a different set of up to four each time the box is
                        // filled.
                        Collections.shuffle(candidates);
                        for (final JsonElement candidate : candidates) {

                            final JsonObject user = candidate.getAsJsonObject();
                            View child = getActivity()
                                    .getLayoutInflater().inflate(
                                            R.layout.user_row, null);

                            final ImageView logo = (ImageView) child
                                    .findViewById(R.id.hot_user_img);

                            TextView hot_user_name = (TextView) child
                                    .findViewById(R.id.hot_user_name);

                            TextView hot_user_stat_reviews = (TextView) child
                                    .findViewById(R.id.hot_user_stat_reviews);
                            TextView hot_user_follow_count = (TextView) child
                                    .findViewById(R.id.hot_user_follow_count);
                            final Button follow = (Button) child
                                    .findViewById(R.id.hot_follow_me);

                            // Remove previous images
                            logo.setImageResource(android.R.color.transparent);
                            hot_user_name.setText(JUtils
                                    .jsonLocalOptString(user, "name"));
                            hot_user_stat_reviews
                                    .setText(getString(
                                            R.string.hot_user_stat_review,
                                            JUtils.jsonOptInt(user, "stat_reviews",
                                                    0)));
                            hot_user_follow_count.setText(getString(R.string.hot_new_user_follow, JUtils.jsonOptInt(user, "followers", 0)));

                            // asBitmap with a BitmapImageViewTarget lets setResource wrap the
                            // loaded bitmap in a circular RoundedBitmapDrawable before it reaches
                            // the ImageView.
                            Glide.with(getActivity()).load(JUtils.jsonOptString(user, "img"))
                                    .asBitmap()
                                    .centerCrop()
                                    .dontAnimate()
                                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                    .into(new BitmapImageViewTarget(logo) {
                                        @Override
                                        protected void setResource(Bitmap resource) {
                                            RoundedBitmapDrawable circularBitmapDrawable =
                                                    RoundedBitmapDrawableFactory.create(getResources(), resource);
                                            circularBitmapDrawable.setCircular(true);
                                            logo.setImageDrawable(circularBitmapDrawable);
                                        }
                                    });

                            follow.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // requireLogin runs first; follow() changes the button once
                                    // the user is logged in, now or after the login.
                                    App.requireLogin(getActivity(), this,
                                            "follow");
                                }

                                // Its name matches the string handed to requireLogin; it marks the
                                // button as followed, then onUserFollowClicked sends the request.
                                public void follow() {
                                        follow.setText(R.string.followed);
                                        follow.setBackgroundResource(R.drawable.btn);
                                        onUserFollowClicked(follow, user);
                                }
                            });


                            // Set an event handler
                            child.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {


                                    Intent intent = new Intent(
                                            getActivity(),
                                            ProfileActivity.class);
                                    intent.putExtra("user_id",
                                            JUtils.jsonOptInt(
                                                    user, "id",
                                                    0));
                                    startActivity(intent);

                                }
                            });

                            // Add the view to the layout container
                            users_layout.addView(child);
                            // count is checked after each row is added: counts 1 to 3 continue and
                            // 4 breaks, so the fourth row is the last.
                            count++;
                            if (count > 3)
                                break;
                        }
                        // Visibility follows the candidate list, not the rows added: no candidates
                        // hides the users layout, header and button, while any candidate shows the
                        // outer box, header and button.
                        if (candidates.isEmpty()) {
                            users_layout
                                    .setVisibility(LinearLayout.GONE);
                            header_user
                                    .setVisibility(LinearLayout.GONE);
                            viewMoreUsersbtn.setVisibility(View.GONE);
                        } else {
                            hot_new_users_box.setVisibility(LinearLayout.VISIBLE);
                            header_user.setVisibility(LinearLayout.VISIBLE);
                            viewMoreUsersbtn.setVisibility(View.VISIBLE);
                        }

                    } else {

                        hot_new_users_box
                                .setVisibility(LinearLayout.GONE);
                        header_user
                                .setVisibility(LinearLayout.GONE);
                        viewMoreUsersbtn.setVisibility(View.GONE);
                    }


                }
            }
        }
    }

    /**
     * Passes the dashboard's city id and city name to HotNewUserActivity.
     */
    public void onAllUsersClicked(View v) {
        Intent intent = new Intent(getActivity(), HotNewUserActivity.class);
        intent.putExtra("city_id", DashFragment.city_id);
        intent.putExtra("selectedCityName", DashFragment.selectedCityName);


        startActivity(intent);
    }

    /**
     * Sends the follow only for a logged-in user, then disables the button so the same user cannot
     * be followed twice from it.
     */
    public void onUserFollowClicked(View v, JsonElement item) {

        if (App.getIsLoggedIn()) {
            follow(item);
            v.setEnabled(false);
        }
    }

    /**
     * The target id is read with jsonLocalOptString and passed through String.valueOf; the reply
     * goes to onFollowDone.
     */
    public void follow(JsonElement item) {

        App.debug("follow user_id=" + JUtils.jsonLocalOptString(item, "id"));

        AnalyticsLogger.log("User", "Follow", "Friends Feed Follow Clicked");

        App.api.call(
                "User/follow",
                JUtils.hashMapBuilder(null, "target_user_id",
                        String.valueOf(JUtils.jsonLocalOptString(
                                item, "id"))), null, this,
                "onFollowDone");
    }

    /**
     * The reply is only logged, and the followed message shows whatever the reply holds.
     */
    public void onFollowDone(JsonElement json) {
        App.debug("follow: " + json);
        Snackbar.make(root, R.string.followed, Snackbar.LENGTH_SHORT).show();
    }
}
