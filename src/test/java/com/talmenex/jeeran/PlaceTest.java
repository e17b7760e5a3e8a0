/*
 * Covers PlaceActivity and the screens it starts. Each test signs up users and creates places on
 * the test backend, then drives the activity under Robolectric. open() resets App.lastPlace and
 * waits until the place is fully loaded, the map exists and its photos are cached, so assertions
 * can read the screen at once. screen(), find() and rows() turn view trees into text for those
 * assertions. Server state is read back with call() and local state with a raw query on the places
 * table. Location permission is granted before each test, and a test that changes the static
 * App.runCount restores it in a finally block.
 */
package com.talmenex.jeeran;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The place page and what can be done on it. */
public class PlaceTest extends BackendTestBase {

    /** A new place in Amman through the app's own call, as the logged-in user. */
    static int addPlace(String name, String phone, boolean withMap) {
        // With withMap false both coordinates are sent empty, e.g. place_lat "", which leaves the
        // place without a map point as suggestsAMapPoint expects.
        return call("Place/addPlace", "place_name", name, "category_id", "6", "useTheUserLocation", "0",
                "place_services", "Near the circle", "place_website", "", "place_phone", phone,
                "place_lat", withMap ? "31.95" : "", "place_long", withMap ? "35.93" : "")
                .getAsJsonObject().get("place_id").getAsInt();
    }

    static int addPlace(String name) {
        // No phone, with a map point at 31.95, 35.93.
        return addPlace(name, "", true);
    }

    static PlaceActivity open(Intent i) {
        // Reset so the activity cannot start from a place left by an earlier open in the same
        // test.
        App.lastPlace = null;
        PlaceActivity a = Robolectric.buildActivity(PlaceActivity.class, i).setup().get();
        // Waits on four things: the place set, fully loaded, the map created, and the cache key of
        // the id plus "_photos", e.g. "42_photos", which marks the photos reply as handled.
        waitFor(() -> a.place != null && a.place.is_fully_loaded && a.map != null
                && JActivity.cacheManager.exists(a.place.id + "_photos"));
        return a;
    }

    static PlaceActivity open(int id) {
        return open(new Intent(App.app, PlaceActivity.class).putExtra("id", id));
    }

    static String screen(android.app.Activity a) {
        return text(a.getWindow().getDecorView());
    }

    /** The visible text view whose text starts with s, or null. */
    static TextView find(View v, String s) {
        // A hidden view ends the search of its whole subtree, so text under an invisible parent
        // never matches; the search is depth-first in child order and the first hit wins.
        if (v.getVisibility() != View.VISIBLE)
            return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(s))
            return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), s);
                if (t != null)
                    return t;
            }
        return null;
    }

    /** The text of every row a list's adapter holds (footers included). */
    static String rows(ListView lv) {
        StringBuilder b = new StringBuilder();
        // Each row is built fresh with a null convert view, so rows off screen count too.
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            b.append(text(lv.getAdapter().getView(i, null, lv)));
        return b.toString();
    }

    static JsonObject place(int id) {
        return call("Place/getPlace", "place_id", String.valueOf(id)).getAsJsonObject().getAsJsonObject("results");
    }

    static int localHeart(int id) {
        // Reads the local copy of the heart flag; the place's row must exist, since moveToFirst's
        // result is not checked before getInt.
        Cursor c = App.appDB.getReadableDatabase().rawQuery("SELECT is_hearted FROM places WHERE id=?", new String[]{"" + id});
        c.moveToFirst();
        int h = c.getInt(0);
        c.close();
        return h;
    }

    @Before
    public void allowLocation() {
        Shadows.shadowOf(App.app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void opensAPlaceByIdByLinkAndFromTheCache() {
        signUp("placeOwner1");
        int id = addPlace("Falafel House", "", true);
        // Puts the user 0.01 degrees of latitude north of the place, about 1.1 km, which is the
        // distance the directions label starts with.
        AddPlaceTest.setLocation(31.96, 35.93);
        String shortName = place(id).getAsJsonObject("place_basic_info").get("short_name").getAsString();
        // Opened by the server-assigned short_name instead of the id.
        PlaceActivity a = open(new Intent(App.app, PlaceActivity.class).putExtra("short_name", shortName));
        String t = screen(a);
        assertTrue(t, t.contains("Falafel House\nAmman · Restaurants\n0 reviews\n0 hearts") && t.contains("Near the circle"));
        assertEquals(id, a.place.id);
        assertEquals(1, a.map.getMarkers().size());
        assertTrue(((TextView) a.findViewById(R.id.toDirections)).getText().toString().startsWith("Get directions (1.1 ")); // the distance

        // A second user's heart changes the server's count, which the cached page opened next is
        // expected not to show.
        signUp("placeHearter1");
        call("Place/heart", "place_id", "" + id);
        // the next open within the hour shows the cached page, without asking the server again
        PlaceActivity b = open(new Intent(Intent.ACTION_VIEW, Uri.parse("jeeran://place?id=" + id)));
        assertTrue(screen(b), screen(b).contains("Falafel House\nAmman · Restaurants\n0 reviews\n0 hearts"));
    }

    @Test
    public void aBadLinkOrAFailedPhotosReplyBreaksNothing() {
        // A non-numeric id in a link finishes the activity instead of loading anything.
        assertTrue(Robolectric.buildActivity(PlaceActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("jeeran://place?id=abc"))).setup().get().isFinishing());
        signUp("placeOwner10");
        PlaceActivity a = open(addPlace("Bare Walls"));
        // A failed photos reply is fed in directly; the empty-photos view must show instead of an
        // error.
        a.populatePhotos(new com.google.gson.JsonParser().parse("{status:'fail'}"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_photos).getVisibility());
    }

    @Test
    public void aNotificationOpensItsReviewOnce() {
        signUp("placeOwner11");
        int id = addPlace("Notified Grill");
        open(id); // now known locally, so the page renders before and after the fresh data
        // Drops the cached page, so this open renders first from the local copy and then again
        // from the server; the review must still open only once across both renders.
        JActivity.cacheManager.unset("" + id);
        PlaceActivity a = open(new Intent(App.app, PlaceActivity.class).putExtra("id", id)
                .putExtra("from_notfication", 1).putExtra("review_id", 7));
        int reviews = 0;
        // Drains every started intent and counts only those aimed at ReviewActivity.
        for (Intent i; (i = Shadows.shadowOf(a).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && ReviewActivity.class.getName().equals(i.getComponent().getClassName()))
                reviews++;
        assertEquals(1, reviews);
    }

    @Test
    public void heartsBehindLoginAndUnheartsWithUndo() {
        signUp("placeOwner2");
        int id = addPlace("Hummus Corner", "", true);
        // Clearing the stored logged flag makes the heart click ask for a login instead of
        // sending.
        App.pref.edit().putBoolean("com.talmenex.jeeran.filter.logged", false).commit();
        PlaceActivity a = open(id);
        a.findViewById(R.id.heart).performClick();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog()); // the login choice
        signUp("placeHearter2");
        App.postLogin(true);
        waitFor(() -> a.place.is_hearted);
        assertTrue(place(id).get("is_hearted").getAsBoolean());
        assertEquals("Hearted", ((TextView) a.findViewById(R.id.heart)).getText().toString());
        assertEquals("1 hearts", ((TextView) a.findViewById(R.id.stat_hearts)).getText().toString());
        assertEquals(1, localHeart(id));

        // A second click unhearts at once; the count and the local row go back to 0, and the undo
        // on the snackbar view hearts it again on the server.
        a.findViewById(R.id.heart).performClick();
        waitFor(() -> !a.place.is_hearted);
        assertFalse(place(id).get("is_hearted").getAsBoolean());
        assertEquals("0 hearts", ((TextView) a.findViewById(R.id.stat_hearts)).getText().toString());
        assertEquals(0, localHeart(id));
        find(a.getWindow().getDecorView(), "Retry").performClick(); // undo
        waitFor(() -> a.place.is_hearted);
        assertTrue(place(id).get("is_hearted").getAsBoolean());
    }

    @Test
    public void callsSharesAndGivesDirections() {
        int owner = signUp("placeOwner3");
        int id = addPlace("Shawarma King", "065551234", true);
        signUp("placeCaller3");
        PlaceActivity a = open(id);
        a.findViewById(R.id.call).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 of the call dialog dials the stored number.
        Shadows.shadowOf(d).clickOnItem(0);
        Intent dial = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals("tel:065551234", dial.getDataString());
        // The owner's "placecall" notification is checked only after the app's
        // MobileUserAction/addEvent request shows in the JsonSize log.
        waitFor(() -> ShadowLog.getLogsForTag("JsonSize").toString().contains("MobileUserAction/addEvent"));
        logIn(owner);
        assertTrue(call("User/getNotifications").toString().contains("placecall"));

        a.findViewById(R.id.share_btn).performClick();
        Intent share = Shadows.shadowOf(a).getNextStartedActivity();
        Intent inner = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://places.example/p/" + a.place.short_name, inner.getStringExtra(Intent.EXTRA_TEXT));
        // Installing a package under that name lets the share target it; the inner intent then
        // carries that package.
        android.content.pm.PackageInfo wa = new android.content.pm.PackageInfo();
        wa.packageName = "com.whatsapp";
        Shadows.shadowOf(a.getPackageManager()).installPackage(wa);
        a.findViewById(R.id.share_whatsapp).performClick();
        inner = Shadows.shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", inner.getPackage());
        a.findViewById(R.id.share_sms).performClick();
        // The SMS body starts with the place name followed by a comma.
        assertTrue(Shadows.shadowOf(a).getNextStartedActivity().getStringExtra("sms_body").startsWith("Shawarma King,"));

        a.findViewById(R.id.toDirections).performClick();
        assertTrue(Shadows.shadowOf(a).getNextStartedActivity().getDataString().contains("daddr=Shawarma%20King%4031.95"));
    }

    @Test
    public void sharesOnFacebookAndOffersRatingOnBack() {
        signUp("placeOwner9");
        PlaceActivity a = open(addPlace("Manakish Corner"));
        a.findViewById(R.id.share_facebook).performClick();
        // Without the Facebook app installed, a message is shown on the screen instead of a share.
        waitFor(() -> screen(a).contains("Facebook Not installed"));
        android.content.pm.PackageInfo fb = new android.content.pm.PackageInfo();
        fb.packageName = "com.facebook.katana";
        Shadows.shadowOf(a.getPackageManager()).installPackage(fb);
        a.findViewById(R.id.share_facebook).performClick();
        Intent inner = Shadows.shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.facebook.katana", inner.getPackage());
        assertTrue(inner.getStringExtra(Intent.EXTRA_TEXT).endsWith("/p/" + a.place.short_name));

        int runs = App.runCount;
        // App.runCount is a shared static, so it is set for the rating prompt and put back in the
        // finally block below.
        App.runCount = 26;
        try {
            a.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(App.res.getString(R.string.rate_body), Shadows.shadowOf(d).getMessage().toString());
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> Shadows.shadowOf(a).peekNextStartedActivity() != null);
            assertEquals("market://details?id=" + a.getPackageName(), Shadows.shadowOf(a).getNextStartedActivity().getDataString());
            // offered once only
            PlaceActivity b = open(addPlace("Manakish Corner 2"));
            b.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
            // The same dialog is still the latest one, so no second rating prompt was shown for
            // the new place.
            assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            App.runCount = runs;
        }
    }

    @Test
    public void suggestsAMapPoint() {
        signUp("placeOwner4");
        int id = addPlace("Kunafa Stop", "", false);
        PlaceActivity a = open(id);
        // A place added without coordinates shows the box inviting a map point.
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_map_box).getVisibility());
        a.onAddMapClicked(null);
        Intent pick = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), pick.getComponent().getClassName());
        // Delivers the picker's result as MapActivity would return it; the new latitude then
        // reaches the server.
        Shadows.shadowOf(a).receiveResult(pick, android.app.Activity.RESULT_OK,
                new Intent().putExtra("lat", 31.96).putExtra("lon", 35.91));
        waitFor(() -> screen(a).contains("Thanks, the location was saved"));
        assertEquals(31.96, place(id).getAsJsonObject("place_basic_info").get("lat").getAsDouble(), 1e-6);
    }

    /** Picks a file through the chooser that "Add a photo" opens; returns the description dialog. */
    static AlertDialog pickPhoto(PlaceActivity a, byte[] bytes) throws Exception {
        // Clears FileProvider's cached roots and allows storage, then writes the picked file into
        // the cache dir. The chooser's result hands that file back as a file URI, which opens the
        // description dialog that is returned.
        new PhotosTest().forgetCachedFileProviderRoots();
        Shadows.shadowOf(App.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File f = new File(a.getCacheDir(), "picked.jpg");
        FileOutputStream out = new FileOutputStream(f);
        out.write(bytes);
        out.close();
        find(a.getWindow().getDecorView(), "Add a photo").performClick();
        Intent chooser = Shadows.shadowOf(a).getNextStartedActivity();
        Shadows.shadowOf(a).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void addsAPhotoWithItsDescription() throws Exception {
        signUp("placeOwner5");
        int id = addPlace("Knafeh Palace", "", true);
        PlaceActivity a = open(id);
        AlertDialog d = pickPhoto(a, "a picture".getBytes());
        ((EditText) Shadows.shadowOf(d).getView()).setText("Our table");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> screen(a).contains("Your photo was uploaded"));
        JsonObject photo = call("Place/getPhotos", "place_id", "" + id).getAsJsonObject().getAsJsonArray("photos").get(0).getAsJsonObject();
        assertEquals("Our table", photo.get("description").getAsString());
        // A fresh open of the page counts the new photo.
        assertTrue(screen(open(id)).contains("View all 1 photos"));
    }

    @Test
    public void addAPhotoGoesOnToTheChooserOnceStorageIsAllowed() {
        signUp("placeOwner8");
        PlaceActivity a = open(addPlace("Permit Grill"));
        find(a.getWindow().getDecorView(), "Add a photo").performClick();
        ShadowActivity.PermissionsRequest ask = Shadows.shadowOf(a).getLastRequestedPermission();
        // 666 is the request code the activity uses for the storage permission, and it must be
        // passed back unchanged.
        assertEquals(666, ask.requestCode);
        // Removes the intent for the system's permission screen so that only what follows the
        // answer is checked.
        Shadows.shadowOf(a).clearNextStartedActivities(); // the system's permission screen
        // A denial shows a toast and starts nothing.
        a.onRequestPermissionsResult(666, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(a.getString(R.string.msg_allow_permission), ShadowToast.getTextOfLatestToast());
        assertNull(Shadows.shadowOf(a).getNextStartedActivity());
        Shadows.shadowOf(App.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(666, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(Shadows.shadowOf(a).getNextStartedActivity()); // the picture chooser
    }

    @Test
    public void aRefusedUploadClosesTheDialogs() throws Exception {
        signUp("placeOwner6");
        PlaceActivity a = open(addPlace("Empty Frames", "", true));
        logIn(999999); // a login that the server doesn't know (any more): it refuses the upload
        AlertDialog d = pickPhoto(a, "a picture".getBytes());
        // Passes once the refused upload has closed the description dialog.
        waitFor(() -> !d.isShowing());
    }

    @Test
    public void listsWhoHeartedIt() {
        int friend = signUp("heartFriend7");
        int id = addPlace("Mansaf Hall", "", true);
        call("Place/heart", "place_id", "" + id);
        int reviewer = signUp("heartReviewer7");
        call("Place/heart", "place_id", "" + id);
        // The addReview reply gives the new review's id under "type", as the review_id check below
        // shows.
        int review = call("PlaceReview/addReview", "place_id", "" + id, "rate", "5", "content", "The best mansaf in town, really.")
                .getAsJsonObject().get("type").getAsInt();
        signUp("heartMe7");
        call("Place/heart", "place_id", "" + id);
        // Following the first user makes them a friend, which moves them to the top of the hearts
        // list.
        call("User/follow", "target_user_id", "" + friend);
        PlaceActivity p = open(id);
        p.findViewById(R.id.all_hearts).performClick();
        Intent i = Shadows.shadowOf(p).getNextStartedActivity();
        PlaceHeartsActivity a = Robolectric.buildActivity(PlaceHeartsActivity.class, i).setup().get();
        ListView lv = (ListView) a.findViewById(R.id.users);
        // The adapter holds one row beyond the three users, hence the minus one.
        assertEquals(3, lv.getAdapter().getCount() - 1); // friends first, no one twice
        View row0 = lv.getAdapter().getView(0, null, lv), row1 = lv.getAdapter().getView(1, null, lv),
                row2 = lv.getAdapter().getView(2, null, lv);
        assertEquals("heartFriend7 Tester\nAsk to review\n", text(row0));
        assertEquals("heartMe7 Tester (you)\n+ Add review\n", text(row1));
        assertEquals("heartReviewer7 Tester\nView review\n", text(row2));

        // A written review opens by its id, the current user's own row opens the add-review screen
        // for the place, and a name opens that user.
        row2.findViewById(R.id.review).performClick();
        assertEquals(review, Shadows.shadowOf(a).getNextStartedActivity().getIntExtra("review_id", 0));
        row1.findViewById(R.id.review).performClick();
        assertEquals(id, Shadows.shadowOf(a).getNextStartedActivity().getIntExtra("place_id", 0));
        row2.findViewById(R.id.name).performClick();
        assertEquals(reviewer, Shadows.shadowOf(a).getNextStartedActivity().getIntExtra("user_id", 0));
        // Asking a friend to review changes the row's label once the server has answered.
        row0.findViewById(R.id.review).performClick();
        waitFor(() -> screen(a).contains("Review requested"));
        assertEquals("Review requested", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.review)).getText().toString());
        logIn(friend);
        assertTrue(call("User/getNotifications").toString().contains("ask_to_review"));
    }

    @Test
    public void anAskTheServerRefusesIsNotLeftPending() {
        int asked = signUp("heartAsked9");
        int id = addPlace("Refused Hall", "", true);
        call("Place/heart", "place_id", "" + id);
        signUp("heartAsker9");
        // Set as the last place before PlaceHeartsActivity is built, since this test opens no
        // PlaceActivity.
        App.lastPlace = ReviewsTest.placeModel(id);
        PlaceHeartsActivity a = Robolectric.buildActivity(PlaceHeartsActivity.class,
                new Intent().putExtra("place_id", id)).setup().get();
        ListView lv = (ListView) a.findViewById(R.id.users);
        logIn(999999); // an account the server no longer knows
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.review).performClick();
        // The pending key is the place id and the asked user's id joined by a slash, e.g. "57/12".
        // It is added on click and removed once the server refuses, which puts the label back.
        assertTrue(App.pendingReviewRequest.contains(id + "/" + asked));
        waitFor(() -> !App.pendingReviewRequest.contains(id + "/" + asked));
        assertEquals("Ask to review", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.review)).getText().toString());
    }

    @Test
    public void showsItsDataPointsByGroup() throws Exception {
        signUp("pointsReviewer8");
        int id = addPlace("Grill Point", "", true);
        int review = call("PlaceReview/addReview", "place_id", "" + id, "rate", "4", "content", "Good grill and a friendly staff.")
                .getAsJsonObject().get("type").getAsInt();
        // Attaches two data points to the review; the page then lists them by group.
        call("PlaceReview/assignReviewDataPoints", "review_id", "" + review, "data_points[0]", "601", "data_points[1]", "603");
        PlaceActivity p = open(id);
        assertTrue(screen(p).contains("Good grill and a friendly staff.")); // the featured review
        // the loaded place goes whole through serialization, features and featured review too
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        new ObjectOutputStream(b).writeObject(p.place);
        PlaceModel copy = (PlaceModel) new ObjectInputStream(new ByteArrayInputStream(b.toByteArray())).readObject();
        assertEquals("Delivery", copy.features.get(0).name_en);
        assertEquals("Good grill and a friendly staff.", copy.featuredReview.get("body").getAsString());
        // The details link shows only because the place has data points.
        assertEquals(View.VISIBLE, p.findViewById(R.id.moreDetails).getVisibility());
        p.findViewById(R.id.moreDetails).performClick();
        DataPointActivity a = Robolectric.buildActivity(DataPointActivity.class, Shadows.shadowOf(p).getNextStartedActivity()).setup().get();
        ListView lv = (ListView) a.findViewById(R.id.dataPoints);
        // Each group name is followed by its point on the next line, e.g. "Services" then
        // "Delivery".
        waitFor(() -> rows(lv).contains("Good for\nFamilies\n") && rows(lv).contains("Services\nDelivery\n"));
    }
}
