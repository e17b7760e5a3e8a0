/*
 * Shows a city's hot trending photos in a tabbed pager: the first page is a grid of every photo,
 * and each later page shows one photo. The photo data comes from DashFragment.hotTrending if it is
 * already set, or else from a City/getHotTrending API call whose callback is populatePlacePhotos.
 * populatePlacePhotos merges several result categories into album, shuffles it and calls
 * showPhotos. handleIntent reads the user, place and photo ids and also calls showPhotos, which
 * only builds the pager once album exists. Whichever of the two calls comes last after the data is
 * ready sets the pager, and it can jump to the requested photo.
 */
package com.talmenex.jeeran;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class HotNewPhotosActivity extends JActivity {

  public ViewPager viewPager = null;
  PhotoCollectionPagerAdapter pagerAdapter;

  ArrayList<PhotoModel> photos;
  ArrayList<PhotoModel> album;
  /**
   * Maps a photo id to its pager index, rebuilt on each showPhotos call.
   */
  public SparseIntArray pageByPhotoId;

  int place_id;
  int user_id;
  int photo_id;


  HashMap<String,String> getOpts;

  /**
   * Set by a from_feed extra; when true, Back leaves the screen instead of first returning to the
   * grid page.
   */
  boolean finish_with_back = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_photos);


    setupToolbar();


    progress = findViewById(R.id.progress);


    // -1 means "not given"; handleIntent replaces these from the intent's extras.
    place_id = -1;
    user_id = -1;
    photo_id = -1;

    getOpts = JUtils.hashMapBuilder(null,
      "page", String.valueOf(1),
      "with_photos", "0",
      "with_reviews", "1",
      "with_videos", "0"
    );

    int city_id = getIntent().getIntExtra("city_id", -1);
    String city_name = getIntent().getStringExtra("selectedCityName");

    String title = getTitle() + " " + city_name;
    setTitle(title);

    // A missing or non-positive city id falls back to city 1 for the request.
    if(city_id<=0) city_id = 1;
    getOpts.put("city_id", String.valueOf(city_id));
    getOpts.put("android", "1");
    getOpts.put("with_users", "0");
    // With cached data, the album is built and shown at once, before handleIntent sets the ids, so
    // handleIntent's showPhotos call rebuilds the pager using the intent's photo_id.
    if(DashFragment.hotTrending != null){
      populatePlacePhotos(DashFragment.hotTrending);

    }else {

      // populatePlacePhotos is named as the callback for the response on this activity.
      App.api.call("City/getHotTrending", getOpts, null, this, "populatePlacePhotos");
    }

    handleIntent(getIntent(), savedInstanceState);
  }

  @Override
  protected void onNewIntent(Intent intent){
    handleIntent(intent, null);
  }

  /**
   * Each id falls back to -1 when its extra is missing; from_feed can only turn finish_with_back
   * on, never off, across new intents.
   */
  private void handleIntent(Intent intent, Bundle savedInstanceState) {

    if(!intent.hasExtra("user_id")) {
      user_id = -1;
    }else{
      user_id = intent.getIntExtra("user_id", -1);
    }

    if(!intent.hasExtra("place_id")) {
      place_id = -1;
    }else{
      place_id = intent.getIntExtra("place_id", -1);
    }

    if(!intent.hasExtra("photo_id")) {
      photo_id = -1;
    }else{
      photo_id = intent.getIntExtra("photo_id", -1);
    }

    if(intent.hasExtra("from_feed")) {
      finish_with_back = true;
    }

    // Does nothing while album is still null; the data callback shows the pager later, using the
    // ids set here.
    showPhotos();

  }

  public void showPhotos(){
    if(album!=null) {

      pageByPhotoId = new SparseIntArray(album.size());

      // Pages start at 1 because page 0 is the grid; for album ids [7, 3] this stores 7→1 and 3→2.
      // If an id repeats, append overwrites the key, so the later page wins.
      int page = 1;
      for (PhotoModel photo : album) {
        pageByPhotoId.append(photo.id, page++);
      }

      pagerAdapter = new PhotoCollectionPagerAdapter(getSupportFragmentManager(), user_id, place_id, album);
      viewPager = (ViewPager) findViewById(R.id.pager);
      viewPager.setAdapter(pagerAdapter);
      TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
      tabLayout.setupWithViewPager(viewPager);

      // An id not found in the album maps to 0, the grid page; for the example above, photo_id 3
      // opens page 2.
      if (photo_id > 0) {
        viewPager.setCurrentItem(pageByPhotoId.get(photo_id, 0));
      }
    }
  }



  public void populatePlacePhotos (JsonElement json) {

    App.debug("place photos json: " + json);
    // A response without "results" closes the activity instead of showing an empty pager.
    if (!json.getAsJsonObject().has("results")) {
      finish();
    } else {
      // Photos are gathered from these result category keys in this order; a key that is missing
      // or has no "photos" entry is skipped.
      String[] classes = new String[]{
        "6", "15", "17", "18", "1332"
      };

      List<JsonElement> photos = new ArrayList<>();

      for (String type : classes) {
        if(json.getAsJsonObject().get("results").getAsJsonObject().get(type)!=null &&
          json.getAsJsonObject().get("results").getAsJsonObject().get(type).getAsJsonObject().get("photos") !=null &&
          json.getAsJsonObject().get("results").getAsJsonObject().get(type).getAsJsonObject().get("photos") !=null
        ) {
          JsonArray categoryPhotos = json.getAsJsonObject().get("results").getAsJsonObject().get(type).getAsJsonObject().get("photos").getAsJsonArray();
          for (JsonElement item : categoryPhotos) {
            photos.add(item);
          }
        }
      }

      Iterator<JsonElement> it = photos.iterator();

      album = new ArrayList<>();
      while(it.hasNext()) {
        JsonElement p = it.next();
        App.debug(" ** img json: " + p);
        PhotoModel photo = new PhotoModel();

        // Missing fields default to -1 for ids and 0 for counts, so the click handlers below
        // ignore such photos.
        photo.place_id = JUtils.jsonOptInt(p, "place_id", -1);
        photo.place_name_ar = JUtils.jsonOptString(p, "place_name_ar");
        photo.place_name_en = JUtils.jsonOptString(p, "place_name_en");
        photo.id = JUtils.jsonOptInt(p, "id", -1);
        photo.user_id = JUtils.jsonOptInt(p, "user_id", -1);
        photo.stat_comments = JUtils.jsonOptInt(p, "stat_comments", 0);
        photo.stat_hearts = JUtils.jsonOptInt(p, "stat_hearts", 0);
        photo.img = JUtils.jsonOptString(p, "img");
        photo.description = JUtils.jsonOptString(p, "description");
        photo.user_name = JUtils.jsonOptString(p, "user_name");
        photo.avatar = JUtils.jsonOptString(p, "user_img");
        album.add(photo);
      }

      // The merged list is shuffled, so page order and the photo-id-to-page map differ on each
      // load.
      Collections.shuffle(album);
      showPhotos();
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
  public boolean onOptionsItemSelected(MenuItem item) {

    return super.onOptionsItemSelected(item);
  }


  @Override
  public boolean onKeyDown(int keycode, KeyEvent event) {
    // On a single-photo page, Back returns to the grid instead of closing; from the grid, or when
    // opened from the feed, Back behaves normally.
    if(!finish_with_back && keycode == KeyEvent.KEYCODE_BACK && viewPager !=null && viewPager.getCurrentItem()>0){
      viewPager.setCurrentItem(0);
      return true;
    }

    return super.onKeyDown(keycode, event);
  }


  /**
   * Builds one page more than there are photos: index 0 is the grid of all photos, and index i
   * shows photos.get(i-1).
   */
  public static class PhotoCollectionPagerAdapter extends FragmentStatePagerAdapter {
    int user_id = -1;
    int place_id = -1;
    ArrayList<PhotoModel> photos;

    public PhotoCollectionPagerAdapter(FragmentManager fm, int user_id, int place_id, ArrayList<PhotoModel> photos) {
      super(fm);
      this.user_id = user_id;
      this.place_id = place_id;
      this.photos = photos;
    }

    @Override
    public Fragment getItem(int i) {
      Fragment fragment;
      Bundle args = new Bundle();

      if(i==0){
        // The photo list and the single photo are set directly on the fragment fields; only
        // user_id and place_id go into the arguments bundle.
        fragment = new HotNewPhotosViewFragment();
        ((HotNewPhotosViewFragment) fragment).photos = photos;
      }else {
        fragment = new PhotoViewFragment();
        ((PhotoViewFragment) fragment).photo = photos.get(i-1);
      }

      args.putInt("user_id", user_id);
      args.putInt("place_id", place_id);

      fragment.setArguments(args);
      return fragment;
    }

    @Override
    public int getCount() {
      return photos.size() + 1;
    }

    @Override
    public CharSequence getPageTitle(int i) {
      // Photo pages are titled position over photo count, e.g. page 3 of 10 photos reads "3/10".
      return i == 0 ?
        App.res.getString(R.string.title_activity_photos) :
        i + "/" + (getCount()-1);
    }
  }



  /**
   * Expects the tapped view's tag to be a PhotoViewFragment.ViewHolder; a missing tag or a
   * non-positive user id does nothing.
   */
  public void onCommentUserClicked(View v) {
    PhotoViewFragment.ViewHolder holder = (PhotoViewFragment.ViewHolder)v.getTag();
    if(holder !=null && holder.user_id >0) {
      AnalyticsLogger.log("Photo", "OpenCommentedUserProfile", "Hot New Photos");
      Intent intent = new Intent(HotNewPhotosActivity.this, ProfileActivity.class);
      intent.putExtra("user_id", holder.user_id);
      startActivity(intent);
    }
  }

  public void onPhotoUserClicked(View v) {
    PhotoModel photo = (PhotoModel)v.getTag();
    if(photo !=null && photo.user_id >0) {
      AnalyticsLogger.log("Photo", "OpenPhotoSubmitterProfile", "Hot New Photos");
      Intent intent = new Intent(HotNewPhotosActivity.this, ProfileActivity.class);
      intent.putExtra("user_id", photo.user_id);
      startActivity(intent);
    }
  }


  public void onPhotoPlaceClicked(View v){
    PhotoModel photo = (PhotoModel)v.getTag();
    if(photo !=null && photo.place_id >0) {
      AnalyticsLogger.log("Photo", "OpenPlace", "Hot New Photos");
      Intent intent = new Intent(HotNewPhotosActivity.this, PlaceActivity.class);
      intent.putExtra("id", photo.place_id);
      startActivity(intent);
    }
  }


  /**
   * The tag holds the owning PhotoViewFragment, and the tap is passed on to it; with no tag, the
   * tap is ignored.
   */
  public void onPhotoHeartClicked(View v){
    PhotoViewFragment p = (PhotoViewFragment)v.getTag();
    if(p!=null){
      p.onPhotoHeartClicked(v);
    }
  }

  public void onAddCommentClicked(View v){
    PhotoViewFragment p = (PhotoViewFragment)v.getTag();
    if(p!=null){
      p.onAddCommentClicked(v);
    }
  }

  @Override
  protected String getScreenName() {
    return "Hot Trending Screen";
  }
}
