/*
 * Exercises the drawer's store locator and its list and detail screens under Robolectric, with a
 * simulated GPS fix and the stub server's /locations endpoint. Tests start the drawer example,
 * choose "Find a store", wait for the map's markers, and compare them with the stores fetched
 * straight from the stub server by storesNear; then they follow list rows, pins and the directions
 * button. Location and map state kept in LocationHelper and DrawerTouchMapHelper statics outlives
 * a test, so freshStatics clears it around each one. Failure paths must still remove the "Finding
 * stores near you..." overlay, and the query must stay dot-formatted under a German locale.
 */
package com.tornetia.smartcare.android.widgets;

import static com.tornetia.smartcare.android.support.AppDriver.findText;
import static com.tornetia.smartcare.android.support.AppDriver.texts;
import static com.tornetia.smartcare.android.support.AppDriver.waitUntil;
import static com.tornetia.smartcare.android.support.AppDriver.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.tornetia.smartcare.android.drawerwidgets.DrawerTouchMapHelper;
import com.tornetia.smartcare.android.example.DrawerExample;
import com.tornetia.smartcare.android.support.AppDriver;
import com.tornetia.smartcare.android.t3.helpers.LocationHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DrawerLocationTest {

    /** Next to the Hicksville store. */
    private static final double LAT = 40.768, LNG = -73.525;

    /**
     * Runs both before and after, so a test neither sees nor leaves a previous fix or map; the
     * fields are cleared by name through reflection.
     */
    @Before
    @After
    public void freshStatics() {
        ReflectionHelpers.setStaticField(LocationHelper.class, "gpsLocation", null);
        ReflectionHelpers.setStaticField(LocationHelper.class, "networkLocation", null);
        ReflectionHelpers.setStaticField(DrawerTouchMapHelper.class, "touchMap", null);
    }

    /**
     * Sends the same query the activity is expected to send and returns the Name values in the
     * server's order, the expected pin order. String.format uses the default locale, so 40.768
     * becomes 40.768000 here only under a locale that writes a dot.
     */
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

    /** The device's GPS learns the position. */
    private static void fix(double lat, double lng) {
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        // The provider is enabled before the fix is simulated; the fix carries the current time.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(gps).simulateLocation(fix);
    }

    private static boolean waiting(Activity locator) {
        // The search overlay is recognised only by its text.
        return withText(locator, "Finding stores near you...") != null;
    }

    @Test
    public void findAStoreFromTheDrawerPinsListsAndDetailsStoresAndHandsDrawerChoicesBack() throws Exception {
        StubServer server = AppDriver.server();
        fix(LAT, LNG);

        DrawerExample.Caller caller = DrawerExample.start("jsmith", "Welcome1");
        Activity first = DrawerExample.firstScreen(caller);
        DrawerLocationActivity locator = AppDriver.chooseInDrawer(caller, first, "Find a store");
        assertTrue(texts(locator).contains("Find a Store"));

        // More than one marker is needed because the first is always the current-location pin.
        waitUntil("the pins", () -> locator.getMap().getMarkers().size() > 1);
        List<String> pins = new ArrayList<>();
        for (Marker marker : locator.getMap().getMarkers()) {
            pins.add(marker.getTitle());
        }
        List<String> stores = storesNear(LAT, LNG);
        assertEquals("Hicksville Store", stores.get(0));
        assertEquals("Current location", pins.get(0));
        assertEquals(new LatLng(LAT, LNG), locator.getMap().getMarkers().get(0).getPosition());
        // The recorded query must be exactly "lat=40.768000&lng=-73.525000", the fix with six
        // decimals.
        assertTrue("asked around the fix", server.requests().stream().anyMatch(r -> r.get("Path").getAsString().equals("/locations")
                && r.get("Query").getAsString().equals(String.format("lat=%f&lng=%f", LAT, LNG))));
        // Every pin after the current-location one matches the server's stores, in order.
        assertEquals(stores, pins.subList(1, pins.size()));

        withText(locator, "List").performClick();
        DrawerLocationListActivity list = AppDriver.follow(locator);
        // Idling the main looper lets the list's adapter fill in before the rows are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(stores.size(), list.getListView().getCount());
        assertTrue(texts(list).containsAll(List.of("Find a Store", "Map", stores.get(0), "358 N Broadway, Hicksville, NY 11801")));
        ((View) withText(list, stores.get(0)).getParent()).performClick();
        DrawerLocationDetailActivity detail = AppDriver.follow(list);
        String page = shadowOf(AppDriver.webView(detail)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<h2>Hicksville Store</h2>") && page.contains("Mon-Sat 9am-8pm"));
        withText(detail, "DIRECTIONS TO HERE").performClick();
        // saddr is the fix as plain doubles; daddr is the store's address URL-encoded, with spaces
        // as '+' and the comma as %2C.
        assertEquals("http://maps.google.com/maps?saddr=40.768,-73.525&daddr=358+N+Broadway%2C+Hicksville%2C+NY+11801",
                shadowOf(detail).getNextStartedActivity().getDataString());

        // Index 1 is the first store, after the current-location pin.
        Marker hicksville = locator.getMap().getMarkers().get(1);
        assertNotNull("the pin's bubble", locator.getMap().clickMarker(hicksville));
        locator.getMap().clickInfoWindow(hicksville);
        DrawerLocationDetailActivity fromPin = AppDriver.follow(locator);
        assertTrue(shadowOf(AppDriver.webView(fromPin)).getLastLoadDataWithBaseURL().data.contains("<h2>Hicksville Store</h2>"));

        // A drawer choice made from the locator opens other widgets too, here a browser on the
        // account page.
        DrawerBrowserActivity account = AppDriver.chooseInDrawer(caller, locator, "My account");
        assertEquals(StubServer.BASE_URL + "/pages/account", shadowOf(AppDriver.webView(account)).getLastLoadedUrl());
    }

    @Test
    public void failedSearchNoServiceUrlOrNoNetworkStillTakeTheWaitOverlayAway() {
        // With /locations failing, the search still ends and takes the overlay away.
        AppDriver.server().setDown("/locations");
        fix(LAT, LNG);
        DrawerExample.Caller caller = DrawerExample.start("jsmith", "Welcome1");
        DrawerLocationActivity locator = AppDriver.chooseInDrawer(caller, DrawerExample.firstScreen(caller), "Find a store");
        assertTrue(waiting(locator));
        waitUntil("the wait overlay to go", () -> !waiting(locator));

        // Relaunching with serviceUrl removed must raise the service URL alert and still drop the
        // overlay.
        DrawerLocationActivity noUrl = AppDriver.relaunch(locator, "serviceUrl", null);
        assertTrue(waiting(noUrl) && AppDriver.alertText().contains("No service URL has been specified."));
        waitUntil("the wait overlay to go", () -> !waiting(noUrl));
        // With no active network, the next relaunch starts offline.
        shadowOf((ConnectivityManager) locator.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        DrawerLocationActivity offline = AppDriver.relaunch(locator, "title", "Find a Store");
        assertTrue(waiting(offline) && AppDriver.alertText().contains("Your device is not connected to any network."));
        waitUntil("the wait overlay to go", () -> !waiting(offline));
    }

    @Test
    public void storeWithoutAnAddressListsNoneAndIsFoundByItsPointWhereDecimalsTakeAComma() {
        StubServer server = AppDriver.server();
        Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma; the old locale is restored in finally so
        // other tests keep theirs.
        Locale.setDefault(Locale.GERMANY);
        try {
            fix(42.69, -73.84);
            DrawerExample.Caller caller = DrawerExample.start("jsmith", "Welcome1");
            DrawerLocationActivity locator = AppDriver.chooseInDrawer(caller, DrawerExample.firstScreen(caller), "Find a store");
            waitUntil("the pins", () -> locator.getMap().getMarkers().size() > 1);
            // The query must still read lat=42.690000&lng=-73.840000, with dots.
            assertTrue("asked around the fix", server.requests().stream().anyMatch(r -> r.get("Path").getAsString().equals("/locations")
                    && r.get("Query").getAsString().equals("lat=42.690000&lng=-73.840000")));
            withText(locator, "List").performClick();
            DrawerLocationListActivity list = AppDriver.follow(locator);
            shadowOf(Looper.getMainLooper()).idle();
            ListView rows = list.getListView();
            // Scrolling hands the kiosk the Service Center's row.
            View row = rows.getAdapter().getView(1, rows.getChildAt(0), rows);
            assertNotNull(findText(row, "Albany Pickup Kiosk"));
            // The row view recycled from the Service Center must not keep its address when the
            // kiosk has none.
            assertEquals(null, findText(row, "1 Crossgates Mall Rd, Albany, NY 12203"));
            row.performClick();
            DrawerLocationDetailActivity detail = AppDriver.follow(list);
            withText(detail, "DIRECTIONS TO HERE").performClick();
            // With no address, daddr falls back to the store's point with six decimals:
            // 42.700000,-73.820000.
            assertEquals("http://maps.google.com/maps?saddr=42.69,-73.84&daddr=42.700000,-73.820000",
                    shadowOf(detail).getNextStartedActivity().getDataString());
        } finally {
            Locale.setDefault(locale);
        }
    }
}
