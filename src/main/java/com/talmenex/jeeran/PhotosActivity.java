/*
 * Shows a set of photos in a ViewPager whose page 0 is a grid of every photo and whose later pages
 * each show one photo. handleIntent reads user, place and photo ids from a "photos" deep link or
 * from extras, then loadPhotos either reuses the cached App.lastPlace photos or requests them from
 * the API. The API replies land in populateUserPhotos or populatePlacePhotos, which build the
 * PhotoModel list and call showPhotos. showPhotos maps photo ids to pages, attaches the adapter
 * and tabs, and opens the requested photo. The click handlers get the photo, holder or fragment
 * they act on from the clicked view's tag.
 */
package com.talmenex.jeeran;

import android.content.Intent;
import android.net.Uri;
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

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;

public class PhotosActivity extends JActivity {
    public ViewPager viewPager = null;

    PhotoCollectionPagerAdapter pagerAdapter;
    ArrayList<PhotoModel> photos;

    /**
     * Maps a photo id to its pager page. It stays null until showPhotos runs.
     */
    public SparseIntArray pageByPhotoId;

    /**
     * Ids use -1 for absent, and loadPhotos acts only on positive values, so 0 is treated as
     * absent too.
     */
    int place_id = -1;

    int user_id = -1;

    int photo_id = -1;

    /**
     * Set by a "from_feed" extra. While true, Back leaves the screen straight away instead of
     * first returning to the grid.
     */
    boolean finish_with_back = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photos);

        setupToolbar();

        progress = findViewById(R.id.progress);
        handleIntent(getIntent(), savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Runs the same parsing and loading path as onCreate, but with the new intent's ids.
        handleIntent(intent, null);
    }

    /**
     * A deep link whose host is "photos" supplies the ids as query parameters; any other intent
     * supplies them as extras. A missing id becomes -1; a non-numeric parameter makes all three
     * -1, so nothing loads.
     */
    private void handleIntent(Intent intent, Bundle savedInstanceState) {

        Uri uri = intent.getData();
        if (uri != null && "photos".equals(uri.getHost())) {

            String tmp = uri.getQueryParameter("user_id");
            try {
                // For example, a link with "user_id=7&photo_id=12" gives user_id 7, place_id -1
                // and photo_id 12, and loads that user's photos.
                user_id = (tmp == null) ? -1 : Integer.parseInt(tmp);
                tmp = uri.getQueryParameter("place_id");
                place_id = (tmp == null) ? -1 : Integer.parseInt(tmp);
                tmp = uri.getQueryParameter("photo_id");
                photo_id = (tmp == null) ? -1 : Integer.parseInt(tmp);
            } catch (NumberFormatException e) {
                user_id = place_id = photo_id = -1;
            }

            loadPhotos();
        } else {
            if (!intent.hasExtra("user_id")) {
                user_id = -1;
            } else {
                user_id = intent.getIntExtra("user_id", -1);
            }
            if (!intent.hasExtra("place_id")) {
                place_id = -1;
            } else {
                place_id = intent.getIntExtra("place_id", -1);
            }
            if (!intent.hasExtra("photo_id")) {
                photo_id = -1;
            } else {
                photo_id = intent.getIntExtra("photo_id", -1);
            }

            // Only the presence of "from_feed" counts; its value is never read.
            if (intent.hasExtra("from_feed")) {
                finish_with_back = true;
            }

            loadPhotos();
        }


        // sendEvent is static and is never reset here, so a notification click is logged at most
        // once while the class stays loaded, across every instance.
        if (intent.hasExtra("push_notfication") && intent.hasExtra("alert") && !sendEvent) {
            AnalyticsLogger.log("Notification", "Clicked", intent.getStringExtra("alert"));
            sendEvent = true;
        }
    }

    static boolean sendEvent = false;

    public void showPhotos() {

        // Pages start at 1 because page 0 is the grid. Ids [40, 55, 61] map to 40→1, 55→2 and
        // 61→3. If an id appears twice, the later page wins, because SparseIntArray.append
        // overwrites an existing key.
        pageByPhotoId = new SparseIntArray(photos.size());

        int page = 1;
        for (PhotoModel photo : photos) {
            // order ignoring the dummy photo page
            pageByPhotoId.append(photo.id, page++);
        }

        // The adapter holds the same list object as photos, not a copy.
        pagerAdapter = new PhotoCollectionPagerAdapter(getSupportFragmentManager(), user_id, place_id, photos);
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);

        if (photo_id > 0) {
            // An id that is not in the set falls back to page 0, the grid. With the ids above,
            // photo_id 55 opens page 2.
            viewPager.setCurrentItem(pageByPhotoId.get(photo_id, 0));
        }
    }

    public void loadPhotos() {
        // Cleared first so that a reload never shows the previous list. When neither user_id nor
        // place_id is positive, nothing is requested and showPhotos never runs.
        photos = null;
        boolean populateRightAway = false;
        if (user_id > 0) {
            // The reply is handled by populateUserPhotos, the method named in the last argument,
            // which then calls showPhotos.
            App.api.call("User/getPhotos", JUtils.hashMapBuilder(null, "target_user_id", String.valueOf(user_id)), null, this, "populateUserPhotos");
        } else if (place_id > 0) {
            // Reuses the photos already held for the current place, but only when App.lastPlace is
            // that place and its list is loaded. The list is shared by reference with
            // App.lastPlace.
            if (App.lastPlace != null && place_id == App.lastPlace.id && App.lastPlace.photos != null) {
                photos = App.lastPlace.photos;
                populateRightAway = true;
            } else {
                App.api.call("Place/getPhotos", JUtils.hashMapBuilder(null, "place_id", String.valueOf(place_id)), null, this, "populatePlacePhotos");
            }
        }

        if (populateRightAway) {
            showPhotos();
        }
    }

    public void populatePlacePhotos(JsonElement json) {

        App.debug("place photos json: " + json);

        // A reply that is null, is not an object, or has no "photos" key closes the screen.
        if (json == null || !json.isJsonObject() || !json.getAsJsonObject().has("photos")) {
            finish();
            return;
        }

        Iterator<JsonElement> iter = json.getAsJsonObject().get("photos").getAsJsonArray().iterator();
        photos = new ArrayList<PhotoModel>();
        JsonElement imgJson;

        while (iter.hasNext()) {
            imgJson = iter.next();
            App.debug(" ** img json: " + imgJson);
            PhotoModel photo = new PhotoModel();
            photo.place_id = JUtils.jsonOptInt(imgJson, "place_id", -1);
            // Place names are known only when the photo's place is the cached App.lastPlace. Any
            // other place shows "-".
            if (App.lastPlace != null && App.lastPlace.id == photo.place_id) {
                photo.place_name_ar = App.lastPlace.name_ar;
                photo.place_name_en = App.lastPlace.name_en;
            } else {
                photo.place_name_ar = "-";
                photo.place_name_en = "-";
            }
            photo.id = JUtils.jsonOptInt(imgJson, "id", -1);
            photo.user_id = JUtils.jsonOptInt(imgJson, "user_id", -1);
            photo.stat_comments = JUtils.jsonOptInt(imgJson, "stat_comments", 0);
            // This reply uses different keys from the user reply: likes come from "stat_likes" and
            // the image from "url". is_hearted is not read here.
            photo.stat_hearts = JUtils.jsonOptInt(imgJson, "stat_likes", 0);
            photo.img = JUtils.jsonOptString(imgJson, "url");
            photo.description = JUtils.jsonOptString(imgJson, "description");
            photo.user_name = JUtils.jsonOptString(imgJson, "user_name");
            photo.avatar = JUtils.jsonOptString(imgJson, "user_img");
            photos.add(photo);
        }

        showPhotos();
    }

    public void populateUserPhotos(JsonElement json) {
        if (json == null || !json.isJsonObject()) {
            finish();
            return;
        }

        JsonObject res = json.getAsJsonObject();
        // The user reply also needs status "success"; anything else closes the screen.
        if (!res.has("photos") || !res.has("status") || !"success".equals(res.get("status").getAsString())) {
            finish();
            return;
        }

        Iterator<JsonElement> iter = res.get("photos").getAsJsonArray().iterator();
        photos = new ArrayList<PhotoModel>();

        JsonElement imgJson;

        while (iter.hasNext()) {
            imgJson = iter.next();
            PhotoModel photo = new PhotoModel();
            photo.id = JUtils.jsonOptInt(imgJson, "id", -1);
            photo.user_id = JUtils.jsonOptInt(imgJson, "user_id", -1);
            photo.place_id = JUtils.jsonOptInt(imgJson, "place_id", -1);
            photo.stat_hearts = JUtils.jsonOptInt(imgJson, "stat_hearts", 0);
            photo.stat_comments = JUtils.jsonOptInt(imgJson, "stat_comments", 0);
            // Any non-zero "is_hearted" counts as hearted, and a missing one counts as not
            // hearted.
            photo.is_hearted = JUtils.jsonOptInt(imgJson, "is_hearted", 0) != 0;
            photo.img = JUtils.jsonOptString(imgJson, "img");
            photo.description = JUtils.jsonOptString(imgJson, "description");
            photo.user_name = JUtils.jsonOptString(imgJson, "user_name");
            photo.avatar = JUtils.jsonOptString(imgJson, "user_img");
            photo.place_name_ar = JUtils.jsonOptString(imgJson, "place_name_ar");
            photo.place_name_en = JUtils.jsonOptString(imgJson, "place_name_en");

            photos.add(photo);
        }

        showPhotos();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.common, menu);
        setupMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean rc = false;
        // On a single-photo page, Back returns to the grid and consumes the key. On the grid, or
        // when opened from the feed, the default Back handling runs.
        if (!finish_with_back && keyCode == KeyEvent.KEYCODE_BACK && viewPager != null && viewPager.getCurrentItem() > 0) {
            viewPager.setCurrentItem(0);
            rc = true;
        } else {
            rc = super.onKeyDown(keyCode, event);
        }
        return rc;
    }

    public void onCommentUserClicked(View v) {
        // The tag is a PhotoViewFragment.ViewHolder. The profile opens only when the holder exists
        // and has a positive user_id.
        PhotoViewFragment.ViewHolder holder = (PhotoViewFragment.ViewHolder) v.getTag();
        if (holder != null && holder.user_id > 0) {
            Intent intent = new Intent(PhotosActivity.this, ProfileActivity.class);
            intent.putExtra("user_id", holder.user_id);
            startActivity(intent);
        }
    }

    public void onPhotoUserClicked(View v) {
        PhotoModel photo = (PhotoModel) v.getTag();
        if (photo != null && photo.user_id > 0) {
            Intent intent = new Intent(PhotosActivity.this, ProfileActivity.class);
            intent.putExtra("user_id", photo.user_id);
            startActivity(intent);
        }
    }

    public void onPhotoPlaceClicked(View v) {
        PhotoModel photo = (PhotoModel) v.getTag();
        if (photo != null && photo.place_id > 0) {
            Intent intent = new Intent(PhotosActivity.this, PlaceActivity.class);
            intent.putExtra("id", photo.place_id);
            startActivity(intent);
        }
    }

    public void onPhotoHeartClicked(View v) {
        // The view's tag carries the PhotoViewFragment that owns the button, and the click is
        // forwarded to it.
        PhotoViewFragment fragment = (PhotoViewFragment) v.getTag();
        if (fragment != null) {
            fragment.onPhotoHeartClicked(v);
        }
    }

    public void onAddCommentClicked(View v) {
        PhotoViewFragment fragment = (PhotoViewFragment) v.getTag();
        if (fragment != null) {
            fragment.onAddCommentClicked(v);
        }
    }

    /**
     * Page 0 is a PhotosViewFragment that holds the whole list, and page i holds photos.get(i -
     * 1). The photos are assigned straight to the fragment fields, while only the two ids go into
     * the arguments Bundle.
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
            // With 3 photos, getCount is 4, and page 2 shows photos.get(1).
            if (i == 0) {
                fragment = new PhotosViewFragment();
                ((PhotosViewFragment) fragment).photos = photos;
            } else {
                fragment = new PhotoViewFragment();
                ((PhotoViewFragment) fragment).photo = photos.get(i - 1);
            }

            args.putInt("user_id", user_id);
            args.putInt("place_id", place_id);

            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // pager thumbnail + photos len.
            return photos.size() + 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Photo pages are numbered out of the photo count. For example, page 2 of 3 photos is
            // titled "2/3".
            return (position == 0) ? App.res.getString(R.string.title_activity_photos) : (position + "/" + (getCount() - 1));
        }
    }

    @Override
    protected String getScreenName() {
        return "All Photos Screen";
    }
}
