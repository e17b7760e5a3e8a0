/*
 * Drives the home dashboard: a greeting, a meal banner, a ribbon about the top place from the
 * local database, and up to three hot places, three suggested users and six photos for the chosen
 * city, plus a dialog to pick that city. onCreateView binds the views and wires the ribbon and the
 * picker. initializeViewsData then turns the stored preferred_city index into a display name and a
 * server city id and asks the API for friends, banner and hot-trending data. Replies come back to
 * gotFriends, setMealsBanner and populatePlaces, each named by string in its call. Responses are
 * kept in static fields, so a later instance redraws from them without a request, and onResume
 * clears them when the stored city index has changed. Picking a city writes the index to
 * preferences and calls refresh_city with the matching server id, so each picker pair must agree
 * with the switch in currentCityFlagAndNameSetup.
 */
package com.talmenex.jeeran;

import com.github.clans.fab.FloatingActionMenu;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rollbar.android.Rollbar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Acts both as the dashboard screen and as a JsonFragment: render and onItemClicked draw and open
 * place rows for a JsonArrayAdapter, with the same fields the dashboard's own place rows show.
 */
public class DashFragment extends Fragment implements JsonFragment, AbsListView.OnScrollListener {

    /**
     * Place shown in the ribbon, read from the local database by showRibbon. It is set to null as
     * soon as the ribbon is dismissed, so the AddReviewActivity, logo and heart handlers do
     * nothing while the ribbon slides out.
     */
    PlaceModel place = null;
    Button ribbonAddReview;
    View ribbon;
    Button ribbonHeart;
    /**
     * Id of the ribbon place, kept apart from place because dismissRibbon nulls place at once but
     * still needs the id to record the reaction and, when the slide-out ends, to mute the place;
     * -1 means no ribbon place.
     */
    int ribbonPlaceId = -1;
    ImageView ribbonLogo;
    TextView ribbonText;
    TextView hot_new_txtView;
    TextView hot_new_user_TxtView;
    /**
     * Friends list from the last getFriends reply, shared by all instances. populatePlaces uses it
     * to leave friends out of the suggested users. Null means not fetched yet, which makes
     * initializeViewsData request it for a logged-in user.
     */
    static JsonArray friends;
    TextView welcome_back_txt;
    TextView pick_city_txt;
    /**
     * Display name of the current city, read from the cities array by currentCityFlagAndNameSetup
     * and appended to the section headers.
     */
    static String city;
    /**
     * City name sent with city_id to the photo, place and user list screens; refresh_city
     * overwrites it with the picked name.
     */
    static String selectedCityName;
    /**
     * Page number sent with the hot-trending request; populatePlaces draws rows only when it is 1.
     */
    private int page = 1;
    /**
     * Server city id used in requests and intent extras. It differs from the preferred_city index
     * kept in preferences; for example index 3 maps to id 5.
     */
    static int city_id;
    /**
     * The preferred_city index read at the last currentCityFlagAndNameSetup. onResume compares it
     * with the stored value to decide whether the cached responses belong to another city.
     */
    static int city_id_preferd;
    /**
     * Last successful User/getProfile reply, shared by all instances. populateProfile reuses it
     * instead of asking again, and onResume keeps it across city changes.
     */
    public static JsonElement savedJson = null;
    /**
     * Six thumbnail slots, filled in layout order photo0 to photo5 by initializeViews;
     * populatePhotos binds at most one photo to each.
     */
    JImageView[] photoViews = {null, null, null, null, null, null};
    ImageView Banner_meals;
    TextView hot_new_photos_title;
    Button meals;
    ImageView current_city_flag;
    String BannerURL;
    String BannerText;
    String BannerSearchTerm;
    View root;
    /**
     * Parameters for City/getHotTrending. Built in initializeViewsData and replaced in
     * refresh_city with the picked city id.
     */
    HashMap<String, String> getOpts;
    public JsonArrayAdapter adapter;
    String first_name;
    /**
     * Menu found only in the layout used above API level 10; the older layout branch does not
     * assign it.
     */
    static FloatingActionMenu floatingActionMenu;

    /**
     * Holds the child views of a recycled place_row, so render looks them up once per view instead
     * of on every bind.
     */
    static class ViewHolder {
        ImageView logo;
        TextView name;
        TextView desc;
        RatingBar rating;
        TextView stats;
        TextView price;
        TextView distance;
    }

    /**
     * Last hot-trending reply that had a results key. When set, initializeViewsData draws from it
     * instead of calling the API; onResume and refresh_city clear it on a city change.
     */
    static JsonElement hotTrending;
    int userID;
    /**
     * Reactions passed to dismissRibbon, which compares them with == to choose what to record: a
     * dismiss is tracked and later mutes the place, while REACTION_HEART and REACTION_REVIEW are
     * recorded in the place table.
     */
    public static final int REACTION_DISMISS = 1;
    public static final int REACTION_REVIEW = 2;
    public static final int REACTION_HEART = 4;

    /**
     * Last banner reply, stored by setMealsBanner before parsing. initializeViewsData reuses it,
     * and it is cleared with the other caches on a city change.
     */
    static JsonElement MealsBanner;
    /**
     * Ad view, looked up from both layouts but loaded only on the newer one, and null-checked in
     * each lifecycle method before use.
     */
    PublisherAdView adView;

    /**
     * Pauses the ad before super.onPause; onResume resumes it before super.onResume, so the two
     * stay symmetric.
     */
    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }


    /**
     * Builds the dashboard. The three setup calls must run in this order: initializeViews assigns
     * the view fields that the listener step dereferences, and the data step may draw cached
     * responses straight into those views.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        App.debug(" *** creating dashboard");
        // Above API level 10 the dash layout with the floating menu and the ad slot is used; older
        // devices get dash_honey and no ad request.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            root = inflater.inflate(R.layout.dash, container, false);
            floatingActionMenu = (FloatingActionMenu) root.findViewById(R.id.fab_menu);
        } else {
            root = inflater.inflate(R.layout.dash_honey, container, false);
        }
        initializeViews();
        initializeOnClickListener();
        initializeViewsData();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            loadAdsDFP();
        }
        return root;
    }

    /**
     * Loads one ad with a default request. A failed load hides the slot and reports the error code
     * and the unit id to Rollbar at info level; a successful load reports the unit id. The other
     * callbacks only pass through to the base listener.
     */
    private void loadAdsDFP() {
        PublisherAdRequest adRequest = new PublisherAdRequest
                .Builder()
                .build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // Hidden with GONE, so the failed slot takes no space in the layout.
                adView.setVisibility(View.GONE);
                HashMap<String, String> customParams = new HashMap();
                // The error code is turned into a string because the report takes a map of strings
                // to strings.
                customParams.put("Error Number", "" + errorCode);
                customParams.put("Unit ID", getString(R.string.unit_id_dash));
                Rollbar.reportMessage("Ads DashBoard Failed", "info", customParams);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                HashMap<String, String> customParams = new HashMap();
                customParams.put("Unit ID", getString(R.string.unit_id_dash));
                Rollbar.reportMessage("Ads DashBoard Loaded", "info", customParams);
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }
        });
    }

    /**
     * Fills the dashboard for the current city. currentCityFlagAndNameSetup must run first, since
     * it sets city and city_id, which the headers and every request below read.
     */
    private void initializeViewsData() {
        currentCityFlagAndNameSetup();
        // The two language branches differ only in the fixed suffix passed to the welcome string
        // when no profile name is available.
        if (App.lang.equals("ar")) {
            selectedCityName = city;
            hot_new_txtView.setText(getString(R.string.hot_new));
            hot_new_txtView.append(" " + city);
            hot_new_user_TxtView.setText(getString(R.string.hot_new_users));
            hot_new_user_TxtView.append(" " + city);
            hot_new_photos_title.setText(getString(R.string.title_hot_photos));
            hot_new_photos_title.append(" " + city);
            pick_city_txt.setText(city);
            // A logged-in user with a nonzero id gets a name from populateProfile, which may
            // answer later from the network; anyone else gets the generic greeting at once.
            if (App.getIsLoggedIn()) {
                userID = App.getUserId();
                if (userID != 0) {
                    populateProfile();
                } else {
                    welcome_back_txt.setText(getString(R.string.welcome_back, "في جيران"));
                }
            } else {
                welcome_back_txt.setText(getString(R.string.welcome_back, "في جيران"));
            }
        } else {
            selectedCityName = city;
            hot_new_txtView.setText(getString(R.string.hot_new));
            hot_new_txtView.append(" " + city);
            hot_new_user_TxtView.setText(getString(R.string.hot_new_users));
            hot_new_user_TxtView.append(" " + city);
            hot_new_photos_title.setText(getString(R.string.title_hot_photos));
            hot_new_photos_title.append(" " + city);
            pick_city_txt.setText(city);
            if (App.getIsLoggedIn()) {
                userID = App.getUserId();
                if (userID != 0) {
                    populateProfile();
                } else {
                    welcome_back_txt.setText(getString(R.string.welcome_back, "To Jeeran"));
                }
            } else {
                welcome_back_txt.setText(getString(R.string.welcome_back, "To Jeeran"));
            }
        }

        // Friends are requested only when the user is logged in and no list is cached, so the list
        // is fetched once until onResume clears it after a city change.
        if (App.getIsLoggedIn() && friends == null) {
            App.api.call("User/getFriends", JUtils.hashMapBuilder(null,
                    "user_id", String.valueOf(App.getUserId()),
                    "type", "android"), this, "gotFriends");
        }
        // The banner request asks with_hearts=1 and falls back to city id 1 when city_id is zero
        // or negative.
        HashMap<String, String> opts = JUtils.hashMapBuilder(null, "with_hearts", "1");
        if (city_id > 0) {
            opts.put("city_id", String.valueOf(city_id));
        } else {
            opts.put("city_id", "1");      // Amman
        }
        // A cached banner is drawn at once; otherwise the reply goes to setMealsBanner, which also
        // caches it.
        if (MealsBanner != null) {
            setMealsBanner(MealsBanner);
        } else {
            App.api.call("Banner/getBanner", opts, this, "setMealsBanner");
        }
        // Hot-trending options: first page, with_reviews and with_users on, photos and videos off,
        // plus the android flag. Unlike the banner request, city_id is sent as it stands, with no
        // fallback.
        getOpts = JUtils.hashMapBuilder(null, "page", String.valueOf(page),
                "with_photos", "0", "with_reviews", "1", "with_videos", "0");
        getOpts.put("city_id", String.valueOf(city_id));
        getOpts.put("android", "1");
        getOpts.put("with_users", "1");

        // A cached reply is redrawn through the same method the network reply uses, so both paths
        // build the same sections, though the shuffles inside can pick other rows.
        if (hotTrending != null) {
            populatePlaces(hotTrending);
        } else {
            App.api.call("City/getHotTrending", getOpts, null, this, "populatePlaces");
        }
    }

    /**
     * Wires the city header, the ribbon swipe and the ribbon buttons. The handlers read the place
     * field when they run, not when they are set, so they follow whatever showRibbon last loaded.
     */
    private void initializeOnClickListener() {
        pick_city_txt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onCityPick();
            }

        });

        // A right swipe counts as a plain dismiss, which mutes the place in the local table once
        // the slide-out ends.
        ribbon.setOnTouchListener(new OnSwipeTouchListener(ribbon.getContext()) {
            public void onSwipeRight() {
                dismissRibbon(REACTION_DISMISS);
            }
        });

        ribbonAddReview.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The place goes out through App.lastPlace and its ids in a bundle; opening
                // AddReviewActivity is gated by requireLogin, which receives the bundle.
                if (place != null) {
                    App.lastPlace = place;
                    AnalyticsLogger.log("Review", "ReviewAdded", "Dashboard Ribbon");
                    Bundle b = new Bundle();
                    b.putInt("place_id", place.id);
                    b.putInt("class_id", place.class_id);
                    App.requireLogin(getActivity(), AddReviewActivity.class, b);
                }

            }
        });

        ribbonHeart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onHeartClicked(v);
            }
        });

        ribbonLogo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (place != null) {
                    AnalyticsLogger.log("Place", "PlaceOpen", "Dashboard Ribbon");
                    App.lastPlace = place;
                    // The shared model is marked not fully loaded before it is published in
                    // App.lastPlace and the place screen is opened by id.
                    place.is_fully_loaded = false;
                    Intent intent = new Intent(App.app, PlaceActivity.class);
                    intent.putExtra("id", place.id);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Binds every view field from root. It runs from onCreateView and again from onResume; both
     * look in the same root, so the second call finds the same views.
     */
    private void initializeViews() {
        ribbon = root.findViewById(R.id.ribbon);
        current_city_flag = root.findViewById(R.id.current_city_flag);
        hot_new_txtView = root.findViewById(R.id.hot_new_txtView);

        hot_new_user_TxtView = root.findViewById(R.id.hot_new_user_txtView);
        hot_new_photos_title = (TextView) root.findViewById(R.id.hot_new_photos_title);
        welcome_back_txt = (TextView) root.findViewById(R.id.welcome_text);
        pick_city_txt = (TextView) root.findViewById(R.id.pickcity_txt);
        meals = (Button) root.findViewById(R.id.meals);
        Banner_meals = (ImageView) root.findViewById(R.id.Banner_meals);
        photoViews[0] = (JImageView) root.findViewById(R.id.photo0);
        photoViews[1] = (JImageView) root.findViewById(R.id.photo1);
        photoViews[2] = (JImageView) root.findViewById(R.id.photo2);
        photoViews[3] = (JImageView) root.findViewById(R.id.photo3);
        photoViews[4] = (JImageView) root.findViewById(R.id.photo4);
        photoViews[5] = (JImageView) root.findViewById(R.id.photo5);
        ribbonAddReview = (Button) root.findViewById(R.id.addReview);
        ribbonHeart = (Button) root.findViewById(R.id.heart);
        ribbonLogo = (ImageView) root.findViewById(R.id.place_header);
        ribbonText = (TextView) root.findViewById(R.id.ribbonText);
        adView = (PublisherAdView) root.findViewById(R.id.ad_view);
    }

    // Maps the stored city index to its name, server city id and flag.
    private void currentCityFlagAndNameSetup() {
        // The cities array is offset by one from the stored index: index -1, meaning nothing
        // stored, reads cities[0], and index 0 reads cities[1].
        String[] cities = getResources().getStringArray(R.array.cities_array);
        // Remembered so onResume can tell whether the stored city changed since this setup.
        city_id_preferd = App.pref.getInt("preferred_city", -1);
        // Maps each stored index to its server id with no fixed offset: indexes 0 to 2 add one, 3
        // to 22 add two, and 23 to 38 add three. Indexes with a plain Jordan entry fall to the
        // default. The picker writes the same pairs and must stay in step with this table.
        switch (App.pref.getInt("preferred_city", -1)) {
            case 0:
                city = cities[1];
                city_id = 1;
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.jordan_flag));
                break;
            case 1:
                city = cities[2];
                city_id = 2;
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ksa_flag));
                break;
            case 2:
                city = cities[3];
                city_id = 3;
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ksa_flag));
                break;
            case 3:
                city = cities[4];
                city_id = 5;
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ksa_flag));
                break;
            case 4:
                city = cities[5];
                city_id = 6;
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.uae_flag));
                break;
            case 5:
                city = cities[6];
                city_id = 7;
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.uae_flag));
                break;
            case 6:
                city = cities[7];
                city_id = 8;
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.kuwait_flag));
                break;
            // Doha, the only index here that shows the Qatar flag.
            case 7:
                city_id = 9;
                city = cities[8];
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.qatar_flag));
                break;
            case 8:
                city = cities[9];
                city_id = 10;
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.uae_flag));
                break;
            // Index 10 is Aqaba (cities[11], id 12), as the picker stores and sends it.
            case 10:
                city = cities[11];
                city_id = 12;
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.jordan_flag));
                break;
            // From here on the name is read as cities[index + 1], which for index 11 is
            // cities[12], the same offset the fixed cases above use.
            case 11:
                city = cities[App.pref.getInt("preferred_city", -1) + 1];
                city_id = 13;
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.eg_flag));
                break;


            // Indexes 23 to 37 are the later Saudi picker entries, Taif through Jubail; each maps
            // to index + 3, so 23 gives id 26 and 37 gives id 40.
            case 23:
                city = cities[App.pref.getInt("preferred_city", -1) + 1];
                city_id = 26;
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ksa_flag));
                break;

            case 24:
                city = cities[App.pref.getInt("preferred_city", -1) + 1];
                city_id = 27;
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ksa_flag));
                break;

            case 25:
                city = cities[App.pref.getInt("preferred_city", -1) + 1];
                city_id = 28;
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ksa_flag));
                break;


            case 26:
                city = cities[App.pref.getInt("preferred_city", -1) + 1];
                city_id = 29;
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ksa_flag));
                break;

            case 27:
                city = cities[App.pref.getInt("preferred_city", -1) + 1];
                city_id = 30;
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ksa_flag));
                break;

            case 28:
                city = cities[App.pref.getInt("preferred_city", -1) + 1];
                city_id = 31;
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ksa_flag));
                break;

            case 29:
                city = cities[App.pref.getInt("preferred_city", -1) + 1];
                city_id = 32;
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ksa_flag));
                break;

            case 30:
                city = cities[App.pref.getInt("preferred_city", -1) + 1];
                city_id = 33;
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ksa_flag));
                break;

            case 31:
                city = cities[App.pref.getInt("preferred_city", -1) + 1];
                city_id = 34;
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ksa_flag));
                break;

            case 32:
                city = cities[App.pref.getInt("preferred_city", -1) + 1];
                city_id = 35;
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ksa_flag));
                break;

            case 33:
                city = cities[App.pref.getInt("preferred_city", -1) + 1];
                city_id = 36;
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ksa_flag));
                break;

            case 34:
                city = cities[App.pref.getInt("preferred_city", -1) + 1];
                city_id = 37;
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ksa_flag));
                break;

            case 35:
                city = cities[App.pref.getInt("preferred_city", -1) + 1];
                city_id = 38;
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ksa_flag));
                break;

            case 36:
                city = cities[App.pref.getInt("preferred_city", -1) + 1];
                city_id = 39;
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ksa_flag));
                break;

            case 37:
                city = cities[App.pref.getInt("preferred_city", -1) + 1];
                city_id = 40;
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ksa_flag));
                break;

            // Alexandria sits at index 38 and id 41, after the Saudi block, with the Egyptian
            // flag.
            case 38:
                city = cities[App.pref.getInt("preferred_city", -1) + 1];
                city_id = 41;
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.eg_flag));
                break;

            // Every other index, including -1 when nothing is stored, gets the Jordan flag and id
            // index + 2. Worked: -1 gives cities[0] and id 1, 9 gives cities[10] and id 11 as the
            // Irbid handler sends, and 22 gives id 24 as the Petra handler sends.
            default:
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.jordan_flag));
                city = cities[App.pref.getInt("preferred_city", -1) + 1];
                city_id = App.pref.getInt("preferred_city", -1) + 2;

        }

    }

    /**
     * Reply handler for Banner/getBanner, also called directly with a cached reply. It reads
     * results.active, the hour window, full_day, the image and the label, search text and greeting
     * for the current language. An inactive, absent or unreadable banner, or any exception while
     * reading it, falls back to defaultBanner.
     */
    public void setMealsBanner(JsonElement jsonElement) {
        if (jsonElement != null) {
            // Cached before any field is read, so a reply that fails to parse is still reused
            // later and falls back again until the cache is cleared.
            MealsBanner = jsonElement;
            try {
                if (jsonElement.getAsJsonObject().has("results")) {
                    int active = jsonElement.getAsJsonObject().get("results").getAsJsonObject().get("active").getAsInt();
                    // Only a positive active flag counts; zero or a negative value goes to the
                    // default banner.
                    if (active > 0) {
                        int start_time = jsonElement.getAsJsonObject().get("results").getAsJsonObject().get("start_time").getAsInt();
                        int end_time = jsonElement.getAsJsonObject().get("results").getAsJsonObject().get("end_time").getAsInt();
                        int full_day = jsonElement.getAsJsonObject().get("results").getAsJsonObject().get("full_day").getAsInt();
                        String img_url = jsonElement.getAsJsonObject().get("results").getAsJsonObject().get("img_url").getAsString();
                        String btn_label, query_txt, banner_txt;
                        if (App.lang.equals("ar")) {
                            btn_label = jsonElement.getAsJsonObject().get("results").getAsJsonObject().get("txt_btn_ar").getAsString();
                            query_txt = jsonElement.getAsJsonObject().get("results").getAsJsonObject().get("query_txt_ar").getAsString();
                            banner_txt = jsonElement.getAsJsonObject().get("results").getAsJsonObject().get("banner_txt_ar").getAsString();
                        } else {
                            btn_label = jsonElement.getAsJsonObject().get("results").getAsJsonObject().get("txt_btn_en").getAsString();
                            query_txt = jsonElement.getAsJsonObject().get("results").getAsJsonObject().get("query_txt_en").getAsString();
                            banner_txt = jsonElement.getAsJsonObject().get("results").getAsJsonObject().get("banner_txt_en").getAsString();
                        }

                        // A positive full_day shows the banner at any hour, without checking the
                        // window.
                        if (full_day > 0) {
                            BannerURL = img_url;
                            BannerText = btn_label;
                            BannerSearchTerm = query_txt;
                            // The label, image and search term are kept in fields, and the click
                            // handler reads the search term from its field when tapped.
                            meals.setText(BannerText);
                            Glide.with(getActivity()).load(BannerURL).dontAnimate().diskCacheStrategy(DiskCacheStrategy.SOURCE).
                                    into(Banner_meals);
                            // An empty banner text leaves the greeting as it was.
                            if (banner_txt.length() > 0) {
                                welcome_back_txt.setText(banner_txt);
                            }
                            // Tapping the banner writes preferred_city -1 and opens search for the
                            // stored term with near=false. The next setup then reads cities[0]
                            // with id 1, and onResume sees a different index and clears the
                            // caches, unless the index was already -1.
                            meals.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {

                                    AnalyticsLogger.log("Search", "MealsBanner", BannerSearchTerm);
                                    Intent intent = new Intent(getContext(), SearchActivity.class);
                                    SharedPreferences.Editor editor = App.pref.edit();
                                    editor.putInt("preferred_city", -1);
                                    editor.commit();
                                    intent.putExtra("q", BannerSearchTerm);
                                    intent.putExtra("near", false);
                                    startActivity(intent);

                                }
                            });
                        } else {
                            // HOUR_OF_DAY runs from 0 to 23 in the device time zone. The window
                            // includes start_time and excludes end_time: with 11 and 15 the banner
                            // shows from 11:00 to 14:59, and at 15:00 the default takes over.
                            int timeNow = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                            if (timeNow >= start_time && timeNow < end_time) {
                                BannerURL = img_url;
                                BannerText = btn_label;
                                BannerSearchTerm = query_txt;
                                meals.setText(BannerText);
                                Glide.with(getActivity()).load(BannerURL).dontAnimate().diskCacheStrategy(DiskCacheStrategy.SOURCE).
                                        into(Banner_meals);
                                if (banner_txt.length() > 0) {
                                    welcome_back_txt.setText(banner_txt);
                                }
                                meals.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {

                                        AnalyticsLogger.log("Search", "MealsBanner", BannerSearchTerm);
                                        Intent intent = new Intent(getContext(), SearchActivity.class);
                                        SharedPreferences.Editor editor = App.pref.edit();
                                        editor.putInt("preferred_city", -1);
                                        editor.commit();
                                        intent.putExtra("q", BannerSearchTerm);
                                        intent.putExtra("near", false);
                                        startActivity(intent);

                                    }
                                });
                            } else {
                                defaultBanner();
                            }
                        }
                    } else {
                        defaultBanner();
                    }
                } else {
                    defaultBanner();
                }
            } catch (Exception e) {
                defaultBanner();
            }
        } else {
            defaultBanner();
        }
    }

    /**
     * Fallback banner picked by the hour of day. It first resets the greeting, because
     * setMealsBanner may have replaced it with banner text on an earlier draw, then shows the
     * matching meal label, image and search term.
     */
    private void defaultBanner() {

        if (App.lang.equals("ar")) {
            if (App.getIsLoggedIn()) {
                userID = App.getUserId();
                if (userID != 0) {
                    populateProfile();
                } else {
                    welcome_back_txt.setText(getString(R.string.welcome_back, "في جيران"));
                }
            } else {
                welcome_back_txt.setText(getString(R.string.welcome_back, "في جيران"));
            }
        } else {
            if (App.getIsLoggedIn()) {
                userID = App.getUserId();
                if (userID != 0) {
                    populateProfile();
                } else {
                    welcome_back_txt.setText(getString(R.string.welcome_back, "To Jeeran"));
                }
            } else {
                welcome_back_txt.setText(getString(R.string.welcome_back, "To Jeeran"));
            }
        }

        // The three ranges cover all 24 hours: 4 to 11 breakfast, 12 to 17 lunch, and 18 to 23
        // plus 0 to 3 dinner. At 3:30 the hour is 3, which fails the first two tests and is caught
        // by timeNow < 4.
        int timeNow = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (timeNow >= 4 && timeNow < 12) {
            BannerText = getString(R.string.breakfast);
            BannerSearchTerm = getString(R.string.breakfast_search);
            meals.setText(BannerText);
            // The image locations are instance constants declared further down; field initializers
            // run at construction, so they are set before this method can run.
            Glide.with(getActivity()).load(BREAKFAST_IMAGE_URL).dontAnimate().diskCacheStrategy(DiskCacheStrategy.SOURCE).
                    into(Banner_meals);
            // Same click behavior as the server banner: log, reset preferred_city to -1, then open
            // search for the stored term with near=false.
            meals.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    AnalyticsLogger.log("Search", "MealsBanner", BannerSearchTerm);
                    Intent intent = new Intent(getContext(), SearchActivity.class);
                    SharedPreferences.Editor editor = App.pref.edit();
                    editor.putInt("preferred_city", -1);
                    editor.commit();
                    intent.putExtra("q", BannerSearchTerm);
                    intent.putExtra("near", false);
                    startActivity(intent);

                }
            });
        } else if (timeNow >= 12 && timeNow < 18) {
            BannerText = getString(R.string.lunch);
            BannerSearchTerm = getString(R.string.lunch_search);
            meals.setText(BannerText);
            Glide.with(getActivity()).load(LUNCH_IMAGE_URL).dontAnimate().diskCacheStrategy(DiskCacheStrategy.SOURCE).
                    into(Banner_meals);
            meals.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    AnalyticsLogger.log("Search", "MealsBanner", BannerSearchTerm);
                    Intent intent = new Intent(getContext(), SearchActivity.class);
                    SharedPreferences.Editor editor = App.pref.edit();
                    editor.putInt("preferred_city", -1);
                    editor.commit();
                    intent.putExtra("q", BannerSearchTerm);
                    intent.putExtra("near", false);
                    startActivity(intent);

                }
            });
        } else if (timeNow >= 18 || timeNow < 4) {
            BannerText = getString(R.string.dinner);
            BannerSearchTerm = getString(R.string.dinner_search);
            meals.setText(BannerText);
            Glide.with(getActivity()).load(DINNER_IMAGE_URL).dontAnimate().diskCacheStrategy(DiskCacheStrategy.SOURCE).
                    into(Banner_meals);
            meals.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    AnalyticsLogger.log("Search", "MealsBanner", BannerSearchTerm);
                    Intent intent = new Intent(getContext(), SearchActivity.class);
                    SharedPreferences.Editor editor = App.pref.edit();
                    editor.putInt("preferred_city", -1);
                    editor.commit();
                    intent.putExtra("q", BannerSearchTerm);
                    intent.putExtra("near", false);
                    startActivity(intent);

                }
            });
        }
    }

    /**
     * Fixed locations of the three fallback meal images used by defaultBanner.
     */
    final String BREAKFAST_IMAGE_URL = "http://media-host.example/themes/1.1/images/android_banner_meals/breakfast.jpg";
    final String LUNCH_IMAGE_URL = "http://media-host.example/themes/1.1/images/android_banner_meals/lunch.jpg";
    final String DINNER_IMAGE_URL = "http://media-host.example/themes/1.1/images/android_banner_meals/dinner.jpg";

    /**
     * Reply handler for User/getFriends. It clears the shared user list in JActivity and stores
     * results.jeeran_friends as the static friends list; a reply without those keys throws here
     * instead of being stored.
     */
    public void gotFriends(JsonElement json) {
        App.debug("got " + json);
        JActivity.allUsers.clear();
        App.debugLongInfo(String.valueOf(json));
        friends = json.getAsJsonObject().get("results").getAsJsonObject().get("jeeran_friends").getAsJsonArray();
    }

    /**
     * Shows the city picker. Every city handler takes the same steps: write the stored index,
     * commit, redraw the flag, call refresh_city with the server id and close the dialog. The
     * index and id pairs must match currentCityFlagAndNameSetup, or the next resume would resolve
     * a different city.
     */
    private void onCityPick() {
        LayoutInflater inflater = (LayoutInflater) getActivity().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.city_pick, null, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.ic_launcher).setTitle(R.string.action_pick_city);
        builder.setView(customView);
        final AlertDialog dialog = builder.create();
        // A touch outside does not close it; the back key still can, since only outside touches
        // are turned off.
        dialog.setCanceledOnTouchOutside(false);
        // Shown before the handlers are attached; they are all set within this same call on the UI
        // thread, before any tap can be handled.
        dialog.show();

        TextView amman = customView.findViewById(R.id.amman);
        TextView irbid = customView.findViewById(R.id.irbid);
        TextView aqaba = customView.findViewById(R.id.aqaba);
        TextView zarka = customView.findViewById(R.id.zarka);
        TextView salt = customView.findViewById(R.id.salt);
        TextView madaba = customView.findViewById(R.id.madaba);
        TextView jarash = customView.findViewById(R.id.jarash);
        TextView karak = customView.findViewById(R.id.karak);
        TextView maan = customView.findViewById(R.id.maan);
        TextView tafilah = customView.findViewById(R.id.tafilah);
        TextView ramtha = customView.findViewById(R.id.ramtha);
        TextView ajloun = customView.findViewById(R.id.ajloun);
        TextView mafraq = customView.findViewById(R.id.mafraq);
        TextView petra = customView.findViewById(R.id.petra);
        // The Jordan, Saudi, Egypt and UAE entries are wired in helper methods; Kuwait, Doha and
        // the suggestion link are wired further down in this method.
        jordanCitiesOnclick(dialog, amman, irbid, aqaba, zarka, salt, madaba,
                jarash, karak, maan, tafilah, ramtha, ajloun, mafraq, petra);

        TextView riyadh = customView.findViewById(R.id.riyadh);
        TextView jeddah = customView.findViewById(R.id.jeddah);
        TextView dammam = customView.findViewById(R.id.dammam);
        TextView taif = customView.findViewById(R.id.taif);
        TextView khobar = customView.findViewById(R.id.khobar);
        TextView qatif = customView.findViewById(R.id.qatif);
        TextView dhahran = customView.findViewById(R.id.dhahran);
        TextView madina = customView.findViewById(R.id.madina);
        TextView mecca = customView.findViewById(R.id.mecca);
        TextView qassim = customView.findViewById(R.id.qassim);
        TextView al_kharj = customView.findViewById(R.id.al_kharj);
        TextView al_ahsa = customView.findViewById(R.id.al_ahsa);
        TextView yanbu = customView.findViewById(R.id.yanbu);
        TextView tabuk = customView.findViewById(R.id.tabuk);
        TextView hail = customView.findViewById(R.id.hail);
        TextView jizan = customView.findViewById(R.id.jizan);
        TextView asir = customView.findViewById(R.id.asir);
        TextView jubail = customView.findViewById(R.id.jubail);
        ksaCitiesOnClick(dialog, riyadh, jeddah, dammam, taif, khobar,
                qatif, dhahran, madina, mecca, qassim, al_kharj, al_ahsa,
                yanbu, tabuk, hail, jizan, asir, jubail);

        TextView cairo = customView.findViewById(R.id.cairo);
        TextView alexandria = customView.findViewById(R.id.alexandria);
        egyptCitiesOnclick(dialog, cairo, alexandria);

        TextView abu_dhabi = customView.findViewById(R.id.abu_dhabi);
        TextView dubai = customView.findViewById(R.id.dubai);
        TextView sharjah = customView.findViewById(R.id.sharjah);
        uaeCitiesOnclick(dialog, abu_dhabi, dubai, sharjah);

        final TextView kuwait = customView.findViewById(R.id.kuwait);
        final TextView new_city_suggest = customView.findViewById(R.id.new_city_suggest);
        // Opens a second dialog with a three-line text box. Submit only logs the typed text as an
        // analytics event; nothing is sent to the API, and the city dialog stays open.
        new_city_suggest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Set up the input
                final EditText input = new EditText(getActivity());
                input.setGravity(Gravity.TOP);
                input.setLines(3);
                input.setSingleLine(false);
                builder.setView(input);
                builder.setIcon(R.drawable.ic_launcher);
                // Set up the buttons
                builder.setPositiveButton(R.string.action_submit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String suggested_city = input.getText().toString();
                        AnalyticsLogger.log("Settings", "SuggestNewCity", suggested_city);
                    }
                });
                builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();
            }
        });

        // Index 6 with id 8 and the Kuwait flag, matching case 6.
        kuwait.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = App.pref.edit();
                editor.putInt("preferred_city", 6);
                editor.commit();
                // Requests a redraw of the dashboard; the flag is set here directly because
                // refresh_city changes only texts, requests and caches.
                root.invalidate();
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.kuwait_flag));
                refresh_city(8, kuwait.getText().toString());
                dialog.dismiss();
            }
        });

        // Index 7 with id 9 and the Qatar flag, matching case 7.
        final TextView doha = customView.findViewById(R.id.doha);
        doha.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = App.pref.edit();
                editor.putInt("preferred_city", 7);
                editor.commit();
                root.invalidate();
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.qatar_flag));
                refresh_city(9, doha.getText().toString());
                dialog.dismiss();
            }
        });

    }

    /**
     * Wires the UAE cities: Abu Dhabi stores 4 and sends 6, Dubai stores 5 and sends 7, Sharjah
     * stores 8 and sends 10, each with the UAE flag.
     */
    private void uaeCitiesOnclick(final AlertDialog dialog, final TextView abu_dhabi, final TextView dubai, final TextView sharjah) {
        abu_dhabi.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = App.pref.edit();
                editor.putInt("preferred_city", 4);
                editor.commit();
                root.invalidate();
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.uae_flag));
                refresh_city(6, abu_dhabi.getText().toString());
                dialog.dismiss();
            }
        });

        dubai.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = App.pref.edit();
                editor.putInt("preferred_city", 5);
                editor.commit();
                root.invalidate();
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.uae_flag));
                refresh_city(7, dubai.getText().toString());
                dialog.dismiss();
            }
        });

        sharjah.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = App.pref.edit();
                // Sharjah is stored as index 8 with id 10. This matches case 8.
                editor.putInt("preferred_city", 8);
                editor.commit();
                root.invalidate();
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.uae_flag));
                refresh_city(10, sharjah.getText().toString());
                dialog.dismiss();
            }
        });
    }

    /**
     * Wires Cairo, index 11 and id 13, and Alexandria, index 38 and id 41, both with the Egyptian
     * flag as cases 11 and 38 show.
     */
    private void egyptCitiesOnclick(final AlertDialog dialog, final TextView cairo, final TextView alexandria) {
        cairo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = App.pref.edit();
                editor.putInt("preferred_city", 11);
                editor.commit();
                root.invalidate();
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.eg_flag));
                refresh_city(13, cairo.getText().toString());
                dialog.dismiss();
            }
        });
        alexandria.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = App.pref.edit();
                editor.putInt("preferred_city", 38);
                editor.commit();
                root.invalidate();
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.eg_flag));
                refresh_city(41, alexandria.getText().toString());
                dialog.dismiss();
            }
        });
    }

    /**
     * Wires the Saudi cities. Riyadh, Jeddah and Dammam store 1, 2 and 3 and send 2, 3 and 5; Taif
     * through Jubail store 23 to 37 and send the index plus three.
     */
    private void ksaCitiesOnClick(final AlertDialog dialog, final TextView riyadh, final TextView jeddah,
                                  final TextView dammam, final TextView taif, final TextView khobar,
                                  final TextView qatif, final TextView dhahran, final TextView madina,
                                  final TextView mecca, final TextView qassim, final TextView al_kharj,
                                  final TextView al_ahsa, final TextView yanbu, final TextView tabuk,
                                  final TextView hail, final TextView jizan, final TextView asir,
                                  final TextView jubail) {
        riyadh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = App.pref.edit();
                editor.putInt("preferred_city", 1);
                editor.commit();
                root.invalidate();
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ksa_flag));
                refresh_city(2, riyadh.getText().toString());
                dialog.dismiss();
            }
        });

        jeddah.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = App.pref.edit();
                editor.putInt("preferred_city", 2);
                editor.commit();
                root.invalidate();
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ksa_flag));
                refresh_city(3, jeddah.getText().toString());
                dialog.dismiss();
            }
        });

        dammam.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = App.pref.edit();
                editor.putInt("preferred_city", 3);
                editor.commit();
                root.invalidate();
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ksa_flag));
                refresh_city(5, dammam.getText().toString());
                dialog.dismiss();
            }
        });

        taif.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = App.pref.edit();
                editor.putInt("preferred_city", 23);
                editor.commit();
                root.invalidate();
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ksa_flag));
                refresh_city(26, taif.getText().toString());
                dialog.dismiss();
            }
        });

        khobar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = App.pref.edit();
                editor.putInt("preferred_city", 24);
                editor.commit();
                root.invalidate();
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ksa_flag));
                refresh_city(27, khobar.getText().toString());
                dialog.dismiss();
            }
        });

        qatif.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = App.pref.edit();
                editor.putInt("preferred_city", 25);
                editor.commit();
                root.invalidate();
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ksa_flag));
                refresh_city(28, qatif.getText().toString());
                dialog.dismiss();
            }
        });

        dhahran.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = App.pref.edit();
                editor.putInt("preferred_city", 26);
                editor.commit();
                root.invalidate();
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ksa_flag));
                refresh_city(29, dhahran.getText().toString());
                dialog.dismiss();
            }
        });

        madina.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = App.pref.edit();
                editor.putInt("preferred_city", 27);
                editor.commit();
                root.invalidate();
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ksa_flag));
                refresh_city(30, madina.getText().toString());
                dialog.dismiss();
            }
        });


        mecca.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = App.pref.edit();
                editor.putInt("preferred_city", 28);
                editor.commit();
                root.invalidate();
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ksa_flag));
                refresh_city(31, mecca.getText().toString());
                dialog.dismiss();
            }
        });


        qassim.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = App.pref.edit();
                editor.putInt("preferred_city", 29);
                editor.commit();
                root.invalidate();
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ksa_flag));
                refresh_city(32, qassim.getText().toString());
                dialog.dismiss();
            }
        });

        al_kharj.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = App.pref.edit();
                editor.putInt("preferred_city", 30);
                editor.commit();
                root.invalidate();
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ksa_flag));
                refresh_city(33, al_kharj.getText().toString());
                dialog.dismiss();
            }
        });

        al_ahsa.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = App.pref.edit();
                editor.putInt("preferred_city", 31);
                editor.commit();
                root.invalidate();
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ksa_flag));
                refresh_city(34, al_ahsa.getText().toString());
                dialog.dismiss();
            }
        });

        yanbu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = App.pref.edit();
                editor.putInt("preferred_city", 32);
                editor.commit();
                root.invalidate();
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ksa_flag));
                refresh_city(35, yanbu.getText().toString());
                dialog.dismiss();
            }
        });

        tabuk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = App.pref.edit();
                editor.putInt("preferred_city", 33);
                editor.commit();
                root.invalidate();
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ksa_flag));
                refresh_city(36, tabuk.getText().toString());
                dialog.dismiss();
            }
        });

        hail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = App.pref.edit();
                editor.putInt("preferred_city", 34);
                editor.commit();
                root.invalidate();
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ksa_flag));
                refresh_city(37, hail.getText().toString());
                dialog.dismiss();
            }
        });

        jizan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = App.pref.edit();
                editor.putInt("preferred_city", 35);
                editor.commit();
                root.invalidate();
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ksa_flag));
                refresh_city(38, jizan.getText().toString());
                dialog.dismiss();
            }
        });

        asir.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = App.pref.edit();
                editor.putInt("preferred_city", 36);
                editor.commit();
                root.invalidate();
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ksa_flag));
                refresh_city(39, asir.getText().toString());
                dialog.dismiss();
            }
        });

        jubail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = App.pref.edit();
                editor.putInt("preferred_city", 37);
                editor.commit();
                root.invalidate();
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ksa_flag));
                refresh_city(40, jubail.getText().toString());
                dialog.dismiss();
            }
        });
    }

    /**
     * Wires the Jordan cities. Amman stores 0 and sends 1. Irbid stores 9, and Zarka through Petra
     * store 12 to 22; each of these sends the index plus two, which is what the default case
     * computes.
     */
    private void jordanCitiesOnclick(final AlertDialog dialog, final TextView amman,
                                     final TextView irbid, final TextView aqaba,
                                     final TextView zarka, final TextView salt,
                                     final TextView madaba, final TextView jarash,
                                     final TextView karak, final TextView maan,
                                     final TextView tafilah, final TextView ramtha,
                                     final TextView ajloun, final TextView mafraq,
                                     final TextView petra) {
        amman.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = App.pref.edit();
                editor.putInt("preferred_city", 0);
                editor.commit();
                root.invalidate();
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.jordan_flag));
                refresh_city(1, amman.getText().toString());
                dialog.dismiss();
            }
        });

        irbid.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = App.pref.edit();
                editor.putInt("preferred_city", 9);
                editor.commit();
                root.invalidate();
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.jordan_flag));
                refresh_city(11, irbid.getText().toString());
                dialog.dismiss();
            }
        });

        aqaba.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = App.pref.edit();
                // Aqaba is stored as index 10 and refreshed with id 12. This matches case 10.
                editor.putInt("preferred_city", 10);
                editor.commit();
                root.invalidate();
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.jordan_flag));
                refresh_city(12, aqaba.getText().toString());
                dialog.dismiss();
            }
        });

        zarka.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = App.pref.edit();
                editor.putInt("preferred_city", 12);
                editor.commit();
                root.invalidate();
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.jordan_flag));
                refresh_city(14, zarka.getText().toString());
                dialog.dismiss();
            }
        });

        salt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = App.pref.edit();
                editor.putInt("preferred_city", 13);
                editor.commit();
                root.invalidate();
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.jordan_flag));
                refresh_city(15, salt.getText().toString());
                dialog.dismiss();
            }
        });

        madaba.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = App.pref.edit();
                editor.putInt("preferred_city", 14);
                editor.commit();
                root.invalidate();
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.jordan_flag));
                refresh_city(16, madaba.getText().toString());
                dialog.dismiss();
            }
        });

        jarash.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = App.pref.edit();
                editor.putInt("preferred_city", 15);
                editor.commit();
                root.invalidate();
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.jordan_flag));
                refresh_city(17, jarash.getText().toString());
                dialog.dismiss();
            }
        });

        karak.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = App.pref.edit();
                editor.putInt("preferred_city", 16);
                editor.commit();
                root.invalidate();
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.jordan_flag));
                refresh_city(18, karak.getText().toString());
                dialog.dismiss();
            }
        });

        maan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = App.pref.edit();
                editor.putInt("preferred_city", 17);
                editor.commit();
                root.invalidate();
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.jordan_flag));
                refresh_city(19, maan.getText().toString());
                dialog.dismiss();
            }
        });

        tafilah.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = App.pref.edit();
                editor.putInt("preferred_city", 18);
                editor.commit();
                root.invalidate();
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.jordan_flag));
                refresh_city(20, tafilah.getText().toString());
                dialog.dismiss();
            }
        });

        ramtha.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = App.pref.edit();
                editor.putInt("preferred_city", 19);
                editor.commit();
                root.invalidate();
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.jordan_flag));
                refresh_city(21, ramtha.getText().toString());
                dialog.dismiss();
            }
        });

        ajloun.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = App.pref.edit();
                editor.putInt("preferred_city", 20);
                editor.commit();
                root.invalidate();
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.jordan_flag));
                refresh_city(22, ajloun.getText().toString());
                dialog.dismiss();
            }
        });

        mafraq.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = App.pref.edit();
                editor.putInt("preferred_city", 21);
                editor.commit();
                root.invalidate();
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.jordan_flag));
                refresh_city(23, mafraq.getText().toString());
                dialog.dismiss();
            }
        });

        petra.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = App.pref.edit();
                editor.putInt("preferred_city", 22);
                editor.commit();
                root.invalidate();
                current_city_flag.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.jordan_flag));
                refresh_city(24, petra.getText().toString());
                dialog.dismiss();
            }
        });
    }

    /**
     * Resumes the ad, shows the ribbon, then reloads the dashboard. The cached responses are
     * dropped when the stored index differs from the one read at the last setup.
     */
    public void onResume() {
        if (adView != null) {
            adView.resume();
        }
        super.onResume();
        showRibbon();
        // refresh_city does not update city_id_preferd, so after a city is picked the next resume
        // also sees a change, clears the fresh caches and fetches again for the new city.
        if (city_id_preferd != App.pref.getInt("preferred_city", -1)) {
            hotTrending = null;
            MealsBanner = null;
            friends = null;
        }
        // Views are bound again before data is drawn. When the banner, friends and hot-trending
        // caches are all filled, this redraw sends none of those three requests.
        initializeViews();
        initializeViewsData();
    }

    /**
     * Applies a newly picked city. cityId is the server city id, not the prefs index. Headers are
     * rebuilt, friends, hot-trending and banner are fetched again, and the caches are cleared
     * first so stale results are not reused.
     */
    private void refresh_city(int cityId, String cityName) {
        AnalyticsLogger.log("Settings", "CityChange", cityName);
        // Each header is the base string followed by a space and the name; for cityName Dubai the
        // places header becomes the hot_new text, a space and Dubai.
        hot_new_txtView.setText("");
        hot_new_user_TxtView.setText("");
        pick_city_txt.setText("");
        hot_new_photos_title.setText("");

        hot_new_txtView.setText(R.string.hot_new);
        hot_new_user_TxtView.setText(R.string.hot_new_users);
        hot_new_photos_title.setText(R.string.title_hot_photos);
        hot_new_txtView.append(" " + cityName);
        hot_new_user_TxtView.append(" " + cityName);
        hot_new_photos_title.append(" " + cityName);


        // Only city_id and selectedCityName change here; the static city name and city_id_preferd
        // keep the values of the last setup.
        pick_city_txt.setText(cityName);
        city_id = cityId;
        selectedCityName = cityName;
        // Unlike initializeViewsData, friends are requested again whenever a logged-in user picks
        // a city, even when a list is cached.
        if (App.getIsLoggedIn()) {
            App.api.call("User/getFriends", JUtils.hashMapBuilder(null,
                    "user_id", String.valueOf(App.getUserId()),
                    "type", "android"), this, "gotFriends");
        }
        // The old map is cleared and then replaced by a new one with the same keys and the picked
        // city id.
        getOpts.clear();
        getOpts = JUtils.hashMapBuilder(null, "page", String.valueOf(page),
                "with_photos", "0", "with_reviews", "1",
                "with_videos", "0");
        getOpts.put("city_id", String.valueOf(cityId));
        getOpts.put("with_users", "1");
        getOpts.put("android", "1");
        // Both caches are cleared before the new request, so no old response is reused while it is
        // pending, and populatePlaces and setMealsBanner store the new replies.
        hotTrending = null;
        MealsBanner = null;
        App.api.call("City/getHotTrending", getOpts, null, this, "populatePlaces");

        HashMap<String, String> opts = JUtils.hashMapBuilder(null, "with_hearts", "1");

        // The greeting is reset because the previous city's banner may have replaced it with its
        // own text.
        if (App.lang.equals("ar")) {
            if (App.getIsLoggedIn()) {
                userID = App.getUserId();
                if (userID != 0) {
                    populateProfile();
                } else {
                    welcome_back_txt.setText(getString(R.string.welcome_back, "في جيران"));
                }
            } else {
                welcome_back_txt.setText(getString(R.string.welcome_back, "في جيران"));
            }
        } else {
            if (App.getIsLoggedIn()) {
                userID = App.getUserId();
                if (userID != 0) {
                    populateProfile();
                } else {
                    welcome_back_txt.setText(getString(R.string.welcome_back, "To Jeeran"));
                }
            } else {
                welcome_back_txt.setText(getString(R.string.welcome_back, "To Jeeran"));
            }
        }

        // cityId is always positive from the picker, so the fallback to id 1 does not apply here.
        if (city_id > 0) {
            opts.put("city_id", String.valueOf(city_id));
        } else {
            opts.put("city_id", "1");      // Amman
        }
        App.api.call("Banner/getBanner", opts, this, "setMealsBanner");
    }

    /**
     * Shows the ribbon for the top place in the local table; with no such place the ribbon is left
     * as it is. The message says called or mapped, from the last_action_place_view preference.
     */
    public void showRibbon() {
        place = App.appDB.places.getTopPlace();

        if (place == null) {
            App.debug(" ** no last action");
        } else {
            int resString = R.string.you_have_mapped;
            // Only the value call, or no stored value, gives the called message; any other value
            // gives the mapped one.
            if (App.pref.getString("last_action_place_view", "call").equals("call")) {
                resString = R.string.you_have_called;
            }
            // Stored here for dismissRibbon, which needs the id after place has been set to null.
            ribbonPlaceId = place.id;
            Glide.with(getActivity()).load(PhotoModel.previewUrl(place.logo, 128, 128)).dontAnimate().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(ribbonLogo);
            ribbonText.setText(getResources().getString(resString, place.getName()));
            // The heart icon reflects the stored hearted state; onHeartClicked ignores taps when
            // the place is already hearted.
            if (place.is_hearted) {
                ribbonHeart.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_heart_grey600_18dp_green, 0, 0);
            } else {
                ribbonHeart.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.heart_btn, 0, 0);
            }
            ribbon.setVisibility(View.VISIBLE);
            // The slide-in runs on every call, which includes each resume and the end of each
            // dismiss.
            Animation ani = AnimationUtils.loadAnimation(App.activity, R.anim.right_slide_in);
            ribbon.startAnimation(ani);
        }
    }

    /**
     * Greets the user by name. Without a cached profile it requests User/getProfile for userID,
     * answered in populateName; with one it draws from the cache if errno is 0, and any parsing
     * error is only printed.
     */
    public void populateProfile() {
        if (savedJson == null) {
            App.api.call("User/getProfile", JUtils.hashMapBuilder(null, "id", String.valueOf(userID)), null, this, "populateName");
        } else {
            try {
                JsonObject res = savedJson.getAsJsonObject();
                // A missing errno reads as -1, so only an explicit 0 counts as success.
                if (res != null && JUtils.jsonOptInt(res, "errno", -1) == 0) {
                    populateUser(res.get("results").getAsJsonObject().get("user").getAsJsonObject());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reply handler for the profile request sent by populateProfile; a usable reply has its
     * results.user drawn into the greeting.
     */
    public void populateName(JsonElement json) {
        // a reply that comes after a logout or a new login belongs to another user
        if (userID != App.getUserId()) {
            return;
        }
        // Only a successful response is cached, so an error one is fetched again next time.
        if (json != null) {
            JsonObject res = json.getAsJsonObject();
            if (res != null && JUtils.jsonOptInt(res, "errno", -1) == 0) {
                savedJson = json;
                populateUser(res.get("results").getAsJsonObject().get("user").getAsJsonObject());
            }
        }
    }

    /**
     * Writes the first name into the welcome string; a null user object leaves the greeting
     * unchanged.
     */
    public void populateUser(JsonObject json) {
        if (json != null) {
            first_name = JUtils.jsonOptString(json, "first_name");
            welcome_back_txt.setText(getString(R.string.welcome_back, first_name));
        }
    }

    /**
     * Fills the six photo slots from the hot-trending reply. Photos under the listed class keys
     * are gathered and shuffled, then bound to the first six slots, and the count of all gathered
     * photos labels the view-all button. With no photos the whole section is hidden.
     */
    public void populatePhotos(JsonElement json) {
        int i;
        // Slots are hidden first, so a redraw with fewer photos leaves no old thumbnails behind.
        for (i = 0; i < 6; i++) {
            photoViews[i].invalidate();
            photoViews[i].setVisibility(View.GONE);
        }

        String[] classes = {"6", "15", "17", "18", "1332"};

        List<JsonElement> photos = new ArrayList<JsonElement>();
        for (String type : classes) {
            // A class key that is absent, or has no photos array, is skipped; the others add every
            // photo they list.
            if (json.getAsJsonObject().get("results").getAsJsonObject().get(type) != null && json.getAsJsonObject().get("results").getAsJsonObject().get(type).getAsJsonObject().get("photos") != null)
                for (JsonElement item : json.getAsJsonObject().get("results").getAsJsonObject().get(type).getAsJsonObject().get("photos").getAsJsonArray()) {
                    photos.add(item);
                }
        }
        // Shuffled, so each draw, including a redraw from the cache, can show a different six.
        Collections.shuffle(photos);
        Button showPhotos = (Button) root.findViewById(R.id.showPhotos);
        CardView card_view_trending_photos = (CardView) root.findViewById(R.id.card_view_trending_photos);

        showPhotos.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onAllPhotosClicked(v);
            }
        });

        // An empty result hides the button, title and card; the card lookup is null-checked
        // because the view may not exist in the layout in use.
        if (photos.size() == 0) {
            showPhotos.setVisibility(View.GONE);
            hot_new_photos_title.setVisibility(View.GONE);
            if (card_view_trending_photos != null) {
                card_view_trending_photos.setVisibility(View.GONE);
            }
        } else {
            root.findViewById(R.id.no_photos).setVisibility(View.GONE);
            if (card_view_trending_photos != null) {
                card_view_trending_photos.setVisibility(View.VISIBLE);
            }
            showPhotos.setVisibility(View.VISIBLE);
            hot_new_photos_title.setVisibility(View.VISIBLE);
            showPhotos.setText("");
            // The label counts every gathered photo, not just the six shown; 14 photos give a
            // label carrying 14.
            showPhotos.setText(getResources().getString(R.string.view_all_photos, photos.size()));
            i = 0;
            for (JsonElement p : photos) {
                PhotoModel photo;
                photo = new PhotoModel();
                photo.place_id = JUtils.jsonOptInt(p.getAsJsonObject(), "place_id", -1);
                photo.place_name_ar = JUtils.jsonOptString(p.getAsJsonObject(), "place_name_ar");
                photo.place_name_en = JUtils.jsonOptString(p.getAsJsonObject(), "place_name_en");
                photo.id = JUtils.jsonOptInt(p.getAsJsonObject(), "id", -1);
                photo.user_id = JUtils.jsonOptInt(p.getAsJsonObject(), "user_id", -1);
                photo.stat_comments = JUtils.jsonOptInt(p.getAsJsonObject(), "stat_comments", 0);
                photo.stat_hearts = JUtils.jsonOptInt(p.getAsJsonObject(), "stat_hearts", 0);
                photo.img = JUtils.jsonOptString(p.getAsJsonObject(), "img");
                photo.description = JUtils.jsonOptString(p.getAsJsonObject(), "description");
                photo.user_name = JUtils.jsonOptString(p.getAsJsonObject(), "user_name");
                photo.avatar = JUtils.jsonOptString(p.getAsJsonObject(), "user_img");

                // i keeps counting past six, so only the first six photos are bound and, with
                // fewer than six, the loop below starts at photos.size().
                if (i < 6) {
                    photoViews[i].setImageResource(R.drawable.square);
                    Glide.with(getActivity()).load(photo.preview(128, 128)).dontAnimate().diskCacheStrategy(DiskCacheStrategy.SOURCE).
                            placeholder(R.drawable.square).into(photoViews[i]);
                    // The model is carried on the view tag, so the click handler reads the photo
                    // from the tapped view.
                    photoViews[i].setTag(photo);
                    photoViews[i].setVisibility(View.VISIBLE);

                    photoViews[i].setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            PhotoModel photo;

                            photo = (PhotoModel) v.getTag();
                            if (photo != null) {
                                Intent intent = new Intent(App.app, HotNewPhotosActivity.class);
                                intent.putExtra("city_id", city_id);
                                intent.putExtra("selectedCityName", selectedCityName);
                                intent.putExtra("place_id", photo.place_id);
                                intent.putExtra("photo_id", photo.id);
                                startActivity(intent);
                            }
                        }
                    });
                }
                i++;
            }
            // Unused slots become INVISIBLE and keep their space in the layout; with four photos,
            // slots 4 and 5 stay blank.
            for (; i < 6; i++) {
                photoViews[i].setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Opens the full photo list for the current city id and name.
     */
    public void onAllPhotosClicked(View v) {
        Intent intent = new Intent(App.app, HotNewPhotosActivity.class);
        intent.putExtra("city_id", city_id);
        intent.putExtra("selectedCityName", selectedCityName);
        startActivity(intent);
    }

    public void onAllPlacesClicked(View v) {
        Intent intent = new Intent(App.app, HotNewActivity.class);
        intent.putExtra("city_id", city_id);
        intent.putExtra("selectedCityName", selectedCityName);
        startActivity(intent);
    }

    public void onAllUsersClicked(View v) {
        Intent intent = new Intent(getActivity(), HotNewUserActivity.class);
        intent.putExtra("city_id", city_id);
        intent.putExtra("selectedCityName", selectedCityName);
        startActivity(intent);
    }

    /**
     * Reply handler for City/getHotTrending, also called with the cached reply. On the first page
     * it wires the view-more buttons and caches a reply that has results. It draws one random
     * place from each of up to four shuffled classes until three rows exist, then the photos and
     * up to three suggested users.
     */
    public void populatePlaces(JsonElement json) {
        App.debug("got Places" + json.toString());
        Button showMoreplaces = (Button) root.findViewById(R.id.viewMorePlacesbtn);
        final Button viewMoreUsersbtn = (Button) root.findViewById(R.id.viewMoreUsersbtn);
        LinearLayout hot_new_places_box = (LinearLayout) root.findViewById(R.id.hot_new_places_box);
        LinearLayout hot_new_users_box = (LinearLayout) root.findViewById(R.id.hot_new_users_box);
        boolean placeCheck = false;

        showMoreplaces.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onAllPlacesClicked(v);
            }
        });

        viewMoreUsersbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onAllUsersClicked(v);
            }
        });

        int i, rank;
        if (page == 1) {
            JsonObject jo = json.getAsJsonObject();
            if (jo != null) {
                JsonElement info = jo.get("info");
                if (info != null && JUtils.jsonOptInt(info, "n", 0) == 0) {
                }
            }
            i = 0;
            rank = 1;

            // Only a reply with a results key is cached, and only then are the place rows and
            // photos rebuilt.
            if (json.getAsJsonObject().has("results")) {
                hotTrending = json;
                LinearLayout places_layout = (LinearLayout) root.findViewById(R.id.places);
                places_layout.removeAllViews();
                List<String> classes = new ArrayList<String>();
                // The four place class keys; 1332, used for photos, is not among them.
                classes.add("6");
                classes.add("15");
                classes.add("17");
                classes.add("18");
                // The class order is shuffled, so the three rows can come from any three of the
                // four classes.
                Collections.shuffle(classes);
                int count = 0;
                for (String type : classes) {
                    if (json.getAsJsonObject().get("results").getAsJsonObject().get(type) != null
                            && json.getAsJsonObject().get("results").getAsJsonObject().get(type).getAsJsonObject().get("places") != null) {
                        JsonArray places = json.getAsJsonObject().get("results").getAsJsonObject().get(type).getAsJsonObject().get("places").getAsJsonArray();
                        List<JsonElement> candidates = new ArrayList<JsonElement>();
                        for (JsonElement item : places) {
                            candidates.add(item);
                        }
                        // The candidates are shuffled and only the first is taken, which gives one
                        // random place per class.
                        Collections.shuffle(candidates);
                        /* get only one place from each category */
                        Iterator<JsonElement> it = candidates.iterator();
                        if (it.hasNext()) {
                            placeCheck = true;
                            // Captured final for the row click; writing rank changes the object
                            // held in the cached reply.
                            final JsonObject place = it.next().getAsJsonObject();
                            place.addProperty("rank", rank);

                            View child = getActivity().getLayoutInflater().inflate(R.layout.place_row, null);
                            ImageView logo = (ImageView) child.findViewById(R.id.place_header);
                            TextView name = (TextView) child.findViewById(R.id.name);
                            RatingBar rating = (RatingBar) child.findViewById(R.id.rating);
                            TextView desc = (TextView) child.findViewById(R.id.description);
                            TextView stats = (TextView) child.findViewById(R.id.stats);
                            TextView price = (TextView) child.findViewById(R.id.price);
                            TextView distance = (TextView) child.findViewById(R.id.distance);

                            View ptr = child.findViewById(R.id.pointer);
                            // The row pointer is hidden, as in render.
                            ptr.setVisibility(View.INVISIBLE);
                            logo.setImageResource(android.R.color.transparent);

                            if (App.lang.equals("ar")) {
                                name.setText(JUtils.jsonLocalOptString(place, "name_ar"));
                                desc.setText(getString(R.string.region_class, JUtils.jsonLocalOptString(place, "region_ar"),
                                        JUtils.jsonLocalOptString(place, "class_ar")));
                            } else {
                                name.setText(JUtils.jsonLocalOptString(place, "name_en"));
                                desc.setText(getString(R.string.region_class, JUtils.jsonLocalOptString(place, "region_en"),
                                        JUtils.jsonLocalOptString(place, "class_en")));
                            }

                            Glide.with(getActivity()).load(JUtils.jsonOptString(place, "img")).dontAnimate().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(logo);
                            stats.setText(getString(R.string.stats, JUtils.jsonOptInt(place, "stat_reviews", 0), JUtils.jsonOptInt(place, "stat_hearts", 0)));
                            // avg_price indexes App.dollars and is capped at 4: a price of 7 shows
                            // the entry at index 4, and an absent price shows index 0.
                            price.setText(App.dollars[Math.min(4, JUtils.jsonOptInt(place, "avg_price", 0))]);

                            // Distance is shown only when the key exists and lat is not an empty
                            // string.
                            if (!place.getAsJsonObject().has("distance") || "".equals(JUtils.jsonOptString(place, "lat"))) {
                                distance.setVisibility(View.INVISIBLE);
                            } else {
                                float dist = place.getAsJsonObject().get("distance").getAsFloat();
                                distance.setVisibility(View.VISIBLE);
                                distance.setText(JUtils.fuzzyDistance(dist));
                            }

                            // The rating is read without a default, so each place must carry
                            // stat_average_rating.
                            rating.setRating(place.getAsJsonObject().get("stat_average_rating").getAsJsonPrimitive().getAsFloat());

                            child.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    onPlaceClicked(v, place);
                                }
                            });

                            places_layout.addView(child);

                            if (page == 1 && place.has("lat")) {
                                LatLng location = new LatLng(place.get("lat").getAsFloat(), place.get("lon").getAsFloat());
                                int cat_id = place.get("cat_id").getAsInt();
                                App.catHash.get(cat_id, R.drawable.map_marker);
                                i++;
                            }
                            count++;
                        }
                    }
                    // Checked after each class. With four classes giving at most one place each,
                    // the loop stops at the third filled class; if one class is empty, the other
                    // three still make three rows.
                    if (count >= 3) {
                        break;
                    }
                }
                populatePhotos(json);
            }
            // When no class gave a place, the places box and its button are hidden.
            if (!placeCheck) {
                hot_new_places_box.setVisibility(View.GONE);
                showMoreplaces.setVisibility(View.GONE);
            }
            // The users section draws from the same reply's users array.
            if (json.getAsJsonObject().has("results")) {
                LinearLayout users_layout = (LinearLayout) root.findViewById(R.id.users);
                TextView header_user = (TextView) root.findViewById(R.id.hot_new_user_txtView);
                users_layout.removeAllViews();
                List<String> classes = new ArrayList<String>();
                classes.add("users");
                int count = 0;
                for (String type : classes) {
                    if (json.getAsJsonObject().get("results").getAsJsonObject().get(type) != null) {
                        JsonArray users = json.getAsJsonObject().get("results").getAsJsonObject().get(type).getAsJsonArray();
                        List<JsonElement> candidates = new ArrayList<JsonElement>();
                        for (JsonElement item : users) {
                            // The current user is always dropped. When a friend list exists, a
                            // user is also dropped if they are a friend. If any friend entry
                            // carries the current user's id, every user is dropped. Duplicates are
                            // skipped only in this branch.
                            boolean checkFriend = item.getAsJsonObject().get("id").getAsInt() != App.getUserId();
                            if (friends != null) {
                                for (JsonElement friend : friends) {
                                    if (item.getAsJsonObject().get("id").getAsInt() == friend.getAsJsonObject().get("user_id").getAsInt()) {
                                        checkFriend = false;
                                    }
                                    if (friend.getAsJsonObject().get("user_id").getAsInt() == App.getUserId()) {
                                        checkFriend = false;
                                    }
                                }
                                // contains compares Gson elements by content, so an identical user
                                // object listed twice is added once.
                                if (checkFriend && !candidates.contains(item)) {
                                    candidates.add(item);
                                }
                            } else if (checkFriend) {
                                candidates.add(item);
                            }
                        }
                        // Shuffled, then at most three rows are drawn from the front.
                        Collections.shuffle(candidates);

                        for (JsonElement p : candidates) {
                            // Captured final so the follow and row handlers keep this row's user.
                            final JsonObject user = p.getAsJsonObject();
                            View child = getActivity().getLayoutInflater().inflate(R.layout.user_row, null);
                            final ImageView logo = (ImageView) child.findViewById(R.id.hot_user_img);
                            TextView hot_user_name = (TextView) child.findViewById(R.id.hot_user_name);
                            TextView hot_user_stat_reviews = (TextView) child.findViewById(R.id.hot_user_stat_reviews);
                            TextView hot_user_follow_count = (TextView) child.findViewById(R.id.hot_user_follow_count);
                            final Button follow = (Button) child.findViewById(R.id.hot_follow_me);

                            logo.setImageResource(android.R.color.transparent);
                            hot_user_name.setText(JUtils.jsonLocalOptString(user, "name"));
                            hot_user_stat_reviews.setText(getString(R.string.hot_user_stat_review, JUtils.jsonOptInt(user, "stat_reviews", 0)));
                            hot_user_follow_count.setText(getString(R.string.hot_new_user_follow, JUtils.jsonOptInt(user, "followers", 0)));

                            // The avatar is loaded as a bitmap, center-cropped and wrapped in a
                            // circular drawable before it is set on the row image.
                            Glide.with(getActivity()).load(JUtils.jsonOptString(user, "img")).asBitmap().centerCrop().dontAnimate().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(new BitmapImageViewTarget(logo) {
                                @Override
                                protected void setResource(Bitmap resource) {
                                    RoundedBitmapDrawable circularBitmapDrawable =
                                            RoundedBitmapDrawableFactory.create(App.activity.getResources(), resource);
                                    circularBitmapDrawable.setCircular(true);
                                    logo.setImageDrawable(circularBitmapDrawable);
                                }
                            });

                            follow.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {

                                    // Login is requested first. Once the user is logged in, now
                                    // or after the login, follow() switches the button to
                                    // "followed" and sends the follow request.
                                    App.requireLogin(getActivity(), this, "follow");
                                }

                                // Public so it can be called by name once login is done; it marks
                                // the button as followed before the request is sent.
                                public void follow() {
                                        follow.setText(R.string.followed);
                                        follow.setBackgroundResource(R.drawable.btn);
                                        onUserFollowClicked(follow, user);
                                }
                            });

                            // Tapping the row opens the profile for the user id, 0 when absent.
                            child.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    Intent intent = new Intent(getActivity(), ProfileActivity.class);
                                    intent.putExtra("user_id", JUtils.jsonOptInt(user, "id", 0));
                                    startActivity(intent);
                                }
                            });

                            users_layout.addView(child);
                            count++;
                            if (count == 3) {
                                break;
                            }
                        }
                        // With candidates the box, header and button are shown; with none the
                        // list, header and button are hidden, but the box keeps its visibility.
                        users_layout.setVisibility(View.VISIBLE);
                        if (!candidates.isEmpty()) {
                            App.debug("here");
                            hot_new_users_box.setVisibility(View.VISIBLE);
                            header_user.setVisibility(View.VISIBLE);
                            viewMoreUsersbtn.setVisibility(View.VISIBLE);
                        } else {
                            users_layout.setVisibility(View.GONE);
                            header_user.setVisibility(View.GONE);
                            viewMoreUsersbtn.setVisibility(View.GONE);
                        }
                    } else {
                        // With no users key the box, header and button are hidden.
                        hot_new_users_box.setVisibility(View.GONE);
                        header_user.setVisibility(View.GONE);
                        viewMoreUsersbtn.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Opens a place by the id in the JSON row, -1 when absent.
     */
    public void onPlaceClicked(View v, JsonElement item) {
        Intent intent = new Intent(App.app, PlaceActivity.class);
        intent.putExtra("id", JUtils.jsonOptInt(item, "id", -1));
        startActivity(intent);
    }

    /**
     * Sends the follow only when the user is logged in, then disables the button so it cannot be
     * tapped again in this row.
     */
    public void onUserFollowClicked(View v, JsonElement item) {
        if (App.getIsLoggedIn()) {
            follow(item);
            v.setEnabled(false);

        }
    }

    /**
     * Drops the cached entry keyed u_ plus the user id before sending User/follow, so the cache
     * does not keep the entry from before the follow. The reply goes to onFollowDone.
     */
    public void follow(JsonElement item) {
        App.debug("follow user_id=" + JUtils.jsonLocalOptString(item, "id"));
        if (JActivity.cacheManager.exists("u_" + JUtils.jsonLocalOptString(item, "id"))) {
            JActivity.cacheManager.unset("u_" + JUtils.jsonLocalOptString(item, "id"));
        }
        AnalyticsLogger.log("User", "Follow", "Hot User Follow Clicked");
        App.api.call("User/follow", JUtils.hashMapBuilder(null,
                        "target_user_id",
                        String.valueOf(JUtils.jsonLocalOptString(item, "id"))),
                null, this, "onFollowDone");
    }

    /**
     * Shows the followed message for any reply; the content is only logged.
     */
    public void onFollowDone(JsonElement json) {
        App.debug("follow: " + json);
        Snackbar.make(root, R.string.followed, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Shows the no-location dialog with the pick-city button included.
     */
    public void onNoCity() {
        onNoCity(true);
    }

    /**
     * The dialog for when no location is available. The positive button opens the city picker and
     * the neutral one opens the location settings. The city option can be left out.
     */
    public void onNoCity(boolean withCity) {

        // One listener serves both buttons and tells them apart by the button id.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (id == DialogInterface.BUTTON_POSITIVE) {
                    onCityPick();
                } else if (id == DialogInterface.BUTTON_NEUTRAL) {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.location).setTitle(R.string.title_location_proplem)
                .setMessage(R.string.body_location_proplem)
                .setNeutralButton(R.string.action_location_services, listener);
        // Without the city option the dialog offers only the location-settings button.
        if (withCity) {
            builder.setPositiveButton(R.string.action_pick_city, listener);
        }
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Hearts the ribbon place only when it exists and is not hearted yet. App.lastPlace is set
     * first, and heart runs by name through requireLogin.
     */
    public void onHeartClicked(View btn) {
        if (place != null && !place.is_hearted) {
            App.lastPlace = place;
            App.requireLogin(getActivity(), this, "heart");
        }
    }

    /**
     * The icon turns green before the request is sent, and the reply goes to onHearted; the retry
     * action in onHearted calls this method again.
     */
    public void heart() {
        ribbonHeart.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_heart_grey600_18dp_green, 0, 0);
        App.api.call("Place/heart", JUtils.hashMapBuilder(null, "place_id", String.valueOf(place.id)), this, "onHearted");
    }

    /**
     * A reply counts as success only when status is the string success. Success bumps the model's
     * heart count and dismisses the ribbon with REACTION_HEART; anything else offers a retry that
     * sends the request again.
     */
    public void onHearted(JsonElement json) {
        JsonObject res = json.getAsJsonObject();
        if (res.has("status") && "success".equals(res.get("status").getAsString())) {
            Snackbar.make(root, R.string.hearted, Snackbar.LENGTH_SHORT).show();
            ribbonHeart.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_heart_grey600_18dp_green, 0, 0);
            if (place != null) {
                place.stat_hearts++;
            }
            AnalyticsLogger.log("Place", "HeartedPlace", "Dashboard Ribbon");
            dismissRibbon(REACTION_HEART);
        } else {
            Snackbar.make(root, R.string.cant_heart, Snackbar.LENGTH_LONG)
                    .setAction(R.string.snackbar_action, new View.OnClickListener() {
                        public void onClick(View v) {
                            heart();
                        }
                    })
                    .show();
        }
    }

    /**
     * Records the reaction, clears place at once, then slides the ribbon out. When the animation
     * ends, a plain dismiss mutes the place, the id is reset to -1 and showRibbon loads the next
     * top place, so the mute lands before the next lookup.
     */
    public void dismissRibbon(final int reaction) {
        if (reaction == REACTION_DISMISS) {
            App.track("Dashboard Ribbon Dismissed");
        } else if (reaction == REACTION_HEART) {
            App.appDB.places.recordHeart(ribbonPlaceId);
        } else if (reaction == REACTION_REVIEW) {
            App.appDB.places.recordReview(ribbonPlaceId);
        }
        place = null;
        Animation slideOut = AnimationUtils.loadAnimation(App.activity, R.anim.right_slide_out);
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                ribbon.setVisibility(View.GONE);
                App.debug("****** dismiss row=" + ribbonPlaceId);
                if (reaction == REACTION_DISMISS) {
                    App.appDB.places.mute(ribbonPlaceId);
                }
                ribbonPlaceId = -1;
                showRibbon();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        ribbon.startAnimation(slideOut);
    }


    /**
     * Adapter row renderer for place lists. The first time a row is needed it is inflated with a
     * new holder; a recycled row reuses its holder. Fields are drawn as in populatePlaces.
     */
    @Override
    public View render(JsonArrayAdapter adapter, final JsonElement item, int position, View v, ViewGroup parent) {
        ViewHolder holder;
        if (v == null) {
            v = adapter.inflater.inflate(R.layout.place_row, null, false);

            holder = new ViewHolder();
            holder.logo = (ImageView) v.findViewById(R.id.place_header);
            holder.name = (TextView) v.findViewById(R.id.name);
            holder.rating = (RatingBar) v.findViewById(R.id.rating);
            holder.desc = (TextView) v.findViewById(R.id.description);
            holder.stats = (TextView) v.findViewById(R.id.stats);
            holder.price = (TextView) v.findViewById(R.id.price);
            holder.distance = (TextView) v.findViewById(R.id.distance);

            View ptr = v.findViewById(R.id.pointer);
            ptr.setVisibility(View.INVISIBLE);

            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        // The logo is cleared first, so a recycled row does not show the previous place's image
        // while the new one loads.
        holder.logo.setImageResource(android.R.color.transparent);

        if (App.lang.equals("ar")) {
            holder.name.setText(JUtils.jsonLocalOptString(item, "name_ar"));
            holder.desc.setText(getString(R.string.region_class, JUtils.jsonLocalOptString(item, "region_ar"), JUtils.jsonLocalOptString(item, "class_ar")));
        } else {
            holder.name.setText(JUtils.jsonLocalOptString(item, "name_en"));
            holder.desc.setText(getString(R.string.region_class, JUtils.jsonLocalOptString(item, "region_en"), JUtils.jsonLocalOptString(item, "class_en")));
        }

        Glide.with(getActivity()).load(JUtils.jsonOptString(item, "img")).dontAnimate().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(holder.logo);
        holder.stats.setText(getString(R.string.stats, JUtils.jsonOptInt(item, "stat_reviews", 0), JUtils.jsonOptInt(item, "stat_hearts", 0)));
        // Same price cap as populatePlaces: Math.min keeps the index into App.dollars at 4 or
        // below.
        holder.price.setText(App.dollars[Math.min(4, JUtils.jsonOptInt(item, "avg_price", 0))]);
        if (!item.getAsJsonObject().has("distance") || "".equals(JUtils.jsonOptString(item, "lat"))) {
            holder.distance.setVisibility(View.INVISIBLE);
        } else {
            float distance = item.getAsJsonObject().get("distance").getAsFloat();
            holder.distance.setVisibility(View.VISIBLE);
            holder.distance.setText(JUtils.fuzzyDistance(distance));
        }

        holder.rating.setRating(item.getAsJsonObject().get("stat_average_rating").getAsJsonPrimitive().getAsFloat());

        v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onPlaceClicked(v, item);
            }
        });

        return (v);
    }

    /**
     * List taps open the place, the same as tapping the row.
     */
    @Override
    public void onItemClicked(int pos, JsonElement item, View v) {
        onPlaceClicked(v, item);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * The ad is destroyed before super.onDestroy, in the same order as the pause and resume
     * handlers.
     */
    @Override
    public void onDestroy() {
        // Destroy the AdView.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
}
