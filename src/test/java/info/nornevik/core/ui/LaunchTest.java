/*
 * Checks where the launcher leads and that every activity in the manifest starts and shows
 * content. On a first run with no lastUpdateStaging the launcher opens onboarding and logs a
 * fetch_upd analytics event. Later runs open the class saved in currentClass, or the map when none
 * is saved. No timetable is installed here, so each screen starts with no timetable data.
 */
package info.nornevik.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ViewGroup;

import info.nornevik.Host;
import info.nornevik.adl.ui.MainScanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Host host = new Host();

    private Activity launchFromLauncher() throws Exception {
        host.launch(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
        host.step();
        return host.activity();
    }

    @Test
    public void firstRunOpensOnboardingAndRequestsTheUpdate() throws Exception {
        // System properties outlive a single test, so any storage directory set earlier is cleared
        // first.
        System.clearProperty("firebase.storage.dir");
        assertTrue(launchFromLauncher() instanceof OnboardingActivity);
        boolean requested = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            requested |= item.msg.startsWith("fetch_upd");
        }
        assertTrue(requested);
    }

    @Test
    public void laterRunOpensTheSavedScreen() throws Exception {
        // A non-empty lastUpdateStaging is what makes this count as a later run.
        host.app.getSharedPreferences("nornevikPrefs", 0).edit()
                .putString("lastUpdateStaging", "202612010000")
                .putString("currentClass", MainScanActivity.class.getName()).commit();
        assertTrue(launchFromLauncher() instanceof MainScanActivity);

        host.app.getSharedPreferences("nornevikPrefs", 0).edit().remove("currentClass").commit();
        assertTrue(launchFromLauncher() instanceof MainMapActivity);
    }

    /** The extras each screen's callers give it. */
    private static Map<String, Bundle> extras() {
        Map<String, Bundle> extras = new HashMap<>();
        Bundle stop = new Bundle();
        stop.putString("stopId", "1234");
        stop.putString("stopName", "King William St Stop 1");
        stop.putString("suburb", "Adelaide");
        // The stop screens get lat and lon as microdegrees, while the add-favourite bundle below
        // overrides them with degrees.
        stop.putDouble("lat", -34928500);
        stop.putDouble("lon", 138600700);
        stop.putInt("id", 2);
        stop.putInt("children", 2);
        extras.put(StopNextTripsActivity.class.getName(), stop);
        extras.put(StationDialogActivity.class.getName(), stop);
        // The copy keeps the degree values from leaking into the shared stop bundle.
        Bundle favourite = new Bundle(stop);
        favourite.putDouble("lat", -34.9285);
        favourite.putDouble("lon", 138.6007);
        extras.put(AddFavouriteStopActivity.class.getName(), favourite);
        Bundle trip = new Bundle();
        trip.putInt("tripId", 101);
        trip.putString("route", "G10");
        trip.putString("headsign", "Glenelg");
        trip.putInt("stopSequence", 1);
        trip.putInt("type", 0);
        extras.put(TripActivity.class.getName(), trip);
        extras.put(FollowVehicleActivity.class.getName(), trip);
        Bundle route = new Bundle();
        route.putInt("id", 1);
        route.putString("routeId", "G10");
        route.putString("routeShort", "G10");
        route.putString("routeLong", "City - Glenelg");
        route.putInt("routeType", 3);
        extras.put(AddFavouriteRouteActivity.class.getName(), route);
        extras.put(RouteStopsActivity.class.getName(), route);
        Bundle alert = new Bundle();
        alert.putString("stopIds", "1234");
        alert.putString("routeIds", "G10");
        extras.put(AlertDialogActivity.class.getName(), alert);
        Bundle upgrade = new Bundle();
        upgrade.putString("feature", "no_ads");
        extras.put(UpgradeDialogActivity.class.getName(), upgrade);
        return extras;
    }

    @Test
    public void everyActivityOfTheManifestOpens() throws Exception {
        Map<String, Bundle> extras = extras();
        ActivityInfo[] activities = host.app.getPackageManager()
                .getPackageInfo(host.app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // Exactly 18 activities are expected, so adding one to the manifest fails here until the
        // count, and its extras if it needs any, are updated.
        assertEquals(18, activities.length);
        for (ActivityInfo info : activities) {
            Intent intent = new Intent().setClassName(host.app, info.name);
            if (extras.containsKey(info.name)) {
                intent.putExtras(extras.get(info.name));
            }
            Activity activity = host.launch(intent);
            host.step();
            ViewGroup content = activity.findViewById(android.R.id.content);
            assertNotNull(info.name, content);
            // MainActivity is the only activity allowed to have an empty content view.
            assertTrue(info.name, info.name.equals(MainActivity.class.getName()) || content.getChildCount() > 0);
        }
    }
}
