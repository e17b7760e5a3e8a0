/*
 * Shows the signed-in user's notifications as a paged list, each row rendered from one JSON object
 * returned by the User/getNotifications API call. fetchNotifications requests the current page and
 * names populateNotifications as the callback, which keeps only rows whose class, action type and
 * ownership form a key in textMap and adds them to the adapter. The adapter calls render for each
 * row, and render fills a reused ViewHolder and builds the HTML text through renderText. Clicks on
 * a row or its text reach onItemClicked through the holder stored as the view's tag, and scrolling
 * to the end of the list requests the next page.
 */
package com.talmenex.jeeran;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;

/**
 * This Activity shows a list of all user notifications
 */
public class NotificationsActivity extends JActivity implements JsonFragment, AbsListView.OnScrollListener {
    /** detect if a GA event is sent before */
    static boolean sendEvent = false;

    /** Notification text for English language - gender is Male. */
    public static HashMap<String, String> textMap = JUtils.hashMapBuilder(null,
            "place_approve.mine",         "Great! :place has been added successfully.",
            "place_reject.mine",          "Sorry! :place hasn't been published.",
            "place_ask_to_review.user",   "\u200e:user asks you to write a review on :place.",

            "place_placecall.user",        "One of Jeeran users is calling :place right now!",
            "place_placecall.mine",        "One of Jeeran users is calling :place right now!",
            "place_placecall.user.own",    "One of Jeeran users is calling :place right now!",

            "place_placewebsitevisited.user",            "You got a new visitor from Jeeran",
            "place_placewebsitevisited.mine",        "You got a new visitor from Jeeran",
            "place_placewebsitevisited.user.own",    "You got a new visitor from Jeeran",

            "place_placephoneviewed.user",            "A user got your number from Jeeran",
            "place_placephoneviewed.mine",        "A user got your number from Jeeran",
            "place_placephoneviewed.user.own",    "A user got your number from Jeeran",

            "placephoto_approve.mine",   "Great! Your photo on :place has been published.",
            "placephoto_comment.mine",   "\u200e:user has commented on your photo on :place.",
            "placephoto_comment.user",   "\u200e:user has commented on :object_user's photo on :place.",
            "placephoto_comment.user.own","\u200e:user has also commented on his own photo on :place",
            "placephoto_like.mine",      "\u200e:user found your photo on :place useful.",
            "placephoto_featured.mine",  "Great! Your photo on :place has been featured.",
            "placephoto_reject.mine",    "Sorry! We couldn't publish the photo you have added on :place.",

            "placereview_approve.mine",  "Great! Your review on :place has been published.",
            "placereview_approve.user",  "\u200e:object_user has added a review on :place.",
            "placereview_comment.mine",  "\u200e:user has commented on your review on :place.",
            "placereview_comment.user",  "\u200e:user has commented on :object_user's review on :place.",
            "placereview_comment.user.own",  "\u200e:user has commented on his own review on :place.",
            "placereview_biz_response.mine",  "The representative of :place left a comment on your review.",
            "placereview_biz_response.user.own",  "The representative of :place left a response on your comment.",
            "placereview_biz_response.user",  "The representative of :place left a comment on :object_user's review.",
            "placereview_featured.mine", "Great! Your review on :place has been featured.",
            "placereview_reject.mine",   "Sorry! We couldn't publish your review on :place.",
            "placereview_vote.mine",     "\u200e:user found your review on :place useful.",
            "placereview_add_five_stars_review.user.own", "Why did :user give :place a 5 stars review? Details here.",
            "placereview_add_five_stars_review.user",     "Why did :user give :place a 5 stars review? Details here.",

            "placereview_add_one_stars_review.user.own", ":user had a very bad experience at :place , Details here.",

            "user_join.mine",            "\u200e:user has joined Jeeran.",
            "user_join.user.own",        "\u200e:user has joined Jeeran.",
            "user_follow.mine",          "\u200e:user is now following you on Jeeran.",
            "user_follow.user",          "\u200e:user is now following you on Jeeran.",
            "user_follow.user.own",      "\u200e:user is now following you on Jeeran."
    );

    /** Notification text for English language - gender is Female. */
    public static HashMap<String, String> textMapFemale = JUtils.hashMapBuilder((HashMap)textMap.clone(),
            "placephoto_comment.user.own",  "\u200e:user has also commented on her own photo on :place",
            "placereview_comment.user.own", "\u200e:user has commented on her own review on :place."
    );

    /** Notification text for Arabic language - gender is Male. */
    public static HashMap<String, String> textMapAr = JUtils.hashMapBuilder(null,
            "place_approve.mine",       "رائع! تم إضافة :place بنجاح.",
            "place_reject.mine",        "نأسف! لم تتم الموافقة على إضافة :place.",
            "place_ask_to_review.user", "\u200f:user يطلب منك كتابة نصيحة على :place.",

            "place_placecall.user",        "احد مستخدمي جيران يتصل بي :place حاليا!",
            "place_placecall.mine",        "احد مستخدمي جيران يتصل بي :place حاليا!",
            "place_placecall.user.own",    "احد مستخدمي جيران يتصل بي :place حاليا!",

            "place_placewebsitevisited.user",            "لقد حصلت على زائر جديد من خلال جيران",
            "place_placewebsitevisited.mine",        "لقد حصلت على زائر جديد من خلال جيران",
            "place_placewebsitevisited.user.own",    "لقد حصلت على زائر جديد من خلال جيران",

            "place_placephoneviewed.user",            "احد مستخدمي \"جيران\" حصل على رقمك من موقعنا",
            "place_placephoneviewed.mine",        "احد مستخدمي \"جيران\" حصل على رقمك من موقعنا",
            "place_placephoneviewed.user.own",    "احد مستخدمي \"جيران\" حصل على رقمك من موقعنا",


            "placephoto_approve.mine",     "رائع! تم نشر صورتك عل :place.",
            "placephoto_comment.mine",     "\u200f:user علق على صورتك على :place.",
            "placephoto_comment.user",     "\u200f:user علق على صورة :object_user على :place.",
            "placephoto_comment.user.own", "\u200f:user علق أيضا على صورته على :place.",
            "placephoto_like.mine",        "\u200f:user وجد صورتك على :place مفيدة.",
            "placephoto_featured.mine",    "رائع! تم ترقية صورتك على :place.",
            "placephoto_reject.mine",      "نأسف! لم يتم نشر الصورة التي أضفتها على :place.",

            "placereview_approve.mine",  "رائع! تم نشر نصيحتك على :place.",
            "placereview_approve.user",  "\u200f:object_user أضاف نصيحة على :place.",
            "placereview_comment.mine",  "\u200f:user علق على نصيحتك على :place.",
            "placereview_comment.user",  "\u200f:user علق على نصيحة :object_user على :place.",
            "placereview_comment.user.own",  "\u200f:user علق أيضا على نصيحته على :place.",
            "placereview_biz_response.mine",  "ترك ممثل :place تعليقا على نصيحتك.",
            "placereview_biz_response.user",  "ترك ممثل :place تعليقا على نصيحة :object_user.",
            "placereview_biz_response.user.own", "ترك ممثل :place رد على تعليقك.",
            "placereview_featured.mine", "رائع! تم ترقية نصيحتك على :place.",
            "placereview_reject.mine",   "نأسف! لم يتم نشر نصيحتك على :place.",
            "placereview_vote.mine",     "\u200f:user وجد نصيحتك على :place مفيدة.",

            "placereview_add_five_stars_review.user.own", "حصل :user على تجربة 5نجوم في :place , إعرف أكثر",
            "placereview_add_five_stars_review.user",     "حصل :user على تجربة 5نجوم في :place , إعرف أكثر",

            "placereview_add_one_stars_review.user.own", "مر :user بتجربة سيئة جدا في :place إعرف أكثر",

            "user_join.mine",           "\u200f:user انضم إلى جيران.",
            "user_join.user.own",       "\u200f:user انضم إلى جيران.",
            "user_follow.mine", "\u200e:user يتابعك الآن على جيران.",
            "user_follow.user", "\u200e:user يتابعك الآن على جيران.",
            "user_follow.user.own", "\u200e:user يتابعك الآن على جيران."
    );

    /** Notification text for Arabic language - gender is Female. */
    public static HashMap<String, String> textMapFemaleAr = JUtils.hashMapBuilder((HashMap)textMapAr.clone(),
            "placephoto_like.mine",      "\u200f:user وجدت صورتك على :place مفيدة.",
            "placephoto_reject.mine",    "نأسف! لم يتم نشر الصورة التي أضفتها على :place.",
            "placephoto_comment.mine",   "\u200f:user علقت على صورتك على :place.",
            "placephoto_comment.user",   "\u200f:user علقت أيضا على صورة :object_user على :place.",
            "placephoto_comment.user.own","\u200f:user علقت أيضا على صورتها على :place.",
            "placereview_comment.mine",  "\u200f:user علقت على نصيحتك على :place.",
            "placereview_biz_response.mine",  "تركت ممثلة :place تعليقا على نصيحتك.",
            "placereview_vote.mine",     "\u200f:user وجدت نصيحتك على :place مفيدة.",

            "user_join.mine",           "\u200f:user انضمت إلى جيران."
    );

    /** Notifications adapter */
    public JsonArrayAdapter adapter;

    /** Click listener shared by the rows and their content views */
    View.OnClickListener listener;

    /** Current result page */
    private int page = 1;
    /**
     * Set by onScroll when the last list item is visible; read and cleared by
     * onScrollStateChanged, which loads the next page only once scrolling stops.
     */
    boolean moreIsNeeded = false;
    /**
     * True from the moment a next-page request is sent until onProgressEnd runs, so only one page
     * request from scrolling is in flight at a time.
     */
    boolean pendingMore = false;

    /** Used to show "No notifications yet" inside list view, if result is empty.  */
    TextView listFooterView = null;

    /**
     * ViewHolder used to push the fields inside the view item. This helps
     * to reduce the use of findViewById(..) ,increase list view scroll speed
     * and fast access on the row JSON fields without additional configuration.<br>
     *
     * avatar : Image user avatar. ( load lazy from the internet )<br>
     * img: Image notification attached image.( load lazy from the internet )<br>
     * content: TextView placed on the notification comment.<br>
     * time: TextView placed with notification time.<br>
     */
    static class ViewHolder {
        /**
         * The four views are looked up once when a row is inflated and reused whenever the adapter
         * recycles that row for another item.
         */
        ImageView avatar;
        ImageView img;
        TextView  content;
        TextView  time;

        /**
         * Copied from the row's JSON in render so the click handlers need not parse it again; -1
         * marks a missing id, and user_id is also set to -1 when the row has no avatar URL.
         */
        int user_id;
        int place_id;
        String img_url;
        String action_type;
        String place_name_ar;
        String place_name_en;
        String object_class;
        int object_id;

        /**
         * The row's JSON object, or null when the item is not an object; onItemClicked reads extra
         * place fields and the subject user id from it.
         */
        JsonObject json;
    }

    /**
     * Order matters here: the listener must exist before any row is rendered, the layout must be
     * set before views are looked up, and the scroll listener and footer are in place before the
     * first page is requested.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // The row or content view that was clicked carries the ViewHolder as its tag, so
                // position and item are not needed and are passed as -1 and null.
                onItemClicked(-1, null, v);
            }
        };


        // setup layout
        setContentView(R.layout.activity_notifications);
        setupToolbar();

        progress = findViewById(R.id.progress);

        ListView listView = (ListView)findViewById(R.id.notifications);

        /* setup list view */
        adapter = new JsonArrayAdapter(this, this, R.layout.notification_row);
        // populateNotifications clears and fills whatever this field holds, so it keeps the
        // adapter returned for this list view.
        adapter = JUtils.attachAdaptedList(this, listView,
                R.layout.notification_row,
                0);


        // The footer is created and added only once per activity instance; its height of 200 is in
        // pixels.
        if (listFooterView == null){
            listFooterView = new TextView(this);
            listFooterView.setBackgroundColor(Color.LTGRAY);
            listFooterView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            listFooterView.setHeight(200);


            listView.addFooterView(listFooterView);
        }

        // Starts blank; populateNotifications shows the "no notifications" text only when the
        // first page comes back empty.
        listFooterView.setText("");

        listView.setOnScrollListener(this);
        fetchNotifications();


        // On recreation from saved state the launching intent is not handled again, so the push
        // notification click is not logged twice for the same launch.
        if (savedInstanceState == null)
            handleIntent(getIntent());
    }

    private void handleIntent(Intent i) {

        // sendEvent is static, so the click on a push notification is logged at most once while
        // the app process lives, even across new instances of this activity.
        if (i.hasExtra("push_notfication") && i.hasExtra ("alert")  && !sendEvent) {
            AnalyticsLogger.log("Notification", "Clicked", i.getStringExtra("alert"));
            sendEvent = true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.common, menu);
        this.setupMenu(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the notification action is handled here; every other menu item goes to the base
        // activity.
        boolean consumed;

        int id = item.getItemId();

        if (id == R.id.action_notification){
            // Refreshing fetches page 1 again, which clears the adapter and shows the newest ones.
            page = 1;
            fetchNotifications();
            consumed = true;
        }else{
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    /**
     * Callback of the API call ( User/getNotifications ), invoked by name.</br>
     *
     * This method fetches , filter and push the new notifications to the list.
     *
     * @param  res_ contains the API JSON results.
     */
    public void populateNotifications(JsonElement res_){
        // Must stay public with this exact name, because fetchNotifications passes the name as a
        // string to the API call.
        App.debug(" !!!!! notifications: " + res_);

        if (res_ == null || !res_.isJsonObject())
            return;

        JsonObject res = res_.getAsJsonObject();

        if (res == null || !res.has("results"))
            return;

        // Updates the unread count from "unread_after", using 0 when the field is absent.
        this.setNotificationCount(JUtils.jsonOptInt(res, "unread_after", 0));

        // populate results to adapter
        JsonArray notif = res.get("results").getAsJsonArray();

        // Page 1 means a first load or a refresh, so earlier rows are removed instead of appended
        // to; later pages only add rows.
        if (page == 1) {
            adapter.clear();

            // The check runs before filtering, so a first page whose results are all unknown types
            // leaves the list empty with a blank footer.
            if (notif == null || notif.size() == 0) {
                listFooterView.setText(R.string.no_notifications);
            }
            else {
                listFooterView.setText("");
            }


        }

        if (notif != null) {
            for (final JsonElement item : notif) {

                // Builds the lookup key class_actiontype.ownership; for example class
                // "placereview", action_type "vote" and ownership "mine" give
                // "placereview_vote.mine".
                final String type = JUtils.jsonOptString(item, "class") + "_" + JUtils.jsonOptString(item, "action_type") + "." + JUtils.jsonOptString(item, "ownership");

                // The filter always uses the English male map, whatever the language or gender, so
                // only types it knows are shown.
                if (NotificationsActivity.textMap.get(type) != null) {
                    adapter.add(item);
                }
            }
        }
    }

    @Override
    public View render(JsonArrayAdapter adapter, JsonElement item, int position, View v, final ViewGroup parent){

        ViewHolder holder;

        // reuse views
        if (v == null) {
            // Inflated without a parent because the ListView attaches the row itself.
            v = adapter.inflater.inflate(R.layout.notification_row, null, false);

            // configure view holder
            holder = new ViewHolder();
            holder.avatar   = (ImageView) v.findViewById(R.id.avatar);
            holder.img      = (ImageView) v.findViewById(R.id.img);

            holder.time     = (TextView) v.findViewById(R.id.time);
            holder.content  = (TextView) v.findViewById(R.id.content);
            holder.content.setFocusable(false);
            holder.content.setFocusableInTouchMode(false);

            holder.content.setMovementMethod(LinkMovementMethod.getInstance());

            v.setTag(holder);
        }
        else {
            // A recycled row already holds its ViewHolder from when it was inflated.
            holder = (ViewHolder) v.getTag();
        }



        App.debug("json: " + item);


        // setup new values
        holder.object_class = JUtils.jsonOptString(item, "class");

        // Clearing both images first stops a recycled row from showing the previous item's
        // pictures while the new ones load.
        holder.img.setImageResource(android.R.color.transparent);
        holder.avatar.setImageResource(android.R.color.transparent);

        holder.img_url  = JUtils.jsonOptString(item, "object_img_url");
        Glide.with(App.context)
                .load(holder.img_url)
                .dontAnimate()
                .into(holder.img);

        holder.user_id  = JUtils.jsonOptInt(item, "subject_user_id", -1);
        holder.place_id = JUtils.jsonOptInt(item, "place_id", -1);
        holder.object_id = JUtils.jsonOptInt(item, "object_id", -1);
        holder.action_type = JUtils.jsonOptString(item, "action_type");
        holder.place_name_ar =  JUtils.jsonOptString(item, "place_name_ar");
        holder.place_name_en =  JUtils.jsonOptString(item, "place_name_en");

        // onAvatarClicked reads the holder back from the avatar's tag.
        holder.avatar.setTag(holder);

        if (item != null && item.isJsonObject())
            holder.json = item.getAsJsonObject();

        else
            holder.json = null;


        final String user_img = JUtils.jsonOptString(item, "subject_user_img_url");

        if (user_img != null && user_img.length() != 0) {
            // A final copy of the holder so the anonymous Glide target can reach its avatar view.
            final ViewHolder avatarHolder = holder;

            Glide.with(App.context)
                    .load(JUtils.jsonOptString(item, "subject_user_img_url"))
                    .asBitmap()
                    .centerCrop()
                    .dontAnimate()
                    .into(new BitmapImageViewTarget(holder.avatar) {
                        // Replaces the default bitmap handling so the centre-cropped avatar is
                        // drawn as a circle.
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(NotificationsActivity.this.getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            avatarHolder.avatar.setImageDrawable(circularBitmapDrawable);
                        }

                    });


            holder.avatar.setVisibility(View.VISIBLE);
        } else {
            // Without an avatar the row has no user to open from the avatar, so user_id is cleared
            // and onAvatarClicked will do nothing for this row.
            holder.user_id = -1;
            holder.avatar.setVisibility(View.GONE);
        }

        // content
        holder.content.setText(JUtils.htmlSpan(this.renderText(item)));

        // view color is according to read state
        v.setBackgroundColor(
                JUtils.jsonOptInt(item, "is_read", 0) == 0? Color.WHITE : 0xFFEDFFF3);

        // time
        holder.time.setText(JUtils.fuzzyTime(JUtils.jsonOptInt(item, "created_at", -1)));

        // save holder in the content view and attach listener
        holder.content.setTag(holder);

        // Both the row and its text get the listener because the text view takes its own clicks;
        // each carries the same holder as its tag.
        v.setOnClickListener(listener);
        holder.content.setOnClickListener(listener);


        return v;
    }

    /**
     * Returns HTML for the row: the template for the item's type, with :user, :object_user and
     * :place filled in, chosen by app language and the subject user's gender.
     */
    public String renderText(final JsonElement item) {
        HashMap<String, String> map;

        final String type = JUtils.jsonOptString(item, "class") + "_" + JUtils.jsonOptString(item, "action_type") + "." + JUtils.jsonOptString(item, "ownership");
        App.debug("type::" + type);

        // Only "ar" selects the Arabic maps; any other language uses English. A missing gender
        // defaults to "m", so only "f" selects a female map.
        if ("ar".equals(App.lang)) {
            if ("f".equals(JUtils.jsonOptString(item, "subject_user_gender", "m"))) {
                map = NotificationsActivity.textMapFemaleAr;
            }
            else {
                map = NotificationsActivity.textMapAr;
            }
        }
        else {
            if ("f".equals(JUtils.jsonOptString(item, "subject_user_gender", "m"))) {
                map = NotificationsActivity.textMapFemale;
            }
            else {
                map = NotificationsActivity.textMap;
            }
        }


        // The female maps are copies of the male maps with some entries replaced, so they hold
        // every key of the matching male map.
        String text = map.get(type);

        // prepare text with resolved parameters
        if (text != null) {
            text = JUtils.template(text,
                    JUtils.hashMapBuilder(null,
                            // user
                            "user",
                            "<a href=\"jeeran://user?id=" + htmlEncode(JUtils.jsonOptString(item, "subject_user_id")) + "\">" + htmlEncode(JUtils.jsonOptString(item, "subject_user_name")) + "</a>",
                            // object user, linked only when the id is known
                            "object_user",

                            (JUtils.jsonOptInt(item, "object_user_id", 0) <= 0) ? htmlEncode(JUtils.jsonOptString(item, "object_user_name")) : "<a href=\"jeeran://user?id=" + htmlEncode(JUtils.jsonOptString(item, "object_user_id")) + "\">" + htmlEncode(JUtils.jsonOptString(item, "object_user_name")) + "</a>",

                            // place
                            "place",
                            htmlEncode(JUtils.jsonLocalOptString(item, "place_name"))));


        }

        // unknown types fall back to the type key itself
        return text != null ? text : type;
    }

    /**
     * Keeps null as null instead of passing it to TextUtils.htmlEncode.
     */
    private static String htmlEncode(String s) {
        return s == null ? null : TextUtils.htmlEncode(s);
    }

    @Override
    public void onItemClicked(int pos, JsonElement item, View view) {
        // The view is the row or its text view, both tagged with the row's ViewHolder in render;
        // with no tag nothing happens.
        ViewHolder holder = (ViewHolder)view.getTag();

        if (holder != null) {
            AnalyticsLogger.log("In App Notification", "Clicked", holder.content.getText().toString());

            // Checked first, so every notification about a user, such as a follow or a join, opens
            // that user's profile.
            if ("user".equals(holder.object_class)) {
                Intent intent = new Intent(this, ProfileActivity.class);
                // the row's user, also when render cleared holder.user_id for a missing avatar
                intent.putExtra("user_id", JUtils.jsonOptInt(holder.json, "subject_user_id", holder.user_id));
                startActivity(intent);
            }
            else if ("reject".equals(holder.action_type)) {
                // let rejected items silent
            }
            else {
                // The place is built and stored in App.lastPlace before any activity starts; a
                // class not listed below still stores it but opens nothing.
                final PlaceModel place = new PlaceModel();
                App.lastPlace   = place;
                place.id        = holder.place_id;
                place.logo      = holder.img_url;
                place.name_ar   = holder.place_name_ar;
                place.name_en   = holder.place_name_en;

                place.class_ar      = JUtils.jsonOptString(holder.json, "place_class_ar");
                place.class_en      = JUtils.jsonOptString(holder.json, "place_class_en");
                place.region_ar     = JUtils.jsonOptString(holder.json, "place_region_ar");
                place.region_en     = JUtils.jsonOptString(holder.json, "place_region_en");
                // A missing "place_rating", or a row that was not a JSON object, gives 0.
                place.rating        = Double.parseDouble(JUtils.jsonOptString(holder.json, "place_rating", "0"));
                place.stat_reviews  = JUtils.jsonOptInt(holder.json, "place_stat_reviews", 0);
                place.stat_hearts   = JUtils.jsonOptInt(holder.json, "place_stat_hearts", 0);


                Intent intent;
                // Checked before the class tests, so an ask-to-review notification opens the
                // review form for the place instead of the place page.
                if ("ask_to_review".equals(holder.action_type)) {
                    intent = new Intent(App.app, AddReviewActivity.class);
                    intent.putExtra("place_id", holder.place_id);
                    startActivity(intent);
                }
                else if ("place".equals(holder.object_class)) {
                    intent = new Intent(App.app, PlaceActivity.class);
                    intent.putExtra("id", holder.place_id);
                    startActivity(intent);
                }
                else if ("placereview".equals(holder.object_class)) {
                    intent = new Intent(App.app, ReviewActivity.class);
                    // For reviews object_id is the review id, while place_id is not passed.
                    intent.putExtra("review_id", holder.object_id);
                    startActivity(intent);
                }
                else if ("placephoto".equals(holder.object_class)) {
                    intent = new Intent(App.app, PhotosActivity.class);
                    intent.putExtra("place_id", holder.place_id);
                    intent.putExtra("photo_id", holder.object_id);
                    startActivity(intent);
                }
            }
        }
    }

    public void onAvatarClicked(View view){
        ViewHolder holder = (ViewHolder)view.getTag();

        // user_id is -1 when the row had no avatar URL or no subject_user_id, so those rows never
        // open a profile here.
        if  (holder.user_id > 0) {
            AnalyticsLogger.log("In App Notification", "OpenUserProfile", holder.content.getText().toString());
            Intent intent = new Intent(this, ProfileActivity.class);
            intent.putExtra("user_id", holder.user_id);
            startActivity(intent);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // True when the last visible position reaches the end; for example first 5 plus 6 visible
        // equals a total of 11.
        boolean loadMore = totalItemCount == firstVisibleItem + visibleItemCount;

        // totalItemCount includes the footer view, so more than 2 means at least two notification
        // rows are in the list.
        if (loadMore && totalItemCount > 2) {
            this.moreIsNeeded = true;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        // Waits for the list to stop scrolling, so a fling past the end sends a single request
        // instead of one per scroll event.
        if (scrollState == SCROLL_STATE_IDLE && this.moreIsNeeded && !this.pendingMore) {
            this.pendingMore = true;
            this.moreIsNeeded = false;

            // The page advances before the call, and populateNotifications appends because the
            // page is no longer 1.
            page ++;

            fetchNotifications();
        }
    }

    public void fetchNotifications(){
        // The page goes as a string parameter, and the result is delivered to
        // populateNotifications by name.
        App.api.call("User/getNotifications", JUtils.hashMapBuilder(null,
                "page", String.valueOf(page)
        ), this, "populateNotifications");
    }

    @Override
    public void onProgressEnd(String method) {
        // Cleared before the base class runs, so the next scroll to the end can ask for another
        // page once this call has ended.
        this.pendingMore = false;
        super.onProgressEnd(method);
    }

    @Override
    protected String getScreenName() {
        // Fixed screen name that this activity reports to its base class.
        return "Notifications Screen";
    }
}
