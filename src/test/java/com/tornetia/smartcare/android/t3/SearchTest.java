/*
 * Drives the menu's search: typed and spoken questions, the no-results fallback, and the search
 * history screen, against the stub server. setUp signs in and opens the menu, and each test works
 * on that menu field; searchChooseAndComeBack replaces it after returning from the browser. Every
 * search sent is read back through the server's recorded requests to /t3/simple, in the order they
 * were sent.
 */
package com.tornetia.smartcare.android.t3;

import static com.tornetia.smartcare.android.support.AppDriver.findText;
import static com.tornetia.smartcare.android.support.AppDriver.launchFromMenu;
import static com.tornetia.smartcare.android.support.AppDriver.menuTexts;
import static com.tornetia.smartcare.android.support.AppDriver.openMenu;
import static com.tornetia.smartcare.android.support.AppDriver.tapMenuItem;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tornetia.smartcare.android.optimum.MainActivity;
import com.tornetia.smartcare.android.support.AppDriver;
import com.tornetia.smartcare.android.widgets.BrowserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Heading the menu bar shows above search results.
     */
    private static final String DID_YOU_MEAN = "Here's what we think you'd like to do";

    private StubServer server;
    private MainActivity main;
    private MenuActivity menu;

    @Before
    public void setUp() {
        server = AppDriver.server();
        main = AppDriver.signIn("jsmith", "Welcome1");
        menu = openMenu(main);
    }

    @Test
    public void typedQuestionOffersMatchesWhoseChoiceCarriesItsQueryValues() {
        // The amount in the question reaches the bill-pay page as amount=50.
        ask("pay my bill $50");
        assertEquals("Pay my bill", menuTexts(menu).get(0));

        BrowserActivity browser = choose("Pay my bill");
        assertEquals(StubServer.BASE_URL + "/pages/bill-pay?account=100001&amount=50",
                shadowOf(AppDriver.webView(browser)).getLastLoadedUrl());
        // Choosing a result posts an event that carries the original phrase.
        AppDriver.waitUntil("the Action event with the phrase", () -> server.events().stream()
                .anyMatch(e -> e.getAsJsonObject("T3").get("Phrase").getAsString().equals("pay my bill $50")));
        // The query form-encodes the phrase, so "$" becomes %24 and spaces become +, and it marks
        // the input as typed text.
        assertEquals("text=pay+my+bill+%2450&inputtype=text", searches().get(0));
    }

    @Test
    public void noMatchOffersTheNoResultsItemsAndTheBarGoesHome() {
        ask("xyzzy plugh");
        assertNotNull(findText(menu.findViewById(menu.MENUBAR_ID), "No matches found. You might try:"));
        // With no matches, the menu offers two fixed fallback items.
        assertEquals(asList("Call customer service", "Find a store"), menuTexts(menu));

        // Tapping the bar leaves the results, and the home menu, headed by Billing, returns.
        menu.findViewById(menu.MENUBAR_ID).performClick();
        assertEquals("Billing", menuTexts(menu).get(0));
    }

    @Test
    public void speakingSearchesTheSameWayWhereARecognizerExists() {
        View talk = menu.findViewById(menu.TALK_ID);
        // With no activity able to take the recognize-speech intent, the tap only shows an alert.
        talk.performClick();
        assertTrue(AppDriver.alertText().contains("This device does not support speech recognition."));

        // Registers a recognizer activity for the intent so that the second tap can start it.
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "com.example.voice";
        recognizer.activityInfo.name = "com.example.voice.Recognizer";
        Intent listen = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        shadowOf(menu.getPackageManager()).addResolveInfoForIntent(listen, recognizer);
        talk.performClick();
        Intent asked = shadowOf(menu).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());

        ArrayList<String> heard = new ArrayList<>(asList("check for outages near 11801", "chuck four outages"));
        // Only the first heard phrase is used: it fills the field and is searched with
        // inputtype=speech.
        shadowOf(menu).receiveResult(asked, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        AppDriver.waitUntil("the results", () -> findText(menu.findViewById(menu.MENUBAR_ID), DID_YOU_MEAN) != null);
        assertEquals("Check for outages", menuTexts(menu).get(0));
        assertEquals("check for outages near 11801", typed().getText().toString());
        assertEquals("text=check+for+outages+near+11801&inputtype=speech", searches().get(0));
    }

    @Test
    public void historyKeepsChosenResultsNewestFirstSearchesThemAgainAndClears() {
        // Each search is chosen and then left, so it lands in the history.
        searchChooseAndComeBack("pay my bill", "Pay my bill");
        searchChooseAndComeBack("check for outages", "Check for outages");

        HistoryActivity history = openHistory();
        // Newest first, with each question shown in quotes.
        assertEquals(asList("\"check for outages\"", "\"pay my bill\""), questions(history));
        // Tapping the older entry puts its question in the field and searches again, the third
        // request.
        row(history, 1).performClick();
        AppDriver.returnResult(history, menu);
        AppDriver.waitUntil("the search again", () -> searches().size() == 3);
        assertEquals("pay my bill", typed().getText().toString());
        AppDriver.waitUntil("the results", () -> findText(menu.findViewById(menu.MENUBAR_ID), DID_YOU_MEAN) != null);

        history = openHistory();
        // A long press searches again, the fourth request, but leaves the field empty.
        row(history, 0).performLongClick();
        AppDriver.returnResult(history, menu);
        AppDriver.waitUntil("the search again", () -> searches().size() == 4);
        assertTrue(searches().get(3).startsWith("text=check+for+outages"));
        assertEquals("the field is cleared", "", typed().getText().toString());

        history = openHistory();
        // Clear empties the list at once, and it stays empty when the screen is opened again.
        findText(history.getWindow().getDecorView(), "Clear").performClick();
        assertEquals(0, questions(history).size());
        history.finish();
        assertEquals(0, questions(openHistory()).size());
    }

    /** Types the question and presses Enter; waits for the results. */
    private void ask(String question) {
        EditText field = typed();
        field.setText(question);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // The bar must be on screen first; then either the results heading or the no-matches text
        // ends the wait.
        AppDriver.waitUntil("the results of " + question, () -> !AppDriver.shown(menu.findViewById(menu.MENUBAR_ID)) ? false
                : findText(menu.findViewById(menu.MENUBAR_ID), DID_YOU_MEAN) != null
                || findText(menu.findViewById(menu.MENUBAR_ID), "No matches found. You might try:") != null);
    }

    /** Picks a result and follows the launched browser. */
    private BrowserActivity choose(String text) {
        tapMenuItem(menu, text);
        return launchFromMenu(menu, main);
    }

    private void searchChooseAndComeBack(String question, String text) {
        ask(question);
        BrowserActivity browser = choose(text);
        // Back is pressed in the browser before its result goes to main, and then the menu is
        // opened again.
        browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppDriver.returnResult(browser, main);
        menu = openMenu(main);
    }

    private HistoryActivity openHistory() {
        AppDriver.chooseOption(menu, "Search History");
        HistoryActivity history = AppDriver.follow(menu);
        return history;
    }

    /** The questions the rows show, top to bottom. */
    private static List<String> questions(HistoryActivity history) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < history.getListView().getAdapter().getCount(); i++) {
            texts.add(((TextView) ((ViewGroup) row(history, i)).getChildAt(0)).getText().toString());
        }
        return texts;
    }

    /** The row the list shows at this position. */
    private static View row(HistoryActivity history, int position) {
        ListView list = history.getListView();
        // populateItems makes the list create its rows without a layout pass, so getChildAt finds
        // them.
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    private EditText typed() {
        return menu.findViewById(menu.TYPE_ID);
    }

    private List<String> searches() {
        // Queries of the search requests, oldest first.
        return server.requests().stream().filter(r -> r.get("Path").getAsString().equals("/t3/simple"))
                .map(r -> r.get("Query").getAsString()).collect(Collectors.toList());
    }
}
