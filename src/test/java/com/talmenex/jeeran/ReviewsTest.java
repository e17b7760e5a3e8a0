/*
 * Exercises the review flow end to end against the test backend: each test signs a user up,
 * creates places and reviews through backend calls or through the add-review screen, drives the
 * screens under Robolectric, and checks both what the screens show and what the backend then
 * returns. Static helpers build the intents the screens expect (place_id, class_id, review_id),
 * fill and submit the add-review form, find list rows and answer text dialogs. Tests chain them,
 * so the id writeReview returns feeds review(), ReviewDataPointsActivity and ReviewActivity.
 * Several tests set or clear the shared statics App.lastPlace, App.lastReview and App.lastProfile
 * before building a screen, so those assignments must come before the build.
 */
package com.talmenex.jeeran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Write, tag, read, comment on and heart a review. */
public class ReviewsTest extends BackendTestBase {
    /** A finger, not a keypad: lists keep no selected row, as on a phone. */
    @Before
    public void touchMode() {
        // Runs before each test, so every screen built afterwards starts in touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    /**
     * Long enough to pass the add-review length check, unlike the "Too short" text used in the
     * refusal test.
     */
    static final String LONG = "Lovely food and a kind staff, we will come back.";

    /**
     * Creates a place as the signed-in user, always in category 6 at the same coordinates, and
     * returns the backend's place_id; the class_id 6 that addReview sends matches this category.
     */
    static int newPlace(String name) {
        return call("Place/addPlace", "place_name", name, "category_id", "6", "useTheUserLocation", "0",
                "place_lat", "31.95", "place_long", "35.93").getAsJsonObject().get("place_id").getAsInt();
    }

    /**
     * The extras the add-review and data-points screens are started with; callers add review_id or
     * draftMode on top of these.
     */
    static Intent addReview(int placeId) {
        return new Intent().putExtra("place_id", placeId).putExtra("class_id", 6);
    }

    /** Fills the form and submits; returns the screen. */
    static AddReviewActivity submit(Intent intent, int rating, int price, String text) {
        AddReviewActivity a = Robolectric.buildActivity(AddReviewActivity.class, intent).setup().get();
        ((RatingBar) a.findViewById(R.id.rating)).setRating(rating);
        ((RatingBar) a.findViewById(R.id.price)).setRating(price);
        ((CheckBox) a.findViewById(R.id.includeLocation)).setChecked(true);
        ((EditText) a.findViewById(R.id.content)).setText(text);
        // In normal mode the click returns before the backend answers, so callers wait on
        // isFinishing or on shown text; in draft mode the screen is already finishing when this
        // returns.
        a.findViewById(R.id.submit).performClick();
        return a;
    }

    /** Writes a review through the add-review screen and returns its id. */
    static int writeReview(int placeId) {
        // Rating 4 and price 2 are the values the writeReview test later reads back from the
        // backend.
        AddReviewActivity a = submit(addReview(placeId), 4, 2, LONG);
        waitFor(a::isFinishing);
        // The new review's id travels in the intent the finished form started next; -1 means it
        // was missing.
        return Shadows.shadowOf(a).getNextStartedActivity().getIntExtra("review_id", -1);
    }

    static JsonObject review(int id) {
        // Tests read content, rate, price, data_points, stat_votes, stat_comments and comments
        // from this object.
        return call("Place/getReview", "review_id", "" + id).getAsJsonObject().getAsJsonObject("review");
    }

    static JsonArray reviewsOf(int place) {
        // Only page 1 is fetched; every count checked with it stays well under the 10 rows a page
        // holds.
        return call("Place/reviews", "id", "" + place, "page", "1").getAsJsonObject().getAsJsonArray("reviews");
    }

    static String shown(Activity a) {
        // Collects the text of the whole window's view tree, so assertions can look for a string
        // regardless of which view shows it.
        return text(a.getWindow().getDecorView());
    }

    static void answerDialog(String text) {
        // The dialog's custom view must be the EditText itself, or the cast below fails; the text
        // is typed and then the positive button confirms it.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) Shadows.shadowOf(d).getView()).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void writeReview() {
        signUp("revwriter");
        int place = newPlace("Writer Grill");
        AddReviewActivity a = submit(addReview(place), 4, 2, LONG);
        // The label follows the stars at once, before any backend reply: rating 4 selects
        // rates_array[4].
        assertEquals(a.getResources().getStringArray(R.array.rates_array)[4],
                ((TextView) a.findViewById(R.id.ratingText)).getText().toString());
        waitFor(a::isFinishing);
        // On success the form hands over to the data-points screen, carrying the place, class and
        // new review id.
        Intent next = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(ReviewDataPointsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(place, next.getIntExtra("place_id", -1));
        assertEquals(6, next.getIntExtra("class_id", -1));
        JsonObject r = review(next.getIntExtra("review_id", -1));
        assertEquals(LONG, r.get("content").getAsString());
        assertEquals(4, r.get("rate").getAsInt());
        assertEquals(2, r.get("price").getAsInt());
    }

    @Test
    public void reviewIsRefusedWhenTooShortOrUnrated() {
        signUp("revshort");
        int place = newPlace("Short Cafe");
        // Three stars but a short text is refused with review_too_short; the next screen has a
        // long text but zero stars and is refused with pick_rating.
        AddReviewActivity a = submit(addReview(place), 3, 0, "Too short");
        waitFor(() -> shown(a).contains(a.getString(R.string.review_too_short)));
        AddReviewActivity b = submit(addReview(place), 0, 0, LONG);
        waitFor(() -> shown(b).contains(b.getString(R.string.pick_rating)));
        // Neither refused screen finishes, and the backend holds no review for the place.
        assertTrue(!a.isFinishing() && !b.isFinishing());
        assertEquals(0, reviewsOf(place).size());
    }

    @Test
    public void draftModeKeepsTheReviewUntilTheDraftsAreSent() {
        signUp("revdraft");
        int place = newPlace("Draft Place");
        // In draft mode the screen finishes at once with RESULT_OK and the place id, and nothing
        // reaches the backend yet.
        AddReviewActivity a = submit(addReview(place).putExtra("draftMode", true), 5, 1, LONG);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(a).getResultCode());
        assertEquals(place, Shadows.shadowOf(a).getResultIntent().getIntExtra("place_id", -1));
        assertEquals(0, reviewsOf(place).size());
        // location ticked but not allowed: the draft keeps no position (no 0,0)
        android.database.Cursor c = App.appDB.getReadableDatabase().rawQuery("SELECT lat FROM draft_review WHERE place_id=?", new String[]{"" + place});
        assertTrue(c.moveToFirst() && c.isNull(0));
        c.close();
        // Sending the stored drafts is expected to report the one draft, which then reaches the
        // backend with its 5-star rate.
        assertEquals(1, App.appDB.draftReviews.submitPendingReviews());
        // The upload completes in the background, so the test polls the backend.
        waitFor(() -> reviewsOf(place).size() == 1);
        assertEquals(5, reviewsOf(place).get(0).getAsJsonObject().get("rate").getAsInt());
    }

    @Test
    public void tagReviewAndShareOnTwitter() {
        signUp("revtagger");
        int place = newPlace("Tagged Diner");
        int id = writeReview(place);
        // The share text built below ends with this place's short_name, read from App.lastPlace.
        App.lastPlace = new PlaceModel(PlaceModel.FROM_PLACE, call("Place/getPlace", "place_id", "" + place)
                .getAsJsonObject().getAsJsonObject("results"));
        ReviewDataPointsActivity a = Robolectric.buildActivity(ReviewDataPointsActivity.class,
                addReview(place).putExtra("review_id", id)).setup().get();
        ListView list = a.findViewById(R.id.datapoints);
        ToggleButton first = row(list, 0).findViewById(R.id.datapoint);
        assertEquals("Families", first.getText().toString());
        // Ticks the first data point, "Families", which the backend later stores as the single id
        // in "[601]".
        first.performClick();
        ((ToggleButton) a.findViewById(R.id.twitter)).setChecked(true);
        a.findViewById(R.id.done).performClick();
        // With Twitter ticked, done starts a chooser whose EXTRA_INTENT is the share intent.
        Intent chooser = Shadows.shadowOf(a).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/p/" + App.lastPlace.short_name));
        waitFor(a::isFinishing);
        assertEquals("[601]", review(id).get("data_points").toString());
    }

    @Test
    @Config(qualifiers = "w320dp-h320dp")
    public void dataPointsKeepTheirStateWhenTheirRowsAreReused() {
        signUp("revscroller");
        int place = newPlace("Scrolled Diner");
        int id = writeReview(place);
        ReviewDataPointsActivity a = Robolectric.buildActivity(ReviewDataPointsActivity.class,
                addReview(place).putExtra("review_id", id)).setup().get();
        ListView list = a.findViewById(R.id.datapoints);
        row(list, 0).findViewById(R.id.datapoint).performClick();
        // Seven scrolls of 40 px down and seven back leave a net offset of zero, so row 0 returns
        // on a reused view and its ticked state must not be lost or copied to other rows.
        for (int i = 0; i < 14; i++) // down and back: rows leaving the list are reused for those coming in
            list.scrollListBy(i < 7 ? 40 : -40);
        // Done is reached here through the menu item rather than the button.
        Shadows.shadowOf(a).clickMenuItem(R.id.done);
        waitFor(a::isFinishing);
        assertEquals("[601]", review(id).get("data_points").toString());
    }

    static PlaceModel placeModel(int place) {
        // with_hearts is sent so the model carries the place's heart count shown in the header ("0
        // hearts").
        return new PlaceModel(PlaceModel.FROM_PLACE, call("Place/getPlace", "place_id", "" + place, "with_hearts", "1")
                .getAsJsonObject().getAsJsonObject("results"));
    }

    /** The row that shows the adapter's item pos, scrolled into view. */
    static View row(ListView list, int pos) {
        // pos is an adapter index; header views come first, so with one header pos 0 is list
        // position 1.
        int p = list.getHeaderViewsCount() + pos;
        // Waits until the list is laid out and holds enough items, footers excluded.
        waitFor(() -> list.getChildCount() > 0 && list.getCount() - list.getFooterViewsCount() > p);
        // setSelection scrolls only when the row lies outside the visible range.
        if (p < list.getFirstVisiblePosition() || p > list.getLastVisiblePosition())
            list.setSelection(p);
        waitFor(() -> p >= list.getFirstVisiblePosition() && p <= list.getLastVisiblePosition());
        // Child views are indexed from the first visible position: first visible 3 and p 5 give
        // child 2.
        return list.getChildAt(p - list.getFirstVisiblePosition());
    }

    static int drawableOf(View heart) {
        // The resource id the heart icon's drawable was created from, compared to the green heart
        // below.
        return Shadows.shadowOf(((ImageView) heart).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void readCommentOnAndHeartAReview() {
        signUp("revauthor");
        int place = newPlace("Reading Room");
        int id = writeReview(place);
        // The first comment is added as the author, before a second user signs up to read it.
        call("PlaceReview/addComment", "review_id", "" + id, "content", "First comment here");
        signUp("revreader");
        App.lastPlace = placeModel(place);
        // Cleared so nothing from an earlier test is left there; the screen only has the review_id
        // from its intent.
        App.lastReview = null;
        ReviewActivity a = Robolectric.buildActivity(ReviewActivity.class,
                new Intent().putExtra("review_id", id)).setup().get();
        ListView list = a.findViewById(R.id.comments);
        waitFor(() -> a.adapter.getCount() == 1 && shown(a).contains(LONG));
        assertTrue(shown(a).contains("Reading Room\n"));
        assertTrue(shown(a).contains("1 reviews · 0 hearts"));
        assertTrue(shown(a).contains("revauthor"));
        assertTrue(text(row(list, 0)).contains("First comment here"));

        a.findViewById(R.id.comment).performClick();
        answerDialog("Second comment from the reader");
        waitFor(() -> a.adapter.getCount() == 2);
        assertTrue(text(row(list, 1)).contains("Second comment from the reader"));
        // Adding a comment updates both the list and the count shown on the screen.
        assertTrue(shown(a).contains("≡ 2 comments"));

        View heart = a.findViewById(R.id.heart);
        // Hearting shows the hearted message, the "♥ 1 useful" count and the green icon, and the
        // backend records one vote.
        heart.performClick();
        waitFor(() -> shown(a).contains(a.getString(R.string.hearted)));
        assertTrue(shown(a).contains("♥ 1 useful"));
        assertEquals(R.drawable.ic_heart_grey600_18dp_green, drawableOf(heart));
        assertEquals(1, review(id).get("stat_votes").getAsInt());
    }

    @Test
    public void aReviewScreenUnderAnotherStillActsOnItsOwnReview() {
        // signUp returns the new user's id, checked later against the profile the user link opens.
        int author = signUp("revunder");
        int first = writeReview(newPlace("Under Grill"));
        signUp("revover");
        int second = writeReview(newPlace("Over Grill"));
        App.lastReview = null;
        ReviewActivity a = Robolectric.buildActivity(ReviewActivity.class,
                new Intent().putExtra("review_id", first)).setup().get();
        waitFor(() -> shown(a).contains("revunder"));
        // b is built after a, so b's review is the one loaded last; a must still act on the first
        // review and its author.
        ReviewActivity b = Robolectric.buildActivity(ReviewActivity.class,
                new Intent().putExtra("review_id", second)).setup().get();
        waitFor(() -> shown(b).contains("revover"));

        a.findViewById(R.id.user).performClick();
        assertEquals(author, Shadows.shadowOf(a).getNextStartedActivity().getIntExtra("user_id", -1));
        a.findViewById(R.id.comment).performClick();
        answerDialog("Back on the first review");
        waitFor(() -> shown(a).contains(a.getString(R.string.comment_added)));
        // The comment posted from a lands only on the first review.
        assertEquals(1, review(first).get("stat_comments").getAsInt());
        assertEquals(0, review(second).get("stat_comments").getAsInt());
    }

    @Test
    public void placeReviewsArePagedAndOpenTheReview() {
        int place = 0;
        // Eleven reviews from eleven users; only the first creates the place.
        for (int i = 0; i < 11; i++) {
            signUp("revpager" + i);
            if (place == 0)
                place = newPlace("Paged Bakery");
            call("PlaceReview/addReview", "place_id", "" + place, "rate", "3", "content", "Review number " + i + " of many");
        }
        App.lastPlace = placeModel(place);
        ReviewsActivity a = Robolectric.buildActivity(ReviewsActivity.class,
                new Intent().putExtra("place_id", place)).setup().get();
        ListView list = a.findViewById(R.id.reviews);
        // The first page holds 10 reviews, while the header already counts all 11.
        waitFor(() -> a.adapter.getCount() == 10);
        assertTrue(shown(a).contains("11 reviews · 0 hearts"));
        // First visible 2 plus 10 visible reaches the 12 total, and the idle state that follows
        // makes the screen fetch page 2.
        a.onScroll(list, 2, 10, 12);
        a.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> a.adapter.getCount() == 11);

        list.performItemClick(row(list, 0), 1, 0);
        Intent next = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(ReviewActivity.class.getName(), next.getComponent().getClassName());
        // The clicked review is expected to be in App.lastReview and its id to go into the started
        // ReviewActivity.
        assertEquals(App.lastReview.get("id").getAsInt(), next.getIntExtra("review_id", -1));
    }

    @Test
    public void heartAndCommentFromThePlaceReviews() {
        signUp("revlister");
        int place = newPlace("Listed Kitchen");
        int id = writeReview(place);
        ReviewsActivity a = Robolectric.buildActivity(ReviewsActivity.class,
                new Intent().putExtra("place_id", place)).setup().get();
        ListView list = a.findViewById(R.id.reviews);
        View heart = row(list, 0).findViewById(R.id.heart);
        heart.performClick();
        // The row's useful count updates in place after the heart.
        waitFor(() -> text(row(list, 0)).contains("♥ 1 useful"));
        assertEquals(R.drawable.ic_heart_grey600_18dp_green, drawableOf(heart));

        row(list, 0).findViewById(R.id.comment).performClick();
        answerDialog("Nice words about it");
        // Answering the comment dialog opens the review screen, so the test waits until a start is
        // recorded.
        waitFor(() -> Shadows.shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(id, Shadows.shadowOf(a).getNextStartedActivity().getIntExtra("review_id", -1));
        assertTrue(text(row(list, 0)).contains("≡ 1 comments"));
        assertEquals("Nice words about it", review(id).getAsJsonArray("comments").get(0)
                .getAsJsonObject().get("content").getAsString());
    }

    @Test
    public void heartAndCommentFromAUsersReviews() {
        int author = signUp("revprofiled");
        int place = newPlace("Profiled Pub");
        int id = writeReview(place);
        call("PlaceReview/addComment", "review_id", "" + id, "content", "Thanks for reading");
        signUp("revvisitor");
        // The profile screen reads App.lastProfile, filled by hand here with the author's id and
        // name.
        App.lastProfile = new App.ProfileModel();
        App.lastProfile.id = author;
        App.lastProfile.name = "revprofiled";
        UserReviewsActivity a = Robolectric.buildActivity(UserReviewsActivity.class,
                new Intent().putExtra("id", author)).setup().get();
        ListView list = a.findViewById(R.id.reviews);
        assertTrue(text(row(list, 0)).contains("Profiled Pub"));
        View heart = row(list, 0).findViewById(R.id.heart);
        heart.performClick();
        waitFor(() -> shown(a).contains(a.getString(R.string.hearted)));
        assertEquals(1, review(id).get("stat_votes").getAsInt());
        // Useful and comment counts sit on adjacent lines of the row, joined by a newline.
        assertTrue(text(row(list, 0)).contains("♥ 1 useful\n≡ 1 comments"));

        row(list, 0).findViewById(R.id.comment).performClick();
        answerDialog("Visitor agrees fully");
        waitFor(() -> Shadows.shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(id, Shadows.shadowOf(a).getNextStartedActivity().getIntExtra("review_id", -1));
        assertEquals(2, review(id).get("stat_comments").getAsInt());
        assertTrue(text(row(list, 0)).contains("♥ 1 useful\n≡ 2 comments"));
    }

    @Test
    public void reviewsOpenedFromTheHeartsListOrTheCallNotificationKnowTheirPlace() {
        signUp("revhearter");
        int place = newPlace("Hearted Hall");
        // Hearting the place as this user gives the hearts list one row.
        call("Place/heart", "place_id", "" + place);
        App.lastPlace = placeModel(place);
        PlaceHeartsActivity h = Robolectric.buildActivity(PlaceHeartsActivity.class,
                new Intent().putExtra("place_id", place)).setup().get();
        row(h.findViewById(R.id.users), 0).findViewById(R.id.review).performClick();
        Intent fromHearts = Shadows.shadowOf(h).getNextStartedActivity();
        assertEquals(AddReviewActivity.class.getName(), fromHearts.getComponent().getClassName());
        assertEquals(6, fromHearts.getIntExtra("class_id", -1));

        // The place is stored locally with two recorded calls before the alarm runs; the
        // notification it posts, id 1, carries the place id and class 6.
        App.appDB.places.add(App.lastPlace);
        App.appDB.places.recordCall(place);
        App.appDB.places.recordCall(place);
        new AlarmReceiver().onReceive(App.app, new Intent());
        NotificationManager nm = (NotificationManager) App.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent fromAlarm = Shadows.shadowOf(Shadows.shadowOf(nm).getNotification(1).contentIntent).getSavedIntent();
        assertEquals(place, fromAlarm.getIntExtra("place_id", -1));
        assertEquals(6, fromAlarm.getIntExtra("class_id", -1));

        String shortName = App.lastPlace.short_name;
        // Cleared so the share text below cannot take the short name from App.lastPlace; the name
        // is kept locally for the check.
        App.lastPlace = null;
        AddReviewActivity r = submit(fromAlarm, 4, 0, LONG);
        waitFor(r::isFinishing);
        ReviewDataPointsActivity d = Robolectric.buildActivity(ReviewDataPointsActivity.class,
                Shadows.shadowOf(r).getNextStartedActivity()).setup().get();
        ((ToggleButton) d.findViewById(R.id.twitter)).setChecked(true);
        d.findViewById(R.id.done).performClick();
        Intent share = Shadows.shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/p/" + shortName));
    }

    @Test
    public void aGuestHeartsAReviewOnlyAfterLoggingIn() {
        signUp("revguestauthor");
        int id = writeReview(newPlace("Guest Grill"));
        // Clearing the stored preferences makes the screen run as a guest.
        App.pref.edit().clear().commit();
        App.lastReview = null;
        ReviewActivity a = Robolectric.buildActivity(ReviewActivity.class,
                new Intent().putExtra("review_id", id)).setup().get();
        waitFor(() -> shown(a).contains(LONG));
        a.findViewById(R.id.heart).performClick();
        // A guest's heart opens the login chooser instead of voting.
        assertEquals(a.getString(R.string.login_choose), Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(0, review(id).get("stat_votes").getAsInt());
        signUp("revguest");
        // After signing up, postLogin(true) lets the pending heart go through.
        App.postLogin(true);
        waitFor(() -> shown(a).contains(a.getString(R.string.hearted)));
        assertEquals(1, review(id).get("stat_votes").getAsInt());
    }
}
