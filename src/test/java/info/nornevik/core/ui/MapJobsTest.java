/*
 * Drives the map screen on the sample timetable at a 360×640 dp size. `openMap` installs the
 * timetable, stores a camera in preferences as microdegree longs plus a zoom level, and opens the
 * app. `reopen` then waits for the new GoogleMap through getMapAsync. Markers are read from the
 * ImageView children of the map fragment's view, with each one's content description as its title
 * and a null description reported as "cluster". `tapMarker` and `tapInfoWindow` click those same
 * child views, and `markersShown` idles 600 ms before reading so that loading and clustering can
 * settle.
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
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import info.nornevik.Host;
import info.nornevik.core.R;
import info.nornevik.core.util.TMApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The map of stops and the station dialog, on the sample timetable, opened and tapped as a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MapJobsTest {
    private static final Uri FAVOURITE_STOPS = Uri.parse("content://info.nornevik.adl.lite.provider.favourites.stops/favourites");
    private final Host host = new Host();
    private final SharedPreferences prefs = host.app.getSharedPreferences("nornevikPrefs", 0);
    /**
     * Set by the getMapAsync callback and reset in reopen, so the wait there sees the new
     * activity's map rather than an old one.
     */
    private GoogleMap map;

    /** Has the sample timetable downloaded, leaves the map's camera at lat, lon, zoom and opens the app from the launcher. */
    private void openMap(double lat, double lon, float zoom) throws Exception {
        System.setProperty("firebase.storage.dir", new File("target/storage").getAbsolutePath());
        TMApplication.getInstance().downloadUpdate(true);
        assertTrue(host.run(() -> !prefs.getString("lastUpdateStaging", "").isEmpty(), 20000));
        // The cast truncates toward zero, for example -34.9235 becomes -34923500.
        prefs.edit().putLong("lat", (long) (lat * 1e6)).putLong("lon", (long) (lon * 1e6)).putFloat("zoom", zoom).commit();
        reopen();
    }

    /** Opens the app from the launcher and waits for the map. */
    private void reopen() throws Exception {
        host.launch(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
        host.step();
        map = null;
        ((SupportMapFragment) mapFragment()).getMapAsync(m -> map = m);
        assertTrue(host.run(() -> map != null, 5000));
    }

    private android.support.v4.app.Fragment mapFragment() {
        return ((FragmentActivity) host.activity()).getSupportFragmentManager().findFragmentById(R.id.map);
    }

    /** The map's markers, by title; a cluster's marker has none. */
    private List<String> markers() {
        List<String> titles = new ArrayList<>();
        ViewGroup view = (ViewGroup) mapFragment().getView();
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof ImageView) {
                titles.add(String.valueOf(view.getChildAt(i).getContentDescription()).replace("null", "cluster"));
            }
        }
        return titles;
    }

    /** Waits for the markers to settle and returns them. */
    private List<String> markersShown() throws Exception {
        // The condition is never true, so this simply lets 600 ms of work run.
        host.run(() -> false, 600);
        return markers();
    }

    private void tapMarker(String title) {
        ViewGroup view = (ViewGroup) mapFragment().getView();
        // `i` is the title's position among ImageView children only, counted down until that child
        // is reached. A missing title gives -1, which never reaches 0, so the error listing all
        // markers is thrown.
        for (int i = markers().indexOf(title), n = 0; n < view.getChildCount(); n++) {
            if (view.getChildAt(n) instanceof ImageView && i-- == 0) {
                view.getChildAt(n).performClick();
                return;
            }
        }
        throw new AssertionError(title + " not in " + markers());
    }

    private void tapInfoWindow() {
        ViewGroup view = (ViewGroup) mapFragment().getView();
        for (int i = 0; i < view.getChildCount(); i++) {
            // The info window is the child whose tag is a Marker.
            if (view.getChildAt(i).getTag() instanceof Marker) {
                view.getChildAt(i).performClick();
                host.step();
                return;
            }
        }
        throw new AssertionError("no info window");
    }

    private boolean inView(double lat, double lon) {
        LatLngBounds view = map.getProjection().getVisibleRegion().latLngBounds;
        return lat >= view.southwest.latitude && lat <= view.northeast.latitude
                && lon >= view.southwest.longitude && lon <= view.northeast.longitude;
    }

    @Test
    public void stopsInViewAreMarkedAndATappedStopOpensItsNextTrips() throws Exception {
        openMap(-34.9235, 138.6, 15);
        assertEquals(List.of("City Station", "King William St Stop 1", "Rundle Mall Stop 2"), markersShown());

        tapMarker("King William St Stop 1");
        // the info window names the stop's routes (message 20)
        assertTrue(host.run(() -> host.screenText().contains("King William St Stop 1\n#1234\n99W, G10, N20, P30\n"), 5000));
        tapInfoWindow();
        Activity trips = host.activity();
        assertTrue(trips instanceof StopNextTripsActivity);
        assertEquals("1234", trips.getIntent().getStringExtra("stopId"));
        assertEquals("Adelaide", trips.getIntent().getStringExtra("suburb"));
        // The next-trips screen receives lon in microdegrees: 138.6 × 1e6.
        assertEquals(138600000, trips.getIntent().getDoubleExtra("lon", 0), 0);
    }

    @Test
    public void zoomedOutStopsAreClusteredUntilTheUserZoomsIn() throws Exception {
        openMap(-34.92, 138.58, 11);
        List<String> shown = markersShown();
        assertTrue(shown.toString(), shown.contains("cluster") && !shown.contains("King William St Stop 1"));

        tapMarker("cluster");
        shown = markersShown();
        // Tapping a cluster zooms the camera in to 12.
        assertEquals(12, map.getCameraPosition().zoom, 0);
        assertTrue(shown.toString(), !shown.contains("cluster") && shown.contains("King William St Stop 1"));
    }

    @Test
    public void aCameraAwayFromEveryStopShowsNoneAndTheMapKeepsItsCameraAndTraffic() throws Exception {
        openMap(-35.3, 138.2, 15);
        assertEquals(List.of(), markersShown());
        shadowOf(host.activity()).clickMenuItem(R.id.menu_traffic);
        shadowOf(host.activity()).clickMenuItem(R.id.menu_map_mode_satellite);
        assertTrue(map.isTrafficEnabled());
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());

        // the user leaves (the map saves its camera and traffic) and opens the app again
        prefs.edit().remove("lat").remove("showTraffic").commit();
        reopen();
        // The tolerance of 1 allows for (long)(-35.3 * 1e6) truncating by one unit in floating
        // point.
        assertEquals(-35300000, prefs.getLong("lat", 0), 1);
        assertEquals(-35.3, map.getCameraPosition().target.latitude, 1e-5);
        assertTrue(map.isTrafficEnabled());
        assertEquals(List.of(), markersShown());
    }

    @Test
    public void favouritesTabShowsTheFavouriteStopsAndFitsTheCameraToThem() throws Exception {
        openMap(-34.9235, 138.6, 15);
        TabLayout tabs = host.activity().findViewById(R.id.tab_bar);
        tabs.getTabAt(1).select();
        assertTrue(host.run(() -> host.screenText().contains("No favourite stops yet"), 5000));

        // two favourites and one the user has just removed (undo still possible)
        for (String[] stop : new String[][] {{"1234", ""}, {"4101", ""}, {"2102", "del"}}) {
            ContentValues values = new ContentValues();
            values.put("stopid", stop[0]);
            values.put("res1", stop[1]);
            host.app.getContentResolver().insert(FAVOURITE_STOPS, values);
        }
        // Switching away and back makes the favourites tab load the rows inserted since it was
        // first opened.
        tabs.getTabAt(0).select();
        tabs.getTabAt(1).select();
        assertEquals(List.of("King William St Stop 1", "Jetty Rd Stop 12"), markersShown());
        assertTrue(inView(-34.925, 138.6) && inView(-34.9805, 138.515));
        // A zoom below 15 shows that the camera was refitted to take in both favourites.
        assertTrue(map.getCameraPosition().zoom < 15);
    }

    @Test
    public void myLocationButtonCentresTheMapOnTheUser() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location glenelg = new Location(LocationManager.GPS_PROVIDER);
        glenelg.setLatitude(-34.98);
        glenelg.setLongitude(138.513);
        glenelg.setTime(System.currentTimeMillis());
        // The location is set before the map opens, so the button has a fix to centre on.
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(glenelg);
        openMap(-34.9235, 138.6, 15);
        assertFalse(markersShown().contains("Jetty Rd Stop 12"));

        host.activity().findViewById(R.id.fab).performClick();
        assertEquals(List.of("Jetty Rd Stop 12", "Glenelg Interchange"), markersShown());
        assertEquals(-34.98, map.getCameraPosition().target.latitude, 1e-6);
    }

    @Test
    public void stationOpensItsDialogWhosePlatformOpensItsNextTrips() throws Exception {
        openMap(-34.9235, 138.6, 15);
        markersShown();
        tapMarker("City Station");
        tapInfoWindow();
        Activity dialog = host.activity();
        assertTrue(dialog instanceof StationDialogActivity);
        assertTrue(host.run(() -> host.screenText()
                .contains("City Station\n1000\nCity Station Platform 1\n1001\nCity Station Platform 2\n1002\n"), 5000));

        ListView list = dialog.findViewById(R.id.stop_list);
        // Row 0 is the station and rows 1 and 2 are its platforms, so position 2 is Platform 2
        // with stop 1002.
        list.performItemClick(list.getChildAt(2), 2, 0);
        assertTrue(dialog.isFinishing());
        host.step();
        Activity trips = host.activity();
        assertTrue(trips instanceof StopNextTripsActivity);
        assertEquals("1002", trips.getIntent().getStringExtra("stopId"));
        assertEquals("City Station Platform 2", trips.getIntent().getStringExtra("stopName"));
        // the platform opens with its station's position
        assertEquals(-34921000, trips.getIntent().getDoubleExtra("lat", 0), 0);
    }
}
