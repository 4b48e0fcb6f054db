/*
 * Robolectric tests that drive the stop, route and favourite screens against a timetable database
 * built by piping the schema and test rows into the sqlite3 command-line tool. Each test writes
 * the timetable, launches screens through the shared Host, acts on list rows found by their exact
 * text, and then polls until the screen text, the favourite providers' rows or the started
 * services match. Fences are checked by moving a simulated location fix and reading the services
 * that the moves start. The helpers work together: row and shows find a row, tap, heart and menu
 * act on it, and await and awaitText poll, failing with the current screen's text.
 */
package info.nornevik.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import info.nornevik.Host;
import info.nornevik.core.R;
import info.nornevik.core.provider.FavouriteRouteProvider;
import info.nornevik.core.provider.FavouriteStopProvider;
import info.nornevik.core.service.GeofenceRemoveService;
import info.nornevik.core.service.ReceiveTransitionsIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The stops and routes lists, a route's stops, the favourites and their add screens. */
@RunWith(RobolectricTestRunner.class)
public class StopRouteFavouriteJobsTest {
    /** A timetable of our own: three suburbs, five stops, two agencies, three routes. */
    private static final String OWN = "INSERT INTO agency VALUES (1, 'HB', 'Harbour Buses'), (2, 'LR', 'Lakeside Rail');\n"
            + "INSERT INTO suburb VALUES (1, 'Alpha Bay'), (2, 'Birchwood'), (3, 'Cedar Hill');\n"
            + "INSERT INTO stop (id, stop_id, name, lat, lon, suburb_id) VALUES (1, '7001', 'Harbour St Stop A', -33800000, 151200000, 1),"
            + " (2, '7002', 'Pier Rd Stop B', -33801000, 151210000, 1), (3, '7101', 'Birch Ave Stop 1', -33810000, 151220000, 2),"
            + " (4, '7102', 'Elm Ave Stop 2', -33812000, 151225000, 2), (5, '7201', 'Cedar Hill Terminus', -33830000, 151240000, 3);\n"
            + "INSERT INTO route (id, route_id, agency_id, short_name, long_name, type) VALUES (1, 'H1', 1, 'H1', 'Harbour to Cedar Hill', 3),"
            + " (2, 'H2', 1, 'H2', 'Pier to Elm Ave', 3), (3, 'L5', 2, 'L5', 'Lakeside Line', 2);\n"
            + "INSERT INTO trip (id, trip_id, route_id, days, start_date, end_date) VALUES (1, 'H1_1', 1, 127, 20200101, 20991231),"
            + " (2, 'H2_1', 2, 127, 20200101, 20991231), (3, 'L5_1', 3, 127, 20200101, 20991231);\n"
            + "INSERT INTO stop_time VALUES (1, 1, 1, 480, 480), (1, 2, 3, 490, 490), (1, 3, 5, 500, 500),"
            + " (2, 1, 2, 600, 600), (2, 2, 4, 610, 610), (3, 1, 1, 700, 700), (3, 2, 5, 720, 720);\n";

    /**
     * JUnit 4 makes a new test instance for each test method, so every test gets its own Host.
     */
    private final Host host = new Host();

    @Test
    public void stopsAreListedBySuburbSearchedOpenedAndHearted() throws Exception {
        timetable(OWN);
        // The permission is granted before the first screen opens; the fence checks later in this
        // test depend on fixes from moveTo.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity screen = open(MainStopsActivity.class, null);
        // Suburbs show in upper case and in name order, and no stop rows show until a suburb is
        // tapped.
        awaitText("ALPHA BAY\nBIRCHWOOD\nCEDAR HILL\n");
        tap(R.id.suburb_stops, "BIRCHWOOD");
        // Birchwood's two stops from OWN, 7101 and 7102, show between its header and the next
        // suburb.
        awaitText("BIRCHWOOD\nBirch Ave Stop 1\n7101\n[Favourite]\nElm Ave Stop 2\n7102\n[Favourite]\nCEDAR HILL\n");

        SearchView search = search(screen);
        // "zzz" matches no stop name, so the empty message shows.
        search.setQuery("zzz", false);
        awaitText("No stops found");
        // "ave" matches only Birch Ave and Elm Ave, which are both in Birchwood, so that suburb is
        // the only group.
        search.setQuery("ave", false);
        awaitText("BIRCHWOOD\nBirch Ave Stop 1\n7101\n[Favourite]\nElm Ave Stop 2\n7102\n[Favourite]\n");
        tap(R.id.search_stops, "Elm Ave Stop 2");
        assertTrue(host.activity() instanceof StopNextTripsActivity);
        // lat and lon pass as the stop table's integers held in doubles: -33812000 shows as
        // -3.3812E7. stopRoutes is 1 because stop 4 appears only in trip 2's stop_time row.
        assertEquals("7102|Elm Ave Stop 2|Birchwood|1|-3.3812E7|1.51225E8", extras("stopId", "stopName", "suburb", "stopRoutes", "lat", "lon"));

        // the heart adds the stop with its fence, and on a favourite removes both
        moveTo(-30, 150);
        // The fix at -30, 150 is far from Birch Ave, so the fence is created while the device is
        // outside it.
        openSuburb("BIRCHWOOD", "Birch Ave Stop 1");
        heart(R.id.suburb_stops, "Birch Ave Stop 1", R.id.favorite_layout);
        // On a stop that is not a favourite, the heart opens the add screen, and the step brings
        // it to the front.
        host.step();
        assertTrue(host.activity() instanceof AddFavouriteStopActivity);
        // An empty nick and spinner position 1 store a distance of 100. The later test maps
        // position 2 to 200 and position 0 to 0.
        save("", 1);
        // Here the coordinates are stored in degrees (-33810000 becomes -33.81), and the hash is
        // "favourite_" plus the stop id, which the fence checks use as its id.
        await(() -> rows(FavouriteStopProvider.contentUri, "stopid", "hash", "nick", "distance", "lat", "lon")
                .equals(List.of("7101|favourite_7101||100|-33.81|151.22")));
        assertTrue(fenceFires("favourite_7101", -33.81, 151.22));

        openSuburb("BIRCHWOOD", "Birch Ave Stop 1");
        // On reopening, the row's heart shows the on drawable once the favourite is loaded.
        await(() -> hearted(R.id.suburb_stops, "Birch Ave Stop 1", R.id.favorite));
        heart(R.id.suburb_stops, "Birch Ave Stop 1", R.id.favorite_layout);
        // This check comes before the await because the removal's service intent must be peeked
        // before the host runs it.
        assertRemoves("favourite_7101");
        await(() -> rows(FavouriteStopProvider.contentUri, "stopid").isEmpty() && !fenceFires("favourite_7101", -33.81, 151.22)
                && !hearted(R.id.suburb_stops, "Birch Ave Stop 1", R.id.favorite));
    }

    @Test
    public void routesAreListedByAgencySearchedOpenedAndHearted() throws Exception {
        // The sample fixture gives the agencies, routes and stops that the expected texts below
        // name.
        timetable(sample());
        Activity stops = open(MainStopsActivity.class, null);
        ((NavigationView) stops.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_routes, 0);
        // The step lets the navigation item's screen launch and come to the front.
        host.step();
        Activity screen = host.activity();
        assertTrue(screen instanceof MainRoutesActivity);
        // Agencies show in upper case and in name order, collapsed until one is tapped.
        awaitText("CITY BUSES\nEASTERN COACHES\nMETRO TRAINS\n");
        tap(R.id.agency_routes, "EASTERN COACHES");
        // Tapping an agency shows its routes as the short name, then the long name, under its
        // header and before the next agency.
        awaitText("EASTERN COACHES\nP30\nCity to Norwood\n[Favourite]\nMETRO TRAINS\n");

        SearchView search = search(screen);
        search.setQuery("zzz", false);
        awaitText("No routes found");
        // "glenelg" in lower case matches "City to Glenelg", so the long name is matched without
        // regard to case.
        search.setQuery("glenelg", false);
        awaitText("CITY BUSES\nG10\nCity to Glenelg\n[Favourite]\n");
        // Rows in the search list use the plain heart ids, while rows under an agency use the
        // _child ids.
        heart(R.id.search_routes, "G10", R.id.favorite_layout);
        host.step();
        assertTrue(host.activity() instanceof AddFavouriteRouteActivity);
        // OK without typing stores an empty nick, and route type 3 comes from the extras.
        host.activity().findViewById(R.id.ok_button).performClick();
        await(() -> rows(FavouriteRouteProvider.contentUri, "route_id", "short_name", "long_name", "type", "nick")
                .equals(List.of("G10|G10|City to Glenelg|3|")));

        // back on the agencies, the heart of the favourite removes it; a route opens its stops
        open(MainRoutesActivity.class, null);
        awaitText("CITY BUSES");
        tap(R.id.agency_routes, "CITY BUSES");
        // The leading newline makes sure G10 starts its own line under the agency.
        awaitText("\nG10\nCity to Glenelg\n");
        await(() -> hearted(R.id.agency_routes, "G10", R.id.favorite_child));
        heart(R.id.agency_routes, "G10", R.id.favorite_layout_child);
        // The removal shows both in the provider and in the heart going back to off.
        await(() -> rows(FavouriteRouteProvider.contentUri, "route_id").isEmpty() && !hearted(R.id.agency_routes, "G10", R.id.favorite_child));
        tap(R.id.agency_routes, "G10");
        assertTrue(host.activity() instanceof RouteStopsActivity);
        // id is the route's row id, and routeIsFavourite is false because the favourite was just
        // removed.
        assertEquals("1|G10|G10|City to Glenelg|3|false", extras("id", "routeId", "routeShort", "routeLong", "routeType", "routeIsFavourite"));
        // A route's stops show as "name, suburb" followed by the stop id.
        awaitText("King William St Stop 1, Adelaide\n1234\nRundle Mall Stop 2, Adelaide\n1235\n");
    }

    @Test
    public void aRoutesStopsAreListedAndOpenTheirNextTrips() throws Exception {
        timetable(OWN);
        // a screen stopped before its service connects keeps no binding
        Robolectric.buildActivity(MainStopsActivity.class).create().start().stop();
        // This stop comes before the service could connect, and the step runs what is still
        // queued.
        host.step();
        // No service connection remains bound after the stopped screen.
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        open(MainRoutesActivity.class, null);
        awaitText("HARBOUR BUSES\nLAKESIDE RAIL\n");
        tap(R.id.agency_routes, "HARBOUR BUSES");
        // Harbour's two routes list by short name, H1 before H2.
        awaitText("H1\nHarbour to Cedar Hill\n[Favourite]\nH2\nPier to Elm Ave\n");
        tap(R.id.agency_routes, "H1");
        assertTrue(host.activity() instanceof RouteStopsActivity);
        // The title joins the route's short and long names with a space.
        assertEquals("H1 Harbour to Cedar Hill", host.activity().getTitle().toString());
        // Stops follow trip H1_1's stop_time order: stops 1, 3 and 5, at 480, 490 and 500.
        awaitText("Harbour St Stop A, Alpha Bay\n7001\nBirch Ave Stop 1, Birchwood\n7101\nCedar Hill Terminus, Cedar Hill\n7201\n");

        tap(R.id.route_stops, "Birch Ave Stop 1, Birchwood");
        assertTrue(host.activity() instanceof StopNextTripsActivity);
        // id 3 is the row id of stop 7101 and routeId 1 is H1's row id, while lat stays the raw
        // integer -33810000.
        assertEquals("3|1|7101|Birch Ave Stop 1|Birchwood|-3.381E7", extras("id", "routeId", "stopId", "stopName", "suburb", "lat"));
    }

    @Test
    public void favouritesListNickFirstAndOpenOrDeleteTheirStopOrRoute() throws Exception {
        timetable(sample());
        // the empty lists say so until a favourite comes
        open(MainFavoritesActivity.class, null);
        // Both pages show their empty messages before any row exists.
        awaitText("No favourite stops yet");
        awaitText("No favourite routes yet");
        // Rows go straight into the providers, with no add screen and no fence; only the second
        // has a nick.
        insert(FavouriteStopProvider.contentUri, "stopid", "1234", "hash", "favourite_1234", "name", "King William St Stop 1",
                "suburb", "Adelaide", "lat", "-34.925", "lon", "138.6");
        insert(FavouriteStopProvider.contentUri, "stopid", "1235", "hash", "favourite_1235", "name", "Rundle Mall Stop 2",
                "suburb", "Adelaide", "lat", "-34.9225", "lon", "138.604", "nick", "Work");
        insert(FavouriteRouteProvider.contentUri, "route_id", "G10", "short_name", "G10", "long_name", "City to Glenelg", "type", "3");
        // The open screen takes the new rows without being reopened.
        await(() -> host.screenText().contains("Adelaide (1234)") && host.screenText().contains("City to Glenelg")
                && !host.screenText().contains("No favourite"));

        open(MainFavoritesActivity.class, null);
        // The nicked favourite comes first, with its nick above its name, and each row shows the
        // suburb with the stop id in brackets; 1235 lists before 1234 although it was inserted
        // later.
        awaitText("Work\nRundle Mall Stop 2\nAdelaide (1235)\nKing William St Stop 1\nAdelaide (1234)\n");
        // a tap opens the stop once the service has answered for the favourites
        await(() -> tap(R.id.stop_favourites, "King William St Stop 1") instanceof StopNextTripsActivity);
        // Degrees are scaled back to the integer form: -34.925 gives -3.4925E7 and 138.6 gives
        // 1.386E8.
        assertEquals("1234|King William St Stop 1|Adelaide|-3.4925E7|1.386E8", extras("stopId", "stopName", "suburb", "lat", "lon"));

        Activity screen = open(MainFavoritesActivity.class, null);
        awaitText("Work");
        // Menu item 1 deletes the favourite.
        menu(R.id.stop_favourites, "Work", 1);
        assertRemoves("favourite_1235");
        // Only 1234 remains, and the Work row leaves the screen.
        await(() -> rows(FavouriteStopProvider.contentUri, "stopid").equals(List.of("1234")) && !host.screenText().contains("Work"));

        ((ViewPager) screen.findViewById(R.id.container)).setCurrentItem(1);
        // The ViewPager's second page holds the favourite routes.
        awaitText("G10\nCity to Glenelg\n");
        await(() -> tap(R.id.route_favourites, "G10") instanceof RouteStopsActivity);
        // Opened from the favourites, the route carries routeIsFavourite true.
        assertEquals("1|G10|3|true", extras("id", "routeId", "routeType", "routeIsFavourite"));

        screen = open(MainFavoritesActivity.class, null);
        ((ViewPager) screen.findViewById(R.id.container)).setCurrentItem(1);
        awaitText("G10");
        menu(R.id.route_favourites, "G10", 1);
        // Deleting the last route brings back the empty message.
        await(() -> rows(FavouriteRouteProvider.contentUri, "route_id").isEmpty() && host.screenText().contains("No favourite routes yet"));
    }

    @Test
    public void favouritesTakeTheTimetablesNewNamesWhenSyncIsOn() throws Exception {
        // The timetable's names now differ from the names the favourites store.
        timetable(sample() + "UPDATE stop SET name = 'Rundle Mall, Stop 2' WHERE stop_id = '1235';"
                + "UPDATE route SET long_name = 'City, Glenelg' WHERE route_id = 'G10';");
        // The sync preference is written before the favourites screen opens.
        host.app.getSharedPreferences("nornevikPrefs", 0).edit().putInt("favouriteSync", 4).commit();
        insert(FavouriteStopProvider.contentUri, "stopid", "1235", "hash", "favourite_1235", "name", "Rundle Mall Stop 2",
                "suburb", "Adelaide", "lat", "-34.9225", "lon", "138.604");
        insert(FavouriteRouteProvider.contentUri, "route_id", "G10", "short_name", "G10", "long_name", "City to Glenelg", "type", "3");
        open(MainFavoritesActivity.class, null);
        // Opening the favourites rewrites the stored stop name and route long name from the
        // timetable and fills the route's color column.
        await(() -> rows(FavouriteStopProvider.contentUri, "stopid", "name", "suburb").equals(List.of("1235|Rundle Mall, Stop 2|Adelaide"))
                && rows(FavouriteRouteProvider.contentUri, "route_id", "long_name", "color").equals(List.of("G10|City, Glenelg|0072BC")));
    }

    @Test
    public void aFavouriteStopKeepsItsNickAndProximityFenceWithinTheLiteLimit() throws Exception {
        timetable(OWN);
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        moveTo(-30, 150);
        // The caller gives coordinates as Doubles in degrees, so bundle puts them with putDouble.
        Bundle birch = bundle("stopId", "7101", "stopName", "Birch Ave Stop 1", "suburb", "Birchwood", "lat", -33.81, "lon", 151.22);
        open(AddFavouriteStopActivity.class, birch);
        // A new favourite starts with no alert radius.
        awaitText("No Proximity Alert");
        // Position 2 stores a distance of 200.
        save("Home", 2);
        await(() -> rows(FavouriteStopProvider.contentUri, "stopid", "hash", "name", "suburb", "nick", "distance", "lat", "lon")
                .equals(List.of("7101|favourite_7101|Birch Ave Stop 1|Birchwood|Home|200|-33.81|151.22")));
        File snapshot = new File(host.app.getFilesDir(), "favouriteStops/7101");
        // The stop's snapshot file is written under filesDir/favouriteStops, named by the stop id.
        await(() -> snapshot.length() > 0);
        // -33.8115 is 0.0015 degrees of latitude, about 167 m, south of the stop, so it lies
        // inside the 200 m radius.
        assertTrue(fenceFires("favourite_7101", -33.8115, 151.22));

        // an edit replaces the row; no alert removes the fence
        birch.putBoolean("edit", true);
        // With edit set, the screen loads the stored row.
        open(AddFavouriteStopActivity.class, birch);
        awaitText("Home\n");
        awaitText("200m\n");
        // An empty nick and position 0 replace the row with no nick and distance 0.
        save("", 0);
        await(() -> rows(FavouriteStopProvider.contentUri, "stopid", "nick", "distance").equals(List.of("7101||0")));
        assertFalse(fenceFires("favourite_7101", -33.81, 151.22));

        // a second favourite stop needs the purchase
        Bundle elm = bundle("stopId", "7102", "stopName", "Elm Ave Stop 2", "suburb", "Birchwood", "lat", -33.812, "lon", 151.225);
        // With one favourite stop stored, a second one opens the upgrade dialog instead.
        open(AddFavouriteStopActivity.class, elm);
        await(() -> host.activity() instanceof UpgradeDialogActivity);
        awaitText("The free version keeps one favourite stop");
        // The purchase goes to the billing test double before the favourites screen asks for
        // purchases.
        BillingClient.addTestPurchase(host.app, BillingClient.SkuType.INAPP,
                new Purchase("{\"productId\":\"sku_unlimited_favourite_stops\",\"purchaseToken\":\"t1\"}", ""));
        open(MainFavoritesActivity.class, null);
        // The test waits until the purchase shows as the preference flag.
        await(() -> host.app.getSharedPreferences("nornevikPrefs", 0).getBoolean("sku_unlimited_favourite_stops", false));
        open(AddFavouriteStopActivity.class, elm);
        assertTrue(host.activity() instanceof AddFavouriteStopActivity);
        save("", 0);
        // The second stop is added, and rows are in _id order.
        await(() -> rows(FavouriteStopProvider.contentUri, "stopid").equals(List.of("7101", "7102")));
    }

    @Test
    public void aFavouriteRouteKeepsItsNickWithinTheLiteLimit() throws Exception {
        timetable(OWN);
        // routeType is an Integer, so bundle stores it with putInt.
        open(AddFavouriteRouteActivity.class, bundle("routeId", "H1", "routeShort", "H1", "routeLong", "Harbour to Cedar Hill", "routeType", 3));
        // The add-route screen has a nickname field and no radius spinner.
        awaitText("NICKNAME");
        host.activity().findViewById(R.id.ok_button).performClick();
        await(() -> rows(FavouriteRouteProvider.contentUri, "route_id", "short_name", "long_name", "type", "nick")
                .equals(List.of("H1|H1|Harbour to Cedar Hill|3|")));

        open(AddFavouriteRouteActivity.class, bundle("routeId", "L5", "routeShort", "L5", "routeLong", "Lakeside Line", "routeType", 2));
        await(() -> host.activity() instanceof UpgradeDialogActivity);
        awaitText("The free version keeps one favourite route");
        // The blocked second route left the single row unchanged.
        assertEquals(1, rows(FavouriteRouteProvider.contentUri, "route_id").size());

        // an edit from the favourites' row menu replaces the row and keeps the route
        Activity screen = open(MainFavoritesActivity.class, null);
        ((ViewPager) screen.findViewById(R.id.container)).setCurrentItem(1);
        awaitText("H1\nHarbour to Cedar Hill\n");
        // Menu item 0 opens the edit screen for that route.
        menu(R.id.route_favourites, "H1", 0);
        host.step();
        assertTrue(host.activity() instanceof AddFavouriteRouteActivity);
        ((EditText) host.activity().findViewById(R.id.nick)).setText("Commute");
        host.activity().findViewById(R.id.ok_button).performClick();
        // The edit replaces the row rather than adding a second one, so the one-route limit is not
        // reached.
        await(() -> rows(FavouriteRouteProvider.contentUri, "route_id", "short_name", "long_name", "type", "nick")
                .equals(List.of("H1|H1|Harbour to Cedar Hill|3|Commute")));
        open(MainFavoritesActivity.class, null);
        // The nick now heads the route's row.
        awaitText("Commute\nH1\nHarbour to Cedar Hill\n");
    }

    /** Writes transit.dat from the schema and the rows; no update check is due. */
    private void timetable(String rows) throws Exception {
        // The value is in seconds since the epoch and is written before the database, so any
        // screen opened later sees it.
        host.app.getSharedPreferences("nornevikPrefs", 0).edit().putLong("lastCheck", System.currentTimeMillis() / 1000).commit();
        // -bail stops at the first failing statement, and merging stderr means the output read
        // below holds any error.
        Process sqlite = new ProcessBuilder("sqlite3", "-bail", new File(host.app.getFilesDir(), "transit.dat").getPath())
                .redirectErrorStream(true).start();
        // Closing the stream ends sqlite3's input so the process can finish; without the close,
        // waitFor would block.
        try (OutputStream in = sqlite.getOutputStream()) {
            // The schema path is relative to the working directory, and its statements run before
            // the rows.
            in.write(Files.readAllBytes(Paths.get("src/main/cpp/transit.sql")));
            in.write(rows.getBytes("UTF-8"));
        }
        // The output is read before waitFor so a full pipe cannot stall the process, and it
        // becomes the failure message when the exit code is not 0.
        assertEquals(new String(sqlite.getInputStream().readAllBytes()), 0, sqlite.waitFor());
    }

    private static String sample() throws Exception {
        // The fixture path is also relative to the working directory.
        return new String(Files.readAllBytes(Paths.get("stubs/timetable/sample.sql")), "UTF-8");
    }

    /** The extras a screen's callers give it. */
    private static Bundle bundle(Object... keysAndValues) {
        Bundle b = new Bundle();
        // Arguments come in key and value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object v = keysAndValues[i + 1];
            // A value that is not a String or a Double is cast to Integer, so a Long would throw
            // ClassCastException.
            if (v instanceof String) b.putString((String) keysAndValues[i], (String) v);
            else if (v instanceof Double) b.putDouble((String) keysAndValues[i], (Double) v);
            else b.putInt((String) keysAndValues[i], (Integer) v);
        }
        return b;
    }

    private void insert(Uri uri, String... keysAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Every value goes in as a string, so "3" for type and "-34.925" for lat are left to
            // the provider to store.
            values.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        host.app.getContentResolver().insert(uri, values);
    }

    private void await(BooleanSupplier done) throws Exception {
        // host.run is given the condition and 10000, and on failure the message shows the current
        // activity and all of its screen text.
        assertTrue("timed out on " + host.activity() + ":\n" + host.screenText(), host.run(done, 10000));
    }

    private void awaitText(String text) throws Exception {
        await(() -> host.screenText().contains(text));
    }

    private Activity open(Class<? extends Activity> screen, Bundle extras) {
        // A null extras becomes an empty Bundle, so every launch has extras that extras() can
        // read.
        return host.launch(new Intent(host.app, screen).putExtras(extras == null ? new Bundle() : extras));
    }

    private void openSuburb(String suburb, String stop) throws Exception {
        open(MainStopsActivity.class, null);
        awaitText(suburb);
        tap(R.id.suburb_stops, suburb);
        // The second wait makes sure the suburb's stops have loaded before the caller touches
        // them.
        awaitText(stop);
    }

    /** The values of the extras of the screen on show, joined by '|'. */
    private String extras(String... keys) {
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            // A missing key appends "null", and doubles print in exponent form, as in -3.381E7.
            sb.append(sb.length() > 0 ? "|" : "").append(host.activity().getIntent().getExtras().get(key));
        }
        return sb.toString();
    }

    /** The row of the list on screen that shows the text. */
    private View row(int list, String text) {
        // Only the rows that are laid out are searched, and the first match wins; the
        // AssertionError escapes an await at once instead of being retried.
        AbsListView view = host.activity().findViewById(list);
        for (int i = 0; i < view.getChildCount(); i++) {
            if (shows(view.getChildAt(i), text)) {
                return view.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static boolean shows(View view, String text) {
        // The match needs the whole text to be equal, not to contain it, and the recursion checks
        // every descendant view.
        boolean found = view instanceof TextView && text.equals(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found |= shows(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    /** Taps the row and returns the screen then on show. */
    private Activity tap(int list, String text) {
        View row = row(list, text);
        AbsListView view = host.activity().findViewById(list);
        // The position comes from the view, and the adapter gives the item id for that position.
        int position = view.getPositionForView(row);
        view.performItemClick(row, position, view.getItemIdAtPosition(position));
        host.step();
        return host.activity();
    }

    private boolean hearted(int list, String text, int image) {
        ImageView heart = row(list, text).findViewById(image);
        // The heart is on when its drawable was made from ic_favorite_on.
        return shadowOf(heart.getDrawable()).getCreatedFromResId() == R.drawable.ic_favorite_on;
    }

    /** Taps the row's heart; a removal starts its service at once, before the host runs anything. */
    private void heart(int list, String text, int layout) {
        row(list, text).findViewById(layout).performClick();
    }

    /** Opens the search from the floating button. */
    private SearchView search(Activity screen) {
        // The floating button opens the search, and the step lets the toolbar's menu show the
        // search action.
        screen.findViewById(R.id.fab).performClick();
        host.step();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        return (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
    }

    /** Opens the row's menu and picks the item at that position (0 edit, 1 delete). */
    private void menu(int list, String text, int item) {
        row(list, text).findViewById(R.id.overflow).performClick();
        host.step();
        // The last root view is taken as the popup that the overflow click opened.
        String[] windows = WindowManagerGlobal.getInstance().getViewRootNames();
        View popup = WindowManagerGlobal.getInstance().getRootView(windows[windows.length - 1]);
        // The loop follows first children down until it reaches the popup's ListView; the item
        // index serves as both position and id.
        while (!(popup instanceof ListView)) {
            popup = ((ViewGroup) popup).getChildAt(0);
        }
        ((ListView) popup).performItemClick(((ListView) popup).getChildAt(item), item, item);
    }

    /** Fills in the add-favourite-stop screen on show and saves it. */
    private void save(String nick, int radiusPosition) {
        Activity add = host.activity();
        ((EditText) add.findViewById(R.id.nick)).setText(nick);
        ((Spinner) add.findViewById(R.id.spinner)).setSelection(radiusPosition);
        // AdapterView delivers selection callbacks by posting, so the step lets the selection land
        // before OK is pressed.
        host.step();
        add.findViewById(R.id.ok_button).performClick();
        host.step();
    }

    /** The favourites' rows, each as its columns joined by '|'. */
    private List<String> rows(Uri uri, String... columns) {
        List<String> rows = new ArrayList<>();
        // Rows are sorted by _id, so the expected lists follow insertion order.
        try (Cursor c = host.app.getContentResolver().query(uri, columns, null, null, "_id")) {
            while (c.moveToNext()) {
                // The first column must not be null, since StringBuilder would throw on it; a null
                // in a later column appends "null".
                StringBuilder sb = new StringBuilder(c.getString(0));
                for (int i = 1; i < columns.length; i++) {
                    sb.append('|').append(c.getString(i));
                }
                rows.add(sb.toString());
            }
        }
        return rows;
    }

    /** The app asks GeofenceRemoveService, before the host runs it, to remove just this fence. */
    private void assertRemoves(String id) throws Exception {
        // The loop polls for up to 500 times 10 ms, about 5 s, and peeking leaves the intent for
        // the host to run.
        for (int i = 0; i < 500 && shadowOf(host.app).peekNextStartedService() == null; i++) {
            Thread.sleep(10);
        }
        Intent remove = shadowOf(host.app).peekNextStartedService();
        assertEquals(GeofenceRemoveService.class.getName(), remove.getComponent().getClassName());
        // The ids list must hold exactly this one fence id.
        assertEquals(List.of(id), remove.getStringArrayListExtra("ids"));
    }

    private void moveTo(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // The fix gets the current time, and idling the main looper delivers it to the listeners.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
    }

    /** Whether walking up to the point from far away makes the fence of that id tell the app. */
    private boolean fenceFires(String id, double lat, double lon) {
        // One degree north is about 111 km, which places the device outside any fence before the
        // approach.
        moveTo(lat + 1, lon);
        // The loop takes and discards every service that the move away started.
        while (shadowOf(host.app).getNextStartedService() != null) {
            // what leaving told is not asked here
        }
        moveTo(lat, lon);
        // Each service started by the approach is taken in turn, and the first transitions intent
        // that lists the id answers true.
        for (Intent sent; (sent = shadowOf(host.app).getNextStartedService()) != null; ) {
            if (sent.getComponent().getClassName().equals(ReceiveTransitionsIntentService.class.getName())
                    && sent.getStringArrayListExtra("com.google.android.location.intent.extra.geofence_ids").contains(id)) {
                return true;
            }
        }
        // No started service named this fence.
        return false;
    }
}
