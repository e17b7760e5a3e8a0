package com.talmenex.jeeran;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonElement;

/**
 * Form for asking a question tied to the city id passed in the intent, with subject, content and a
 * tag from a spinner. onDoneClicked checks the fields and posts to Discussion/addQuestion, and
 * onQuestionSubmitted opens the new question or offers a retry that submits again.
 */
public class AddQuestionActivity extends JActivity {
    /**
     * Set from the intent, and -1 when the extra is absent.
     */
    int city_id;
    TextView content;
    TextView subject;
    Spinner tag;
    String[] tags;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent == null || !intent.hasExtra("city_id")) {
            Toast.makeText(getApplicationContext(), "no city_id", Toast.LENGTH_SHORT).show();
            // finish() does not return from onCreate, so the layout and views below are still set
            // up.
            finish();
        }
        if (intent != null) {
            this.city_id = intent.getIntExtra("city_id", -1);
        }
        this.tags = getResources().getStringArray(R.array.question_tag_array);
        setContentView(R.layout.add_question_activity);
        setupToolbar();
        this.progress = findViewById(R.id.progress);
        this.subject = (TextView) findViewById(R.id.subject);
        this.content = (TextView) findViewById(R.id.content);
        this.tag = (Spinner) findViewById(R.id.question_tag_picker);
    }

    public void onDoneClicked(View v) {
        String question = this.subject.getText().toString();
        String question_content = this.content.getText().toString();
        // The fields are checked in order, so only the first problem is shown: an empty subject is
        // reported before short content.
        if (question.length() < 2) {
            Snackbar.make(findViewById(android.R.id.content), R.string.type_question_subject, Snackbar.LENGTH_SHORT).show();
        } else if (question_content.length() < 2) {
            Snackbar.make(findViewById(android.R.id.content), R.string.type_question_content, Snackbar.LENGTH_SHORT).show();
        } else {
            // Item 0 of the spinner is the prompt; any other item id i maps to
            // App.catQuestionIds[i - 1], so item id 2 gives catQuestionIds[1].
            long catIndex = this.tag.getSelectedItemId();
            if (catIndex == 0) {
                Snackbar.make(findViewById(android.R.id.content), R.string.question_prompt, Snackbar.LENGTH_SHORT).show();
                return;
            }
            int catId = App.catQuestionIds[(int) (catIndex - 1)];
            App.debug("cat" + catId);
            setSupportProgressBarIndeterminateVisibility(true);
            // The two calls differ only in the key that carries the tag id.
            if (catId != 105) {
                App.api.call("Discussion/addQuestion", JUtils.hashMapBuilder(null, "subject", question, "places_tag_id", String.valueOf(catId), "content", question_content, "city_id", String.valueOf(this.city_id), "user_id", String.valueOf(App.getUserId())), this, "onQuestionSubmitted");
                return;
            }
            // Category 105 is sent as the primary tag instead of a places tag
            App.api.call("Discussion/addQuestion", JUtils.hashMapBuilder(null, "subject", question, "primary_tag_id", String.valueOf(catId), "content", question_content, "city_id", String.valueOf(this.city_id), "user_id", String.valueOf(App.getUserId())), this, "onQuestionSubmitted");
        }
    }

    public void onQuestionSubmitted(JsonElement json) {
        App.debug(json.toString());
        // The new question's id is read from the "type" field, and -1 is used when it is missing,
        // which counts as failure.
        int question_id = JUtils.jsonOptInt(json, "type", -1);
        if (question_id > 0) {
            AnalyticsLogger.log("Ask Jeeran", "QuestionAdded", "");
            finish();
            // finish() only schedules the close, so the snackbar and the new screen still follow.
            Snackbar.make(findViewById(android.R.id.content), R.string.question_thank_you, Snackbar.LENGTH_SHORT).show();
            Intent intent = new Intent(App.app, QuestionActivity.class);
            intent.putExtra("question_id", question_id);
            startActivity(intent);
            return;
        }
        // The retry re-runs onDoneClicked, which checks the current field values again.
        Snackbar.make(findViewById(android.R.id.content), R.string.question_not_added, Snackbar.LENGTH_LONG).setAction(R.string.snackbar_action, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddQuestionActivity.this.onDoneClicked(null);
            }
        }).show();
    }

    @Override
    protected String getScreenName() {
        return "Add Question Screen";
    }
}
