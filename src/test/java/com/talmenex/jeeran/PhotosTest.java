/*
 * Checks the photo screens against the test backend. Photos are uploaded through the app's own API
 * call. PlaceActivity then opens PhotosActivity, whose pager holds PhotoViewFragment pages; a
 * user's photos open in a grid first. The tests click views on a page and check the started
 * intents, the server state after a heart or a comment, and that a page whose view is rebuilt is
 * filled again. page() is the sync point: pages load their data later, so it waits for a fragment
 * whose photo has arrived.
 */
package com.talmenex.jeeran;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.GridView;


import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** A place's or a user's photos: grid, pager, single photo, heart, comment, full screen. */
public class PhotosTest extends BackendTestBase {

    @Before
    public void forgetCachedFileProviderRoots() throws Exception {
        // FileProvider keeps its parsed path configuration in the static map sCache; clearing it
        // by reflection makes it read the configuration again from this test's application instead
        // of reusing one built for an earlier test.
        Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Granted up front because screens reached from here ask for the location.
        Shadows.shadowOf(App.app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Uploads a photo of the place as the logged-in user, through the app's own upload call. */
    static int uploadPhoto(int placeId, String description) throws Exception {
        // The file goes into the app's own images directory; its content is the description's
        // bytes, not a real image.
        File f = File.createTempFile("upload", ".jpg", ImagePickerPlus.imagesDir(App.app));
        FileOutputStream out = new FileOutputStream(f);
        out.write(description.getBytes());
        out.close();
        // The Reply collects the answer asynchronously; done is polled and json then holds the new
        // photo's id.
        Reply r = new Reply();
        App.api.call("PlacePhoto/uploadPhoto", JUtils.hashMapBuilder(null), JUtils.hashMapBuilder(null, "place_id", "" + placeId),
                JUtils.hashMapBuilder(null, "userfile", f.getPath()), r, "got");
        waitFor(() -> r.done);
        int id = r.json.getAsInt();
        // The upload alone only yields an id. This call ties it to the place and sets its
        // description.
        call("PlacePhoto/bindUploadedPhoto", "photo_id", "" + id, "place_id", "" + placeId, "description", description);
        return id;
    }

    /** The single-photo page of the given photo, once it has its data. */
    static PhotoViewFragment page(FragmentActivity a, int photoId) {
        // A one-element array, so the lambda below can hand the found fragment out.
        PhotoViewFragment[] f = {null};
        waitFor(() -> {
            for (Fragment x : a.getSupportFragmentManager().getFragments())
                if (x instanceof PhotoViewFragment && ((PhotoViewFragment) x).photo.id == photoId
                        && ((PhotoViewFragment) x).photo.created_at > 0)
                    f[0] = (PhotoViewFragment) x;
            return f[0] != null;
        });
        return f[0];
    }

    @Test
    public void browsesAPlacesPhotosAndHeartsAndCommentsBehindLogin() throws Exception {
        int owner = signUp("photoOwner1");
        int placeId = PlaceTest.addPlace("Photo Cafe");
        uploadPhoto(placeId, "The terrace");
        int photo = uploadPhoto(placeId, "Our table");
        // Clearing the stored logged flag makes the heart below ask for a login first.
        App.pref.edit().putBoolean("com.talmenex.jeeran.filter.logged", false).commit();
        PlaceActivity p = PlaceTest.open(placeId);
        // Tapping the first thumbnail should open the pager on the newest photo, which is the
        // second upload.
        p.findViewById(R.id.photo0).performClick(); // the newest photo
        PhotosActivity a = Robolectric.buildActivity(PhotosActivity.class, Shadows.shadowOf(p).getNextStartedActivity()).setup().get();
        assertEquals(3, a.viewPager.getAdapter().getCount());
        assertEquals(1, a.viewPager.getCurrentItem());
        PhotoViewFragment f = page(a, photo);
        String t = text(f.getView());
        // Owner, place, description and stats appear on separate lines in this order.
        assertTrue(t, t.contains("photoOwner1 Tester\nPhoto Cafe\n") && t.contains("Our table\n♥ 0 useful\n≡ 0 comments"));

        f.photoView.performClick();
        Intent full = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(f.photo.img, full.getStringExtra("url"));
        assertFalse(Robolectric.buildActivity(FullscreenActivity.class, full).setup().get().isFinishing());

        // The heart is held while the login choice is shown; postLogin(true) after signing up is
        // what sends it.
        f.heartView.performClick();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog()); // the login choice
        signUp("photoFan1");
        App.postLogin(true);
        waitFor(() -> f.statsView.getText().toString().startsWith("♥ 1 useful"));
        assertEquals(1, call("PlacePhoto/get", "photo_id", "" + photo).getAsJsonObject().getAsJsonObject("photo").get("is_hearted").getAsInt());

        f.getView().findViewById(R.id.comment).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) Shadows.shadowOf(d).getView()).setText("Lovely view");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> f.adapter.getCount() == 1);
        assertTrue(text(f.adapter.getView(0, null, f.listView)).contains("photoFan1 Tester\nLovely view"));

        f.placeView.performClick();
        assertEquals(placeId, Shadows.shadowOf(a).getNextStartedActivity().getIntExtra("id", 0));
        // Puts the owner back so the user-name click below has an id to open.
        f.photo.user_id = -1; // a photo without a user still opens its place
        f.placeView.performClick();
        assertEquals(placeId, Shadows.shadowOf(a).getNextStartedActivity().getIntExtra("id", 0));
        f.photo.user_id = owner;
        f.userNameView.performClick();
        assertEquals(owner, Shadows.shadowOf(a).getNextStartedActivity().getIntExtra("user_id", 0));
    }

    @Test
    public void showsAUsersPhotosInAGrid() throws Exception {
        int owner = signUp("photoOwner2");
        uploadPhoto(PlaceTest.addPlace("Grid Diner"), "Grid one");
        int second = uploadPhoto(PlaceTest.addPlace("Grid Bakery"), "Grid two");
        PhotosActivity a = Robolectric.buildActivity(PhotosActivity.class,
                new Intent(App.app, PhotosActivity.class).putExtra("user_id", owner)).setup().get();
        // The pager field is polled for because it is set only after the user's photos load.
        waitFor(() -> a.viewPager != null);
        // The first fragment's view is the grid.
        GridView grid = (GridView) a.getSupportFragmentManager().getFragments().get(0).getView();
        assertEquals(2, grid.getAdapter().getCount());
        // Grid position 0 is the newest photo, "Grid two", which lands on pager index 1.
        grid.performItemClick(null, 0, 0);
        assertEquals(1, a.viewPager.getCurrentItem());
        PhotoViewFragment f = page(a, second);
        assertTrue(text(f.getView()).contains("photoOwner2 Tester\nGrid Bakery\n"));

        // the page's view made anew (as when it comes back from the back stack) shows the photo again
        a.getSupportFragmentManager().beginTransaction().detach(f).commitNow();
        a.getSupportFragmentManager().beginTransaction().attach(f).commitNow();
        // A rebuilt view must add the photo header once, not once per attach.
        assertEquals(1, f.listView.getHeaderViewsCount());
        waitFor(() -> text(f.getView()).contains("Grid two\n♥ 0 useful"));
    }
}
