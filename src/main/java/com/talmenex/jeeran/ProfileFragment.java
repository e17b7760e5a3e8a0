/*
 * Shows one user's profile screen, or a guest screen when no user id can be found, and connects
 * its buttons to other activities and to follow and unfollow requests. onCreateView picks the user
 * from the fragment arguments or the logged-in account. It fills the view at once from a cached
 * copy of the last profile reply when one exists, and otherwise asks the server with
 * populateProfile named as the callback. populateProfile caches each accepted reply and hands its
 * parts to populateUser, populateReview, populatePhoto, populatePlaces and populateHearts. Each of
 * those fills its cards (up to three for places and hearts) or switches to an empty-state box.
 * Follow goes through a login check, both follow results drop the cached profile, and the static
 * refresh, called here from onResume, restarts the main activity when the guest screen is out of
 * date.
 */
package com.talmenex.jeeran;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.bratedor.objectcache.CacheManager;

import java.lang.reflect.Type;
import java.util.Iterator;

import org.jsoup.Jsoup;

public class ProfileFragment extends Fragment {
	/**
	 * Static, so shared by every instance. onCreateView sets it true each time it builds a new
	 * view, and refresh restarts the main activity only while it is true.
	 */
	public static boolean restarting = false;
	/**
	 * The most recent guest layout inflated by onCreateView; refresh relabels its login button and
	 * body text when it is non-null.
	 */
	public static View guest_root = null;
	/**
	 * Static profile reply that onCreateView uses instead of a new request when it runs with a
	 * saved state; the fresh-load path resets it to null.
	 */
	public static JsonElement savedJson = null;

    /**
     * Profile owner. It is -1 until onCreateView resolves it, and any value of 0 or below selects
     * the guest layout. The click handlers read it at click time.
     */
    int user_id = -1;
    /**
     * Place of the featured review, sent to PlaceActivity from the review card; -1 when there is
     * no review.
     */
    int review_place_id = -1;
    /**
     * Id of the photo on the photo card, sent when the card is clicked; -1 until populatePhoto
     * reads one.
     */
    int photo_id = -1;
	/**
	 * True when the shown profile belongs to the logged-in user, and forced true for the guest
	 * screen. It hides the follow button, shows the add-content prompts and gates both checks in
	 * onResume.
	 */
	boolean is_self = false;
    /**
     * Records which layout root holds, so onResume can tell when the login state no longer matches
     * it.
     */
    boolean showingGuest = false;

	/**
	 * Reads the logged-in user id, stored as a string in shared preferences. An empty or missing
	 * value gives 0, which never equals a positive profile id. A non-numeric value makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	public int getLoggedUserId() {
		String uid = App.pref.getString("com.talmenex.jeeran.filter.userID", "");
		return uid.length() > 0 ? Integer.parseInt(uid) : 0;
	}

    /**
     * Builds the view only on a fresh start or when no root is held yet. When both a saved state
     * and an existing root are present, the old root is returned untouched, with its listeners and
     * content.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (savedInstanceState == null || root == null) {
        	this.container = container;
        	this.inflater = inflater;

            // Marks that a view has been built, which arms the activity restart in refresh. It
            // also resets the user, so an id from an earlier build is not reused.
            restarting  = true;
            user_id = -1;
            showingGuest = false;

        	App.debug(" ****** profile root is null, populating things");
        	// An explicit user_id argument wins; otherwise the logged-in user's own profile is
        	// shown. With neither, user_id stays -1 and the guest layout follows.
        	Bundle bundle = this.getArguments();
        	if (bundle != null && bundle.containsKey("user_id"))
        		user_id = bundle.getInt("user_id");
    	    else if(App.getIsLoggedIn())
    		    user_id = App.getUserId();

            // Compares against the id in preferences rather than App.getUserId(). With no stored
            // id the result is 0, so an argument id is never taken as self.
            is_self = user_id == getLoggedUserId();

            // Guest branch. Forcing is_self true skips the app-bar step below for this layout and
            // makes onResume's login check apply to it. Example: not logged in and no argument
            // gives user_id -1 and getLoggedUserId() 0, so is_self is false, then true here.
            if (user_id <= 0) {
                root = inflater.inflate(R.layout.guest, container, false);
                guest_root = root;

                showingGuest = true;
                is_self = true;
            } else {
	        	root = inflater.inflate(R.layout.profile, container, false);
	    		// Wires the listeners on the new layout before it is filled. populateUser only
	    		// updates the follow button once followBtn has been found here.
	    		initializeViews();

                // On a restore with a held reply, the view is filled from that reply and no
                // request is made.
                if (savedInstanceState != null && savedJson != null)
                    populateProfile(savedJson);
                else {
                    savedJson = null;
                    // The cache key is "u_" plus the user id, the same key populateProfile writes
                    // and the follow callbacks remove. A cached object is drawn at once, so the
                    // screen has content while the request runs.
                    if(JActivity.cacheManager.exists("u_" + String.valueOf(user_id))) {
                        App.debug("im in stage 1");
                        Type myObjectType = new TypeToken< JsonElement >() {}.getType();
                        // cachedProfile keeps whatever the cache returned, even a non-object, and
                        // onResume only checks it for null before requesting again.
                        cachedProfile = (JsonElement) JActivity.cacheManager.get("u_" + String.valueOf(user_id), JsonElement.class, myObjectType);
                        if (cachedProfile != null && cachedProfile.isJsonObject()) {
                            App.debug("im in stage 1 found object " +
                                      cachedProfile.isJsonObject());
                            populateProfile(cachedProfile);
                        }
                    } else {
                        App.debug("im in stage 1 didn't exist");
                        // Cleared so that onResume does not issue a second request for a profile
                        // that had no cached copy.
                        cachedProfile = null;
                    }
                    // Runs whether or not the cache hit, so a cached copy is always followed by a
                    // request for a fresh one. The callback is named only as a string, so the
                    // compiler does not tie it to the populateProfile method.
                    App.api.call("User/getProfile",
                                 JUtils.hashMapBuilder(null, "id", String.valueOf(user_id)),
                                 null, this, "populateProfile");
                }
            }

            // Other users' profiles get their own app bar, with the toolbar installed as the
            // activity's action bar. Own-profile and guest screens do not touch the activity's bar
            // here.
            if (!is_self) {
                AppBarLayout appBarLayout = (android.support.design.widget.AppBarLayout)root.findViewById(R.id.prof_bar);
                appBarLayout.setVisibility(View.VISIBLE);

                // Set the Toolbar as the activity's app bar (action bar)
                Toolbar myToolbar = (Toolbar) root.findViewById(R.id.tool_bar);
                ((AppCompatActivity) getActivity()).setSupportActionBar(myToolbar);
            }
        }

        return root;
    }

    /**
     * Attaches click handlers to the profile layout. Each handler reads user_id, profile and
     * photo_id when clicked, not when attached, so the values set later by the populate methods
     * are the ones sent. Before a profile loads, App.lastProfile is set to null.
     */
    private void initializeViews() {
		
		// Used for both the reviews button and the reviews stat. App.lastProfile passes the loaded
		// profile to the next screen along with the id extra.
		View.OnClickListener onShowReviews = new View.OnClickListener() {
            @Override public void onClick(View arg0) {
				App.lastProfile = profile;
				Intent intent = new Intent(App.app, UserReviewsActivity.class);
        		intent.putExtra("id", user_id);
        		startActivity(intent);
        	}};
		root.findViewById(R.id.showReviews)
                .setOnClickListener(onShowReviews);
        root.findViewById(R.id.stat_reviews)
                .setOnClickListener(onShowReviews);

        View.OnClickListener onShowPlaces = new View.OnClickListener() {
            @Override public void onClick(View arg0) {
				App.lastProfile = profile;
				Intent intent = new Intent(App.app, UserPlacesActivity.class);
        		intent.putExtra("id", user_id);
        		startActivity(intent);
        	}};
		root.findViewById(R.id.showPlaces)
                .setOnClickListener(onShowPlaces);
        root.findViewById(R.id.stat_places)
                .setOnClickListener(onShowPlaces);
        // The followers screen takes the id under the extra "user_id", while the reviews, places
        // and hearts screens take it under "id".
        root.findViewById(R.id.stat_followers)
                .setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View arg0) {
                            Intent intent = new Intent(App.app, FollowersActivity.class);
                            intent.putExtra("user_id", user_id);
                            startActivity(intent);
                        }});

        View.OnClickListener onShowHearts = new View.OnClickListener() {
            @Override public void onClick(View arg0) {
				App.lastProfile = profile;
				Intent intent = new Intent(App.app, UserHeartsActivity.class);
        		intent.putExtra("id", user_id);
        		startActivity(intent);
        	}};
		root.findViewById(R.id.showHearts)
                .setOnClickListener(onShowHearts);

        // The single photo card opens PhotosActivity at that photo; photo_id is -1 if
        // populatePhoto has not run.
        View.OnClickListener onShowPhoto = new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(getActivity(), PhotosActivity.class);
                intent.putExtra("photo_id", photo_id);
                intent.putExtra("user_id", user_id);
                startActivity(intent);
            }
        };

        // Kept as a field so that setFollowing and populateUser can restyle it later.
        followBtn = (Button)root.findViewById(R.id.follow);
        followBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onFollowUnFollow(view);
                }});
        
        root.findViewById(R.id.photo).setOnClickListener(onShowPhoto);

        // Unlike the photo card's handler, this opens the photo list with no starting photo.
        View.OnClickListener onShowPhotos = new View.OnClickListener() {
                @Override public void onClick(View arg0) {
                    Intent intent = new Intent(getActivity(), PhotosActivity.class);
                    intent.putExtra("user_id", user_id);
                    startActivity(intent);
                }};
        
        root.findViewById(R.id.showPhotos).setOnClickListener(onShowPhotos);
        root.findViewById(R.id.stat_photos).setOnClickListener(onShowPhotos);
    }

    /**
     * Null until initializeViews runs on the profile layout; it stays null for the guest layout.
     */
    Button followBtn = null;

    /**
     * Stores the state and restyles the button. Following gives the btn_following label with the
     * btn background; not following gives btn_follow with btn2. It dereferences followBtn, so
     * calling it before initializeViews throws NullPointerException.
     */
    public void setFollowing(boolean is_following) {
        this.is_following = is_following;

        followBtn
            .setText(App.res.getString(this.is_following
                           ? R.string.btn_following
                           : R.string.btn_follow));

        if (this.is_following)
            followBtn.setBackgroundResource(R.drawable.btn);
        else
            followBtn.setBackgroundResource(R.drawable.btn2);
    }

    /**
     * Handles the reply to the follow request. The reply is logged, and the button switches to
     * following whatever the reply holds. Dropping the "u_" cache entry makes the next load fetch
     * the new state instead of showing the old is_following.
     */
    public void onFollowDone(JsonElement json) {
        App.debug("follow: " + json);
        
        if(JActivity.cacheManager.exists("u_" + String.valueOf(user_id)))
            JActivity.cacheManager.unset("u_" + String.valueOf(user_id));

        setFollowing(true);
        Snackbar
            .make(root, R.string.followed, Snackbar.LENGTH_SHORT)
            .show();
    }

    /**
     * Mirror of onFollowDone. The longer snackbar carries an undo action that follows again
     * through onFollow, so the login check runs again.
     */
    public void onUnfollowDone(JsonElement json) {
        App.debug("unfollow: " + json);

        if(JActivity.cacheManager.exists("u_" + String.valueOf(user_id)))
            JActivity.cacheManager.unset("u_" + String.valueOf(user_id));

        setFollowing(false);

        Snackbar
            .make(root, R.string.unfollowed, Snackbar.LENGTH_LONG)
            .setAction(R.string.undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onFollow();
                    }})
            .show();
    }

    /**
     * requireLogin may prompt for a login. The follow request is sent by follow() once the user is
     * logged in, now or after the login, so a declined login sends nothing.
     */
    protected void onFollow() {
        App.debug("follow user_id=" + user_id);
        App.requireLogin(getActivity(), this, "follow");
    }

    /**
     * Runs once the user is logged in. It sends the follow request, with onFollowDone named as the
     * callback.
     */
    public void follow() {

            AnalyticsLogger.log("User", "Follow", "Profile");

            App.api.call("User/follow",
                         JUtils.hashMapBuilder(null, "target_user_id", String.valueOf(user_id)),
                         null, this, "onFollowDone");
    }

    /**
     * Sends the unfollow request at once, with no dialog; onUnfollowDone is the named callback.
     */
    protected void onUnfollow() {
        App.debug("unfollow user_id=" +
                          user_id);
        AnalyticsLogger.log("User", "UnFollow", "Profile");

        App.api.call("User/unfollow",
                     JUtils.hashMapBuilder(null, "target_user_id", String.valueOf(user_id)),
                     null, this, "onUnfollowDone");
    }

    /**
     * Asks before unfollowing, putting first_name into the confirm_unfollow format. Only the
     * positive button sends the request; the negative one just closes the dialog.
     */
    protected void confirmUnfollow() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (id == DialogInterface.BUTTON_POSITIVE)
                        onUnfollow();
                }
            };

        builder.setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.sure)
            .setMessage(String.format(App.res.getString(R.string.confirm_unfollow), first_name))
            .setPositiveButton(R.string.yes_sure, listener)
            .setNegativeButton(android.R.string.no, listener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Chooses by the current is_following flag. When not following, it goes through login and then
     * follows; when following, it unfollows directly.
     */
    protected void onFollowUnFollow(View view) {
        if (!ProfileFragment.this.is_following)
            onFollow();
        else
            onUnfollow();
    }

    /**
     * Static, so it can run without a fragment instance. If a guest screen was built, its login
     * button and body text are relabelled. Then, while restarting is set, the current activity is
     * finished and MainActivity is started again.
     */
    public static void refresh() {
        App.debug("refreshing profile");
        if (guest_root != null) {
            ((Button)guest_root.findViewById(R.id.login)).setText(R.string.restart);
            ((TextView)guest_root.findViewById(R.id.login_body)).setText(R.string.welcome);
        }    

        if (restarting) {
            restarting = true;
            App.activity.finish();
            App.activity.startActivity(new Intent(App.activity, MainActivity.class));
        }
    }

    LayoutInflater inflater;
    ViewGroup container;
    /**
     * The single inflated layout for this fragment, returned by later onCreateView calls and
     * searched by every populate method.
     */
    View root = null;
    /**
     * Built by populateUser. populateReview reads its name, avatar and id, so populateUser must
     * have run first.
     */
    App.ProfileModel profile = null;

    /**
     * One instance for the life of the fragment. populateReview overwrites its fields, and the
     * review clicks hand this same object to App.lastPlace.
     */
    final PlaceModel featuredReviewPlace = new PlaceModel();

    /**
     * Mirrors the follow button's state; this class updates it only through setFollowing.
     */
    public boolean is_following = false;
    /**
     * Shown in the unfollow confirmation; empty until populateUser runs.
     */
    public String  first_name = "";

    /**
     * Non-null only when the cache held an entry for this user when the view was created; in that
     * case onResume requests the profile again.
     */
    public JsonElement cachedProfile = null;

    /**
     * Runs two checks each time the fragment returns to the foreground, and both apply only when
     * is_self is true.
     */
    @Override
    public void onResume() {
        App.debug("about resuming profile");
        super.onResume();
        App.debug("resume profile");
        App.debug(" ## on resume isLoggedIn=" +
                          App.getIsLoggedIn() + ", showing_gues=" + this.showingGuest);

        // Equality means the layout disagrees with the login state: the guest layout while logged
        // in, or the profile layout while logged out. Only the first case acts. Example: the guest
        // layout is shown (showingGuest true) and the user then logs in, so getIsLoggedIn() is
        // true and refresh runs.
        if (is_self && App.getIsLoggedIn() == this.showingGuest) {
            App.debug(" ## we should refresh profile tab to show login/logout");
            if (this.showingGuest)
                refresh();
        }

        if (is_self && user_id > 0 && cachedProfile != null) { // refresh the profile shown from cache
            App.api.call("User/getProfile",
                         JUtils.hashMapBuilder(null, "id", String.valueOf(user_id)),
                         null, this, "populateProfile");
        }
    }

    /**
     * Callback for the profile request and for cached copies. A null reply is ignored, and a
     * non-object makes getAsJsonObject throw. Only errno 0 goes on; a missing errno counts as -1,
     * so it is ignored too.
     */
    public void populateProfile(JsonElement json)  {

        if (json != null) {

            JsonObject res = json.getAsJsonObject();

            if (res != null && JUtils.jsonOptInt(res, "errno", -1) == 0) {

                // Every accepted reply, including one just read from the cache, is written back
                // under "u_" plus user_id with a one-hour expiry.
                JActivity.cacheManager.put("u_" + String.valueOf(user_id), json, CacheManager.ExpiryTimes.ONE_HOUR.asSeconds(), false);

                // results and results.user must be present and be objects, or this throws. The
                // other parts may be missing, since each populate method handles null.
                JsonObject r = res.get("results").getAsJsonObject();
                JsonObject usr = r.get("user").getAsJsonObject();
                JsonElement rev = r.get("review");
                JsonElement pho = r.get("photo");
                JsonElement plcs = r.get("places");
                JsonElement hrts = r.get("hearted_places");
                // populateUser must run first, because populateReview builds its review from
                // profile.
                populateUser(usr);
                populateReview(rev);
                populatePhoto(pho);
                populatePlaces(plcs);
                populateHearts(hrts);
            }
        }
    }

    /**
     * Fills the header and stats from the user object, and rebuilds profile on every call.
     * profile.id comes from user_id, not from the reply.
     */
    public void populateUser(JsonObject json) {

        if (json != null) {
            App.debug("user: " + json);
            profile = new App.ProfileModel();

            profile.id = user_id;
            profile.avatar = JUtils.jsonOptString(json,"avatar");
            profile.name = JUtils.jsonOptString(json,"name");
            first_name = JUtils.jsonOptString(json,"first_name");

            App.debug("############ is_self:" + is_self);
            // The null check covers a call before initializeViews. The follow button is hidden on
            // one's own profile; otherwise it reflects is_following, where any non-zero value
            // means following.
            if (followBtn != null) {
                followBtn.setVisibility(is_self ? View.GONE : View.VISIBLE);
                setFollowing(JUtils.jsonOptInt(json,"is_following",0) != 0);
            }

            // For the logged-in user's own profile, linked social account ids are saved. An empty
            // value leaves the stored id as it was, and commit writes synchronously.
            if (profile.id == App.getUserId()) {
                String twitter_id = JUtils.jsonOptString(json, "twitter_id");
                String facebook_id = JUtils.jsonOptString(json, "facebook_id");
                String google_plus_id = JUtils.jsonOptString(json, "google_plus_id");
                App.debug("twitter_id=" + twitter_id);
                App.debug("facebook_id=" + facebook_id);
                App.debug("google_plus_id=" + google_plus_id);

                SharedPreferences.Editor editor = App.pref.edit();
                if (twitter_id.length() > 0)
                    editor.putString("twitter_id", twitter_id);
                if (facebook_id.length() > 0)
                    editor.putString("com.talmenex.jeeran.filter.faceID", facebook_id);
                if (google_plus_id.length() > 0)
                    editor.putString("google_plus_id", google_plus_id);
                editor.commit();
            }

            final ImageView avatar = (ImageView) root.findViewById(R.id.avatar);
            // Loads the avatar as a centre-cropped bitmap and wraps it in a circular drawable
            // before setting it, rather than letting Glide set the bitmap directly.
            Glide.with(this.getActivity())
                .load(profile.avatar)
                .asBitmap()
                .centerCrop().dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(new BitmapImageViewTarget(avatar) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(App.activity.getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            avatar.setImageDrawable(circularBitmapDrawable);
                        }
                    });

            ((TextView)root.findViewById(R.id.username))
                .setText(profile.name);
            ((TextView)root.findViewById(R.id.location))
                .setText(getString(R.string.region_class,
                                   JUtils.jsonLocalOptString(json,"city_name"),
                                   JUtils.jsonLocalOptString(json,"country_name")));

            Resources res = getResources();

            // Each count defaults to 0 when missing. The counts feed the button labels, the plural
            // texts and the photo button's visibility.
            profile.stat_reviews = JUtils.jsonOptInt(json,"stat_reviews", 0);
            profile.stat_photos = JUtils.jsonOptInt(json,"stat_photos", 0);
            profile.stat_places = JUtils.jsonOptInt(json,"stat_places", 0);
            profile.stat_followers = JUtils.jsonOptInt(json,"stat_followers", 0);

            final Button showPhotos = (Button)root.findViewById(R.id.showPhotos);
            final Button showReviews = (Button)root.findViewById(R.id.showReviews);
            showPhotos.setText(getResources().getString(R.string.view_all_photos,
                                                        profile.stat_photos));
            showReviews.setText(getResources().getString(R.string.view_all_reviews,
                                                         profile.stat_reviews));

            // The all-photos button is hidden when there are no photos. The all-reviews button is
            // shown or hidden by populateReview and onNoReviews instead.
            if(profile.stat_photos == 0)
                showPhotos.setVisibility(View.GONE);
            else
                showPhotos.setVisibility(View.VISIBLE);

            ((TextView)root.findViewById(R.id.stat_reviews)).setText(getResources().getString(R.string.stat_followers, profile.stat_reviews));
            ((TextView)root.findViewById(R.id.stat_reviews_text)).setText(res.getQuantityString(R.plurals.profile_stat_reviews, profile.stat_reviews));

            ((TextView)root.findViewById(R.id.stat_photos)).setText(getResources().getString(R.string.stat_followers, profile.stat_photos));
            ((TextView)root.findViewById(R.id.stat_photos_text)).setText(res.getQuantityString(R.plurals.profile_stat_photos, profile.stat_photos, profile.stat_photos));

            ((TextView)root.findViewById(R.id.stat_places)).setText(getResources().getString(R.string.stat_followers, profile.stat_places));
            ((TextView)root.findViewById(R.id.stat_places_text)).setText(res.getQuantityString(R.plurals.profile_stat_places, profile.stat_places, profile.stat_places));

            ((TextView)root.findViewById(R.id.stat_followers)).setText(getResources().getString(R.string.stat_followers, profile.stat_followers));
            ((TextView)root.findViewById(R.id.stat_followers_text)).setText(res.getQuantityString(R.plurals.profile_stat_followers, profile.stat_followers, profile.stat_followers));

        }
    }

    /**
     * Empty state for hearted places; the prompt to add some appears only on one's own profile.
     */
    public void noHearts() {
        root.findViewById(R.id.no_hearts_box).setVisibility(View.VISIBLE);
        root.findViewById(R.id.hearts_box).setVisibility(View.GONE);
        root.findViewById(R.id.add_hearts_box).setVisibility(is_self ? View.VISIBLE : View.GONE);
    }

    /**
     * Fills at most three heart slots from the array, in order. Example: two places make heart1
     * and heart2 visible and hide heart3. Each element must be an object, or getAsJsonObject
     * throws. A missing value, a non-array or an empty array shows the empty state.
     */
    public void populateHearts(JsonElement json) {
        final View[] heartViews = {
            root.findViewById(R.id.heart1),
            root.findViewById(R.id.heart2),
            root.findViewById(R.id.heart3)
        };

        if (json != null && json.isJsonArray()) {
            JsonArray a = json.getAsJsonArray();
            if (a.size() <= 0)
                noHearts();
            else {
                // c counts the filled slots. The loop stops after three, so any places beyond the
                // third are ignored.
                Iterator<JsonElement> it = a.iterator();
                int c = 0;
                for (int i=0; i < 3; ++i) {
                    View heartView = heartViews[i];
                    if (it.hasNext()) {
                        JsonObject place = it.next().getAsJsonObject();
                        App.debug("place:" + place);
                        heartView.setVisibility(View.VISIBLE);
                        populateHeartedPlace(heartView, place);
                        ++c;
                    } else
                        heartView.setVisibility(View.GONE);
                }
                if (c == 0)
                    noHearts();
                else {
                    root.findViewById(R.id.hearts_box).setVisibility(View.VISIBLE);
                    root.findViewById(R.id.no_hearts_box).setVisibility(View.GONE);
                }
            }
        } else
            noHearts();
    }

    /**
     * Shows the featured review when the reply holds an object, and otherwise switches to the
     * no-review state. The place object and its rate value must be present, and profile must
     * already be filled, or this throws.
     */
    public void populateReview(JsonElement json) {
        if (json != null && !json.isJsonNull() && json.isJsonObject()) {
            JsonObject obj = json.getAsJsonObject();

            // Final so that the review box's click handler below can capture it.
            final int review_id = JUtils.jsonOptInt(obj, "id", -1);

            final View reviewBox = root.findViewById(R.id.review_box);
            reviewBox.setVisibility(View.VISIBLE);
            // undoes an earlier onNoReviews, e.g. from a cached copy without a review
            root.findViewById(R.id.card_view_review).setVisibility(View.VISIBLE);
            root.findViewById(R.id.showReviews).setVisibility(View.VISIBLE);
            root.findViewById(R.id.no_reviews_box).setVisibility(View.GONE);
            JsonObject place = obj.get("place").getAsJsonObject();

            // Stored in the field that the place click handler reads; onNoReviews clears it to -1.
            review_place_id = JUtils.jsonOptInt(place, "id", -1);
            PlaceModel placeModel = featuredReviewPlace;
            placeModel.id = review_place_id;
            placeModel.logo = JUtils.jsonOptString(place, "logo_uri");
            placeModel.name_ar = JUtils.jsonOptString(place, "name_ar");
            placeModel.name_en = JUtils.jsonOptString(place, "name_en");
            placeModel.class_ar = JUtils.jsonOptString(place, "class_ar");
            placeModel.class_en = JUtils.jsonOptString(place, "class_en");
            placeModel.region_ar = JUtils.jsonOptString(place, "region_ar");
            placeModel.region_en = JUtils.jsonOptString(place, "region_en");
            placeModel.stat_hearts = JUtils.jsonOptInt(place, "stat_hearts", 0);
            placeModel.stat_reviews = JUtils.jsonOptInt(place, "stat_reviews", 0);
            placeModel.stat_photos = JUtils.jsonOptInt(place, "stat_photos", 0);
            placeModel.rating = place.get("rate").getAsFloat();

            // Builds the review handed on as App.lastReview when the box is clicked, from the
            // author's profile and the review. Votes and comments are fixed at 0 rather than read
            // from the reply.
            placeModel.featuredReview = new JsonObject();
            JsonObject rev = placeModel.featuredReview;

            rev.addProperty("pretty_name", profile.name);
            rev.addProperty("user_img", profile.avatar);
            rev.addProperty("user_id", profile.id);
            rev.addProperty("id", JUtils.jsonOptInt(obj, "id", -1));
            rev.addProperty("rating", JUtils.jsonOptInt(obj, "rate", 0));
            rev.addProperty("ctime", JUtils.jsonOptInt(obj, "ctime", -1));
            // Jsoup parses the HTML content and text() keeps only its plain text, so markup tags
            // do not reach the body.
            rev.addProperty("body", Jsoup.parse(JUtils.jsonOptString(obj, "content")).text());
            rev.addProperty("stat_votes", 0);
            rev.addProperty("stat_comments", 0);

            final ImageView logo = (ImageView)root.findViewById(R.id.reviewPlaceLogo);
            Glide
                .with(this.getActivity())
                .load(JUtils.jsonOptString(place,  "logo_uri"))
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(logo);

            final TextView placeView = ((TextView)root.findViewById(R.id.reviewPlace));
            placeView.setText(JUtils.jsonLocalOptString(place, "name"));

            // Shared by the place name and the logo. It opens the place screen with this
            // fragment's featuredReviewPlace as App.lastPlace.
            View.OnClickListener placeOnClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        App.lastPlace = featuredReviewPlace;
                        Intent intent = new Intent(App.app, PlaceActivity.class);
                        intent.putExtra("id", review_place_id);
                        startActivity(intent);
                    }};

            placeView.setOnClickListener(placeOnClick);
            logo.setOnClickListener(placeOnClick);

            // Clicking the rest of the card opens the review itself, handing on both the place and
            // its built review.
            reviewBox.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        App.lastPlace = featuredReviewPlace;
                        App.lastReview = App.lastPlace.featuredReview;
                        Intent intent = new Intent(App.app, ReviewActivity.class);
                        intent.putExtra("review_id", review_id);
                        startActivity(intent);
                    }});
		
            ((RatingBar)root.findViewById(R.id.reviewRating)).setRating(JUtils.jsonOptInt(obj,"rate", 0));
            ((TextView)root.findViewById(R.id.reviewBody)).setText(JUtils.snippet(Jsoup.parse(JUtils.jsonOptString(obj, "content")).text()));
        } else
            onNoReviews();
    }

    /**
     * Treats any non-null, non-array value as the photo. An array, even an empty one, or a null
     * gives the no-photo state.
     */
    public void populatePhoto(JsonElement json) {

        if (json != null && !json.isJsonNull() && !json.isJsonArray()) {

        	photo_id = JUtils.jsonOptInt(json, "id", -1);

            root.findViewById(R.id.photos_box).setVisibility(View.VISIBLE);
            // undoes an earlier onNoPhotos, e.g. from a cached copy without a photo
            root.findViewById(R.id.card_view_photo).setVisibility(View.VISIBLE);
            root.findViewById(R.id.no_photos_box).setVisibility(View.GONE);

            // The same image is loaded into both the photo card and the header.
            Glide
                .with(this.getActivity())
                .load(JUtils.jsonOptString(json, "uri"))
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(((ImageView)root.findViewById(R.id.photo)));

            Glide
                .with(this.getActivity())
                .load(JUtils.jsonOptString(json, "uri"))
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(((ImageView)root.findViewById(R.id.header_photo)));
        } else onNoPhotos();
    }

    /**
     * Fills up to three place slots using n = min(3, size). Five places give n = 3 and two give 2;
     * null, JSON null or a non-array gives 0 and the no-places state.
     */
    public void populatePlaces(JsonElement j) {
        JsonArray json = null;
        App.debug(" !! place " + j);
	    final View[] placeViews = {
            root.findViewById(R.id.place1),
            root.findViewById(R.id.place2),
            root.findViewById(R.id.place3) };

	    int n = 0;
        if (j != null && !j.isJsonNull() && j.isJsonArray()) {
        	json = j.getAsJsonArray();
        	n = Math.min(3, json.size());
        }

		if (n == 0)
			onNoPlaces();
		else {
			root.findViewById(R.id.places_box).setVisibility(View.VISIBLE);
			root.findViewById(R.id.no_places_box).setVisibility(View.GONE);

			int i;
            // Each element must be an object, or getAsJsonObject throws.
            for (i = 0; i < n; ++i) {
                JsonObject place = json.get(i).getAsJsonObject();
                // a slot hidden by an earlier populate with fewer places is shown again
                placeViews[i].setVisibility(View.VISIBLE);
           		populatePlace(placeViews[i], place);
            }

            // The remaining slots are hidden and their tags cleared, so a place from an earlier
            // fill cannot be opened. Example: n = 2 hides place3 only.
            for (; i < 3; ++i) {
            	placeViews[i].setVisibility(View.GONE);
            	placeViews[i].setTag(null);
            }
        }
	}

    /**
     * Binds one hearted place into a card and stores a new PlaceModel in its tag for
     * onPlaceClicked. It reads the hearted-place keys img, region_ar, class_ar and rating, which
     * differ from populatePlace's keys; a missing rating throws.
     */
    public void populateHeartedPlace(View v, JsonObject place) {

        PlaceModel placeModel = new PlaceModel();
        v.setTag(placeModel);

        placeModel.id = JUtils.jsonOptInt(place, "id", -1);
        placeModel.logo = JUtils.jsonOptString(place, "img");
        placeModel.name_ar = JUtils.jsonOptString(place, "name_ar");
        placeModel.name_en = JUtils.jsonOptString(place, "name_en");
        placeModel.region_ar = JUtils.jsonOptString(place, "region_ar");
        placeModel.region_en = JUtils.jsonOptString(place, "region_en");
        placeModel.class_ar = JUtils.jsonOptString(place, "class_ar");
        placeModel.class_en = JUtils.jsonOptString(place, "class_en");
        placeModel.stat_hearts = JUtils.jsonOptInt(place, "stat_hearts", 0);
        placeModel.stat_reviews = JUtils.jsonOptInt(place, "stat_reviews", 0);
        placeModel.rating = place.get("rating").getAsDouble();

        // Price, distance and pointer are not shown on profile cards.
        v.findViewById(R.id.price).setVisibility(View.GONE);
        v.findViewById(R.id.distance).setVisibility(View.GONE);
        v.findViewById(R.id.pointer).setVisibility(View.GONE);

        Glide
            .with(this.getActivity())
            .load(placeModel.logo)
            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
            .dontAnimate()
            .into((ImageView)v.findViewById(R.id.place_header));

        ((TextView)v.findViewById(R.id.name)).setText(placeModel.getName());
        ((TextView)v.findViewById(R.id.description))
            .setText(getString(R.string.region_class, placeModel.getRegion(), placeModel.getKlass()));
        ((TextView)v.findViewById(R.id.stats))
            .setText(getString(R.string.stats, placeModel.stat_reviews, placeModel.stat_hearts));
        ((RatingBar)v.findViewById(R.id.rating)).setRating((float)placeModel.rating);

        v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { onPlaceClicked(v); }});
    }

    /**
     * Same card binding as populateHeartedPlace, but with the places-list keys logo_uri,
     * region_name_*, tag_name_* and rate; rate must be present or this throws.
     */
    public void populatePlace(View v, JsonObject place) {

        PlaceModel placeModel = new PlaceModel();
        v.setTag(placeModel);

        placeModel.id = JUtils.jsonOptInt(place, "id", -1);
        placeModel.logo = JUtils.jsonOptString(place, "logo_uri");
        placeModel.name_ar = JUtils.jsonOptString(place, "name_ar");
        placeModel.name_en = JUtils.jsonOptString(place, "name_en");
        placeModel.region_ar = JUtils.jsonOptString(place, "region_name_ar");
        placeModel.region_en = JUtils.jsonOptString(place, "region_name_en");
        placeModel.class_ar = JUtils.jsonOptString(place, "tag_name_ar");
        placeModel.class_en = JUtils.jsonOptString(place, "tag_name_en");
        placeModel.stat_hearts = JUtils.jsonOptInt(place, "stat_hearts", 0);
        placeModel.stat_reviews = JUtils.jsonOptInt(place, "stat_reviews", 0);
        placeModel.rating = place.get("rate").getAsDouble();

        v.findViewById(R.id.price).setVisibility(View.GONE);
        v.findViewById(R.id.distance).setVisibility(View.GONE);
        v.findViewById(R.id.pointer).setVisibility(View.GONE);

        Glide
            .with(this.getActivity())
            .load(placeModel.logo)
            .dontAnimate()
            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
            .into((ImageView)v.findViewById(R.id.place_header));

        ((TextView)v.findViewById(R.id.name)).setText(placeModel.getName());
        ((TextView)v.findViewById(R.id.description))
            .setText(getString(R.string.region_class, placeModel.getRegion(), placeModel.getKlass()));
        ((TextView)v.findViewById(R.id.stats))
            .setText(getString(R.string.stats, placeModel.stat_reviews, placeModel.stat_hearts));
        ((RatingBar)v.findViewById(R.id.rating)).setRating((float)placeModel.rating);

        v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { onPlaceClicked(v); }});
    }

    /**
     * Opens the place stored in the clicked card's tag; a null tag, as on a cleared slot, does
     * nothing.
     */
    public void onPlaceClicked(View v) {
        PlaceModel place = (PlaceModel)v.getTag();
        if (place != null) {
            App.lastPlace = place;
            Intent intent = new Intent(App.app, PlaceActivity.class);
            intent.putExtra("id", place.id);
            startActivity(intent);
        }	
    }

    /**
     * No-review state. It hides the review card and the all-reviews button, shows the add-review
     * prompt only on one's own profile, and resets review_place_id.
     */
    public void onNoReviews() {
        root.findViewById(R.id.no_reviews_box).setVisibility(View.VISIBLE);
        root.findViewById(R.id.review_box).setVisibility(View.GONE);

        root.findViewById(R.id.card_view_review).setVisibility(View.GONE);

        root.findViewById(R.id.showReviews).setVisibility(View.GONE);
        root.findViewById(R.id.add_review_box).setVisibility(is_self ? View.VISIBLE : View.GONE);
        review_place_id = -1;
    }

    /**
     * No-places state, with the add-place prompt shown only on one's own profile.
     */
    public void onNoPlaces() {
        root.findViewById(R.id.no_places_box).setVisibility(View.VISIBLE);
        root.findViewById(R.id.places_box).setVisibility(View.GONE);
        root.findViewById(R.id.add_place_box).setVisibility(is_self ? View.VISIBLE : View.GONE);
    }

    /**
     * No-photo state. It hides the photo card and shows the add-photo prompt only on one's own
     * profile.
     */
    public void onNoPhotos() {
        root.findViewById(R.id.no_photos_box).setVisibility(View.VISIBLE);
        root.findViewById(R.id.photos_box).setVisibility(View.GONE);

        root.findViewById(R.id.card_view_photo).setVisibility(View.GONE);

        root.findViewById(R.id.add_photo_box).setVisibility(is_self ? View.VISIBLE : View.GONE);
    }
}
