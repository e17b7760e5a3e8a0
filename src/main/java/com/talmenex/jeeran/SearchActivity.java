/*
 * Runs a place search screen. An incoming intent sets the query or category, and doSearch builds
 * the request parameters from that plus the filter fields. The response arrives in populatePlaces,
 * which fills the list adapter, drops map markers and triggers the ad requests. A map sits in the
 * list header and switches between a short and a full-height state; a state change can be queued
 * and applied when scrolling stops. Paging starts when the list end becomes visible and reuses the
 * page-one parameters with a higher page number, while filter choices live in static fields and
 * the chosen city is also saved in preferences.
 */
package com.talmenex.jeeran;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rollbar.android.Rollbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the list scroll callbacks to drive paging and map collapse, and the map-ready
 * callback to wire up markers and their listeners.
 */
public class SearchActivity extends JActivity implements JsonFragment, AbsListView.OnScrollListener, OnMapReadyCallback {
	/**
	 * Minimum gap between two location dialogs: 5 * 60 * 1000 = 300000 ms, five minutes.
	 */
	public static final long TIME_TO_SHOW_AGAIN = 5*60*1000L;
	/**
	 * Static, so the push-notification click is logged at most once per process, not once per
	 * activity instance.
	 */
	static boolean sendEvent = false;

	/**
	 * Filter state is static: it outlives the activity and is shared by every instance, and within
	 * this class only fromFiltersUi writes it.
	 */
	public static boolean filterOnlyOpen = false;
	/**
	 * True only when the user's order choice differs from defaultToNearest; filterNearest is read
	 * only while this is true.
	 */
	public static boolean filterOverrideOrder = false;
	public static boolean filterNearest = false;
	/**
	 * Price levels one to four; fromFiltersUi stores all four checked as none checked.
	 */
	public static boolean dollars1 = false;
	public static boolean dollars2 = false;
	public static boolean dollars3 = false;
	public static boolean dollars4 = false;
	
    public JsonArrayAdapter adapter;
    PublisherAdView adView;
    PublisherAdView adViewDefault;
	StatusAds statusAdsDefault;
	StatusAds statusAdsWithTarget;
    Button filters;
	/**
	 * Request parameters, null until the first doSearch; rebuilt on page one and reused for later
	 * pages with only "page" changed.
	 */
	HashMap<String, String> getOpts;
	
	
	private ListView listView;
	protected GoogleMap map;
	
	/**
	 * MAP_IN_LANDSCAPE has no branch in updateMapStatus, so applying it only records the value.
	 */
	protected final int MAP_MINIFIED = 0;
	protected final int MAP_MAXIMIZED = 1;
	protected final int MAP_IN_LANDSCAPE = 2;
	
	/**
	 * Minified header height in dp; MAXIMIZED_SIZE is in pixels and is overwritten with the list
	 * height each time the map is maximized.
	 */
	protected int MINIFIED_SIZE = 150;
	protected int MAXIMIZED_SIZE = 300;
	
	/**
	 * mapStatus is the applied state; pendingMapStatus is the requested one, and
	 * gotPendingMapStatus says a request still waits for updateMapStatus.
	 */
	protected int mapStatus = MAP_MINIFIED;
	protected int pendingMapStatus = MAP_MINIFIED;
	protected boolean gotPendingMapStatus = false;
	protected ViewGroup listHeaderView = null;
	protected TextView listFooterView = null;
	/**
	 * Marker id to the place JSON it was drawn from, so an info-window tap can open that place;
	 * cleared whenever page one loads.
	 */
	private HashMap<String, JsonObject> markerHash = new HashMap<String, JsonObject>();
	/**
	 * Current result page, starting at 1; handleIntent, the filter dialog and a granted permission
	 * reset it to 1.
	 */
	private int page = 1;
	/**
	 * Set when the list end is visible; pendingMore then stays true from a next-page request until
	 * onProgressEnd, so only one page loads at a time.
	 */
	private boolean moreIsNeeded = false;
	private boolean pendingMore = false;

	String query = "";
	/**
	 * Category id from the intent; -1 means none, and doSearch sends it only when above zero.
	 */
	int classId = -1;
	/**
	 * Time the location dialog was last shown, in epoch milliseconds; -1 means never. Static, so
	 * the five-minute gap holds across instances.
	 */
	public static long lastShown = -1L;
	/**
	 * Views of the filter dialog that is open; showFilters reassigns them each time, so
	 * toFiltersUi and fromFiltersUi work on the latest dialog.
	 */
	static class FilterHolder {
		CheckBox onlyOpen;
		RadioButton bestMatch;
		RadioButton nearest;
		CheckBox dollars1;
		CheckBox dollars2;
		CheckBox dollars3;
		CheckBox dollars4;
		Spinner locationEntry;
	}
	private FilterHolder filterHolder = new FilterHolder();
	/**
	 * Spinner position in cities_array; citiesShortNames is indexed one lower, so 0 sends no city
	 * from this field and 3 sends citiesShortNames[2].
	 */
	public int filterCity = 0;
	/**
	 * Set from the intent's "near" extra; fromFiltersUi compares the nearest radio button against
	 * it to decide whether the order was overridden.
	 */
	public boolean defaultToNearest = false;
    /**
     * Up to three subcategories sent with the last targeted ad request; adsRequest compares the
     * next list against it.
     */
    List<String> oldListStringCategory = new ArrayList<String>();

    /**
     * Load state of each ad view; each listener reads the other view's state to decide which ad to
     * show.
     */
    enum StatusAds{Loading, Loaded, Error}

	
	@Override
	public void onPause() {
		// Ad views follow the activity lifecycle: paused here, resumed in onResume and destroyed
		// in onDestroy.
		if (adView != null) {
			adView.pause();
			}
		if (adViewDefault != null) {
			adViewDefault.pause();
		}

		super.onPause();
	}
	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {adView.resume();}
		if (adViewDefault != null) {adViewDefault.resume();}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        float density = getResources().getDisplayMetrics().density;
		setContentView(R.layout.activity_search);
        // Both ads start as Loading; adsRequest resets them the same way before each new request.
        statusAdsWithTarget = StatusAds.Loading;
        statusAdsDefault = StatusAds.Loading;

		// The slide direction is mirrored when App.lang is "ar"; onBackPressed uses the opposite
		// pair.
		if (App.lang.equals("ar")){
			overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
		} else {
			overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
		}
		setupToolbar();
		progress = findViewById(R.id.progress);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        }

        // Get the listview
        listView = (ListView) findViewById(R.id.search_results);
        if (listHeaderView == null) {
	        listHeaderView = (ViewGroup) getLayoutInflater().inflate(R.layout.search_header, listView, false);
	        adView = (PublisherAdView)listHeaderView.findViewById(R.id.ad_view_search);
            adViewDefault = (PublisherAdView)listHeaderView.findViewById(R.id.ad_view_search_default);
            // The untargeted ad only becomes visible on load if the targeted one has already
            // failed; if the targeted one is still loading, its own failure handler shows this one
            // later.
            adViewDefault.setAdListener(new AdListener(){
                @Override
                public void onAdLoaded(){
                    super.onAdLoaded();
                    statusAdsDefault = StatusAds.Loaded;

                    if (statusAdsWithTarget == StatusAds.Error) {
                        adViewDefault.setVisibility(View.VISIBLE);
                        adView.setVisibility(View.GONE);
                        HashMap<String, String> exceptionParams = new HashMap<>();
                        if (query != null) {
                            exceptionParams.put("query", query);
                        }
                        exceptionParams.put("Unit ID", getString(R.string.unit_id_search_default));
                        Rollbar.reportMessage("Search Ads Default Loaded", "info", exceptionParams);
                    }
                }
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    statusAdsDefault = StatusAds.Error;
                    // On failure only the default ad is hidden and the error code reported; the
                    // targeted ad is left as it is.
                    adViewDefault.setVisibility(View.GONE);
                    HashMap<String, String> exceptionParams = new HashMap<>();
                    if (query != null) {
                        exceptionParams.put("query", query);
                    }
                    exceptionParams.put("Unit ID", getString(R.string.unit_id_search_default));
                    exceptionParams.put("Error Number", errorCode + "");
                    Rollbar.reportMessage("Search Ads Default Failed", "info", exceptionParams);
                }

            });
            // The targeted ad wins whenever it loads: it is shown and the default one hidden,
            // whatever the default's state.
            adView.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded(){
                super.onAdLoaded();
                statusAdsWithTarget = StatusAds.Loaded;
                adView.setVisibility(View.VISIBLE);
                if (adViewDefault != null) {
                    adViewDefault.setVisibility(View.GONE);
                    }
                HashMap<String, String> exceptionParams = new HashMap<>();
                if (oldListStringCategory != null && oldListStringCategory.size() != 0) {
                    exceptionParams.put("Category", oldListStringCategory.toString());
                }
                exceptionParams.put("Unit ID", getString(R.string.unit_id_search));
                if (query != null) {
                    exceptionParams.put("query", query);
                }
                Rollbar.reportMessage("Search Ads With Target Loaded", "info", exceptionParams);
            }
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                adView.setVisibility(View.GONE);
                HashMap<String, String> exceptionParams = new HashMap<>();
                if (oldListStringCategory != null && oldListStringCategory.size() != 0) {
                    exceptionParams.put("Category", oldListStringCategory.toString());
                }
                if (query != null) {
                    exceptionParams.put("query", query);
                }
                exceptionParams.put("Error Number", errorCode + "");
                exceptionParams.put("Unit ID", getString(R.string.unit_id_search));
                Rollbar.reportMessage("Search Ads With Target Failed", "info", exceptionParams);
                // Error is stored before the check so a later default onAdLoaded sees it. Loaded
                // shows the default now, Error keeps it hidden, Loading leaves it to the default's
                // own onAdLoaded.
                statusAdsWithTarget = StatusAds.Error;
                if (adViewDefault != null) {
                    if (statusAdsDefault == StatusAds.Error) {
                        adViewDefault.setVisibility(View.GONE);
                    } else if (statusAdsDefault == StatusAds.Loaded) {
                        adViewDefault.setVisibility(View.VISIBLE);
                    }
                }

            }

        });
			// The header holding the map and both ads is list position 0, which is why onScroll
			// reads a first visible item of 1 as the header scrolled away.
			listView.addHeaderView(listHeaderView);
			filters = (Button)findViewById(R.id.filters);
			filters.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					showFilters();
				}
			});
	        // A press on the handle toggles between maximized and minified and applies it at once;
	        // from MAP_IN_LANDSCAPE it goes to maximized. Only ACTION_DOWN is consumed.
	        ImageView handle = (ImageView)findViewById(R.id.handle);
	        handle.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View view, MotionEvent event) {
					boolean consumed = true;
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						setMapStatus(mapStatus == MAP_MAXIMIZED ? MAP_MINIFIED : MAP_MAXIMIZED);
					} else {
						consumed = false;
					}
					return consumed;
				}
			});
	        SupportMapFragment mapFrag = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
	        ImageView transparentImageView = (ImageView) findViewById(R.id.transparent_image);
	        // Overlay on the map: on down and move the list may not intercept touches, so drags go
	        // to the map instead of scrolling the list; on up interception is allowed again. Down
	        // and move return false, so they are not consumed here.
	        transparentImageView.setOnTouchListener(new View.OnTouchListener() {

	        	@Override
	            public boolean onTouch(View v, MotionEvent event) {
	                int action = event.getAction();
	                boolean consumed = false;

	                switch (action) {
	                    case MotionEvent.ACTION_DOWN:
	                        // Disallow listView to intercept touch events.
	                        listView.requestDisallowInterceptTouchEvent(true);
	                    	break;
	                    case MotionEvent.ACTION_UP:
	                        // Allow listview to intercept touch events.
	                        listView.requestDisallowInterceptTouchEvent(false);
	                        consumed = true;
	                    	break;         
	                    case MotionEvent.ACTION_MOVE:
	                        listView.requestDisallowInterceptTouchEvent(true);
	                    	break;
	                    default:
	                    	consumed = true;
	                }
	                return consumed;
	            }
	        });
	        // The field map stays null until onMapReady has finished its setup, so results that
	        // arrive earlier get no markers.
	        mapFrag.getMapAsync(this);
	        markerHash.clear();
        }
        // The footer stays empty except when populatePlaces reports no results.
        if (listFooterView == null) {
	        listFooterView = new TextView(this);
	        listFooterView.setBackgroundColor(Color.LTGRAY);
	        listFooterView.setGravity(Gravity.CENTER);
	        listFooterView.setHeight(60);
	        listView.addFooterView(listFooterView);
        }
        listFooterView.setText("");

        // Rows use R.layout.place_row and are drawn by render; populatePlaces fills this adapter.
        adapter = JUtils.attachAdaptedList(this, listView, R.layout.place_row, 1);
        listView.setOnScrollListener(this);
		
    	App.app.clearNotification(2);
        // the filters start from the saved city, which doSearch would use anyway
        filterCity = App.pref.getInt("preferred_city", -1) + 1;
        // Passing the saved state keeps a recreated activity from logging the notification click
        // again.
        handleIntent(getIntent(), savedInstanceState);
    }

	@Override
	protected void onNewIntent(Intent intent) {
        // Starts a fresh search from the new intent; the saved state is null here, so a
        // from_notification extra is logged.
        handleIntent(intent);
	}

    private void handleIntent(Intent intent) {
    	handleIntent(intent, null);
    }
    /**
     * Resets to page one with no category and an empty query, then reads the intent. A search
     * action takes SearchManager.QUERY and saves it as a recent suggestion. Otherwise class_id
     * with class_name sets the category, and a "q" extra replaces the query. Example: class_id 7,
     * class_name "Cafes" and q "latte" give classId 7 and query "latte".
     */
    private void handleIntent(Intent intent, Bundle savedInstanceState) {
		classId = -1;
		page = 1;
        query = "";
        // Logged only on a fresh start; on recreation savedInstanceState is non-null.
        if (savedInstanceState == null && intent.hasExtra("from_notification")) {
            AnalyticsLogger.log("Notification", "UserNotificationClicked", "Inactive One Week");
        }
        if (intent.hasExtra("push_notfication") &&  intent.hasExtra("alert") && !sendEvent) {
            App.debug("sending::Notification Click Event Search");
            AnalyticsLogger.log("Notification", "Clicked", intent.getStringExtra("alert"));
            sendEvent = true;
        }

        // Without the extra, defaultToNearest keeps its value from earlier intents.
        if (intent.hasExtra("near")) {
			defaultToNearest = intent.getBooleanExtra("near", true);
        }
			if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
	            query = intent.getStringExtra(SearchManager.QUERY);
	            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
	                    MySuggestionProvider.AUTHORITY, MySuggestionProvider.MODE);
	            suggestions.saveRecentQuery(query, null);
			} else {
				query = "";
				if (intent.hasExtra("class_name") && intent.hasExtra("class_id")) {
					classId = intent.getIntExtra("class_id", -1);
					query = intent.getStringExtra("class_name");
				}
				if (intent.hasExtra("q")) {
					query = intent.getStringExtra("q");
				}
			}
	        // The title falls back to action_search when the query is null or empty.
	        if (query != null && query.length() > 0)  {setTitle(query);} else {setTitle(getResources().getString(R.string.action_search));}
        doSearch();
    }
            
	/**
	 * Handles the doSearch response. On page one it resets list, markers and map and numbers
	 * results from 1; on later pages numbering continues, so 20 rows already in the adapter make
	 * the next result rank 21. The rank is written into each place JSON. Markers are drawn only
	 * for page one, and the camera then fits all of them.
	 */
	public void populatePlaces(JsonElement json) {
        int rank;
        int markerCount = 0;
		LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
		if (page == 1) {
			JsonObject jo = json.getAsJsonObject();
			if (jo != null) {
				JsonElement info = jo.get("info");
				if (info != null) {
					// A reported total "n" of zero shows the no-results footer; any other value
					// clears it.
					if (JUtils.jsonOptInt(info, "n", 0) == 0) {
						listFooterView.setText(R.string.no_results);
					} else {
						listFooterView.setText("");
					}
				}
			}
	        rank = 1;
	        adapter.clear();
	        markerHash.clear();
	        if (map != null) {
	        	map.clear();
	        }
		} else {
			rank = adapter.getCount()+1;
		}
        // The first three subcategories in result order become the ad targeting list; "subcat_en"
        // is stringified as JSON, so its quotes are stripped.
        List<String> listStringCategory = new ArrayList<String>();
		if (json != null && json.getAsJsonObject().has("results")) {
	        JsonArray places = json.getAsJsonObject().get("results").getAsJsonArray();
	
	        for (JsonElement place : places) {
	        	JsonObject placeJson = place.getAsJsonObject();
	        	placeJson.addProperty("rank", rank);
                if (listStringCategory.size() < 3){
                    String tag = placeJson.get("subcat_en").toString().replace("\"", "");
                    listStringCategory.add(tag);
                }

                adapter.add(placeJson);
		        // Places without "lat" are listed but get no marker; the icon comes from
		        // App.catHash for the cat_id, falling back to map_marker.
		        if (map != null && page == 1) {
		        	if (placeJson.has("lat")) {
			        	LatLng latlon = new LatLng(placeJson.get("lat").getAsFloat(), placeJson.get("lon").getAsFloat());
			        	int cat_id = placeJson.get("cat_id").getAsInt();
			        	int cat_res = App.catHash.get(cat_id, R.drawable.map_marker);
			            Marker marker = map.addMarker(new MarkerOptions()
			            		.icon(BitmapDescriptorFactory.fromResource(cat_res))
			            		.anchor(0.5f, 1.0f)
			                    .title(JUtils.snippet(JUtils.jsonLocalOptString(placeJson, "title"), 20))
			                    .snippet(JUtils.snippet(JUtils.jsonLocalOptString(placeJson, "region")+" - "+JUtils.jsonLocalOptString(placeJson, "subcat"), 30))
			                    .position(latlon)
			                    );
			            boundsBuilder.include(latlon);
			            this.markerHash.put(marker.getId(), placeJson);
			            markerCount++;
		        	}
		        }
		        rank++;
	        }
            // Ads refresh only when the response has results, and adsRequest itself ignores pages
            // after the first.
            adsRequest(listStringCategory);
	        // Zero padding; markerCount above zero ensures the builder holds a point, since
	        // building empty bounds throws.
	        if (markerCount > 0) {
	        	map.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 0));
	        }
		} else {
			// A response without results but with noCity "1" opens the location dialog with the
			// pick-city button.
			if ("1".equals(JUtils.jsonOptString(json, "noCity"))) {
				onNoCity();
			}
		}
	}

    /**
     * Requests both ads for page one, unless the new category list shares two or more entries with
     * the previous one. Example: old [a, b, c] and new [b, c, d] overlap in b and c, so the
     * current ads stay. The initial previous list is empty and overlaps nothing, so the first call
     * loads.
     */
    private void adsRequest( List<String> listStringCategory){
        if (adView != null && page == 1) {
            if (oldListStringCategory != null) {
                List<String> strings = new ArrayList<>(oldListStringCategory);
                strings.retainAll(listStringCategory);
                if (strings.size() >= 2) {
                    return;
                }
            }
            statusAdsDefault = StatusAds.Loading;
            statusAdsWithTarget = StatusAds.Loading;
            // While reloading, whichever ad is visible stays on screen and the other is made
            // INVISIBLE, which keeps its space; the listeners then pick the winner.
            if (adView.getVisibility() == View.VISIBLE || adViewDefault.getVisibility() == View.VISIBLE) {
                if (adView.getVisibility() == View.VISIBLE) {
                    adViewDefault.setVisibility(View.INVISIBLE);
                } else {
                    adView.setVisibility(View.INVISIBLE);
                }
            }
            // Stored before loading so the listeners report the categories of this request.
            oldListStringCategory = listStringCategory;
            // The targeted request sends the category list under the custom key from
            // R.string.categ1; the default request carries no targeting.
            PublisherAdRequest adRequest = new PublisherAdRequest.Builder().addCustomTargeting(getString(R.string.categ1), listStringCategory).build();
            adView.loadAd(adRequest);
            PublisherAdRequest AdRequestDefault = new PublisherAdRequest.Builder().build();
            adViewDefault.loadAd(AdRequestDefault);
        }
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search, menu);
		setupMenu(menu);
		return true;
	}
    
	/**
	 * Only action_filters is handled here; other items go to the superclass.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
	        case R.id.action_filters:
	        	showFilters();
	        	break;
	        default:
	        	handled = super.onOptionsItemSelected(item);
	        break;
        }
        return handled;
    }
    
    
	/**
	 * Recycles row views through ViewHolder, stored in each row's tag, so findViewById runs only
	 * when a row is first inflated.
	 */
	@Override
	public View render(JsonArrayAdapter adapter, JsonElement item, int position, View v,
			ViewGroup parent) {
		ViewHolder holder = null;
		if (v == null) {
			v = adapter.inflater.inflate(R.layout.place_row, null, false);
	    	holder = new ViewHolder();
	    	holder.logo = (ImageView)v.findViewById(R.id.place_header);
	    	holder.name = (TextView)v.findViewById(R.id.name);
	    	holder.rating = (RatingBar)v.findViewById(R.id.rating);
	    	holder.desc = (TextView)v.findViewById(R.id.description);
	    	holder.stats = (TextView)v.findViewById(R.id.stats);
	    	holder.price = (TextView)v.findViewById(R.id.price);
	    	holder.distance = (TextView)v.findViewById(R.id.distance);
			v.setTag(holder);
		} else {
	    	holder = (ViewHolder)v.getTag();
		}

        // Cleared before Glide loads so a recycled row does not show the previous place's image in
        // the meantime.
        holder.logo.setImageResource(android.R.color.transparent);
        holder.name.setText(JUtils.jsonLocalOptString(item, "title"));
        Glide.with(App.context).load(JUtils.jsonOptString(item, "img")).dontAnimate().into(holder.logo);
        holder.desc.setText(getString(R.string.region_class, JUtils.jsonLocalOptString(item,"region"), JUtils.jsonLocalOptString(item, "subcat")));
        holder.stats.setText(getString(R.string.stats, JUtils.jsonOptInt(item, "reviews_n", 0), JUtils.jsonOptInt(item, "stat_hearts", 0))); 
        // The index is capped at 4, e.g. avg_price 6 shows App.dollars[4].
        holder.price.setText(App.dollars[Math.min(4, JUtils.jsonOptInt(item, "avg_price", 0))]);
        // Distance shows only when the item has "distance" and a non-empty "lat"; INVISIBLE keeps
        // the row layout steady.
        if (item.getAsJsonObject().has("distance") && !"".equals(JUtils.jsonOptString(item, "lat"))) {
	        float distance = item.getAsJsonObject().get("distance").getAsFloat();
	    	holder.distance.setVisibility(View.VISIBLE);
	    	holder.distance.setText(JUtils.fuzzyDistance(distance));
        } else {
	    	holder.distance.setVisibility(View.INVISIBLE);
        }
        // "rating" is read without a default, so each item must carry it.
        holder.rating.setRating(item.getAsJsonObject().get("rating").getAsJsonPrimitive().getAsFloat());
		return v;
	}

    @Override
    public void onItemClicked(int pos, JsonElement item, View v) {
		App.lastPlace = new PlaceModel(1, item.getAsJsonObject());
        AnalyticsLogger.log("Search", "SearchResultClicked", String.valueOf(query));
        Intent intent = new Intent(App.app, PlaceActivity.class);
        intent.putExtra("id", JUtils.jsonOptInt(item, "id", -1));
        startActivity(intent);
    }

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// A first visible item of 1 means the map header is off screen; a maximized map is queued
		// to minify and applied when scrolling goes idle.
		if (firstVisibleItem == 1) {
    		if (mapStatus == MAP_MAXIMIZED) {
    			setMapStatus(MAP_MINIFIED, false);
    		}
    	}
		// Counts include header and footer, e.g. 22 items with 15 first visible and 7 visible end
		// exactly at the footer. More than 2 means at least one result row exists.
		boolean isLastItemVisible = (totalItemCount == firstVisibleItem + visibleItemCount);
		if (isLastItemVisible && (totalItemCount > 2)) {  
			moreIsNeeded = true;
        }
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
    	// Queued work runs only when the list stops. The next page reuses getOpts from page one
    	// with "page" raised, since doSearch rebuilds parameters only when page is 1.
    	if (scrollState == SCROLL_STATE_IDLE) {
    		if (gotPendingMapStatus) {
    			updateMapStatus();
    		}
    		if (moreIsNeeded && !pendingMore) {
				pendingMore = true;
				moreIsNeeded = false;
				page++;
				getOpts.put("page", String.valueOf(page));
				doSearch();
    		}
    	}
	}
	/**
	 * Records a requested state; with apply false it waits for onScrollStateChanged to reach idle.
	 */
	private void setMapStatus(int status, boolean apply) {
    	pendingMapStatus = status;
    	gotPendingMapStatus = true;
    	if (apply) {
    		updateMapStatus();
    	}
		
	}
    private void setMapStatus(int status) {
    	setMapStatus(status, true);
    }
    
	/**
	 * Minifies at once without waiting for the scroll to settle; the view argument is not read, so
	 * onKeyDown passes null.
	 */
	public void onListClicked(View view) {
		pendingMapStatus = MAP_MINIFIED;
		gotPendingMapStatus = true;
		updateMapStatus();
	}
	/**
	 * Applies pendingMapStatus. Minified height is dp converted
	 * to px, rounded, e.g. 150 dp at density 2.0 gives 300 px. Maximized fills the whole list
	 * height. Any other value only records the status.
	 */
	private void updateMapStatus() {
		float scale = getResources().getDisplayMetrics().density;
		switch (pendingMapStatus) {
		case MAP_MINIFIED:
			listHeaderView.findViewById(R.id.list).setVisibility(View.GONE);
			listHeaderView.getLayoutParams().height = (int)(MINIFIED_SIZE * scale + 0.5);
			listHeaderView.requestLayout();
			// Zoom controls are on only while maximized; these map and list steps are skipped
			// while map is still null.
			if (map != null) {
				map.getUiSettings().setZoomControlsEnabled(false);
	    		listView.setScrollContainer(true);
	    		listView.scrollTo(0, 0);
			}
			break;
		case MAP_MAXIMIZED:
			listHeaderView.findViewById(R.id.list).setVisibility(View.VISIBLE);
			// Measured at the moment of maximizing, so the full height follows the list's current
			// size.
			MAXIMIZED_SIZE = listView.getHeight();
			listHeaderView.getLayoutParams().height = MAXIMIZED_SIZE;
			listHeaderView.requestLayout();
			if (map != null) {
				map.getUiSettings().setZoomControlsEnabled(true);
	    		listView.setScrollContainer(false);
	    		listView.scrollTo(0, 0);
			}
			break;
		}
		// A status with no branch is still recorded as current, and the pending flag is cleared
		// either way.
		mapStatus = pendingMapStatus;
    	gotPendingMapStatus = false;
	}

	/**
	 * Builds a new dialog on each call. Apply copies the dialog into the filter fields and
	 * searches again from page one; Cancel closes with no change.
	 */
	public void showFilters() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_action_search).setTitle("Search Filters");
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int id) {
	        	if (id == DialogInterface.BUTTON_POSITIVE) {
	        		fromFiltersUi();
	            	page = 1;
	        		doSearch();
	        	} else 
	        		if (id == DialogInterface.BUTTON_NEUTRAL) {
	        			App.debug("reset");
	        		}
	        }
	    };
		builder.setPositiveButton(R.string.action_apply, listener);
		builder.setNegativeButton(R.string.action_cancel, listener);
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.search_filters, null);
		builder.setView(view);
    	
    	// The holder fields are looked up in the inflated view and filled by toFiltersUi before
    	// showing; outside touches do not dismiss the dialog.
    	AlertDialog dialog = builder.create();

        String[] cities = getResources().getStringArray(R.array.cities_array);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, cities);
        filterHolder.locationEntry = (Spinner) view.findViewById(R.id.locationEntry);
        filterHolder.bestMatch = (RadioButton) view.findViewById(R.id.bestMatch);
        filterHolder.nearest = (RadioButton) view.findViewById(R.id.nearest);
        filterHolder.onlyOpen = (CheckBox) view.findViewById(R.id.onlyOpen);
        filterHolder.dollars1 = (CheckBox) view.findViewById(R.id.dollars1);
        filterHolder.dollars2 = (CheckBox) view.findViewById(R.id.dollars2);
        filterHolder.dollars3 = (CheckBox) view.findViewById(R.id.dollars3);
        filterHolder.dollars4 = (CheckBox) view.findViewById(R.id.dollars4);
        filterHolder.locationEntry.setAdapter(adapter);
        
        toFiltersUi();
        
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
	}
		
	/**
	 * Nearest is checked when an override chose it, otherwise it follows defaultToNearest. An
	 * empty query disables best match and forces nearest; a null query leaves best match enabled.
	 */
	public void toFiltersUi() {
		filterHolder.locationEntry.setSelection(filterCity);
		filterHolder.onlyOpen.setChecked(filterOnlyOpen);
		if (filterOverrideOrder && filterNearest) {
			filterHolder.nearest.setChecked(true);
		} else {
			filterHolder.nearest.setChecked(defaultToNearest);
		}
		if (query != null) {
			if (query.length() == 0) {
				filterHolder.bestMatch.setEnabled(false);
				filterHolder.nearest.setChecked(true);
			} else {
				filterHolder.bestMatch.setEnabled(true);
			}
		} else {
			filterHolder.bestMatch.setEnabled(true);
		}
		filterHolder.dollars1.setChecked(dollars1);
		filterHolder.dollars2.setChecked(dollars2);
		filterHolder.dollars3.setChecked(dollars3);
		filterHolder.dollars4.setChecked(dollars4);
	}
	/**
	 * Example: defaultToNearest false with nearest checked gives filterOverrideOrder true and
	 * filterNearest true; with nearest unchecked the override is false and the old filterNearest
	 * stays. All four prices checked are cleared, which sends no price filter.
	 */
	public void fromFiltersUi() {
		filterOverrideOrder = defaultToNearest != filterHolder.nearest.isChecked();
		if (filterOverrideOrder) {
			filterNearest = filterHolder.nearest.isChecked();
		}
		filterOnlyOpen = filterHolder.onlyOpen.isChecked();
		dollars1 = filterHolder.dollars1.isChecked();
		dollars2 = filterHolder.dollars2.isChecked();
		dollars3 = filterHolder.dollars3.isChecked();
		dollars4 = filterHolder.dollars4.isChecked();
		if (dollars1 && dollars2 && dollars3 && dollars4) {
			dollars4 = dollars3 = dollars2 = dollars1 = false;
		}
		filterCity = filterHolder.locationEntry.getSelectedItemPosition();
		// Saved as position minus one, so position 0 stores -1, which doSearch treats as no saved
		// city.
		App.pref.edit().putInt("preferred_city", filterCity-1).commit();
	}
	@Override
	public void onProgressEnd(String method) {
		// Clears the paging lock so the next end-of-list scroll can request another page.
		pendingMore = false;
		super.onProgressEnd(method);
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
		App.addingPhoto = false;
		App.addingReview = false;
	}
	/**
	 * Builds the button label: the searching string, ":", the city name at filterCity, then "$" to
	 * "$$$$" for each checked level, each followed by ", ". filterCity indexes cities_array
	 * directly, unlike citiesShortNames.
	 */
	public String filtersToString() {
		String s = getResources().getString(R.string.searching);
        String[] cities = getResources().getStringArray(R.array.cities_array);
        s += ":"+cities[filterCity];
		if (dollars1) {
			s += "$, ";
		}
		if (dollars2) {
			s += "$$, ";
		}
		if (dollars3) {
			s += "$$$, ";
		}
		if (dollars4) {
			s += "$$$$, ";
		}
		return s;
	}
	public void updateFiltersButton() {
		// The label goes through JUtils.snippet with a limit of 25.
		filters.setText(JUtils.snippet(filtersToString(), 25));
	}
	
	/**
	 * On page one builds getOpts afresh. The city comes from filterCity if above 0, else from the
	 * saved preferred_city, else the search is by distance 50 with "rrr" set; only this last case
	 * can order by nearest. Any other page sends the stored getOpts as they are.
	 */
	public void doSearch() {
		if (page == 1) {
    		updateFiltersButton();
    		getOpts = JUtils.hashMapBuilder(null,
    				"q",query,
    				"page",String.valueOf(page),
    				"with_photos", "0",
    				"with_reviews", "1",
    				"with_videos", "0"
    				);
    		if (classId > 0) {
    			getOpts.put("category", String.valueOf(classId));
    		}
    		boolean nearest = defaultToNearest;
    		if (filterCity > 0) {
    			getOpts.put("city",App.citiesShortNames[filterCity-1]);
    			nearest = false;
    		} 
    		else if (App.pref.getInt("preferred_city",-1) > -1) {
				getOpts.put("city", App.citiesShortNames[App.pref.getInt("preferred_city", -1)]);
				nearest = false;
    		} 
    		else {
    			getOpts = JUtils.hashMapBuilder(getOpts,
    					"rrr","1",
    					"distance","50");
    			if (filterOverrideOrder) {nearest = filterNearest;}
    		}
    		// With no query, no category and no location, the dialog without the pick-city button
    		// is offered, and the search still runs.
    		if ((query == null || query.length() == 0) && classId < 0 && App.locationController.getLocation() == null) {
				onNoCity(false);
    		}
    		getOpts.put("order", nearest ? "nearest" : "best_nearest");
    		boolean price = false;
    		String f = "";
    		// Example: levels 1 and 3 with only-open give "prices:1,3|features:Open Now";
    		// only-open alone gives "features:Open Now".
    		if (dollars1 || dollars2 || dollars3 || dollars4) {
    			price = true;
    			f = "prices:";
    			if (dollars1) f += "1,";
    			if (dollars2) f += "2,";
    			if (dollars3) f += "3,";
    			if (dollars4) f += "4,";
    			// At least one level is set here, so the string always ends with a comma to drop.
    			if (f.endsWith(",")) f = f.substring(0, f.length()-1);
    			getOpts.put("filters", f);
    		}
    		if (filterOnlyOpen) {
    			if (price) {f += "|";}
    			f += "features:Open Now";
    			getOpts.put("filters",  f);
    		}
		}
		// The last argument matches the name of populatePlaces; keep the two in step if either is
		// renamed.
		App.api.call("Search/find", getOpts, null, this, "populatePlaces");
	}

    /**
     * Used when the server flags noCity; this variant offers the pick-city button.
     */
    public void onNoCity() {
		onNoCity(true);
	}
	public void onNoCity(boolean withCity) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Pick city opens the filter dialog, where the city spinner lives.
				if (id == DialogInterface.BUTTON_POSITIVE) {
	            	showFilters();
	        	} else 
	    		if (id == DialogInterface.BUTTON_NEUTRAL) {
					// Without location permission it asks for it with request code 123, the same
					// code onMapReady uses; otherwise it opens the system location settings.
					if (ActivityCompat.checkSelfPermission(SearchActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(SearchActivity.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 123);
					} else {
                         startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
	    		}
			}
		};
		// Check time whether the lastShown value is LONGER than X minutes
		showLocationDialog(withCity ,listener);
	}

	/**
	 * Shows at most once per TIME_TO_SHOW_AGAIN: shown at time t, a call at t plus four minutes
	 * does nothing and one at t plus five minutes shows again. lastShown is set before the dialog
	 * is built.
	 */
	private void showLocationDialog(boolean withCity, DialogInterface.OnClickListener listener ) {
		if ((lastShown == -1) || (System.currentTimeMillis() - lastShown >= TIME_TO_SHOW_AGAIN)) {
		    lastShown = System.currentTimeMillis();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.location).setTitle(R.string.title_location_proplem)
			       .setMessage(R.string.body_location_proplem)
			       .setNeutralButton(R.string.action_location_services, listener);
			if (withCity) {
				builder.setPositiveButton(R.string.action_pick_city, listener);
			}
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
    	// Back while maximized minifies the map and consumes the key instead of leaving the
    	// screen.
    	if ((keyCode == KeyEvent.KEYCODE_BACK) && (mapStatus == MAP_MAXIMIZED)) {
    		onListClicked(null);
    	} else {
    		handled = super.onKeyDown(keyCode, event);
    	}
		return handled;
    }
    
    @Override
    public void onBackPressed() {
        // Reverses the entry animation chosen in onCreate.
        super.onBackPressed();
		if (App.lang.equals("ar")){
			overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
		} else {
			overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
		}
    }

	@Override
	public void onMapReady(GoogleMap map) {
		
        // If location permission is missing, the permission is requested, and the map is set up
        // only once it is granted (onRequestPermissionsResult).
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 123);
        }  else {
        	// A map tap maximizes the map, and the info window adapter comes from MapPopupAdapter.
        	if (map != null) {
                map.clear();
                map.setInfoWindowAdapter(new MapPopupAdapter(getLayoutInflater()));
        	    map.setInfoWindowAdapter(new MapPopupAdapter(getLayoutInflater()));
                map.setMyLocationEnabled(true);
                App.locationController.moveMapCamera(map, -1.0F);
                map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                	@Override
                	public void onMapClick(LatLng point) {
                		setMapStatus(MAP_MAXIMIZED);
                	}
                }
                );
                // Returning false lets the map's default marker handling run as well, opening the
                // info window and moving the camera.
                map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
    				@Override
    				public boolean onMarkerClick(Marker marker) {
                		setMapStatus(MAP_MAXIMIZED);
    					return false;
    				}
                });
                // Looks the place up by marker id in markerHash; markers without an entry are
                // ignored.
                map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener(){
			        @Override
			        public void onInfoWindowClick(Marker marker) {
			        	JsonObject place = markerHash.get(marker.getId());
			        	if (place != null) {
			        		onItemClicked(-1, place, null);
			        	}
			        }
			    });
                // Assigned last, so populatePlaces adds markers only once listeners and the info
                // window adapter are in place.
                this.map = map;
        	} 
        }
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Any request code is accepted and only the first result is checked; the map null test
		// skips the setup once a map is already held.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// onMapReady set nothing up while the permission was missing: get the map, then search again
		if (map == null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
			page = 1;
			doSearch();
		}
	}

	@Override
	protected String getScreenName() {
		return "Search Screen";
	}

	// Make a custom View Holder
	static class ViewHolder {
		ImageView logo;
		TextView distance;
		TextView name;
		TextView desc;
		RatingBar rating;
		TextView stats;
		TextView price;
	}
}
