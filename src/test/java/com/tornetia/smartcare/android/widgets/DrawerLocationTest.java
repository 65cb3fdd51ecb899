package com.tornetia.smartcare.android.widgets;

import static com.tornetia.smartcare.android.support.AppDriver.texts;
import static com.tornetia.smartcare.android.support.AppDriver.waitUntil;
import static com.tornetia.smartcare.android.support.AppDriver.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.tornetia.smartcare.android.drawerwidgets.DrawerMenuHelper;
import com.tornetia.smartcare.android.drawerwidgets.DrawerTouchMapHelper;
import com.tornetia.smartcare.android.example.DrawerExample;
import com.tornetia.smartcare.android.support.AppDriver;
import com.tornetia.smartcare.android.t3.T3Intent;
import com.tornetia.smartcare.android.t3.helpers.LocationHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DrawerLocationTest {

    /** Next to the Hicksville store. */
    private static final double LAT = 40.768, LNG = -73.525;

    @Before
    @After
    public void freshStatics() {
        ReflectionHelpers.setStaticField(LocationHelper.class, "gpsLocation", null);
        ReflectionHelpers.setStaticField(LocationHelper.class, "networkLocation", null);
        ReflectionHelpers.setStaticField(DrawerTouchMapHelper.class, "touchMap", null);
    }

    /** Redraws the window every 16 ms until the drawer has slid open or shut. */
    private static void slide(Activity screen, boolean open) {
        View decor = screen.getWindow().getDecorView();
        int width = decor.getWidth(), height = decor.getHeight();
        Canvas canvas = new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 100 && drawerOpen(screen) != open; frame++) {
            decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, width, height);
            decor.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertEquals("drawer open", open, drawerOpen(screen));
    }

    private static boolean drawerOpen(Activity screen) {
        return ReflectionHelpers.<DrawerMenuHelper>getField(screen, "menuHelper").isDrawerOpen();
    }

    /** Opens the drawer with the header's menu button and taps the row showing this text. */
    private static void chooseInDrawer(Activity screen, String row) {
        ((View) ReflectionHelpers.getField(screen, "menuButton")).performClick();
        slide(screen, true);
        View shown = withText(screen, row);
        ListView drawer = (ListView) shown.getParent().getParent();
        int position = drawer.getPositionForView(shown);
        drawer.performItemClick(shown, position, drawer.getItemIdAtPosition(position));
        assertTrue(screen.isFinishing());
        slide(screen, false);
    }

    /** Hands the finished screen's result to the caller as the system would, and builds what it launches. */
    private static <T extends Activity> T handBack(Activity screen, DrawerExample.Caller caller) {
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        ReflectionHelpers.callInstanceMethod(caller, "onActivityResult",
                ClassParameter.from(int.class, T3Intent.REQUEST_CODE),
                ClassParameter.from(int.class, shadowOf(screen).getResultCode()),
                ClassParameter.from(Intent.class, shadowOf(screen).getResultIntent()));
        return AppDriver.follow(caller);
    }

    private static List<String> storesNear(double lat, double lng) throws Exception {
        List<String> names = new ArrayList<>();
        try (InputStream in = new URL(String.format("%s/locations?lat=%f&lng=%f", StubServer.BASE_URL, lat, lng)).openStream()) {
            for (JsonElement e : JsonParser.parseString(new String(in.readAllBytes(), "UTF-8"))
                    .getAsJsonObject().getAsJsonArray("Locations")) {
                names.add(e.getAsJsonObject().get("Name").getAsString());
            }
        }
        return names;
    }

    @Test
    public void findAStoreFromTheDrawerPinsListsAndDetailsStoresAndHandsDrawerChoicesBack() throws Exception {
        StubServer server = AppDriver.server();
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LNG);
        fix.setTime(System.currentTimeMillis());
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(gps).simulateLocation(fix);

        DrawerExample.Caller caller = DrawerExample.start("jsmith", "Welcome1");
        Activity first = DrawerExample.firstScreen(caller);
        chooseInDrawer(first, "Find a store");
        DrawerLocationActivity locator = handBack(first, caller);
        assertTrue(texts(locator).contains("Find a Store"));

        waitUntil("the pins", () -> locator.getMap().getMarkers().size() > 1);
        List<String> pins = new ArrayList<>();
        for (Marker marker : locator.getMap().getMarkers()) {
            pins.add(marker.getTitle());
        }
        List<String> stores = storesNear(LAT, LNG);
        assertEquals("Hicksville Store", stores.get(0));
        assertEquals("Current location", pins.get(0));
        assertEquals(new LatLng(LAT, LNG), locator.getMap().getMarkers().get(0).getPosition());
        assertTrue("asked around the fix", server.requests().stream().anyMatch(r -> r.get("Path").getAsString().equals("/locations")
                && r.get("Query").getAsString().equals(String.format("lat=%f&lng=%f", LAT, LNG))));
        assertEquals(stores, pins.subList(1, pins.size()));

        withText(locator, "List").performClick();
        DrawerLocationListActivity list = AppDriver.follow(locator);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(stores.size(), list.getListView().getCount());
        assertTrue(texts(list).containsAll(List.of("Find a Store", "Map", stores.get(0), "358 N Broadway, Hicksville, NY 11801")));
        ((View) withText(list, stores.get(0)).getParent()).performClick();
        DrawerLocationDetailActivity detail = AppDriver.follow(list);
        String page = shadowOf(AppDriver.webView(detail)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<h2>Hicksville Store</h2>") && page.contains("Mon-Sat 9am-8pm"));
        withText(detail, "DIRECTIONS TO HERE").performClick();
        assertEquals("http://maps.google.com/maps?saddr=40.768,-73.525&daddr=358+N+Broadway%2C+Hicksville%2C+NY+11801",
                shadowOf(detail).getNextStartedActivity().getDataString());

        Marker hicksville = locator.getMap().getMarkers().get(1);
        assertNotNull("the pin's bubble", locator.getMap().clickMarker(hicksville));
        locator.getMap().clickInfoWindow(hicksville);
        DrawerLocationDetailActivity fromPin = AppDriver.follow(locator);
        assertTrue(shadowOf(AppDriver.webView(fromPin)).getLastLoadDataWithBaseURL().data.contains("<h2>Hicksville Store</h2>"));

        chooseInDrawer(locator, "My account");
        DrawerBrowserActivity account = handBack(locator, caller);
        assertEquals(StubServer.BASE_URL + "/pages/account", shadowOf(AppDriver.webView(account)).getLastLoadedUrl());
    }
}
