/*
 * Shows the detail screen for one place. handleIntent finds the place from a deep link or intent
 * extras and shows a cached JSON copy, the last place opened or a copy from the local database,
 * then asks Place/getPlace for fresh data. render fills the name, rating, features, hearts,
 * photos, reviews, related places and map from that data. Server replies come back through
 * callbacks named as strings in App.api.call, and render runs again whenever newer data arrives.
 * JSON is cached in cacheManager under the place id, the id plus "_photos" and "u_" plus the user
 * id, and hearting or uploading a photo clears those keys. A photo upload runs on two threads:
 * upload starts the transfer and opens a description dialog, and a background task waits on
 * uploadLock for the id that onUploaded stores before it binds the description.
 */
package com.talmenex.jeeran;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.bratedor.objectcache.CacheManager;
import com.rollbar.android.Rollbar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.jsoup.Jsoup;

public class PlaceActivity extends JActivity implements OnMapReadyCallback {

    /**
     * -1 means no id has been resolved yet. handleIntent resets it and render overwrites it with
     * place.id. A place opened by short_name therefore has its numeric id after the first render,
     * and that id is then used as the cache key and sent to every API call.
     */
    private int place_id = -1;
    private int review_id = -1;
    private int class_id = -1;
    private int review_user_id = -1;
    /**
     * Request codes for startActivityForResult. onActivityResult uses them to route each result:
     * gallery or chooser pick, camera capture, and a map location picked for a place that has
     * none.
     */
    private static final int PICK_IMAGE = 1;
    private static final int CAPTURE_IMAGE = 2;
    private static final int PICK_MAP = 3;
    /**
     * One slot for each of the six thumbnails. populatePhotos stores the slot's PhotoModel as the
     * view tag, and the click listener opens the photo only when that tag is set.
     */
    ImageView[] photoViews = {null, null, null, null, null, null};
    private ImagePickerPlus imagePicker;
    LayoutInflater inflater;
    private static final int RUN_COUNT_TO_SHOW_RATING_DIALOG = 25;
    private String short_name;
    static float scale;
    /**
     * Static, so every instance in the process shares it. A value of -1 means no upload id has
     * arrived yet. It is written in upload and onUploaded and read in onGotPhotoDescription, all
     * while holding uploadLock.
     */
    private static int uploaded_photo_id = -1;
    private static Object uploadLock = new Object();
    /**
     * Kept static so that hideUploadProgress can close the dialogs from API callbacks and error
     * handlers without holding a reference to the instance that opened them.
     */
    private static ProgressDialog progressDialog = null;
    private static AlertDialog photoDescriptionDialog = null;
    public ImageView[] features = {null, null, null, null, null};
    public TextView features_n;
    /**
     * Raised outside this class before the screen opens. onCreate reads it once to show the "place
     * added" prompt, and onDestroy clears it again.
     */
    public static boolean justAdded = false;

    /**
     * Static, so the notification click is logged at most once per process, even when several
     * place screens are opened from notifications.
     */
    static boolean sendEvent = false;
    ScrollView scrollView;
    /**
     * When not null, the data now shown was read from the cache. populatePlace then skips writing
     * it back, so the cached entry keeps its first expiry. cachedPlacePhotos plays the same role
     * for photos.
     */
    private JsonElement cachedPlace;
    private JsonElement cachedPlacePhotos;
    private TextView openClosedTextView;
    boolean fromSearch;
    static String cameraTmp = "";
    /**
     * Read by the CAPTURE_IMAGE branch of onActivityResult as the location of the camera image.
     */
    static String cameraUriString = "";
    /**
     * Value of the "clickads" extra. When it is set, calls and phone views also log a Firebase
     * event keyed by this value plus "Ads".
     */
    private String clickAdsOpenScreen;
    PublisherAdView adView;
    PublisherAdView adViewDefault;

    public RelativeLayout place_header;
    SupportMapFragment mapFrag;
    GoogleMap map;
    PlaceModel place;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflater = LayoutInflater.from(this);
        // Views must exist before handleIntent runs, because handleIntent may render at once from
        // the cache or from the last place shown.
        imagePicker = new ImagePickerPlus(mContext, String.valueOf(32767));
        scale = getResources().getDisplayMetrics().density;
        place = null;
        setContentView(R.layout.activity_place);
        // The enter animation is mirrored for the Arabic interface. onBackPressed uses the
        // opposite pair, so leaving the screen slides back the way it came in.
        if (App.lang.equals("ar")) {
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        } else {
            overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        }
        setupToolbar();
        initializeViews();
        // mapFrag has to be looked up before handleIntent, because populatePlace calls
        // mapFrag.getMapAsync and can run synchronously when a cached copy exists.
        mapFrag = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        handleIntent(getIntent());

        // At most one follow-up prompt runs, in this order: place just added, suggest a photo, add
        // a photo, add a review. Each flag is cleared before its action, so the next screen
        // created does not repeat the prompt.
        if (justAdded) {
            justAdded = false;
            onJustAdded();
        } else if (App.suggestAddingPhoto) {
            App.suggestAddingPhoto = false;
            suggestAddingPhoto();
        } else if (App.addingPhoto) {
            App.addingPhoto = false;
            App.requireLogin(this, this, "addPhotoForLoggedIn");
        } else if (App.addingReview) {
            App.addingReview = false;
            onAddReviewClick(false);
        }
    }

    private void initializeViews() {
        progress = findViewById(R.id.progress);
        scrollView = (ScrollView) findViewById(R.id.scroll);
        View call = findViewById(R.id.call);
        View share_btn = findViewById(R.id.share_btn);
        openClosedTextView = (TextView) findViewById(R.id.txt_open_closed);


        photoViews[0] = (ImageView) findViewById(R.id.photo0);
        photoViews[1] = (ImageView) findViewById(R.id.photo1);
        photoViews[2] = (ImageView) findViewById(R.id.photo2);
        photoViews[3] = (ImageView) findViewById(R.id.photo3);
        photoViews[4] = (ImageView) findViewById(R.id.photo4);
        photoViews[5] = (ImageView) findViewById(R.id.photo5);
        // A thumbnail click opens the photo viewer at that photo. Slots with no tag, such as those
        // hidden after an empty photo list, do nothing.
        for (int i = 0; i < 6; i++) {
            photoViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PhotoModel photo = (PhotoModel) v.getTag();
                    if (photo != null) {
                        Intent intent = new Intent(App.app, PhotosActivity.class);
                        intent.putExtra("place_id", place_id);
                        intent.putExtra("photo_id", photo.id);
                        startActivity(intent);
                    }
                }
            });
        }

        features[0] = (ImageView) findViewById(R.id.feature1);
        features[1] = (ImageView) findViewById(R.id.feature2);
        features[2] = (ImageView) findViewById(R.id.feature3);
        features[3] = (ImageView) findViewById(R.id.feature4);
        features[4] = (ImageView) findViewById(R.id.feature5);
        features_n = (TextView) findViewById(R.id.features_n);

        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCallClicked();
            }
        });
        share_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShareClicked(true);
            }
        });
        findViewById(R.id.toDirections).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGetDirectionsClicked();
            }
        });


        // One listener is shared by the "more details" link, the five feature icons and the "+N"
        // counter. All of them open the full feature list for the current place_id.
        View.OnClickListener onFeaturesClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(App.app, DataPointActivity.class);
                intent.putExtra("place_id", place_id);
                startActivity(intent);
            }
        };

        findViewById(R.id.moreDetails).setOnClickListener(onFeaturesClicked);
        for (int i=0; i < 5; i++) {
            features[i].setOnClickListener(onFeaturesClicked);
        }
        features_n.setOnClickListener(onFeaturesClicked);

        findViewById(R.id.showReviews).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(App.app, ReviewsActivity.class);
                intent.putExtra("place_id", place_id);
                startActivity(intent);
            }
        });

        FloatingActionButton whatsAppShare = (FloatingActionButton) findViewById(R.id.share_whatsapp);
        FloatingActionButton facebookShare = (FloatingActionButton) findViewById(R.id.share_facebook);
        FloatingActionButton smsShare = (FloatingActionButton) findViewById(R.id.share_sms);
        FloatingActionButton moreShare = (FloatingActionButton) findViewById(R.id.share_more);


        moreShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShareClicked(true);

            }
        });
        // Each direct-share button sends plain text made of the name, category and a short-name
        // link, aimed at one app's package. getPackageInfo throws NameNotFoundException when that
        // package is not installed, so the snackbar appears instead of an empty chooser. Nothing
        // happens until the place has loaded.
        whatsAppShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (place != null) {
                    PackageManager pm = getPackageManager();
                    try {

                        AnalyticsLogger.log("Place", "Share", "WhatsApp");

                        Intent waIntent = new Intent(Intent.ACTION_SEND);
                        waIntent.setType("text/plain");
                        String text = "";
                        if (App.lang.equals("ar")) {
                            text = place.getName() + "," + place.getCategory() + " k\nhttp://places.example/p/" + place.short_name;


                        } else {
                            text = place.getName() + "," + place.getCategory() + " \nhttp://places.example/p/" + place.short_name;
                        }

                        // A missing package makes getPackageInfo throw before setPackage runs, so
                        // the intent is never started for an app that is not installed.
                        pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
                        waIntent.setPackage("com.whatsapp");
                        waIntent.putExtra(Intent.EXTRA_TEXT, text);
                        startActivity(Intent.createChooser(waIntent, "Share with"));

                    } catch (PackageManager.NameNotFoundException e) {
                        Snackbar
                                .make(scrollView, "Whatsapp Not installed", Snackbar.LENGTH_SHORT)
                                .show();
                    }
                }
            }
        });
        facebookShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (place != null) {
                    PackageManager pm = getPackageManager();
                    try {

                        AnalyticsLogger.log("Place", "Share", "FaceBook");

                        Intent waIntent = new Intent(Intent.ACTION_SEND);
                        waIntent.setType("text/plain");
                        String text = "";
                        if (App.lang.equals("ar")) {
                            text = place.getName() + "," + place.getCategory() + " \nhttp://places.example/p/" + place.short_name;
                        } else {
                            text = place.getName() + "," + place.getCategory() + " \nhttp://places.example/p/" + place.short_name;
                        }

                        pm.getPackageInfo("com.facebook.katana", PackageManager.GET_META_DATA);
                        waIntent.setPackage("com.facebook.katana");
                        waIntent.putExtra(Intent.EXTRA_TEXT, text);
                        startActivity(Intent.createChooser(waIntent, "Share with"));

                    } catch (PackageManager.NameNotFoundException e) {
                        Snackbar
                                .make(scrollView, "Facebook Not installed", Snackbar.LENGTH_SHORT)
                                .show();
                    }
                }
            }
        });
        // ACTION_VIEW with the mms-sms type opens the messaging app with "sms_body" filled in.
        // When no app handles it, startActivity throws ActivityNotFoundException and a snackbar is
        // shown.
        smsShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (place != null) {

                    AnalyticsLogger.log("Place", "Share", "SMS");
                    String text = "";
                    if (App.lang.equals("ar")) {
                        text = place.getName() + "," + place.getCategory() + " \nhttp://places.example/p/" + place.short_name;
                    } else {
                        text = place.getName() + "," + place.getCategory() + " \nhttp://places.example/p/" + place.short_name;
                    }

                    try {
                        Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW);
                        smsIntent.setType("vnd.android-dir/mms-sms");
                        smsIntent.putExtra("sms_body", text);
                        startActivity(smsIntent);
                    } catch (ActivityNotFoundException ex) {
                        Snackbar
                                .make(scrollView, "SMS Application Not installed", Snackbar.LENGTH_SHORT)
                                .show();
                    }
                }
            }
        });
    }
    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume the AdView.
        if (adView != null) {
            adView.resume();
        }
        if (adViewDefault != null) {
            adViewDefault.resume();
        }

    }
    /**
     * A premium place shows no ads. For any other place the untargeted default ad starts loading
     * first, and the targeted ad is then requested with the subcategories as custom targeting. A
     * null list becomes an empty list so the targeting key is still sent.
     */
    private void loadAds(ArrayList<String> subcats_en) {
        adView = (PublisherAdView) findViewById(R.id.ad_view_place);
        adViewDefault = (PublisherAdView) findViewById(R.id.ad_view_place_default);

        if (place.premium) {
            adView.setVisibility(View.GONE);
            adViewDefault.setVisibility(View.GONE);
        } else {
            loadDefaultAds();
            if (subcats_en == null) {
                subcats_en = new ArrayList<String>();
            }
            PublisherAdRequest adRequest = new PublisherAdRequest.Builder().addCustomTargeting(getString(R.string.categ1), subcats_en).build();
            adView.loadAd(adRequest);
            final ArrayList<String> finalSubcats_en = subcats_en;
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (adViewDefault != null) {
                        adViewDefault.setVisibility(View.GONE);
                    }

                    HashMap<String, String> hashMap = new HashMap<String, String>();
                    hashMap.put("Unit ID", getString(R.string.unit_id_place));
                    if (finalSubcats_en != null) {
                        hashMap.put("Category", finalSubcats_en.toString());
                    }
                    Rollbar.reportMessage("Place  Ads With Target Loaded", "info", hashMap);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    adView.setVisibility(View.GONE);
                    HashMap<String, String> hashMap = new HashMap<String, String>();
                    hashMap.put("Unit ID", getString(R.string.unit_id_place));
                    hashMap.put("Error Number", errorCode + "");
                    if (finalSubcats_en != null) {
                        hashMap.put("Category", finalSubcats_en.toString());
                    }
                    Rollbar.reportMessage("Place  Ads With Target Failed", "info", hashMap);
                    // The default ad is shown again only if it is INVISIBLE. When its own load has
                    // already failed its listener has set it to GONE, and it stays hidden.
                    if (adViewDefault != null && adViewDefault.getVisibility() == View.INVISIBLE) {
                        adViewDefault.setVisibility(View.VISIBLE);
                    }
                }
            });

        }
    }
    /**
     * The failure listener hides the default view and reports the error code. A success leaves the
     * view's visibility unchanged.
     */
    private void loadDefaultAds() {
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
        adViewDefault.loadAd(adRequest);
        adViewDefault.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                adViewDefault.setVisibility(View.GONE);
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("Unit ID", getString(R.string.unit_id_place_default));
                hashMap.put("Error Number", errorCode + "");
                Rollbar.reportMessage("Place  Ads Default Failed", "info", hashMap);
            }
        });
    }
    /*** Sharing with the available apps */
    public void onShareClicked(boolean clicked) {
        if (place != null) {
            App.lastPlace = place;
            AnalyticsLogger.log("Place", "Share", "App Chooser");
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            if (place != null) {
                i.putExtra(android.content.Intent.EXTRA_SUBJECT, place.getName());
                i.putExtra(android.content.Intent.EXTRA_TEXT, "http://places.example/p/" + place.short_name);
                startActivity(Intent.createChooser(i, getResources().getString(R.string.action_share)));
            } else {
                Snackbar
                        .make(scrollView, R.string.cant_share, Snackbar.LENGTH_LONG)
                        .setAction(R.string.snackbar_action, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onShareClicked(true);
                            }
                        })
                        .show();
            }
        }
    }
    /**
     * Login is required first. requireLogin is given the name of the method to run, "heart" or
     * "unheart", chosen by the current hearted state.
     */
    public void onHeartClicked(View btn) {
        if (place != null) {
            if (place.is_hearted) {
                App.requireLogin(this, this, "unheart");
            } else {
                App.requireLogin(this, this, "heart");
            }
        } else {
            Snackbar
                    .make(scrollView, R.string.cant_heart, Snackbar.LENGTH_SHORT)
                    .show();
        }
    }
    /**
     * Turns the button to the hearted look before the request returns. onHearted then confirms the
     * change or offers a retry. Callbacks are named as strings, so renaming onHearted or
     * onUnHearted means changing these strings as well.
     */
    public void heart() {
        ((Button) findViewById(R.id.heart)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.green_heart, 0);
        ((Button) findViewById(R.id.heart)).setText(getResources().getText(R.string.hearted));
        App.api.call("Place/heart",
                JUtils.hashMapBuilder(null,
                        "place_id", String.valueOf(place_id)),
                this, "onHearted");
    }
    public void unheart() {
        ((Button) findViewById(R.id.heart)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.heart_btn, 0);
        ((Button) findViewById(R.id.heart)).setText(getResources().getText(R.string.action_heart));
        App.api.call("Place/unheart",
                JUtils.hashMapBuilder(null,
                        "place_id", String.valueOf(place_id)),
                this, "onUnHearted");
    }
    /**
     * The cached place, its photos and the user's cached entry are all cleared whatever the
     * outcome, so the next visit fetches the new heart count and hearted list from the server.
     */
    public void onHearted(JsonElement json) {
        JsonObject res = json.getAsJsonObject();
        if (cacheManager.exists(String.valueOf(place_id))) {
            cacheManager.unset(String.valueOf(place_id));
            if (cacheManager.exists(String.valueOf(place_id) + "_photos")) {
                cacheManager.unset(String.valueOf(place_id) + "_photos");
            }
        }
        if (cacheManager.exists("u_" + App.pref.getString("com.talmenex.jeeran.filter.userID", ""))) {
            cacheManager.unset("u_" + App.pref.getString("com.talmenex.jeeran.filter.userID", ""));
        }

        // Success here is shown by "status" equal to "success". The count shown goes up by one
        // locally, so a count of 12 becomes 13 without fetching the place again.
        if (res.has("status") && "success".equals(res.get("status").getAsString())) {

            AnalyticsLogger.log("Place", "HeartedPlace", "Place");
            App.appDB.places.recordHeart(place_id);
            Snackbar
                    .make(scrollView, R.string.hearted, Snackbar.LENGTH_SHORT)
                    .show();
            ((Button) findViewById(R.id.heart)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.green_heart, 0);

            if (place != null) {
                place.stat_hearts++;
                ((TextView) findViewById(R.id.stat_hearts)).setText(getString(R.string.stats_heart, place.stat_hearts));
                place.is_hearted = true;
            }
        } else {
            Snackbar
                    .make(scrollView, R.string.cant_heart, Snackbar.LENGTH_LONG)
                    .setAction(R.string.snackbar_action, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            heart();
                        }
                    })
                    .show();
        }
    }
    public void onUnHearted(JsonElement json) {
        if (cacheManager.exists(String.valueOf(place_id))) {
            cacheManager.unset(String.valueOf(place_id));
            if (cacheManager.exists(String.valueOf(place_id) + "_photos")) {
                cacheManager.unset(String.valueOf(place_id) + "_photos");
            }
        }
        if (cacheManager.exists("u_" + App.pref.getString("com.talmenex.jeeran.filter.userID", ""))) {
            cacheManager.unset("u_" + App.pref.getString("com.talmenex.jeeran.filter.userID", ""));
        }

        JsonObject res = json.getAsJsonObject();
        // The unheart reply is checked by a different field: "results" must equal the string
        // "true". On success the count goes down by one and an Undo action calls heart() again.
        if (res.has("results") && "true".equals(res.get("results").getAsString())) {

            AnalyticsLogger.log("Place", "UnHeartedPlace", "Place");
            App.appDB.places.recordUnheart(place_id);
            Snackbar
                    .make(scrollView, R.string.unheart, Snackbar.LENGTH_LONG)
                    .setAction(R.string.undo, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            heart();
                        }
                    })
                    .show();
            ((Button) findViewById(R.id.heart)).setText(getResources().getText(R.string.action_heart));
            ((Button) findViewById(R.id.heart)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.heart_btn, 0);
            if (place != null) {
                place.stat_hearts--;
                ((TextView) findViewById(R.id.stat_hearts)).setText(getString(R.string.stats_heart, place.stat_hearts));
                place.is_hearted = false;
            }
        } else {
            Snackbar
                    .make(scrollView, R.string.cant_unheart, Snackbar.LENGTH_LONG)
                    .setAction(R.string.snackbar_action, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            unheart();
                        }
                    })
                    .show();
        }
    }
    public void onAllPhotosClicked(View v) {
        Intent intent = new Intent(App.app, PhotosActivity.class);
        intent.putExtra("place_id", place_id);
        startActivity(intent);
    }//go to photos page
    /**
     * Directions open only when the place has coordinates. Otherwise the click does nothing.
     */
    public void onGetDirectionsClicked() {
        if (place != null) {
            if (place.got_map) {
                MapActivity.navigate(this, place.lat, place.lon, place.getName(), place_id);
            }
        }
    }//get directions
    /**
     * Records the call in the local database, in analytics and as a PlaceCall server event with
     * the number as data. It then opens the dialer through ACTION_VIEW with a tel: URI, so the
     * user still confirms the call there.
     */
    public void call(String phone) {
        App.appDB.places.recordCall(place_id);
        AnalyticsLogger.log("Place", "call", "");

        App.api.call("MobileUserAction/addEvent",
                JUtils.hashMapBuilder(null,
                        "place_id", String.valueOf(place_id),
                        "user_id", App.pref.getString("com.talmenex.jeeran.filter.userID", ""),
                        "mixpanel_unique_id", "",
                        "device_platform", "Android",
                        "device_id", App.deviceId,
                        "action_name", "PlaceCall",
                        "data", phone),
                this, "onEventRecorded");
        // Uri.encode escapes characters such as '#' or spaces in the number, so the tel: URI keeps
        // the whole string.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + Uri.encode(phone)));
        startActivity(intent);

        if (clickAdsOpenScreen != null) {
            customEventFirebaseCall();
        }
    }
    private void customEventFirebaseCall() {
        Bundle params = new Bundle();
        // The parameter key combines the screen the ad was clicked on with "Ads". For example
        // "clickads" set to "Home" logs the key "HomeAds" with the place's English name as the
        // value.
        params.putString(clickAdsOpenScreen + "Ads", place.name_en);
        FirebaseAnalytics.getInstance(this).logEvent("call", params);
    }
    private void customEventFirebaseViewPhone() {
        Bundle params = new Bundle();
        params.putString(clickAdsOpenScreen + "Ads", place.name_en);
        FirebaseAnalytics.getInstance(this).logEvent("viewPhones", params);
    }
    public void onEventRecorded(JsonElement json) {
    }
    /**
     * Lists the place's phones in a dialog. Choosing a number calls call(). Dismissing through
     * Cancel or Back runs the cancel listener, which logs a PlacePhoneViewed event, so looking at
     * the numbers without calling is still counted.
     */
    public void onCallClicked() {
        if (place != null) {
            if (place.phones == null || place.phones.size() == 0) {
                Snackbar.make(scrollView, R.string.no_phones, Snackbar.LENGTH_SHORT).show();
            } else {
                String[] phonesArray = place.phones.toArray(new String[place.phones.size()]);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(R.drawable.ic_action_call_dark)
                        .setTitle("Call");
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (clickAdsOpenScreen != null) {
                            customEventFirebaseViewPhone();
                        }

                        AnalyticsLogger.log("Place", "viewPhones", "");


                        App.api.call("MobileUserAction/addEvent",
                                JUtils.hashMapBuilder(null,
                                        "place_id", String.valueOf(place_id),
                                        "user_id", String.valueOf(App.getUserId()),
                                        "mixpanel_unique_id", "",
                                        "device_platform", "Android",
                                        "device_id", App.deviceId,
                                        "action_name", "PlacePhoneViewed"),
                                PlaceActivity.this, "onEventRecorded");
                    }
                });
                builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (id == DialogInterface.BUTTON_NEGATIVE) {
                            // The Cancel button calls cancel() rather than dismiss() so that the
                            // cancel listener above runs and the view is recorded.
                            dialog.cancel();
                        }
                    }
                });
                builder.setItems(phonesArray,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The index of the chosen item maps straight into place.phones,
                                // because phonesArray was built from that list in the same order.
                                call(place.phones.get(id));
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        }
    }
    /**
     * Sends the place and class ids in a bundle. requireLogin opens AddReviewActivity with them
     * once the user is logged in.
     */
    public void onAddReviewClick(boolean direct) {
        AnalyticsLogger.log("Review", "ReviewAdded", "Place");
        Bundle b = new Bundle();
        b.putInt("place_id", place_id);
        b.putInt("class_id", class_id);

        App.requireLogin(this, AddReviewActivity.class, b);
    }
    public void onAddReviewClicked(View v) {
        onAddReviewClick(true);
    }
    @Override
    protected void onNewIntent(Intent intent) { handleIntent(intent); }
    /**
     * Finds the place from, in order: a deep link with host "place" and either "id" or
     * "short_name" in its query, then an "id" extra, then a "short_name" extra. An empty
     * short_name counts as missing. If neither an id above zero nor a short_name is found, the
     * screen finishes.
     */
    private void handleIntent(Intent intent) {
        clickAdsOpenScreen = intent.getStringExtra("clickads");
        App.debug("place intent");
        fromSearch = false;
        Uri uri = intent.getData();
        place_id = -1;
        short_name = null;
        if (uri != null && "place".equals(uri.getHost())) {
            String id =  uri.getQueryParameter("id");
            if (id != null && id.length() > 0) {
                // A non-numeric id leaves place_id at -1, so the screen finishes below.
                try {
                    place_id = Integer.parseInt(id);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } else {
                short_name = uri.getQueryParameter("short_name");
            }
        } else if (intent.hasExtra("id")) {
            place_id = intent.getIntExtra("id", -1);
        } else if (intent.hasExtra("short_name")) {
            short_name = intent.getStringExtra("short_name");
        }
        if (short_name != null && short_name.length() == 0) {
            short_name = null;
        }
        if (short_name == null && place_id <= 0) {
            finish();
        }
        // A valid cached object is rendered through populatePlace, and no network request is made
        // while the entry exists. Without one, the last place opened (usually from a list or
        // search) or a copy from the local database is shown at once, and initModel fetches fresh
        // data.
        if (place_id > 0 && cacheManager.exists(String.valueOf(place_id))) {
            Type myObjectType = new TypeToken<JsonElement>(){}.getType();
            cachedPlace = (JsonElement) cacheManager.get(String.valueOf(place_id), JsonElement.class, myObjectType);
            if (cachedPlace != null && cachedPlace.isJsonObject()) {
                populatePlace(cachedPlace);
            } else {
                cachedPlace = null;
                cachedPlacePhotos = null;
                // Reuses the model passed from the previous screen when its id matches, so the
                // header appears before the network reply arrives.
                if (App.lastPlace != null && place_id == App.lastPlace.id) {
                    place = App.lastPlace;
                    fromSearch = true;
                    render();
                    initModel();
                } else {
                    place = PlaceModel.fromAppDb(place_id);
                    if (place != null) {
                        render();
                    }
                    initModel();
                }
            }
        } else {
            cachedPlace = null;
            cachedPlacePhotos = null;
            if (App.lastPlace != null && place_id == App.lastPlace.id) {
                place = App.lastPlace;
                fromSearch = true;
                render();
                initModel();
            } else {
                place = PlaceModel.fromAppDb(place_id);
                if (place != null) {
                    render();
                }
                initModel();
            }
        }
    }
    /**
     * Sends the numeric id when one is known and otherwise the short name in the same "place_id"
     * field. "with_hearts" asks for the hearted users, which render shows in the hearts row.
     */
    public void initModel() {
        HashMap<String, String> opts = JUtils.hashMapBuilder(null, "with_hearts", "1");
        if (place_id > 0) {
            opts.put("place_id", String.valueOf(place_id));
        } else {
            opts.put("place_id", short_name);
        }
        App.api.call("Place/getPlace", opts, this, "populatePlace");
    }
    public void populatePlace(JsonElement json) {
        App.debug("got place:" + json);
        // A response that is missing or not a JSON object closes the screen.
        if (json == null || !json.isJsonObject()) {
            finish();
            return;
        }

        JsonObject o = null;
        if (json != null) {
            o = json.getAsJsonObject();
        }
        if (o != null) {
            if (!o.has("results")) {
                finish();
                return;
            }
            o = o.get("results").getAsJsonObject();
        }
        // The first load builds a new model. Later loads refresh the existing one in place, so
        // references held elsewhere, such as App.lastPlace, see the new data.
        if (place == null) {
            place = new PlaceModel(2, o);
        } else {
            place.loadFromPlaceJson(o);
        }
        // Only a response fetched from the network is cached, for one hour, under the place's
        // numeric id (also when it was opened by short_name). When the data came from the cache
        // it is not written again, which keeps the original expiry.
        if (cachedPlace == null) {
            cacheManager.put(String.valueOf(place.id), json, CacheManager.ExpiryTimes.ONE_HOUR.asSeconds(), false);
        }
        // Ads wait for the full place data, because the premium flag and subcategories used for
        // targeting come from this reply.
        loadAds(place.subcats_en);
        try {
            // A failure while storing the local copy is only printed, so the screen still renders
            // from the data it has.
            App.appDB.places.add(place);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The map is set up after the place data is present, because onMapReady reads
        // place.got_map and the coordinates.
        mapFrag.getMapAsync(this);



        render();
    }
    public void populatePhotos(JsonElement json) {
        // All six thumbnails are hidden first, so a second call never leaves images from earlier
        // data showing.
        for (int i=0; i<6; i++) {
            photoViews[i].setVisibility(View.GONE);
        }
        // Only photos fetched from the network are cached, for one hour. render leaves
        // cachedPlacePhotos null when it makes the request.
        if (cachedPlacePhotos == null) {
            cacheManager.put(String.valueOf(place_id) + "_photos", json, CacheManager.ExpiryTimes.ONE_HOUR.asSeconds(), false);
        }
        // A reply without a photos array (e.g. the server's failure object) shows no photos.
        JsonElement photosJson = json != null && json.isJsonObject() ? json.getAsJsonObject().get("photos") : null;
        JsonArray photos = photosJson != null && photosJson.isJsonArray() ? photosJson.getAsJsonArray() : null;
        Button showPhotos = (Button) findViewById(R.id.showPhotos);
        // With no photos, the "no photos" block is shown, and the header uses the place logo
        // unless that logo is the default placeholder image.
        if (photos == null || photos.size() == 0) {
            findViewById(R.id.no_photos).setVisibility(View.VISIBLE);
            findViewById(R.id.card_view_photo_block).setVisibility(View.VISIBLE);
            findViewById(R.id.card_view_photo).setVisibility(View.GONE);
            showPhotos.setVisibility(View.GONE);
            ImageView place_header = (ImageView) findViewById(R.id.place_header);
            if (PhotoModel.previewUrl(place.logo, 140, 140).length() > 0 &&
                    !place.logo.contains("default-place.png")) {
                Glide.with(App.context).load(PhotoModel.previewUrl(place.logo, 140, 140)).dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(place_header);
            }
        } else {
            findViewById(R.id.no_photos).setVisibility(View.GONE);
            findViewById(R.id.card_view_photo_block).setVisibility(View.GONE);
            findViewById(R.id.card_view_photo).setVisibility(View.VISIBLE);
            showPhotos.setVisibility(View.VISIBLE);
            showPhotos.setText(getResources().getString(R.string.view_all_photos, photos.size()));
            // The full array is kept in App.lastPlacePhotos and place.photos is rebuilt from every
            // photo. Only the first six get thumbnails.
            App.lastPlacePhotos = photos;
            place.photos = new ArrayList<PhotoModel>();

            int i = 0;
            int count = 0;
            for (JsonElement el_photo : photos) {
                JsonObject p = el_photo.getAsJsonObject();
                PhotoModel photo = new PhotoModel();
                photo.place_id = place_id;
                photo.place_name_ar = place.name_ar;
                photo.place_name_en = place.name_en;

                photo.id = JUtils.jsonOptInt(p, "id", -1);
                photo.user_id = JUtils.jsonOptInt(p, "user_id", -1);
                photo.stat_comments = JUtils.jsonOptInt(p, "stat_comments", 0);
                photo.stat_hearts = JUtils.jsonOptInt(p, "stat_likes", 0);
                photo.created_at = JUtils.jsonOptInt(p, "created_at", 0);
                photo.img = JUtils.jsonOptString(p, "url");
                photo.description = JUtils.jsonOptString(p, "description");
                photo.user_name = JUtils.jsonOptString(p, "user_name");
                photo.avatar = JUtils.jsonOptString(p, "user_img");
                // For example, with three photos, slots 0 to 2 show thumbnails and the loop after
                // this one makes slots 3 to 5 INVISIBLE, which keeps the grid spacing. The button
                // reads "view all 3".
                if (i < 6) {
                    photoViews[i].setImageResource(R.drawable.placeholder);
                    Glide.with(App.context).load(photo.preview(128, 128)).dontAnimate()
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .placeholder(R.drawable.square)
                            .into(photoViews[i]);
                    photoViews[i].setTag(photo);
                    photoViews[i].setVisibility(View.VISIBLE);
                }

                place.photos.add(photo);
                i++;
                // count is raised after the first photo, so only the first photo is loaded into
                // the large header image.
                if (count == 0) {
                    ImageView place_header = (ImageView) findViewById(R.id.place_header);
                    Glide.with(App.context).load(photo.img).dontAnimate()
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .into(place_header);
                    count++;
                }
            }
            for (; i<6; ++i) {
                photoViews[i].setVisibility(View.INVISIBLE);
            }

        }
    }
    public void onAddPhotoClicked(View v) {
        AnalyticsLogger.log("Photo", "PhotoAdded", "Place");
        App.requireLogin(this, this, "addPhotoForLoggedIn");
    }
    /**
     * Storage permission comes first. Without it a request is made, and onRequestPermissionsResult
     * calls this method again when it is granted. With it, the image chooser opens under
     * PICK_IMAGE.
     */
    public void addPhotoForLoggedIn() {
        if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_CODE_STORAGE);
        } else {
            Intent chooserIntent = imagePicker.getChooserIntent();
            startActivityForResult(chooserIntent, PICK_IMAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_CODE_STORAGE) {
            // An empty grantResults array means the request was interrupted, and it is treated the
            // same as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                addPhotoForLoggedIn();
            } else {
                Toast.makeText(mContext, R.string.msg_allow_permission, Toast.LENGTH_SHORT).show();
            }
        }
    }



    public void onMapAdded(JsonElement json) {
        // Reports the result of a suggested map location. Only "status" equal to "success" counts
        // as success.
        if ("success".equals(JUtils.jsonOptString(json, "status"))) {
            AnalyticsLogger.log("Place", "MapAdded", "");

            Snackbar
                    .make(scrollView, R.string.map_success, Snackbar.LENGTH_SHORT)
                    .show();
        } else {
            Snackbar
                    .make(scrollView, R.string.cant_add_map, Snackbar.LENGTH_SHORT)
                    .show();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PICK_IMAGE:
                handlePhotoActivityResult(requestCode, resultCode, data);
                break;
            case CAPTURE_IMAGE:
                // A cancelled camera capture ends here. Otherwise the bitmap at cameraUriString is
                // copied into the media store and the new content URI is uploaded.
                if (resultCode != RESULT_OK) {
                    Snackbar.make(scrollView, R.string.photo_not_taken, Snackbar.LENGTH_SHORT).show();
                    return;
                }
                Uri uri = Uri.parse(cameraUriString);
                try {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                    Uri imageUri = getImageUri(getApplicationContext(), bitmap);
                    if (imageUri != null) {
                        upload(imageUri.toString());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case PICK_MAP:
                // Coordinates returned by the map picker are suggested for this place only if a
                // user id is stored. Without a logged-in user the result is dropped.
                if (resultCode == RESULT_OK && data.hasExtra("lat") && data.hasExtra("lon")) {
                    Double lat = data.getDoubleExtra("lat", 0);
                    Double lon = data.getDoubleExtra("lon", 0);
                    if (!App.pref.getString("com.talmenex.jeeran.filter.userID", "").equals("")) {
                        App.api.call("PlaceUserEdit/addSuggestedMap",
                                JUtils.hashMapBuilder(null,
                                        "place_id", String.valueOf(place_id),
                                        "place_lat", String.valueOf(lat),
                                        "place_lon", String.valueOf(lon)
                                ),
                                this, "onMapAdded");
                    }
                }
                break;
        }
    }


    private void handlePhotoActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == PICK_IMAGE) {
                // A result counts as a camera shot when there is no data, no URI, or the URI
                // contains the picker's own photo path. A gallery pick instead points the picker
                // at the chosen image before rotateAndReplace.
                boolean fromCamera = (data == null || data.getData() == null || data.getData().toString().contains(imagePicker.getCurrentPhotoPath()));
                if (!fromCamera) {
                    imagePicker.setCurrentPhotoPath(imagePicker.getGalleryImageAdaptedPath(data.getData().toString()));
                    imagePicker.setPhotoURI(Uri.parse(data.getData().toString()));
                }
                imagePicker.rotateAndReplace(fromCamera);
                Log.i(TAG, "Path :- Picked " + imagePicker.getCurrentPhotoPath());
                Log.i(TAG, "Path :- Uri " + imagePicker.getPhotoURI().toString());
                String pickedFilePath = imagePicker.getCurrentPhotoPath();
                // The image is rotated and then resized before upload, and the path resizeFile
                // returns is the one that is sent.
                pickedFilePath = ImagePickerPlus.resizeFile(mContext, pickedFilePath);
                upload(pickedFilePath);
            }
        } else {
            Log.e(TAG, "onActivityResult cancelled! " + requestCode);
        }
    }
    /**
     * Inserts the bitmap into the media store with the title "Title". It returns the content URI
     * for the new entry, or null when the insert gives no path.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 80, bytes);

        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        if (path != null) {
            return Uri.parse(path);
        }
        return null;
    }
    /**
     * Clears any earlier upload id before the new transfer, so onGotPhotoDescription cannot bind a
     * photo from a previous upload. The request sends the place id and the image path under
     * "userfile".
     */
    public void upload(String uriString) {
        synchronized (uploadLock) {
            uploaded_photo_id = -1;
        }
        // upload the photo in the background
        App.api.call("PlacePhoto/uploadPhoto",
                JUtils.hashMapBuilder(null),
                JUtils.hashMapBuilder(null, "place_id", String.valueOf(place_id)),
                JUtils.hashMapBuilder(null, "userfile", uriString),
                this, "onUploaded");
        // The description dialog opens while the upload is still running, so the user can type in
        // parallel. The bind step later waits for the id.
        showPhotoDescriptionDialog();
    }
    /**
     * Upload callback. A null body or a non-primitive response (the server's failure object)
     * closes the dialogs. Otherwise the numeric photo id is stored for onGotPhotoDescription.
     */
    public void onUploaded(JsonElement json) {
        App.debug("file uploaded, notify the lock");
        if (json == null) {
            hideUploadProgress();
        } else {
            JsonPrimitive response = json.isJsonPrimitive() ? json.getAsJsonPrimitive() : null;
            if (response == null) {
                hideUploadProgress();
            } else {
                App.debug("notify lock");
                synchronized (uploadLock) {
                    // getAsInt parses the server's numeric photo id. Storing it while holding the
                    // lock lets the waiting task see it after notifyAll in onProgressEnd.
                    uploaded_photo_id = response.getAsInt();
                }
            }
        }
    }
    public void onUploadDone(JsonElement json) {
        App.debug(json.toString());
        // Clears the same cache keys as a heart change, so the place, its photo list and the
        // user's entry are fetched again with the new photo.
        if (cacheManager.exists(String.valueOf(place_id))) {
            cacheManager.unset(String.valueOf(place_id));
            if (cacheManager.exists(String.valueOf(place_id) + "_photos")) {
                cacheManager.unset(String.valueOf(place_id) + "_photos");
            }
        }
        if (cacheManager.exists("u_" + App.pref.getString("com.talmenex.jeeran.filter.userID", ""))) {
            cacheManager.unset("u_" + App.pref.getString("com.talmenex.jeeran.filter.userID", ""));
        }

        Snackbar
                .make(scrollView, getString(R.string.photo_uploaded), Snackbar.LENGTH_SHORT)
                .show();

        contributeMore();
    }
    /**
     * A prompt after a review that offers to add a photo. Only the positive button acts, and
     * cancel just closes it.
     */
    public void suggestAddingPhoto() {
        android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int id) {
                if (id == DialogInterface.BUTTON_POSITIVE) {
                    onAddPhotoClicked(null);
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.good_dark)
                .setTitle(R.string.thank_you)
                .setMessage(R.string.review_added_body)
                .setPositiveButton(R.string.new_photo, listener)
                .setNegativeButton(R.string.action_cancel, listener);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
    /**
     * Prompt shown after a place is created. It offers a photo through the positive button or a
     * review through the neutral button. Unlike the other prompts, it can also be closed by
     * touching outside it.
     */
    public void onJustAdded() {
        android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int id) {
                if (id == DialogInterface.BUTTON_POSITIVE) {
                    onAddPhotoClicked(null);
                } else if (id == DialogInterface.BUTTON_NEUTRAL) {
                    onAddReviewClick(false);
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.good_dark)
                .setTitle(R.string.thank_you)
                .setMessage(R.string.place_added_body)
                .setPositiveButton(R.string.add_new_photo, listener)
                .setNeutralButton(R.string.new_review, listener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * Shown after a photo is bound. It offers another photo or a review, and cannot be closed by
     * touching outside.
     */
    public void contributeMore() {
        android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int id) {
                if (id == DialogInterface.BUTTON_POSITIVE) {
                    onAddPhotoClicked(null);
                } else if (id == DialogInterface.BUTTON_NEUTRAL) {
                    onAddReviewClick(false);
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.good_dark)
                .setTitle(R.string.thank_you)
                .setMessage(R.string.photo_added_body)
                .setPositiveButton(R.string.add_new_photo, listener)
                .setNeutralButton(R.string.new_review, listener);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
    protected void render() {
        // Copies the ids from the model, so a place opened by short_name gets its numeric place_id
        // here. Later calls, cache keys and intents all use that id.
        App.lastPlace = place;
        place_id = place.id;
        short_name = place.short_name;
        class_id = place.class_id;

        // Screen-view custom dimensions 1 to 3 carry the place's class, region and category in
        // English. The same values are also set as user properties.
        AnalyticsLogger.getTracker().send(
                new HitBuilders.ScreenViewBuilder()
                        .setCustomDimension(1, place.class_en)
                        .setCustomDimension(2, place.region_en)
                        .setCustomDimension(3, place.category_en)
                        .build());

        AnalyticsLogger.setUserProperty("class", place.class_en);
        AnalyticsLogger.setUserProperty("region", place.region_en);
        AnalyticsLogger.setUserProperty("category", place.category_en);
        final ImageView place_logo = (ImageView) findViewById(R.id.place_logo);
        if (PhotoModel.previewUrl(place.logo, 140, 140).length() > 0) {
            // The logo is loaded as a bitmap and wrapped in a circular RoundedBitmapDrawable, so
            // it shows as a round icon. An empty preview URL skips loading.
            Glide.with(App.context).load(PhotoModel.previewUrl(place.logo, 140, 140)).asBitmap().centerCrop().dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(new BitmapImageViewTarget(place_logo) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            place_logo.setImageDrawable(circularBitmapDrawable);
                        }
                    });

        }

        if (openClosedTextView != null) {
            // "1" means open and shows in green. Any other non-empty value shows as closed in
            // orange. A missing or blank status hides the label.
            if (place.placeOpeningStatus == null || place.placeOpeningStatus.trim().isEmpty()) {
                openClosedTextView.setVisibility(View.GONE);
            } else {
                openClosedTextView.setVisibility(View.VISIBLE);
                boolean isOpen = place.placeOpeningStatus.equals("1");
                openClosedTextView.setText(isOpen ? R.string.status_open : R.string.status_closed);
                int color = ContextCompat.getColor(mContext, R.color.jeeran_green);

                int orange = ContextCompat.getColor(mContext, android.R.color.holo_orange_dark);
                openClosedTextView.setTextColor(isOpen ? color : orange);
            }
        }



        String name = place.getName();
        setTitle(name);
        ((TextView) findViewById(R.id.name)).setText(name);
        ((TextView) findViewById(R.id.directionsText)).setText(place.getDirections());
        // The directions card is hidden when the directions text is empty.
        if (place.getDirections().length() < 1) {
            findViewById(R.id.card_view_directions).setVisibility(View.GONE);
        }
        // The price index is capped at 4, so a stat of 6 shows the same dollars and label as 4.
        int avg_price = Math.min(4, place.stat_avg_price);
        App.debug(" **** price:" + place.stat_avg_price);
        ((TextView) findViewById(R.id.price)).setText(App.dollars[avg_price]);
        ((TextView) findViewById(R.id.priceText)).setText(App.prices[avg_price]);
        int reviews_n = place.stat_reviews;
        ((TextView) findViewById(R.id.stat_reviews)).setText(getString(R.string.stat_reviews, reviews_n));
        ((TextView) findViewById(R.id.stat_hearts)).setText(getString(R.string.stats_heart, place.stat_hearts));
        ((TextView) findViewById(R.id.all_hearts)).setText(getResources().getString(R.string.view_all_hearts, place.stat_hearts));
        ((TextView) findViewById(R.id.description)).setText(getString(R.string.region_class, place.getRegion(), place.getCategory()));

        ((RatingBar) findViewById(R.id.rating)).setRating((float) place.rating);

        if (place.has_features) {
            findViewById(R.id.moreDetails).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.moreDetails).setVisibility(View.GONE);
        }

        int i=0;
        int n = place.features.size();
        Iterator<PlaceModel.Feature> feature_it = place.features.iterator();
        PlaceModel.Feature feature;
        int icon;
        int last_icon = -1;

        // Fills up to five icons with distinct features. A feature is skipped when it has no known
        // icon (it falls back to the default icon) or when its icon matches the one just shown.
        // Slots that stay empty are then filled with the default icon until the feature count is
        // reached.
        while (feature_it.hasNext() && i < 5) {
            feature = feature_it.next();
            icon = App.featureHash.get(feature.id, R.drawable.feature_0000);
            if (icon == last_icon || icon == R.drawable.feature_0000) {
                continue;
            }
            last_icon = icon;
            ImageView featureIcon = features[i];
            featureIcon.setVisibility(View.VISIBLE);
            featureIcon.setImageResource(icon);
            i++;
        }
        // After both loops, slots 0 to min(n,5)-1 are visible and the rest are hidden.
        for (; i<5 && i<n; i++) {
            ImageView featureIcon = features[i];
            featureIcon.setVisibility(View.VISIBLE);
            featureIcon.setImageResource(R.drawable.feature_0000);
        }
        for (; i<5; i++) {
            features[i].setVisibility(View.GONE);
        }
        // With more than five features, the fifth slot is hidden and the counter shows the rest.
        // For example, seven features show four icons and "+3". With exactly five, the fifth icon
        // shows and the counter is hidden.
        features_n.setText("+" + (n - 4));
        features_n.setVisibility(n <= 5 ? View.GONE : View.VISIBLE);
        features[4].setVisibility(n == 5 ? View.VISIBLE : View.GONE);

        App.debug("is hearted: " + place.is_hearted);
        if (place.is_hearted) {
            ((Button) findViewById(R.id.heart)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.green_heart, 0);
            ((Button) findViewById(R.id.heart)).setText(getResources().getText(R.string.hearted));
        }

        // The "add map" prompts appear only when the data is complete and has no coordinates, so a
        // partial model from a list never asks for a map the place may already have.
        findViewById(R.id.no_map_box).setVisibility(
                place.is_fully_loaded && !place.got_map ?
                        View.VISIBLE : View.GONE);

        findViewById(R.id.card_view_maps).setVisibility(
                place.is_fully_loaded && !place.got_map ?
                        View.VISIBLE : View.GONE);

        // With reviews, the "view all" button and review block are shown with the count. With
        // none, the empty-review card is shown instead.
        if (reviews_n > 0) {
            findViewById(R.id.no_reviews).setVisibility(View.GONE);
            findViewById(R.id.card_view_review).setVisibility(View.GONE);
            findViewById(R.id.showReviews).setVisibility(View.VISIBLE);
            findViewById(R.id.card_view_review_block).setVisibility(View.VISIBLE);
            ((Button) findViewById(R.id.showReviews)).setText(App.res.getString(R.string.view_all_reviews, reviews_n));
        } else {
            findViewById(R.id.no_reviews).setVisibility(View.VISIBLE);
            findViewById(R.id.card_view_review).setVisibility(View.VISIBLE);
            findViewById(R.id.showReviews).setVisibility(View.GONE);
            findViewById(R.id.card_view_review_block).setVisibility(View.GONE);
        }

        if (place.relatedPlaces != null && place.relatedPlaces.size() > 0) {
            findViewById(R.id.places_box).setVisibility(View.VISIBLE);
            View[] placeViews = {findViewById(R.id.place1), findViewById(R.id.place2), findViewById(R.id.place3)};
            // At most three related places are shown. Unused views are hidden and their tag
            // cleared. For example, two related places fill place1 and place2 and hide place3.
            i = Math.min(3, place.relatedPlaces.size());
            for (int j = 0; j < i; j++) {
                PlaceModel rel_place =  place.relatedPlaces.get(j);
                populateRelatedPlace(placeViews[j], rel_place);
                final int rel_place_id = rel_place.id;
                placeViews[j].setTag(rel_place);
                placeViews[j].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A click reuses the tagged model as App.lastPlace, so the new screen can
                        // show it at once while its full data loads.
                        if (rel_place_id > 0) {
                            App.lastPlace = (PlaceModel) v.getTag();
                            Intent intent = new Intent(App.app, PlaceActivity.class);
                            intent.putExtra("id", rel_place_id);
                            startActivity(intent);
                        }
                    }
                });
            }
            for (; i<3; ++i) {
                placeViews[i].setVisibility(View.GONE);
                placeViews[i].setTag(null);
            }
        } else {
            findViewById(R.id.places_box).setVisibility(View.GONE);
        }

        /////////////////////// show friends heart and top contributors (aka heart) of this place //////////////////////////////////////////////

        JImageView[] hearts = {(JImageView) findViewById(R.id.heart1), (JImageView) findViewById(R.id.heart2),
                (JImageView) findViewById(R.id.heart3), (JImageView) findViewById(R.id.heart4), (JImageView) findViewById(R.id.heart5)};
        JImageView heart;
        UserModel user;
        i = 0;
        View.OnClickListener onUserClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserModel user = (UserModel) v.getTag();
                Intent intent = new Intent(App.app, ProfileActivity.class);
                intent.putExtra("user_id", user.id);
                startActivity(intent);
            }
        };
        // Friends who hearted the place come first, up to five. Other hearted users fill the
        // remaining slots. For example, two friends and ten others give n = min(10+2, 5) = 5, so
        // three others are shown.
        if (place.friendHearts != null) {
            n = Math.min(place.friendHearts.size(), 5);
            Iterator<UserModel> it = place.friendHearts.iterator();
            while (i < n) {
                user = it.next();
                heart = hearts[i];
                heart.setTag(user);
                Glide.with(App.context).load(user.avatar).dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .fallback(R.drawable.person).into(heart);
                App.debug("user avatar " + user.avatar);
                heart.setVisibility(View.VISIBLE);
                heart.setOnClickListener(onUserClicked);
                i++;
            }
        }
        if (i < 5 && place.heartedBy != null) {
            n = Math.min(place.heartedBy.size() + i, 5);
            Iterator<UserModel> it = place.heartedBy.iterator();
            while (i < n) {
                user = it.next();
                heart = hearts[i];
                heart.setTag(user);
                Glide.with(App.context).load(user.avatar).dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .fallback(R.drawable.person).into(heart);
                heart.setVisibility(View.VISIBLE);
                heart.setOnClickListener(onUserClicked);
                i++;
            }

        }

        // The hearts row is hidden when no one is shown. Unused avatar slots are set to INVISIBLE
        // so the filled ones keep their places.
        if (i == 0) {
            findViewById(R.id.hearts_box).setVisibility(View.GONE);
        } else {
            findViewById(R.id.hearts_box).setVisibility(View.VISIBLE);
        }
        while (i < 5) {
            hearts[i].setVisibility(View.INVISIBLE);
            i++;
        }

        /////////////////// end of top contributors ///////////////////////////////////////////////////////////////////////////////

        Type myPhotoObjectType = new TypeToken<JsonElement>(){}.getType();
        // Photos come from the cache when a valid object is stored. Otherwise they are requested
        // and populatePhotos caches the reply. cachedPlacePhotos is cleared first so that
        // populatePhotos knows to write the cache.
        cachedPlacePhotos = (JsonElement) cacheManager.get(String.valueOf(place_id) + "_photos", JsonElement.class, myPhotoObjectType);

        if (cachedPlacePhotos != null && cachedPlacePhotos.isJsonObject()) {
            populatePhotos(cachedPlacePhotos);
        } else {
            cachedPlacePhotos = null;
            App.api.call("Place/getPhotos",
                    JUtils.hashMapBuilder(null,
                            "place_id", String.valueOf(place.id)),
                    null, this, "populatePhotos");
        }


        if (place.featuredReview != null) {
            JsonObject review = place.featuredReview;
            // The featured review must have an "id". Its author id defaults to -1, which turns off
            // onReviewUserClicked. The body is reduced to plain text with Jsoup and then cut down
            // by JUtils.snippet.
            review_id = review.get("id").getAsInt();
            review_user_id = JUtils.jsonOptInt(review, "user_id", -1);
            App.lastReview = place.featuredReview;

            ((TextView) findViewById(R.id.reviewUser)).setText(JUtils.jsonOptString(review, "pretty_name"));
            ((RatingBar) findViewById(R.id.reviewRating)).setRating(JUtils.jsonOptInt(review, "rating", 0));
            final ImageView reviewAvatar = (ImageView) findViewById(R.id.reviewAvatar);
            Glide.with(App.context).load(JUtils.jsonOptString(review, "user_img")).asBitmap().centerCrop().dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(new BitmapImageViewTarget(reviewAvatar) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            reviewAvatar.setImageDrawable(circularBitmapDrawable);
                        }
                    });
            ((TextView) findViewById(R.id.reviewBody)).setText(JUtils.snippet(Jsoup.parse(JUtils.jsonOptString(review, "body")).text()));
            findViewById(R.id.review_block).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.review_block).setVisibility(View.GONE);
        }

        // The first render starts the review screen; the extra is then dropped so the render that
        // follows fresh data does not start it again.
        if (getIntent().hasExtra("from_notfication")) {
            getIntent().removeExtra("from_notfication");
            Intent intent = new Intent(App.app, ReviewActivity.class);
            intent.putExtra("from_notfication", 1);
            intent.putExtra("alert", getIntent().getStringExtra("alert"));
            intent.putExtra("review_id", getIntent().getIntExtra("review_id", -1));
            startActivity(intent);
        }

        // A push-notification click with an alert is logged once per process, using the alert text
        // as the label. The static sendEvent flag stops repeats when render runs again.
        if (getIntent().hasExtra("push_notfication") && getIntent().hasExtra("alert") && !sendEvent
                ) {
            App.debug("sending::Notification Click Event Place");
            AnalyticsLogger.log("Notification", "Clicked", getIntent().getStringExtra("alert"));
            sendEvent = true;
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.place, menu);
        setupMenu(menu);
        return true;
    }
    /**
     * Builds a two-line text field dialog. Submit shows a modal progress dialog and runs
     * onGotPhotoDescription on the thread pool, because that method may block waiting for the
     * upload id. Cancel closes the dialog without binding, so the uploaded photo is left
     * unattached.
     */
    public void showPhotoDescriptionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_comment_text_grey600_18dp)
                .setTitle("Add Photo Description");
        final EditText txt = new EditText(this);
        txt.setGravity(Gravity.TOP);
        txt.setLines(2);
        txt.setSingleLine(false);

        builder.setView(txt);
        txt.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

        android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {

            @TargetApi(11)
            @Override
            public void onClick(android.content.DialogInterface dialog, int id) {
                if (id == DialogInterface.BUTTON_POSITIVE) {
                    final String description = txt.getText().toString();
                    progressDialog = new ProgressDialog(PlaceActivity.this);
                    progressDialog.setTitle("Uploading ...");
                    progressDialog.setMessage("Please wait.");
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setCancelable(false);
                    progressDialog.setIndeterminate(true);
                    progressDialog.show();
                    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            onGotPhotoDescription(description);
                            return null;
                        }
                        @Override
                        protected void onPostExecute(Void result) { }
                    };
                    // THREAD_POOL_EXECUTOR lets this wait run in parallel with other AsyncTasks
                    // rather than queue behind them on the serial executor.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        };
        builder.setPositiveButton(R.string.action_submit, listener);
        builder.setNegativeButton(R.string.action_cancel, listener);

        photoDescriptionDialog = builder.create();
        photoDescriptionDialog.setCanceledOnTouchOutside(false);
        photoDescriptionDialog.show();
    }
    /**
     * Runs on a background thread. If the upload id has not arrived, it waits on uploadLock until
     * onProgressEnd calls notifyAll for PlacePhoto/uploadPhoto. An interruption ends the method
     * with no bind call.
     */
    public void onGotPhotoDescription(String description) {
        AnalyticsLogger.log("Photo", "PhotoAdded", "Place");

        App.debug("waiting lock ..");
        synchronized (uploadLock) {
            if (uploaded_photo_id < 0) {
                try {
                    App.debug("waiting ..");
                    uploadLock.wait();
                    App.debug("waiting notified.");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
        // A value still below zero after waking means the upload gave no id, so the description is
        // dropped and no bind call is made.
        if (uploaded_photo_id >= 0) {
            App.api.call("PlacePhoto/bindUploadedPhoto",
                    JUtils.hashMapBuilder(null,
                            "photo_id", String.valueOf(uploaded_photo_id),
                            "place_id", String.valueOf(place_id)),
                    JUtils.hashMapBuilder(null,
                            "description", description
                    ),
                    this, "onUploadDone");
        }
    }
    /**
     * Dismisses only dialogs that are showing, so it can be called from several callbacks in any
     * order.
     */
    public void hideUploadProgress() {
        if (photoDescriptionDialog != null && photoDescriptionDialog.isShowing()) {
            photoDescriptionDialog.dismiss();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // After more than 25 app runs, pressing Back offers the rating prompt. The key event still
        // goes on to the default handling.
        if (App.runCount > RUN_COUNT_TO_SHOW_RATING_DIALOG && keyCode == KeyEvent.KEYCODE_BACK) {
            App.debug("here::" + App.runCount);
            App.offerRate(this, true, false);
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onProgressEnd(String apiMethod) {
        // The end of the upload request wakes the waiting bind task whatever the result. The end
        // of the bind request closes the progress and description dialogs.
        if ("PlacePhoto/uploadPhoto".equals(apiMethod)) {
            synchronized (uploadLock) {
                uploadLock.notifyAll();
            }
        }
        if ("PlacePhoto/bindUploadedPhoto".equals(apiMethod)) {
            hideUploadProgress();
        }
        super.onProgressEnd(apiMethod);
    }
    @Override
    public void onApiError(String apiMethod) {
        // A failed upload closes both dialogs. The waiting task is still woken by onProgressEnd,
        // if that runs for the failed call.
        if ("PlacePhoto/uploadPhoto".equals(apiMethod)) {
            hideUploadProgress();
        }
    }
    public void onReviewClicked(View view) {
        if (review_id > 0) {
            Intent intent = new Intent(App.app, ReviewActivity.class);
            intent.putExtra("review_id", review_id);
            startActivity(intent);
        }
    }
    public void onReviewUserClicked(View view) {
        if (review_user_id > 0) {
            Intent intent = new Intent(App.app, ProfileActivity.class);
            intent.putExtra("user_id", review_user_id);
            startActivity(intent);
        }
    }
    /**
     * Opens the full map at the place's coordinates, using a marker icon chosen by class id (the
     * generic map marker when the class is unknown). Nothing happens for a place without
     * coordinates.
     */
    public void onMapClicked(LatLng point) {
        if (place != null) {
            if (place.got_map) {
                double lat = place.lat;
                double lon = place.lon;
                int cat_id = place.class_id;
                int cat_res = App.catHash.get(cat_id, R.drawable.map_marker);

                Intent intent = new Intent(App.app, MapActivity.class);
                intent.putExtra("lat", lat);
                intent.putExtra("lon", lon);
                intent.putExtra("title", place.getName());
                intent.putExtra("description", place.getRegion());
                intent.putExtra("marker", cat_res);
                intent.putExtra("place_id", place.id);
                startActivity(intent);
            }
        }
    }
    static class ViewHolder {
        ImageView img;
        PhotoModel photo;
        int position;
    }
    /**
     * Fills one related-place card. Price, pointer and distance are hidden because this screen has
     * no distance to show for related places.
     */
    public void populateRelatedPlace(View v, PlaceModel placeModel) {
        v.findViewById(R.id.price).setVisibility(View.GONE);
        Glide.with(App.context).load(PhotoModel.previewUrl(placeModel.logo, 128, 128)).dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into((ImageView) v.findViewById(R.id.place_header));
        ((TextView) v.findViewById(R.id.name)).setText(placeModel.getName());
        ((TextView) v.findViewById(R.id.description)).setText(getString(R.string.region_class, placeModel.getRegion(), placeModel.getCategory()));
        ((TextView) v.findViewById(R.id.stats)).setText(getString(R.string.stats, placeModel.stat_reviews, placeModel.stat_hearts));
        ((RatingBar) v.findViewById(R.id.rating)).setRating((float) placeModel.rating);
        v.findViewById(R.id.pointer).setVisibility(View.GONE);
        v.findViewById(R.id.distance).setVisibility(View.GONE);
    }

    public void onAllHeartsClicked(View v) {
        App.lastPlace = place;
        Intent intent = new Intent(App.app, PlaceHeartsActivity.class);
        intent.putExtra("place_id", place_id);
        startActivity(intent);
    }

    /**
     * The picker's result returns under PICK_MAP and is sent as a suggested location for this
     * place.
     */
    public void onAddMapClicked(View v) {
        Intent intent = new Intent(this, MapActivity.class);
        startActivityForResult(intent,PICK_MAP);
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        if (adViewDefault != null) {
            adViewDefault.destroy();
        }

        super.onDestroy();
        // Clears the flag after super.onDestroy, so a later screen does not show the "place added"
        // prompt again.
        justAdded = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (App.lang.equals("ar")) {
            overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        } else {
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        if (map != null) {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,  new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 123);

            } else {
                map.setMyLocationEnabled(true);
                map.setInfoWindowAdapter(new MapPopupAdapter(getLayoutInflater()));
                App.locationController.moveMapCamera(map, -1.0f);
                map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng point) {
                        onMapClicked(point);
                    }
                });
                map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        onGetDirectionsClicked();
                    }
                });

                this.map = map;
            }
        }
        if (place != null) {

            if (map != null && place.got_map) {
                if (mapFrag.getView() != null) {
                    mapFrag.getView().setVisibility(View.VISIBLE);
                }
                findViewById(R.id.card_view_map).setVisibility(View.VISIBLE);
                LatLng latLng = new LatLng(place.lat, place.lon);
                int cat_id = place.class_id;
                int cat_res = App.catHash.get(cat_id, R.drawable.map_marker);

                // The anchor (0.5, 1.0) puts the bottom middle of the icon on the place's
                // position. The title is cut to 20 characters and the region snippet to 30.
                map.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(cat_res))
                        .anchor(0.5f, 1.0f)
                        .title(JUtils.snippet(place.getName(), 20))
                        .snippet(JUtils.snippet(place.getRegion(), 30))
                        .position(latLng));
                map.moveCamera(CameraUpdateFactory.newLatLng(latLng));
                // The distance from the current location is turned into a short text. An empty
                // result switches the button to the label without a number.
                String distance = JUtils.fuzzyDistance(App.locationController.getDistance(latLng.latitude, latLng.longitude));
                if (distance.length() > 0) {
                    ((Button) findViewById(R.id.toDirections)).setText(App.res.getString(R.string.get_directions, distance));
                } else {
                    ((Button) findViewById(R.id.toDirections)).setText(App.res.getString(R.string.get_directions_without_number));
                }
                findViewById(R.id.toDirections).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.toDirections).setVisibility(View.GONE);
                findViewById(R.id.card_view_directions).setVisibility(View.GONE);
                if (mapFrag.getView() != null) {
                    mapFrag.getView().setVisibility(View.GONE);
                }
                findViewById(R.id.card_view_map).setVisibility(View.GONE);
            }
        }

    }

    @Override
    protected String getScreenName() {
        return "Place Screen";
    }
}
