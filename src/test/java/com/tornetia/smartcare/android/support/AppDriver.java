/*
 * Drives the app through Robolectric as a user would: it launches from the launcher intent,
 * accepts the terms, types and signs in, and follows each activity start by building the started
 * activity from its own intent. Results travel back by hand through returnResult. waitUntil idles
 * the main looper in real time so that background replies from the StubServer can land. The menu,
 * drawer and view-search helpers find views by walking the window's view tree, so they depend on
 * the layouts the activities inflate.
 */
package com.tornetia.smartcare.android.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.midarix.optimumsupportapp.R;
import com.tornetia.smartcare.android.example.DrawerExample;
import com.tornetia.smartcare.android.optimum.LoginActivity;
import com.tornetia.smartcare.android.optimum.MainActivity;
import com.tornetia.smartcare.android.t3.MenuActivity;
import com.tornetia.smartcare.android.t3.helpers.EulaScrollView;
import com.tornetia.smartcare.android.t3.models.ServiceItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Drives the app as a user does: from the launcher, through the terms and sign-in, following each
 * hand-off to the activity that the app starts, against the stand-in service.
 */
public final class AppDriver {

    private AppDriver() {
    }

    /** The stand-in service, started once, its data reloaded and its state cleared. */
    public static StubServer server() {
        // reset clears what earlier tests recorded, so each test sees only its own sign-ins,
        // registrations and events.
        StubServer server = StubServer.start();
        server.reset();
        return server;
    }

    /** Idles the main looper until the condition holds, letting background work finish. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // A 20-second real-time deadline; each round idles the looper, checks the condition, then
        // sleeps 25 ms so background threads can progress.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Idling first runs whatever background work has posted to the main thread before the
            // condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // An interrupt ends the wait with an unchecked exception instead of going on
                // polling.
                throw new IllegalStateException(e);
            }
        }
        fail("Timed out waiting for " + what);
    }

    /** Starts the manifest's launcher activity as the launcher icon does. */
    public static LoginActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher intent gives the activity the same action and category as a start from the
        // home screen; the cast requires LoginActivity to be the launcher activity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return (LoginActivity) Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
    }

    /** Scrolls the shown terms to the bottom, as reading them does, then taps Accept. */
    public static void acceptTerms(LoginActivity login) {
        Dialog terms = ShadowDialog.getLatestDialog();
        WebView page = terms.findViewById(R.id.terms_text_view);
        // The page-finished callback comes before the scroll, the order in which TermsTest sees
        // Accept become clickable.
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/Eula.html");
        scrollToBottom(login, terms);
        terms.findViewById(R.id.accept_terms_button).performClick();
    }

    /**
     * Scrolls the terms to their end. Robolectric's WebView has no content height, so the scroll
     * view's own report of the scroll, which the activity listens to, is what is sent.
     */
    public static void scrollToBottom(LoginActivity login, Dialog terms) {
        login.onScrollChanged((EulaScrollView) terms.findViewById(R.id.eulascrollView), 0, 0, 0, 0);
    }

    /** Types the ID and password and taps Login; waits for a dialog or a started activity. */
    public static void typeAndLogin(LoginActivity login, String id, String password) {
        // The latest dialog and the queued started intent are recorded and later compared by
        // identity, so a dialog or intent left from an earlier attempt is not taken as this
        // attempt's answer.
        Dialog before = ShadowDialog.getLatestDialog();
        Intent startedBefore = shadowOf(login).peekNextStartedActivity();
        ((EditText) login.findViewById(R.id.username)).setText(id);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        waitUntil("the sign-in answer", () -> {
            Dialog now = ShadowDialog.getLatestDialog();
            // The wait ends when a different dialog is showing or the head of the started-activity
            // queue has changed.
            return (now != before && now != null && now.isShowing())
                    || shadowOf(login).peekNextStartedActivity() != startedBefore;
        });
    }

    /** Builds the activity that the given one started last, with the intent it was started with. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from) {
        // Starts for a result are taken first; the get call removes the intent, so a second follow
        // moves on to the next start.
        Intent next = shadowOf(from).peekNextStartedActivityForResult() != null
                ? shadowOf(from).getNextStartedActivityForResult().intent
                : shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started by " + from.getClass().getSimpleName(), next);
        try {
            Class<? extends Activity> type =
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // The class is loaded from the intent's component name, and setup creates, starts and
            // resumes it with that same intent.
            return (T) Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hands a finished activity's result back to the activity that started it. */
    public static void returnResult(Activity child, Activity parent) {
        // The child's own intent is passed as the request, so the child should be the one that
        // follow built from the parent's start.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
    }

    /** From the launcher through terms and a good sign-in to MainActivity. */
    public static MainActivity signIn(String id, String password) {
        LoginActivity login = launch();
        // The terms dialog shows only on the first start, so acceptTerms runs only when one is
        // showing.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            acceptTerms(login);
        }
        typeAndLogin(login, id, password);
        return follow(login);
    }

    /** The menu that MainActivity started, once its items show. */
    public static MenuActivity openMenu(Activity main) {
        MenuActivity menu = follow(main);
        ListView list = menu.findViewById(android.R.id.list);
        // Menu items load after the activity is built, so this waits until the adapter holds at
        // least one item.
        waitUntil("the menu items", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return menu;
    }

    /** The texts of the menu's items, top to bottom. */
    public static List<String> menuTexts(Activity menu) {
        ListView list = menu.findViewById(android.R.id.list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each item is read as a ServiceItem; the adapter must already be set, as openMenu
            // ensures.
            texts.add(((ServiceItem) list.getAdapter().getItem(i)).Text);
        }
        return texts;
    }

    /** Taps the menu item showing this text, then lets the next level slide in. */
    public static void tapMenuItem(Activity menu, String text) {
        int position = menuTexts(menu).indexOf(text);
        // A missing text fails with the full list of item texts, to show what was on screen.
        if (position < 0) {
            fail("no menu item " + text + " in " + menuTexts(menu));
        }
        shadowOf((ListView) menu.findViewById(android.R.id.list)).performItemClick(position);
        // 300 ms of looper time lets the next menu level slide in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Opens the activity's options menu and picks the item with this title. */
    public static void chooseOption(Activity activity, String title) {
        RoboMenu options = new RoboMenu(activity);
        // The fresh menu is filled by the activity's own onCreateOptionsMenu, so only items the
        // activity creates can be chosen.
        activity.onCreateOptionsMenu(options);
        assertNotNull("no option " + title, options.findMenuItem(title));
        options.findMenuItem(title).click();
    }

    /** The view under root, shown with its parents, whose text is exactly this, or null. */
    public static TextView findText(View root, String text) {
        // A view that is not VISIBLE cuts off its whole subtree, so hidden texts are never
        // matched.
        if (!shown(root)) {
            return null;
        }
        // contentEquals compares the characters alone, so styled text still matches the plain
        // string.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                // Depth first: the first matching child, in child order, wins.
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The activity's web view. */
    public static WebView webView(Activity activity) {
        // Throws IndexOutOfBoundsException when the window holds no WebView.
        return views(activity.getWindow().getDecorView(), WebView.class).get(0);
    }

    /** Hands the finished menu's choice to MainActivity and builds what MainActivity launches. */
    public static <T extends Activity> T launchFromMenu(Activity menu, Activity main) {
        returnResult(menu, main);
        return follow(main);
    }

    /** The button of the latest alert dialog, e.g. AlertDialog.BUTTON_POSITIVE. */
    public static Button alertButton(int which) {
        // The latest dialog must be an AlertDialog, and which is one of its BUTTON_ constants.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which);
    }

    /** Texts of an alert: its title and message as shown. */
    public static String alertText() {
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        // Title and message are joined by a newline, the format in which the tests build their
        // expected strings.
        return shadowOf(alert).getTitle() + "\n" + shadowOf(alert).getMessage();
    }

    /**
     * Checks only the view's own visibility, unlike isShown in texts, which also looks at the
     * parents; null counts as not shown.
     */
    public static boolean shown(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * From MainActivity's menu, taps the items of the given actions in turn (a parent menu, then
     * its child) so the menu finishes with the last one, hands the result back, and follows
     * MainActivity's launch of that action.
     */
    public static <T extends Activity> T openAction(MainActivity main, String... actions) {
        MenuActivity menu = follow(main);
        for (String action : actions) {
            // Each level loads after the previous tap, so the wait is made for every action.
            waitUntil("the menu item " + action, () -> itemAt(menu, action) >= 0);
            int at = itemAt(menu, action);
            // Clicks the first ListView in the window, the same one that itemAt searched.
            views(menu.getWindow().getDecorView(), ListView.class).get(0).performItemClick(null, at, at);
        }
        // The last tap must finish the menu before its result is handed to MainActivity.
        waitUntil("the menu to finish", menu::isFinishing);
        returnResult(menu, main);
        return follow(main);
    }

    /**
     * Starts the widget again as MainActivity launched it, with one action variable changed (null
     * drops it), as a touch map with that constant would.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T relaunch(T widget, String name, String value) {
        // Copies the intent, so the running widget's own intent is left unchanged.
        Intent intent = new Intent(widget.getIntent());
        String key = "com.tornetia.smartcare.android.t3.action_variables";
        java.util.HashMap<String, String> variables =
                new java.util.HashMap<>((java.util.Map<String, String>) intent.getSerializableExtra(key));
        if (value == null) {
            variables.remove(name);
        } else {
            variables.put(name, value);
        }
        intent.putExtra(key, variables);
        // Builds the same activity class again with the edited variables.
        return (T) Robolectric.buildActivity(widget.getClass(), intent).setup().get();
    }

    private static int itemAt(MenuActivity menu, String action) {
        ListView list = views(menu.getWindow().getDecorView(), ListView.class).get(0);
        for (int i = 0; i < list.getCount(); i++) {
            if (action.equals(((ServiceItem) list.getItemAtPosition(i)).Action)) {
                return i;
            }
        }
        // Returns -1 when no row has that action, which keeps openAction waiting.
        return -1;
    }

    /** The views of the given type in the tree, depth first. */
    public static <V extends View> List<V> views(View root, Class<V> type) {
        List<V> found = new ArrayList<>();
        // Pre-order: the root is listed before its children.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(views(group.getChildAt(i), type));
            }
        }
        return found;
    }

    /** The texts a user sees on the activity: every shown TextView (buttons too) of its window. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (TextView view : views(activity.getWindow().getDecorView(), TextView.class)) {
            // isShown also requires every parent to be visible, so texts in hidden containers are
            // left out.
            if (view.isShown()) {
                texts.add(view.getText().toString());
            }
        }
        return texts;
    }

    /** The shown TextView (or Button) with exactly this text, or null. */
    @SuppressWarnings("unchecked")
    public static <V extends TextView> V withText(Activity activity, String text) {
        // The caller picks the view type; a wrong type fails only once the result is used as that
        // type.
        return (V) findText(activity.getWindow().getDecorView(), text);
    }

    /** Taps a drawer screen's menu button, the first image of its header, and lets the drawer slide open. */
    public static void openDrawer(Activity screen) {
        // Taps the first ImageView in the tree, which must be the drawer's menu button.
        views(screen.getWindow().getDecorView(), ImageView.class).get(0).performClick();
        slideDrawer(screen, true);
    }

    /**
     * Draws the window at its own size every 16 ms until the drawer has slid open or shut, as the
     * screen does; Robolectric's DrawerLayout moves only while it is drawn.
     */
    public static void slideDrawer(Activity screen, boolean open) {
        View window = screen.getWindow().getDecorView();
        // The window's current size is reused for every frame.
        int width = window.getWidth(), height = window.getHeight();
        Canvas canvas = new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        // At most 100 frames of 16 ms each, about 1.6 seconds of looper time, before the assertion
        // below reports the drawer in the wrong state.
        for (int frame = 0; frame < 100 && drawerOpen(screen) != open; frame++) {
            // Each frame measures and lays out at the window's exact size, draws, then moves the
            // looper on by 16 ms.
            window.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            window.layout(0, 0, width, height);
            window.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertEquals("drawer open", open, drawerOpen(screen));
    }

    private static boolean drawerOpen(Activity screen) {
        // Reads the start-side drawer of the first DrawerLayout in the tree.
        return views(screen.getWindow().getDecorView(), DrawerLayout.class).get(0).isDrawerOpen(Gravity.START);
    }

    /**
     * Opens the drawer and taps the row showing this text; the screen finishes, its result goes to
     * the example caller, and the activity that the caller starts is built.
     */
    public static <T extends Activity> T chooseInDrawer(DrawerExample.Caller caller, Activity screen, String row) {
        openDrawer(screen);
        TextView shown = withText(screen, row);
        // The row's TextView sits two levels under the drawer's ListView, which getPositionForView
        // then uses to find the row.
        ListView drawer = (ListView) shown.getParent().getParent();
        int position = drawer.getPositionForView(shown);
        drawer.performItemClick(shown, position, position);
        assertTrue(screen.isFinishing());
        // The screen's result is delivered straight to the caller with request code 727272, then
        // the activity that the caller starts is built.
        caller.onActivityResult(727272, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return follow(caller);
    }
}
