/*
 * Shows one question and its answers. The question id from the launching intent selects either a
 * cached JSON response under the key "h_" plus the id, or a "Discussion/getQuestion" call.
 * populateQuestion writes the result into a list header and passes the nested "answers" array to
 * the adapter, and render draws each answer row. Adding an answer runs onAddAnswerClicked, then a
 * login check, then the showAddAnswer dialog, then "Discussion/addAnswer", then onAnswerAdded,
 * which drops the cached response and fetches the question again. The id fields are static, so
 * every instance shares them, and question_id must be set before any cache key is built.
 */
package com.talmenex.jeeran;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.bratedor.objectcache.CacheManager;

import org.jsoup.Jsoup;

public class QuestionActivity extends JActivity implements JsonFragment {
    private ListView listView;
    public JsonArrayAdapter adapter;
    ViewGroup header;

    private int page = 1;
    public static int place_id = -1;
    /**
     * Stays -1 until an intent carrying "question_id" arrives; it forms the cache key and the id
     * sent with each request.
     */
    public static int question_id = -1;
    public static int question_user_id = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_review);
        setupToolbar();

        progress = findViewById(R.id.progress);
        listView = (ListView)findViewById(R.id.comments);

        // The header is added before the adapter is attached because ListView on older platform
        // releases rejects headers added after setAdapter.
        if (header == null) {
            header = (ViewGroup)getLayoutInflater().inflate(R.layout.question_row_activity, listView, false);
            listView.addHeaderView(header);
        }
        adapter = JUtils.attachAdaptedList(this, listView, R.layout.comment_row, 2);

        handleIntent(getIntent());
    }

    /**
     * An intent without "question_id" loads nothing, so the header stays empty. A cache entry that
     * is not a JSON object counts as a miss and the server is asked instead. cachedQuestion is
     * left non-null only when the data came from the cache, which tells populateQuestion not to
     * store it again.
     */
    private void handleIntent(Intent intent) {
        if (intent.hasExtra("question_id")) {
            question_id = intent.getIntExtra("question_id", -1);
            if (cacheManager.exists("h_" + String.valueOf(question_id)) ){
                App.debug("im in stage 1");
                cachedQuestion = (JsonElement) cacheManager.get("h_" + String.valueOf(question_id), JsonElement.class, new TypeToken<JsonElement>() {}.getType());
                if (cachedQuestion != null && cachedQuestion.isJsonObject()) {
                    App.debug("im in stage 1 found object " + cachedQuestion.isJsonObject()); populateQuestion(cachedQuestion);
                }
                else {
                    App.debug("im in stage 1 didn't FIND object");
                    cachedQuestion = null;
                    // The callback is passed by name as the string "populateQuestion", so renaming
                    // that method means changing these strings too.
                    App.api.call("Discussion/getQuestion", JUtils.hashMapBuilder(null, "question_id", String.valueOf(question_id)), null, this, "populateQuestion");
                }
                }
            else {
                App.debug("im in stage 1 didn't exist");
                cachedQuestion = null;
                App.api.call("Discussion/getQuestion", JUtils.hashMapBuilder(null, "question_id", String.valueOf(question_id)), null, this, "populateQuestion");
            }
        }
    }

    private int question_city_id;
    private int question_tag_id;
    Button add_answer;
    String question_tag_title;

    public JsonElement cachedQuestion = null;
    /**
     * Expects an object with a "question" object inside it. A fresh server response, marked by
     * cachedQuestion being null, is cached for one hour; for example, question 42 is stored under
     * "h_42". Header fields are then filled from the question, and its answers replace the list
     * contents.
     */
    public void populateQuestion(JsonElement json) {
        App.debug("got question: " + json.toString());

        JsonObject data = json.getAsJsonObject();
        if (data != null && data.has("question")) {
            if (cachedQuestion == null) {
                App.debug("im in stage 2 adding object");
                cacheManager.put("h_" + String.valueOf(question_id), json, CacheManager.ExpiryTimes.ONE_HOUR.asSeconds(), false);
            }
            final JsonObject question = data.get("question").getAsJsonObject();
            if (question != null) {
                question_user_id = JUtils.jsonOptInt(question, "user_id", -1 );
                question_city_id = JUtils.jsonOptInt(question,"city_id", -1);
                ((ImageView)header.findViewById(R.id.hot_user_img)).setImageResource(android.R.color.transparent);
                TextView question_user = ((TextView)header.findViewById(R.id.name));
                add_answer = ((Button)header.findViewById(R.id.add_answer));
                question_user.setText(JUtils.jsonOptString(question, "user_name"));
                question_user.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(App.app, ProfileActivity.class);
                        intent.putExtra("user_id", JUtils.jsonOptInt(question, "user_id", -1));
                        startActivity(intent);
                    }
                });
                final ImageView user_logo = (ImageView)header.findViewById(R.id.hot_user_img);
                // Falls back to the person drawable when the photo value is null, and the
                // setResource override turns the loaded bitmap into a circular drawable.
                Glide.with(App.context)
                        .load(JUtils.jsonLocalOptString(question, "user_photo"))
                        .asBitmap()
                        .centerCrop()
                        .fallback(R.drawable.person)
                        .dontAnimate()
                        .into(new BitmapImageViewTarget(user_logo) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                RoundedBitmapDrawable circularBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(getResources(), resource);
                                circularBitmapDrawable.setCircular(true);
                                user_logo.setImageDrawable(circularBitmapDrawable);
                            }
                        });
                // Jsoup parsing followed by text() removes HTML tags and decodes entities, so
                // markup in the subject or content appears as plain text.
                String subject = Jsoup.parse(JUtils.jsonOptString(question, "subject")).text();
                String content = Jsoup.parse(JUtils.jsonOptString(question, "content")).text();
                question_tag_id = JUtils.jsonOptInt(question, "question_tag_id", -1);
                ((TextView)header.findViewById(R.id.subject)).setText(subject);
                ((TextView)header.findViewById(R.id.content)).setText(content);
                ((TextView)header.findViewById(R.id.time)).setText(JUtils.fuzzyTime(JUtils.jsonOptInt(question, "created_at", -1)));
                // Only the language "ar" picks the Arabic tag label; every other language uses the
                // English one. The chosen label is also kept so it can be passed to the tag
                // screen.
                if (App.lang.equals("ar")) {
                    ((TextView)header.findViewById(R.id.question_tag)).setText(JUtils.jsonOptString(question, "question_tag_ar"));
                    question_tag_title = JUtils.jsonOptString(question, "question_tag_ar");
                } else {
                    ((TextView)header.findViewById(R.id.question_tag)).setText(JUtils.jsonOptString(question, "question_tag_en"));
                    question_tag_title = JUtils.jsonOptString(question, "question_tag_en");

                }
                header.findViewById(R.id.question_tag).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onTaggedQuestionClicked();
                    }
                });
                // When "answers" is absent, the list keeps whatever it showed before.
                if (question.has("answers")) {
                    JsonArray answers = question.get("answers").getAsJsonArray();
                    if (answers != null) {
                        populateAnswers(answers);
                    }
                }
            }
        }
    }

    /**
     * The tag screen receives DashFragment.city_id, not the question's own city_id.
     */
    public void onTaggedQuestionClicked() {
        Intent intent = new Intent(App.app, TagedQuestionActivity.class);
        intent.putExtra("tag_id", question_tag_id);
        intent.putExtra("city_id", DashFragment.city_id);
        intent.putExtra("question_tag_title", question_tag_title);
        startActivity(intent);
    }

    /**
     * Clearing before adding replaces the rows instead of appending them, so the refetch after a
     * new answer does not duplicate earlier answers.
     */
    public void populateAnswers(JsonArray answers) {
        adapter.clear();
        adapter.addAll(answers.iterator());
    }

    /**
     * Caches one row's subviews. user_id is the row's own author id, which onCommentUserClicked
     * reads back.
     */
    static class ViewHolder {
        TextView user;
        int user_id;
        TextView content;
        TextView time;
        ImageView avatar;
    }

    /**
     * A new row is inflated and its holder set as the tag of both the row and its user TextView. A
     * recycled row gets its holder from its tag. Every bound field is rewritten on each call so
     * that a recycled row never keeps the previous item's values.
     */
    @Override
    public View render(JsonArrayAdapter adapter, JsonElement item, int position, View v, ViewGroup parent) {
        ViewHolder holder;

        if (v == null) {
            v = adapter.inflater.inflate(R.layout.comment_row, null, false);
            holder = new ViewHolder();
            holder.avatar = (ImageView)v.findViewById(R.id.avatar);
            holder.user = (TextView)v.findViewById(R.id.user);
            holder.content = (TextView)v.findViewById(R.id.content);
            holder.time = (TextView)v.findViewById(R.id.time);

            holder.user.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCommentUserClicked(v);
                }
            });
            v.setTag(holder);
            // The click listener receives the user TextView, so the holder must also be reachable
            // from that view's tag.
            holder.user.setTag(holder);
        }
        else {
            holder = (ViewHolder)v.getTag();
        }

        holder.avatar.setImageResource(android.R.color.transparent);
        Glide.with(App.context)
                .load(JUtils.jsonOptString(item, "user_photo"))
                .dontAnimate()
                .into(holder.avatar);

        holder.user.setText(JUtils.jsonOptString(item, "user_name"));
        // A missing id becomes -1, and onCommentUserClicked then ignores the tap.
        holder.user_id = JUtils.jsonOptInt(item, "user_id", -1);
        holder.content.setText(Jsoup.parse(JUtils.jsonOptString(item, "answer")).text());
        holder.time.setText(JUtils.fuzzyTime(JUtils.jsonOptInt(item, "created_at", -1)));

        return v;
    }

    /**
     * Row taps do nothing; only the user name inside a row reacts to clicks.
     */
    @Override
    public void onItemClicked(int pos, JsonElement item, View v) {
    }

    public void onAddAnswerClicked(View v) {
        AnalyticsLogger.log("Ask Jeeran", "Answer", "");
        // "showAddAnswer" is named as a string, so the dialog opens only through the login check.
        App.requireLogin(this, this, "showAddAnswer");
    }

    /**
     * Builds a dialog with a three-line text field whose text the positive button submits.
     */
    public void showAddAnswer() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setIcon(R.drawable.ic_comment_text_grey600_18dp).setTitle(getString(R.string.ask_jeeran_add_answer));

        final EditText txt = new EditText(this);
        txt.setGravity(Gravity.TOP);
        txt.setLines(3);
        txt.setSingleLine(false);

        builder.setView(txt);

        txt.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

        DialogInterface.OnClickListener dialogButtonsListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Both buttons share this listener, but only the positive one acts; cancel just
                // closes the dialog.
                if (id == DialogInterface.BUTTON_POSITIVE) {
                    String content = txt.getText().toString();
                    // Answers shorter than 20 characters are rejected; "Thanks", at 6 characters,
                    // shows the snackbar and sends nothing. The dialog still closes, so the typed
                    // text is lost.
                    if (content.length() < 20){
                        Snackbar.make(listView,R.string.answer_short, Snackbar.LENGTH_SHORT).show();
                    }
                    else {
                        App.debug("submit: " + content);
                        // The answer is sent with the question's own city_id, which
                        // populateQuestion filled in.
                        App.api.call(
                                "Discussion/addAnswer",
                                JUtils.hashMapBuilder(
                                        null,
                                        "question_id", String.valueOf(question_id),
                                        "content", content,
                                        "user_id", String.valueOf(App.getUserId()),
                                        "city_id", String.valueOf(question_city_id)
                                ),
                                QuestionActivity.this,
                                "onAnswerAdded");
                    }
                }
            }
        };

        builder.setPositiveButton(R.string.action_submit, dialogButtonsListener);
        builder.setNegativeButton(R.string.action_cancel, dialogButtonsListener);

        AlertDialog dialog = builder.create();
        // A tap outside the dialog does not close it, so typed text survives stray touches.
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();
    }

    /**
     * On success, the cache entry is removed and cachedQuestion is reset, so the fresh response is
     * fetched and cached again by populateQuestion. On failure, the snackbar action reopens an
     * empty answer dialog.
     */
    public  void onAnswerAdded(JsonElement json) {
        if ("success".equals(json.getAsJsonObject().get("status").getAsString())) {
            if (cacheManager.exists("h_" + String.valueOf(question_id))){
                cacheManager.unset("h_" + String.valueOf(question_id));
            }
            cachedQuestion = null;
            Snackbar.make(listView,R.string.answer_added, Snackbar.LENGTH_SHORT).show();
            App.api.call("Discussion/getQuestion", JUtils.hashMapBuilder(null, "question_id", String.valueOf(question_id)), null, this, "populateQuestion");
        }
        else {
            Snackbar.make(listView, R.string.cant_answer, Snackbar.LENGTH_LONG)
            .setAction(R.string.undo, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAddAnswer();
                }
            }).show();
        }
    }

    public void onCommentUserClicked(View v) {
        ViewHolder holder = (ViewHolder)v.getTag();

        // Rows with no author id, stored as -1, open no profile.
        if (holder != null && holder.user_id > 0) {
            Intent intent = new Intent(App.app, ProfileActivity.class);
            intent.putExtra("user_id", holder.user_id);
            startActivity(intent);
        }
    }

    @Override
    protected String getScreenName() {
        return "Question Screen";
    }
}
