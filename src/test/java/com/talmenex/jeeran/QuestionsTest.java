/*
 * Covers asking, reading and answering questions and the list of questions for one tag, with every
 * screen run under Robolectric against the backend. Questions and answers are either posted
 * through the AddQuestionActivity form via ask or created directly with call, then read back with
 * question to check what the server stored. Screens load asynchronously, so each check waits on an
 * adapter count or on text found in the window through shown.
 */
package com.talmenex.jeeran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** Ask a question, read it with its answers, answer it, and the questions of a tag. */
public class QuestionsTest extends BackendTestBase {
    /**
     * Long enough to pass the answer length check, unlike the "Too short" text tried first.
     */
    static final String ANSWER = "Try the place near the old market, it is great.";

    static String shown(Activity a) {
        return text(a.getWindow().getDecorView());
    }

    /**
     * Depth-first search that returns the first Button in child order, or null when the tree has
     * none; ask relies on the submit button being the first Button in the form.
     */
    static Button firstButton(View v) {
        if (v instanceof Button)
            return (Button) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = firstButton(((ViewGroup) v).getChildAt(i));
                if (b != null)
                    return b;
            }
        return null;
    }

    static AddQuestionActivity ask(int city, String subject, String content, int tagPosition) {
        // The city id goes in as an extra; subject, content and tag spinner position are filled in
        // and submit is clicked, so the returned activity may still be validating or posting.
        AddQuestionActivity a = Robolectric.buildActivity(AddQuestionActivity.class,
                new Intent().putExtra("city_id", city)).setup().get();
        ((TextView) a.findViewById(R.id.subject)).setText(subject);
        ((TextView) a.findViewById(R.id.content)).setText(content);
        ((Spinner) a.findViewById(R.id.question_tag_picker)).setSelection(tagPosition);
        firstButton(a.findViewById(android.R.id.content)).performClick();
        return a;
    }

    static JsonObject question(int id) {
        // Returns the question object nested in the getQuestion reply, including its answers
        // array.
        return call("Discussion/getQuestion", "question_id", "" + id).getAsJsonObject().getAsJsonObject("question");
    }

    static int newQuestion(int city, int tag, String subject) {
        // Posts as the current user with generated content and returns the new question's id, read
        // from the reply's type field.
        return call("Discussion/addQuestion", "subject", subject, "places_tag_id", "" + tag, "content",
                "Details of " + subject, "city_id", "" + city).getAsJsonObject().get("type").getAsInt();
    }

    @Test
    public void askAQuestion() {
        signUp("qasker");
        AddQuestionActivity a = ask(11, "Where to eat mansaf?", "Looking for a family place", 2);
        waitFor(a::isFinishing);
        // After a successful post the form finishes and starts the question screen with the new
        // question_id.
        Intent next = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(QuestionActivity.class.getName(), next.getComponent().getClassName());
        JsonObject q = question(next.getIntExtra("question_id", -1));
        assertEquals("Where to eat mansaf?", q.get("subject").getAsString());
        // Spinner position 2 is stored as tag id 6, so spinner order is not tag id order.
        assertEquals(6, q.get("question_tag_id").getAsInt());
        assertEquals(11, q.get("city_id").getAsInt());
    }

    @Test
    public void questionFieldsAreCheckedAndTheGeneralTagIsThePrimaryOne() {
        signUp("qchecker");
        // Three bad submissions follow: a one-letter subject, a one-letter content, and tag
        // position 0; each must show its own message and leave the form open.
        AddQuestionActivity a = ask(1, "W", "Some details", 2);
        waitFor(() -> shown(a).contains(a.getString(R.string.type_question_subject)));
        AddQuestionActivity b = ask(1, "Where?", "S", 2);
        waitFor(() -> shown(b).contains(b.getString(R.string.type_question_content)));
        AddQuestionActivity c = ask(1, "Where?", "Some details", 0);
        waitFor(() -> shown(c).contains(c.getString(R.string.question_prompt)));
        assertFalse(a.isFinishing() || b.isFinishing() || c.isFinishing());

        AddQuestionActivity d = ask(1, "Any advice for a visitor?", "First time in town", 1);
        waitFor(d::isFinishing);
        int id = Shadows.shadowOf(d).getNextStartedActivity().getIntExtra("question_id", -1);
        // Tag position 1 is stored as tag id 105.
        assertEquals(105, question(id).get("question_tag_id").getAsInt());
    }

    @Test
    public void readAndAnswerAQuestion() {
        int asker = signUp("qreadasker");
        int id = newQuestion(1, 15, "Best coffee downtown?");
        call("Discussion/addAnswer", "question_id", "" + id, "content", "The corner cafe by the stairs.");
        signUp("qanswerer");
        QuestionActivity a = Robolectric.buildActivity(QuestionActivity.class,
                new Intent().putExtra("question_id", id)).setup().get();
        // The single answer is the one the asker posted above.
        waitFor(() -> a.adapter.getCount() == 1);
        String s = shown(a);
        assertTrue(s.contains("Best coffee downtown?") && s.contains("Details of Best coffee downtown?")
                && s.contains("qreadasker") && s.contains("Cafes"));
        ListView list = a.findViewById(R.id.comments);
        assertTrue(text(a.adapter.getView(0, null, list)).contains("The corner cafe by the stairs."));

        // The tag label opens that tag's question list, passing the tag id and the title shown on
        // screen.
        a.findViewById(R.id.question_tag).performClick();
        Intent tag = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(TagedQuestionActivity.class.getName(), tag.getComponent().getClassName());
        assertEquals(15, tag.getIntExtra("tag_id", -1));
        assertEquals("Cafes", tag.getStringExtra("question_tag_title"));
        a.findViewById(R.id.name).performClick();
        // The asker's name opens the asker's profile.
        assertEquals(asker, Shadows.shadowOf(a).getNextStartedActivity().getIntExtra("user_id", -1));

        a.findViewById(R.id.add_answer).performClick();
        // A too-short answer is refused with the answer_short message and adds no row.
        ReviewsTest.answerDialog("Too short");
        waitFor(() -> shown(a).contains(a.getString(R.string.answer_short)));
        a.findViewById(R.id.add_answer).performClick();
        ReviewsTest.answerDialog(ANSWER);
        // The accepted answer appears as a second row, and the server then holds both answers.
        waitFor(() -> a.adapter.getCount() == 2);
        assertTrue(text(a.adapter.getView(1, null, list)).contains(ANSWER));
        assertEquals(2, question(id).getAsJsonArray("answers").size());
    }

    @Test
    public void aQuestionIsKeptForAnHour() {
        signUp("qcached");
        int id = newQuestion(1, 17, "Where to buy a rug?");
        QuestionActivity a = Robolectric.buildActivity(QuestionActivity.class,
                new Intent().putExtra("question_id", id)).setup().get();
        waitFor(() -> shown(a).contains("Where to buy a rug?"));
        // The answer is added after the first screen has loaded, so the copy kept from that load
        // has no answers.
        call("Discussion/addAnswer", "question_id", "" + id, "content", "At the old souq, ask for Ali.");
        QuestionActivity b = Robolectric.buildActivity(QuestionActivity.class,
                new Intent().putExtra("question_id", id)).setup().get();
        // The second screen shows the question without waiting, from the kept copy.
        assertTrue(shown(b).contains("Where to buy a rug?"));
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
        // Even a second later the kept copy is still used, so the answer added on the server is
        // not shown.
        assertEquals(0, b.adapter.getCount());
    }

    @Test
    public void questionsOfATagArePagedAndOpen() {
        signUp("qtagger");
        int first = newQuestion(23, 18, "Hotel question 0");
        // Eleven questions with tag 18 in city 23, one more than the ten rows the first page is
        // expected to return.
        for (int i = 1; i < 11; i++)
            newQuestion(23, 18, "Hotel question " + i);
        TagedQuestionActivity a = Robolectric.buildActivity(TagedQuestionActivity.class, new Intent()
                .putExtra("tag_id", 18).putExtra("city_id", 23).putExtra("question_tag_title", "Hotels")).setup().get();
        ListView list = a.findViewById(R.id.questions);
        waitFor(() -> a.adapter.getCount() == 10);
        assertEquals("Hotels", a.getTitle().toString());
        // Reports rows 2 to 9 visible out of 10, which reaches the end, and then the idle state,
        // which fetches the second page.
        a.onScroll(list, 2, 8, 10);
        a.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> a.adapter.getCount() == 11);
        View last = a.adapter.getView(10, null, list);
        // The first question created is the last row, on the second page, so newer questions come
        // first.
        assertTrue(text(last).contains("Hotel question 0"));
        last.findViewById(R.id.subject_card_view).performClick();
        assertEquals(first, Shadows.shadowOf(a).getNextStartedActivity().getIntExtra("question_id", -1));

        a.findViewById(R.id.ask_question_btn).performClick();
        Intent ask = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(AddQuestionActivity.class.getName(), ask.getComponent().getClassName());
        // Asking from the tag screen passes its city id on to the form.
        assertEquals(23, ask.getIntExtra("city_id", -1));
    }

    @Test
    public void aGuestAnswersOnlyAfterLoggingIn() {
        signUp("qguestasker");
        int id = newQuestion(1, 6, "Quiet place to read?");
        // Clearing preferences leaves the screen without a logged-in user, so the answer button
        // first asks for a login choice.
        App.pref.edit().clear().commit();
        QuestionActivity a = Robolectric.buildActivity(QuestionActivity.class,
                new Intent().putExtra("question_id", id)).setup().get();
        waitFor(() -> shown(a).contains("Quiet place to read?"));
        a.findViewById(R.id.add_answer).performClick();
        assertEquals(a.getString(R.string.login_choose), Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        signUp("qguest");
        // postLogin(true) carries on with the answer action, so the answer dialog is filled in
        // without another click.
        App.postLogin(true);
        ReviewsTest.answerDialog(ANSWER);
        waitFor(() -> a.adapter.getCount() == 1);
        assertEquals(1, question(id).getAsJsonArray("answers").size());
    }
}
