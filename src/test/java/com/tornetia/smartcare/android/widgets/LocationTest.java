/*
 * Drives the store locator end to end under Robolectric. Each test fakes a device position through
 * the shadow LocationManager, signs in and opens the locator from the menu. It then waits for the
 * markers and checks the pins, the list, the detail page and the directions intent against what
 * the stub server answers for the same locations query. setUp clears the static fixes in
 * LocationHelper so every test starts with no known position, and tests simulate their fix before
 * opening the locator. answer() sends the app's last query to the stub server again, so expected
 * store names come from the server rather than from the test.
 */
package com.tornetia.smartcare.android.widgets;

import static com.tornetia.smartcare.android.support.AppDriver.texts;
import static com.tornetia.smartcare.android.support.AppDriver.waitUntil;
import static com.tornetia.smartcare.android.support.AppDriver.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tornetia.smartcare.android.optimum.MainActivity;
import com.tornetia.smartcare.android.support.AppDriver;
import com.tornetia.smartcare.android.t3.MenuActivity;
import com.tornetia.smartcare.android.t3.helpers.LocationHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    /** Next to the Hicksville store; its nearest store is that one. */
    private static final double LAT = 40.768, LNG = -73.525;

    private StubServer server;
    private MainActivity main;

    @Before
    public void setUp() {
        // The stub server whose request log answer() reads and whose event log the Init checks
        // read.
        server = AppDriver.server();
        // A fresh app process has no fixes: LocationHelper keeps them in static fields.
        ReflectionHelpers.setStaticField(LocationHelper.class, "gpsLocation", null);
        ReflectionHelpers.setStaticField(LocationHelper.class, "networkLocation", null);
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The device learns a position from the provider (kept as its last known one too). */
    private static void fix(String provider, double lat, double lng) {
        android.location.Location fix = new android.location.Location(provider);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        // The provider is enabled before the fix is simulated, so the location is handed to
        // listeners and kept as the provider's last known fix.
        shadowOf(locationManager()).setProviderEnabled(provider, true);
        shadowOf(locationManager()).simulateLocation(fix);
        // Idling the main looper delivers the simulated location to listeners on that looper
        // before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** From the sign-in and the menu's "Find a store" to the locator. */
    private LocationActivity openLocator() {
        // Keeps the signed-in MainActivity in main, which the Home and Back test returns the
        // locator's result to.
        main = AppDriver.signIn("jsmith", "Welcome1");
        return AppDriver.openAction(main, "Store_Locator");
    }

    private static List<String> pinNames(LocationActivity locator) {
        List<String> names = new ArrayList<>();
        for (Marker marker : locator.getMap().getMarkers()) {
            names.add(marker.getTitle());
        }
        return names;
    }

    private static boolean waiting(LocationActivity locator) {
        // The overlay is found by its text; withText giving null means it is gone.
        return withText(locator, "Finding stores near you...") != null;
    }

    /** Checks that the last locations request asked around the point; gives the service's answer to it. */
    private JsonObject answer(double lat, double lng) {
        List<JsonObject> asked = new ArrayList<>();
        // Only /locations requests are kept; the log also holds requests to other paths.
        for (JsonObject r : server.requests()) {
            if (r.get("Path").getAsString().equals("/locations")) {
                asked.add(r);
            }
        }
        // The newest query is used, so after Redo search it is the dragged centre's rather than
        // the user's; with no locations request at all, get(-1) throws.
        JsonObject last = asked.get(asked.size() - 1);
        // Locale.US pins %f to six decimals with a dot, e.g. lat=40.768000&lng=-73.525000, even
        // while the German-locale test runs.
        assertEquals(String.format(Locale.US, "lat=%f&lng=%f", lat, lng), last.get("Query").getAsString());
        // The same query is sent to the stub server again, so the expected stores are its answer
        // at that moment, not a list copied into the test.
        try (java.io.InputStream in = new java.net.URL(
                StubServer.BASE_URL + "/locations?" + last.get("Query").getAsString()).openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), "UTF-8")).getAsJsonObject();
        } catch (java.io.IOException e) {
            // A failed read becomes an unchecked exception so the helper needs no throws clause.
            throw new IllegalStateException(e);
        }
    }

    private static List<String> names(JsonObject answer) {
        List<String> names = new ArrayList<>();
        // Names keep the server's order, which the pins and the list are compared against in that
        // order.
        for (JsonElement e : answer.getAsJsonArray("Locations")) {
            names.add(e.getAsJsonObject().get("Name").getAsString());
        }
        return names;
    }

    private static void loaded(LocationActivity locator) {
        // More than one marker means at least one store has been placed besides the user's own
        // marker.
        waitUntil("the pins", () -> locator.getMap().getMarkers().size() > 1);
        // Both conditions are awaited, since pins being present does not by itself show that the
        // overlay has gone.
        waitUntil("the wait overlay to go", () -> !waiting(locator));
    }

    @Test
    public void findStoresPinsTheNearestAndTheUserWithTheCameraOnThePins() {
        fix(LocationManager.GPS_PROVIDER, LAT, LNG);
        LocationActivity locator = openLocator();
        assertTrue(texts(locator).contains("Find a Store"));
        // Checked straight after opening, while the search is still running.
        assertTrue(waiting(locator));

        loaded(locator);
        List<String> expected = names(answer(LAT, LNG));
        assertEquals("Hicksville Store", expected.get(0));
        List<String> pins = pinNames(locator);
        // The user's marker is added first, so the store pins start at index 1 and are compared
        // from there.
        assertEquals("Current location", pins.get(0));
        assertEquals(new LatLng(LAT, LNG), locator.getMap().getMarkers().get(0).getPosition());
        assertEquals(expected, pins.subList(1, pins.size()));

        // Each bound starts at its opposite extreme so the first pin sets all four; the user's
        // marker is left out. The camera must sit at the middle of the pins' box, e.g. pins at
        // latitudes 40.70 and 40.80 give 40.75.
        double s = 90, n = -90, w = 180, e = -180;
        for (Marker pin : locator.getMap().getMarkers().subList(1, pins.size())) {
            s = Math.min(s, pin.getPosition().latitude);
            n = Math.max(n, pin.getPosition().latitude);
            w = Math.min(w, pin.getPosition().longitude);
            e = Math.max(e, pin.getPosition().longitude);
        }
        assertEquals(new LatLng((s + n) / 2, (w + e) / 2), locator.getMap().getCameraPosition().target);
        assertNotNull(withText(locator, "List"));
        assertEquals(null, withText(locator, "Redo search in this area"));
        // The Init event reaches the server log asynchronously, hence the wait.
        waitUntil("the Init event", () -> server.events().toString().contains("\"EventID\":\"Init\""));

        // The locator is relaunched with s_sessionId given as null, and it must still log Init,
        // making two Init events in all.
        AppDriver.relaunch(locator, "s_sessionId", null);
        waitUntil("an Init event without a session id given", () -> server.events().stream()
                .filter(event -> event.toString().contains("\"EventID\":\"Init\"")).count() == 2);
    }

    @Test
    public void noStoreInReachShowsTheActionsText() {
        // A point far from every stub store, so the answer lists none.
        fix(LocationManager.GPS_PROVIDER, 41.88, -87.63);
        LocationActivity locator = openLocator();
        waitUntil("the answer", () -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        assertTrue(AppDriver.alertText().contains("No stores were found near you."));
        // Only the user's marker is placed, and no List button is offered when there is nothing to
        // list.
        assertEquals(List.of("Current location"), pinNames(locator));
        assertEquals(null, withText(locator, "List"));
        waitUntil("the wait overlay to go", () -> !waiting(locator));
    }

    @Test
    public void failedSearchNoServiceUrlOrNoNetworkStillTakeTheWaitOverlayAway() {
        // With /locations down, the search fails; the overlay must still go, and no marker, not
        // even the user's, is placed.
        server.setDown("/locations");
        fix(LocationManager.GPS_PROVIDER, LAT, LNG);
        LocationActivity locator = openLocator();
        waitUntil("the wait overlay to go", () -> !waiting(locator));
        assertTrue(locator.getMap().getMarkers().isEmpty());

        // Relaunched without serviceUrl, the locator shows the wait overlay and an alert, and the
        // overlay must then clear.
        LocationActivity noUrl = AppDriver.relaunch(locator, "serviceUrl", null);
        assertTrue(waiting(noUrl) && AppDriver.alertText().contains("No service URL has been specified."));
        waitUntil("the wait overlay to go", () -> !waiting(noUrl));
        // A null active network makes the device look offline to the next launch; the title change
        // only gives relaunch a value to set.
        shadowOf((ConnectivityManager) locator.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LocationActivity offline = AppDriver.relaunch(locator, "title", "Find a Store");
        assertTrue(waiting(offline) && AppDriver.alertText().contains("Your device is not connected to any network."));
        waitUntil("the wait overlay to go", () -> !waiting(offline));
    }

    @Test
    public void storeWithoutAnAddressListsNoneAndIsFoundByItsPointWhereDecimalsTakeAComma() {
        // The default locale is saved and restored in finally, so the comma-decimal locale cannot
        // leak into other tests.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            fix(LocationManager.GPS_PROVIDER, 42.69, -73.84);
            LocationActivity locator = openLocator();
            loaded(locator);
            // The answer holds two stores, so the list has rows 0 and 1, with the kiosk at row 1.
            assertEquals(List.of("Albany Service Center", "Albany Pickup Kiosk"), names(answer(42.69, -73.84)));
            withText(locator, "List").performClick();
            LocationListActivity list = AppDriver.follow(locator);
            shadowOf(Looper.getMainLooper()).idle();
            ListView rows = AppDriver.views(list.getWindow().getDecorView(), ListView.class).get(0);
            // Scrolling hands the kiosk the Service Center's row.
            View row = rows.getAdapter().getView(1, rows.getChildAt(0), rows);
            // The row is reused from the Service Center, so the kiosk, which has no address, must
            // no longer show the Service Center's address.
            assertNotNull(AppDriver.findText(row, "Albany Pickup Kiosk"));
            assertEquals(null, AppDriver.findText(row, "1 Crossgates Mall Rd, Albany, NY 12203"));
            row.performClick();
            LocationDetailActivity detail = AppDriver.follow(list);
            withText(detail, "Directions to here").performClick();
            // In the German locale %f would print 42,700000; the asserted destination keeps dots,
            // so the app must format the point independently of the default locale.
            assertEquals("http://maps.google.com/maps?saddr=42.69,-73.84&daddr=42.700000,-73.820000",
                    shadowOf(detail).getNextStartedActivity().getDataString());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void pinBubbleOpensTheFilledDetailAndDirectionsFromTheUser() {
        fix(LocationManager.GPS_PROVIDER, LAT, LNG);
        LocationActivity locator = openLocator();
        loaded(locator);
        Marker hicksville = locator.getMap().getMarkers().get(1);
        // clickMarker gives the view built by the app's info window adapter; null would mean the
        // default window was used.
        View bubble = locator.getMap().clickMarker(hicksville);
        assertNotNull(bubble);
        assertTrue(hicksville.isInfoWindowShown());
        // Idling runs the camera change posted by the tap, which must not bring up Redo search.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a pin tap is no map move", null, withText(locator, "Redo search in this area"));

        locator.getMap().clickInfoWindow(hicksville);
        LocationDetailActivity detail = AppDriver.follow(locator);
        assertTrue(texts(detail).containsAll(List.of("Find a Store", "Map", "Directions to here")));
        // The detail is an HTML page in a WebView; the data of its last loadDataWithBaseURL call
        // holds the store's fields.
        String page = shadowOf(AppDriver.views(detail.getWindow().getDecorView(), WebView.class).get(0))
                .getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<h2>Hicksville Store</h2>"));
        assertTrue(page, page.contains("<p>358 N Broadway<br />Hicksville, NY 11801</p>"));
        assertTrue(page, page.contains("<p><a href='tel:5165550101'>(516) 555-0101</a></p>"));
        assertTrue(page, page.contains("<p>Mon-Sat 9am-8pm<br/>Sun 11am-6pm</p>"));

        withText(detail, "Directions to here").performClick();
        Intent maps = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // With a street address, the destination is the URL-encoded address (spaces as +, the
        // comma as %2C), and the source is the user's fix written as 40.768, not with six
        // decimals.
        assertEquals("http://maps.google.com/maps?saddr=40.768,-73.525&daddr=358+N+Broadway%2C+Hicksville%2C+NY+11801",
                maps.getDataString());
    }

    @Test
    public void listShowsNameAddressAndDistanceAndOpensTheDetail() {
        fix(LocationManager.GPS_PROVIDER, LAT, LNG);
        LocationActivity locator = openLocator();
        loaded(locator);
        JsonObject answer = answer(LAT, LNG);
        withText(locator, "List").performClick();
        LocationListActivity list = AppDriver.follow(locator);
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = AppDriver.views(list.getWindow().getDecorView(), ListView.class).get(0);
        assertEquals(answer.getAsJsonArray("Locations").size(), rows.getCount());
        List<String> shown = texts(list);
        // The first three stores are checked field by field, while the row count above is checked
        // against all of them.
        for (int i = 0; i < 3; i++) {
            JsonObject store = answer.getAsJsonArray("Locations").get(i).getAsJsonObject();
            JsonObject a = store.getAsJsonObject("Address");
            assertTrue(shown.contains(store.get("Name").getAsString()));
            assertTrue(shown.contains(a.get("Street").getAsString() + ", " + a.get("City").getAsString() + ", "
                    + a.get("State").getAsString() + " " + a.get("PostalCode").getAsString()));
            // Same default-locale formatting as the app's list is expected, e.g. a distance of 2.5
            // gives "2.50 miles".
            assertTrue(shown.toString(), shown.contains(String.format("%.2f miles", store.get("Distance").getAsDouble())));
        }

        String second = answer.getAsJsonArray("Locations").get(1).getAsJsonObject().get("Name").getAsString();
        ((View) withText(list, second).getParent()).performClick();
        LocationDetailActivity detail = AppDriver.follow(list);
        assertTrue(texts(detail).contains("List"));
        String page = shadowOf(AppDriver.views(detail.getWindow().getDecorView(), WebView.class).get(0))
                .getLastLoadDataWithBaseURL().data;
        assertEquals("Bethpage Service Center", second);
        assertTrue(page, page.contains("<h2>Bethpage Service Center</h2>") && page.contains("<p>Mon-Fri 8am-6pm</p>"));
        // A store that does not give its street address is found by its point.
        withText(detail, "Directions to here").performClick();
        // Bethpage gives no street, so its point is the destination, written with six decimals as
        // by %f.
        assertEquals("http://maps.google.com/maps?saddr=40.768,-73.525&daddr=40.744300,-73.482100",
                shadowOf(detail).getNextStartedActivity().getDataString());
    }

    @Test
    public void movingTheMapOffersRedoSearchAroundItsCentre() {
        fix(LocationManager.GPS_PROVIDER, LAT, LNG);
        LocationActivity locator = openLocator();
        loaded(locator);
        assertEquals(null, withText(locator, "Redo search in this area"));

        // Dragging posts a camera change; idling delivers it, which brings up Redo search.
        locator.getMap().dragCameraTo(new LatLng(40.70, -73.79));
        shadowOf(Looper.getMainLooper()).idle();
        withText(locator, "Redo search in this area").performClick();
        // Pressing Redo search hides the button again.
        assertEquals(null, withText(locator, "Redo search in this area"));
        // The new search is around the dragged centre, whose nearest store must become the first
        // store pin.
        waitUntil("the new pins", () -> pinNames(locator).size() > 1 && pinNames(locator).get(1).equals("Jamaica Store"));
        assertEquals(names(answer(40.70, -73.79)), pinNames(locator).subList(1, pinNames(locator).size()));
        assertEquals("the user stays where they are", new LatLng(LAT, LNG), locator.getMap().getMarkers().get(0).getPosition());
    }

    @Test
    public void homeOnTheMapOrADetailAndBackReturnToTheMenu() {
        fix(LocationManager.GPS_PROVIDER, LAT, LNG);
        LocationActivity locator = openLocator();
        loaded(locator);
        withText(locator, "Home").performClick();
        assertTrue(locator.isFinishing());
        // Home finishes the locator; its result is handed to main before the locator is opened
        // again from there.
        AppDriver.returnResult(locator, main);

        LocationActivity again = AppDriver.openAction(main, "Store_Locator");
        loaded(again);
        again.getMap().clickInfoWindow(again.getMap().getMarkers().get(1));
        LocationDetailActivity detail = AppDriver.follow(again);
        withText(detail, "Home").performClick();
        // Home in the detail finishes it with a result that, once handed to the map, must make the
        // map finish too.
        AppDriver.returnResult(detail, again);
        assertTrue("Home in a detail closes the map too", again.isFinishing());
        AppDriver.returnResult(again, main);

        LocationActivity third = AppDriver.openAction(main, "Store_Locator");
        third.onBackPressed();
        assertTrue(third.isFinishing());
        AppDriver.returnResult(third, main);
        // After Back, main is expected to go on to the menu.
        assertTrue(AppDriver.follow(main) instanceof MenuActivity);
    }

    @Test
    public void positionIsLiveGpsThenLiveNetworkThenLastKnownGpsBeforeNetwork() {
        // The network fix comes first and the GPS fix second; the first search must still be
        // around the GPS point.
        fix(LocationManager.NETWORK_PROVIDER, 40.70, -73.79);
        fix(LocationManager.GPS_PROVIDER, LAT, LNG);
        LocationActivity locator = openLocator();
        loaded(locator);
        answer(LAT, LNG);

        // A new network fix makes the my-location button centre on it rather than on the earlier
        // GPS fix; a later GPS fix then takes over again.
        fix(LocationManager.NETWORK_PROVIDER, 40.73, -73.45);
        locator.getMap().clickMyLocationButton();
        assertEquals(new LatLng(40.73, -73.45), locator.getMap().getCameraPosition().target);
        fix(LocationManager.GPS_PROVIDER, 40.83, -73.50);
        locator.getMap().clickMyLocationButton();
        assertEquals(new LatLng(40.83, -73.50), locator.getMap().getCameraPosition().target);
    }
}
