/*
 * Tests FeedbackActivity's survey under Robolectric. Each question is its own activity started for
 * result, so the test keeps them in chain, adds a new one whenever a button tap starts it, and at
 * the end hands results back down the chain to MainActivity by hand. Answers are given by tapping
 * option texts or typing into the first EditText, and the stub server's recorded submission is
 * flattened by items into name=value strings for comparison. Further tests cover validation
 * alerts, the keyboard's Go action, starting offline, a missing or unknown feedback type, and a
 * failed submission.
 */
package com.tornetia.smartcare.android.widgets;

import static com.tornetia.smartcare.android.support.AppDriver.texts;
import static com.tornetia.smartcare.android.support.AppDriver.waitUntil;
import static com.tornetia.smartcare.android.support.AppDriver.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.tornetia.smartcare.android.optimum.MainActivity;
import com.tornetia.smartcare.android.support.AppDriver;
import com.tornetia.smartcare.android.t3.MenuActivity;
import com.tornetia.smartcare.android.t3.helpers.ActionLauncher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    /**
     * Stub backend; it records every feedback submission.
     */
    private StubServer server;
    private MainActivity main;
    /** The open questions, first to last. */
    private final List<FeedbackActivity> chain = new ArrayList<>();

    @Before
    public void setUp() {
        server = AppDriver.server();
        main = AppDriver.signIn("jsmith", "Welcome1");
    }

    private FeedbackActivity open() {
        // The first question loads from the server, so the test waits until its text shows and
        // "Loading..." is gone.
        FeedbackActivity first = AppDriver.openAction(main, "App_Feedback");
        chain.add(first);
        waitUntil("the first question", () -> withText(first, "How would you rate this app?") != null
                && withText(first, "Loading...") == null);
        return first;
    }

    private FeedbackActivity last() {
        // Every test calls open first, so chain is never empty here.
        return chain.get(chain.size() - 1);
    }

    private void choose(String option) {
        withText(last(), option).performClick();
    }

    private void type(String text) {
        // Always types into the window's first EditText, the question's one text field.
        AppDriver.views(last().getWindow().getDecorView(), EditText.class).get(0).setText(text);
    }

    /** Taps the question's button; follows the next question when one opens. */
    private void next(String label) {
        FeedbackActivity at = last();
        withText(at, label).performClick();
        // A failed check starts nothing, so chain keeps its length; peek leaves the activity
        // queued for follow to take.
        if (shadowOf(at).peekNextStartedActivityForResult() != null) {
            chain.add(AppDriver.follow(at));
        }
    }

    /** Hands each finished question's result back up the chain, then the first one's to MainActivity. */
    private void unwind() {
        // Walks from the last question down to the second, each handing its result to the one
        // before it; i > 0 stops before the first, which has no question above it.
        for (int i = chain.size() - 1; i > 0; i--) {
            assertTrue(chain.get(i).isFinishing());
            AppDriver.returnResult(chain.get(i), chain.get(i - 1));
        }
        assertTrue(chain.get(0).isFinishing());
        // Robolectric keeps one request code per intent filter, and every question's intent has
        // the same one; so the first question's result goes back with MainActivity's own code.
        shadowOf(main).callOnActivityResult(ActionLauncher.NATIVE_LAUNCHER_RESULT_CODE,
                shadowOf(chain.get(0)).getResultCode(), shadowOf(chain.get(0)).getResultIntent());
    }

    /**
     * A multi-select answer appears once per option under the same name, and an item without a
     * Value reads "name=null", e.g. "comments=null".
     */
    private static List<String> items(JsonObject submission) {
        List<String> items = new ArrayList<>();
        submission.getAsJsonObject("Feedback").getAsJsonArray("Items").forEach(e -> items.add(
                e.getAsJsonObject().get("Name").getAsString() + "=" + (!e.getAsJsonObject().has("Value")
                        ? null : e.getAsJsonObject().get("Value").getAsString())));
        return items;
    }

    @Test
    public void surveyAnsweredToTheEndIsSentOnceAndReturnsToTheMenu() {
        FeedbackActivity first = open();
        assertTrue(texts(first).contains("Tell us about the app"));
        // Okay leads to the improvement question, then the callback number, then the closing
        // comments.
        choose("Okay");
        next("Next");
        assertTrue(texts(last()).contains("What should we improve?"));
        type("Faster bill pay");
        next("Next");
        assertTrue(texts(last()).contains("A phone number if we may call you back"));
        type("5165550000");
        next("Next");
        assertTrue(texts(last()).contains("Anything else you would like to tell us?"));
        type("Thanks!");
        next("Send");

        // The last question finishes only once the submission is done.
        waitUntil("the submission", () -> last().isFinishing());
        assertEquals(1, server.feedback().size());
        JsonObject sent = server.feedback().get(0);
        assertEquals("AppFeedback", sent.getAsJsonObject("Feedback").get("FeedbackType").getAsString());
        assertEquals("smartcare-app", sent.getAsJsonObject("Feedback").get("MetadataSource").getAsString());
        assertEquals("100001", sent.getAsJsonObject("T3").get("AccountID").getAsString());
        assertEquals(List.of("rating=Okay", "improve=Faster bill pay", "callback=5165550000", "comments=Thanks!"), items(sent));
        // Only after unwinding does MainActivity start the menu again.
        unwind();
        assertTrue(AppDriver.follow(main) instanceof MenuActivity);
    }

    @Test
    public void eachAnswerLeadsToTheQuestionItsOptionOrItsQuestionNames() {
        open();
        // Great leads instead to the features question, which takes several choices, and from
        // there straight to comments.
        choose("Great");
        next("Next");
        assertTrue(texts(last()).contains("Which features did you use?"));
        choose("Billing");
        choose("Support");
        next("Next");
        assertTrue(texts(last()).contains("Anything else you would like to tell us?"));
        assertEquals("no Home on the last question", null, withText(last(), "Home"));
        // Sending with comments left empty still submits them, with no value.
        next("Send");
        waitUntil("the submission", () -> !server.feedback().isEmpty());
        assertEquals(List.of("rating=Great", "features=Billing", "features=Support", "comments=null"),
                items(server.feedback().get(0)));
    }

    @Test
    public void requiredQuestionsAskForAnAnswerAndKeepNextUsable() {
        FeedbackActivity first = open();
        // Next with no option chosen raises an alert, starts nothing and leaves Next enabled.
        next("Next");
        assertTrue(AppDriver.alertText().contains("Please select an answer to continue."));
        assertTrue(withText(first, "Next").isEnabled());
        assertEquals(1, chain.size());

        choose("Poor");
        next("Next");
        // Text of spaces only counts as no answer.
        type("   ");
        next("Next");
        assertTrue(AppDriver.alertText().contains("Please enter some text to continue."));
        assertTrue(withText(last(), "Next").isEnabled());
        assertEquals(2, chain.size());
        type("Fewer screens");
        next("Next");
        assertTrue(texts(last()).contains("A phone number if we may call you back"));
    }

    @Test
    public void goOnTheKeyboardAtTheLastQuestionChecksAndSendsItsAnswer() {
        // Relaunches the first question's intent as the CallBack survey; the relaunched one
        // becomes last() and the wait below is for its own question.
        chain.add(AppDriver.relaunch(open(), "feedbackType", "CallBack"));
        waitUntil("the question", () -> withText(last(), "Your phone number") != null && withText(last(), "Loading...") == null);
        EditText phone = AppDriver.views(last().getWindow().getDecorView(), EditText.class).get(0);
        // Go on the keyboard checks the answer just as Send does, so an empty field raises the
        // same alert.
        phone.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertTrue(AppDriver.alertText().contains("Please enter some text to continue."));
        phone.setText("5165550000");
        phone.onEditorAction(EditorInfo.IME_ACTION_GO);
        waitUntil("the submission", () -> last().isFinishing());
        assertEquals(List.of("phone=5165550000"), items(server.feedback().get(0)));
    }

    @Test
    public void startedOfflineTheErrorStaysUpWhenTheNetworkComesBack() {
        FeedbackActivity first = open();
        ConnectivityManager connectivity = (ConnectivityManager) first.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be put back after the offline start.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // A fresh activity built from the same intent while offline shows the offline alert at
        // start.
        FeedbackActivity offline = Robolectric.buildActivity(FeedbackActivity.class, first.getIntent()).setup().get();
        assertTrue(AppDriver.alertText().contains("Your device is not connected to any network."));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The connectivity broadcast must not remove the alert; only its negative button finishes
        // the activity.
        offline.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        AppDriver.alertButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(offline.isFinishing());
    }

    @Test
    public void missingConstantUnknownSurveyAndFailedSubmissionAreReported() {
        FeedbackActivity first = open();
        // With no feedback type the activity alerts, and its negative button finishes it.
        FeedbackActivity noType = AppDriver.relaunch(first, "feedbackType", null);
        assertTrue(AppDriver.alertText().contains("No feedback type has been specified."));
        AppDriver.alertButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(noType.isFinishing());

        // Clearing the dialogs lets the next check see only the dialog from the following step.
        ShadowDialog.reset();
        // An unknown survey name gets the connection problem alert from the server's answer.
        AppDriver.relaunch(first, "feedbackType", "NoSuchSurvey");
        waitUntil("the answer", () -> ShadowDialog.getLatestDialog() != null);
        assertTrue(AppDriver.alertText().contains("There was a problem connecting to the SmartCare services."));

        ShadowDialog.reset();
        // The relaunched activities were never added to chain, so these answers go to the first
        // question. The callback number and the comments are left empty and pass, and the failing
        // submission raises the connection alert.
        server.setDown("/reporting/user-feedback");
        choose("Okay");
        next("Next");
        type("Nothing");
        next("Next");
        next("Next");
        next("Send");
        waitUntil("the failure", () -> ShadowDialog.getLatestDialog() != null);
        assertTrue(AppDriver.alertText().contains("There was a problem connecting"));
        // Dismissing the failure alert finishes the last question, so unwinding still reaches the
        // menu.
        AppDriver.alertButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        unwind();
        assertTrue(AppDriver.follow(main) instanceof MenuActivity);
    }
}
