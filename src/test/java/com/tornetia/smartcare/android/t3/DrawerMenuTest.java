package com.tornetia.smartcare.android.t3;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.midarix.optimumsupportapp.R;
import com.tornetia.smartcare.android.drawerwidgets.BaseActivity;
import com.tornetia.smartcare.android.example.DrawerExample;
import com.tornetia.smartcare.android.optimum.LoginActivity;
import com.tornetia.smartcare.android.optimum.SmartCareApp;
import com.tornetia.smartcare.android.support.AppDriver;
import com.tornetia.smartcare.android.widgets.DrawerBrowserActivity;
import com.tornetia.smartcare.android.widgets.FeedbackActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** The slide-out drawer mode, driven through the example caller as an app built on it runs it. */
@RunWith(RobolectricTestRunner.class)
public class DrawerMenuTest {

    private StubServer server;
    private DrawerExample.Caller caller;
    private DrawerBrowserActivity first;

    @Before
    public void setUp() {
        server = AppDriver.server();
        caller = DrawerExample.start("jsmith", "Welcome1");
        first = DrawerExample.firstScreen(caller);
    }

    @Test
    public void startsOnTheFirstItemsPageWithTheHeaderAndTheDrawerOfTopLevelItems() {
        assertEquals(StubServer.BASE_URL + "/pages/help-topics?topic=billing",
                shadowOf(AppDriver.webView(first)).getLastLoadedUrl());
        assertTrue(AppDriver.shown(BaseActivity.notificationButton));
        assertEquals(R.drawable.arrow_edited, iconOf(menuButton(first)));

        openDrawer(first);
        assertEquals(R.drawable.img_bubble, iconOf(menuButton(first)));
        List<String> rows = new ArrayList<>(asList(DrawerExample.TITLES));
        rows.add("Logout");
        assertEquals(rows, rowTexts(first));
        assertEquals("the current item is marked active", R.drawable.img_bubble, iconOf(rowIcon(first, 0)));
        assertEquals(R.drawable.customer_support, iconOf(rowIcon(first, 3)));
        assertEquals(R.drawable.arrow_edited, iconOf(rowIcon(first, 5)));
        assertTrue(AppDriver.texts(first).contains("About"));
    }

    @Test
    public void aLeafChosenInTheDrawerIsHandedToTheCallerAndLaunched() {
        DrawerBrowserActivity account = choose(caller, first, "My account");
        assertEquals(StubServer.BASE_URL + "/pages/account",
                shadowOf(AppDriver.webView(account)).getLastLoadedUrl());
        AppDriver.waitUntil("the Action event", () -> server.events().toString().contains("\"Action\":\"Account_Summary\""));

        openDrawer(account);
        account.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle(account);
        assertFalse(account.getDrawerHelper().isDrawerOpen());
        assertFalse(account.isFinishing());

        assertTrue(choose(caller, account, "Send feedback") instanceof FeedbackActivity);
    }

    @Test
    public void logoutFromTheDrawerClearsTheTokenAndShowsTheLoginScreen() {
        openDrawer(first);
        tapRow(first, DrawerExample.TITLES.length);
        assertEquals(1, shadowOf(first).getResultCode());
        caller.onActivityResult(727272, 1, shadowOf(first).getResultIntent());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(caller).getNextStartedActivity().getComponent().getClassName());
        assertNull(((SmartCareApp) caller.getApplication()).getUser_2());
    }

    /** Opens the drawer, taps the row with this text, and follows the caller's launch of it. */
    static <T extends Activity> T choose(DrawerExample.Caller caller, BaseActivity screen, String text) {
        openDrawer(screen);
        tapRow(screen, rowTexts(screen).indexOf(text));
        assertTrue(screen.isFinishing());
        caller.onActivityResult(727272, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return AppDriver.follow(caller);
    }

    /** Taps the header's menu button and lets the drawer slide open. */
    static void openDrawer(BaseActivity screen) {
        menuButton(screen).performClick();
        settle(screen);
        assertTrue(screen.getDrawerHelper().isDrawerOpen());
    }

    /**
     * Draws the window every 16 ms for half a second, as the screen does while the drawer slides;
     * Robolectric's DrawerLayout moves only while it is drawn.
     */
    static void settle(Activity screen) {
        View window = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 32; i++) {
            window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            window.layout(0, 0, 480, 800);
            window.draw(new Canvas(bitmap));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private static ImageView menuButton(Activity screen) {
        return AppDriver.views(screen.getWindow().getDecorView(), ImageView.class).get(0);
    }

    private static ListView drawer(Activity screen) {
        return AppDriver.views(screen.getWindow().getDecorView(), ListView.class).get(0);
    }

    private static List<String> rowTexts(Activity screen) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < drawer(screen).getAdapter().getCount() - 1; i++) {
            texts.add(AppDriver.views(drawer(screen).getChildAt(i), TextView.class).get(0).getText().toString());
        }
        return texts;
    }

    private static ImageView rowIcon(Activity screen, int row) {
        return AppDriver.views(drawer(screen).getChildAt(row), ImageView.class).get(0);
    }

    private static void tapRow(Activity screen, int row) {
        drawer(screen).performItemClick(drawer(screen).getChildAt(row), row, row);
    }

    private static int iconOf(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
