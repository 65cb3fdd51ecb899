/*
 * Drives BrowserActivity under Robolectric against the stub server. Each test signs in, walks the
 * menu to a web page, then plays the page's side by hand: it feeds link taps, page loads and load
 * errors to the WebViewClient, and calls the download listener and the "t3" script bridge, then
 * checks what the activity loads, starts or returns. Results never travel on their own, so a
 * finishing browser's result is passed to MainActivity with AppDriver.returnResult, and the next
 * screen is picked up with follow or openMenu, in that order. open must run for every newly
 * launched browser so that browser, page and the started-activity queue all refer to it.
 */
package com.tornetia.smartcare.android.widgets;

import static com.tornetia.smartcare.android.support.AppDriver.launchFromMenu;
import static com.tornetia.smartcare.android.support.AppDriver.menuTexts;
import static com.tornetia.smartcare.android.support.AppDriver.openMenu;
import static com.tornetia.smartcare.android.support.AppDriver.tapMenuItem;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.tornetia.smartcare.android.optimum.MainActivity;
import com.tornetia.smartcare.android.support.AppDriver;
import com.tornetia.smartcare.android.t3.MenuActivity;
import com.tornetia.smartcare.android.t3.helpers.WidgetHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    /**
     * Stub backend; its recorded events are checked to see what the browser reported.
     */
    private StubServer server;
    private MainActivity main;
    /**
     * Both are replaced by open whenever a new browser is launched, and every helper below reads
     * them.
     */
    private BrowserActivity browser;
    private WebView page;

    /** Signs in and opens View my bill, a web page, from the menu. */
    @Before
    public void setUp() {
        server = AppDriver.server();
        main = AppDriver.signIn("jsmith", "Welcome1");
        MenuActivity menu = openMenu(main);
        tapMenuItem(menu, "Billing");
        tapMenuItem(menu, "View my bill");
        // launchFromMenu hands back the BrowserActivity that the chosen menu item started.
        open(launchFromMenu(menu, main));
    }

    @Test
    public void anActionLinkClosesTheBrowserAndLaunchesThatActionWithItsValues() {
        // An action link must finish the browser at once, before any result is handed back.
        click("t3://action/Outage_Check?q_zip=11801");
        assertTrue(browser.isFinishing());
        // The browser's result goes to MainActivity, which starts the menu again; the menu
        // finishing shows it passed the action on to its launch.
        AppDriver.returnResult(browser, main);
        MenuActivity menu = AppDriver.follow(main);
        AppDriver.waitUntil("the menu hands the action on", menu::isFinishing);

        open(launchFromMenu(menu, main));
        // The action's q_zip value is loaded as the page's zip parameter, followed by a customer
        // value the link did not carry.
        assertEquals(StubServer.BASE_URL + "/pages/outages?zip=11801&customer=demo-customer",
                shadowOf(page).getLastLoadedUrl());
        // The stub server records the raw link as the Value of a "T3 URL" event, which may arrive
        // after the page loads.
        AppDriver.waitUntil("the Action event with the link", () -> server.events().toString()
                .contains("{\"Name\":\"T3 URL\",\"Value\":\"t3://action/Outage_Check?q_zip=11801\"}"));
    }

    @Test
    public void actionLinksAreReadByTheirLastPathSegmentAndWellFormedPairs() {
        // An upper-case scheme and a trailing slash still name Bill_View. The pairs "empty=",
        // "flag" and "a=b=c" are expected to be dropped, and note is percent-decoded to "50%
        // off&more". The month is decoded and then re-encoded with '+' for the space in the loaded
        // URL.
        click("T3://action/Bill_View/?q_month=March+2026&empty=&flag&a=b=c&note=50%25+off%26more");
        AppDriver.returnResult(browser, main);
        MenuActivity menu = AppDriver.follow(main);
        AppDriver.waitUntil("the menu hands the action on", menu::isFinishing);

        open(launchFromMenu(menu, main));
        assertEquals("the value is filled in URL-encoded",
                StubServer.BASE_URL + "/pages/bill?account=100001&month=March+2026", shadowOf(page).getLastLoadedUrl());
        // Reads the values that reached the launched browser through its intent.
        WidgetHelper values = new WidgetHelper(browser.getIntent());
        assertNull(values.getVariableOrConstant("empty"));
        assertNull(values.getVariableOrConstant("flag"));
        assertNull(values.getVariableOrConstant("a"));
        assertEquals("50% off&more", values.getVariableOrConstant("note"));
        assertEquals("My Bill", values.getTitleString());
    }

    @Test
    public void aParentLinkReopensTheMenuAtThatLevelAndCloseReturnsToTheMenu() {
        // A parent link should make the menu open at Support_Menu's level, showing its four items.
        click("t3://parent/Support_Menu");
        AppDriver.returnResult(browser, main);
        MenuActivity menu = openMenu(main);
        assertEquals(asList("Check for outages", "Technical support", "Call customer service", "Support website"),
                menuTexts(menu));

        tapMenuItem(menu, "Check for outages");
        open(launchFromMenu(menu, main));
        // about:close finishes the browser, and the menu reopened afterwards is back at the top
        // level, with Billing first.
        click("about:close");
        assertTrue(browser.isFinishing());
        AppDriver.returnResult(browser, main);
        assertEquals("Billing", menuTexts(openMenu(main)).get(0));
    }

    @Test
    public void theHeaderShowsTitlesFromLinksScriptsAndThePage() {
        // The header stays empty until some title arrives; an about:title: link sets a
        // percent-decoded title.
        assertEquals("", header().getText().toString());
        click("about:title:Your%20Statement");
        assertEquals("Your Statement", header().getText().toString());

        // A title set by the page's script outlasts the first page's title answer but not the
        // second, so a script title lasts for one page only.
        script().setTitle("Set by script");
        // The title is passed JSON-quoted, as evaluateJavascript delivers strings.
        finishLoading("\"My Bill\"");
        assertEquals("the script's title wins for its page", "Set by script", header().getText().toString());
        finishLoading("\"My Bill\"");
        assertEquals("My Bill", header().getText().toString());
    }

    @Test
    public void phoneLinksDialAndWebCommandsOpenSystemScreens() {
        // Each link must start exactly one activity, because assertOpened takes the next started
        // one off the queue and so checks them in order.
        click("tel:5551234");
        assertOpened(Intent.ACTION_DIAL, "tel:5551234");
        click("t3://web-command/call?tel=5550100");
        assertOpened(Intent.ACTION_DIAL, "tel:5550100");
        click("t3://web-command/setting?SettingID=WIFI_SETTINGS");
        // The SettingID value is the settings screen's action name after the "android.settings."
        // prefix.
        assertOpened("android.settings.WIFI_SETTINGS", null);
        click("t3://web-command/calendar?title=Install&beginTime=1000&endTime=2000&eventLocation=Home");
        Intent event = assertOpened(Intent.ACTION_EDIT, null);
        assertEquals("Install", event.getStringExtra("title"));
        assertEquals(2000L, event.getLongExtra("endTime", 0));
        assertEquals("Home", event.getStringExtra("eventLocation"));
        // The body is URL-decoded: '+' becomes a space, %26 becomes '&', %25 becomes '%' and %3D
        // becomes '='.
        click("t3://web-command/messaging?address=5550100&body=Hi+%26+50%25+off%3D");
        assertEquals("Hi & 50% off=", assertOpened(Intent.ACTION_VIEW, null).getStringExtra("sms_body"));
        click("t3://web-command/camera");
        assertOpened(MediaStore.ACTION_IMAGE_CAPTURE, null);
        click("t3://web-command/contacts");
        assertOpened(Intent.ACTION_VIEW, "content://contacts/people/");

        // With no phone radio a tel: link starts nothing and loads the no-telephony page with the
        // number instead.
        TelephonyManager phone = (TelephonyManager) browser.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        shadowOf(browser).clearNextStartedActivities();
        click("tel:5551234");
        assertNull(shadowOf(browser).getNextStartedActivity());
        assertEquals(StubServer.BASE_URL + "/pages/no-telephony?number=5551234", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void pageScriptsSetAppointmentsGoBackAndLog() throws Exception {
        // The second call, setAppointment2, adds a location to the same calendar event.
        script().setAppointment(1000L, 2000L, "Visit", "Technician visit", false);
        Intent event = assertOpened(Intent.ACTION_EDIT, null);
        assertEquals("Technician visit", event.getStringExtra("description"));
        assertEquals(1000L, event.getLongExtra("beginTime", 0));
        script().setAppointment2(1000L, 2000L, "Visit", "Technician visit", false, "Home");
        assertEquals("Home", assertOpened(Intent.ACTION_EDIT, null).getStringExtra("eventLocation"));

        // A second history entry gives goBack a page to return to.
        shadowOf(page).pushEntryToHistory(StubServer.BASE_URL + "/pages/bill-pay");
        DrawerBrowserActivity.TitleManagerScript bridge = script();
        // Script bridge calls arrive off the main thread, so goBack must leave the WebView alone
        // there and post its work to the main looper. The count is 0 before the looper idles and 1
        // after.
        Thread scriptThread = new Thread(bridge::goBack);
        scriptThread.start();
        scriptThread.join();
        assertEquals("the web view is left alone on the page script's thread", 0, shadowOf(page).getGoBackInvocations());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        // Logging from the page must not close the browser.
        script().log("page says hello");
        assertFalse(browser.isFinishing());
    }

    @Test
    public void backGoesBackAPageAndAtTheFirstPageReturnsToTheMenu() {
        String next = StubServer.BASE_URL + "/pages/bill-pay?account=100001";
        click(next);
        assertEquals(next, shadowOf(page).getLastLoadedUrl());
        // Loading a clicked URL does not add it to the shadow's history, so it is pushed here; the
        // two entries let the first back step go back a page.
        shadowOf(page).pushEntryToHistory(next);

        back();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertFalse(browser.isFinishing());
        // At the first page, back finishes the browser instead of going back.
        back();
        assertTrue(browser.isFinishing());
        AppDriver.returnResult(browser, main);
        assertEquals("Billing", menuTexts(openMenu(main)).get(0));
    }

    @Test
    public void aLoadErrorShowsTheWidgetNotFoundPage() throws Exception {
        // Uses the four-argument error callback; the activity must load the raw
        // widget_not_found_template unchanged through loadDataWithBaseURL.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "host not found", "http://nowhere.example/");
        String template = new String(Files.readAllBytes(new File("src/main/res/raw/widget_not_found_template").toPath()),
                StandardCharsets.UTF_8);
        assertEquals(template, shadowOf(page).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void aDownloadIsSavedAndOpenedOrTheUserIsToldNothingCanOpenIt() throws Exception {
        String url = StubServer.BASE_URL + "/pages/support";
        // The test expects the file to be saved as support.pdf, holding the page's content, and
        // opened with a viewer for the PDF type once the download finishes.
        shadowOf(page).getDownloadListener().onDownloadStart(url, "agent", "", "application/pdf", 0);
        AppDriver.waitUntil("the viewer", () -> shadowOf(browser).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(browser).getNextStartedActivity();
        assertEquals("application/pdf", viewer.getType());
        File saved = new File(viewer.getData().getPath());
        assertEquals("support.pdf", saved.getName());
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("Support Center"));

        // With checkActivities on, starting an intent that nothing resolves fails, so the second
        // download must end in the alert instead of a viewer.
        shadowOf(browser.getApplication()).checkActivities(true);
        shadowOf(page).getDownloadListener().onDownloadStart(url, "agent", "", "application/pdf", 0);
        AppDriver.waitUntil("the message", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(AppDriver.alertText().contains("does not have an application to open the downloaded file"));
    }

    /** Takes the launched browser once its first page is in the page history. */
    private void open(BrowserActivity opened) {
        browser = opened;
        page = AppDriver.webView(browser);
        // Records the first loaded page as the only history entry, which back relies on to finish
        // there. Clearing the started activities makes assertOpened see only what the test's own
        // steps start.
        shadowOf(page).pushEntryToHistory(shadowOf(page).getLastLoadedUrl());
        shadowOf(browser).clearNextStartedActivities();
    }

    /** Follows a link in the page, as a tap on it does. */
    private void click(String url) {
        // The return value is ignored; the activity does its work inside the callback.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
    }

    /** The page finishes loading; the page's script answers the title request with this value. */
    private void finishLoading(String htmlTitle) {
        // onPageFinished is where the activity asks the page for its title; when no script was
        // evaluated there is no callback to answer.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        if (shadowOf(page).getLastEvaluatedJavascriptCallback() != null) {
            shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue(htmlTitle);
        }
    }

    private void back() {
        // Only a key-down is sent, and that is what the activity acts on.
        browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private DrawerBrowserActivity.TitleManagerScript script() {
        // The bridge the activity registered on the WebView under the name "t3".
        return (DrawerBrowserActivity.TitleManagerScript) shadowOf(page).getJavascriptInterface("t3");
    }

    /** The header's title text, between the menu and notification buttons. */
    private TextView header() {
        ViewGroup content = browser.findViewById(android.R.id.content);
        // Depends on the layout's order: the first child of the content's first child is the
        // header bar, and index 1 in it is the title.
        ViewGroup headerBar = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        return (TextView) headerBar.getChildAt(1);
    }

    private Intent assertOpened(String action, String data) {
        // Takes the activity off the queue; if nothing was started, reading its action fails.
        Intent opened = shadowOf(browser).getNextStartedActivity();
        assertEquals(action, opened.getAction());
        assertEquals(data, opened.getDataString());
        return opened;
    }
}
