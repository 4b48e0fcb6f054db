/*
 * Sets the trip provider's static URIs for five paths under this app's authority and builds its
 * matcher when the class is initialized.
 */
package info.nornevik.adl.lite.provider;

import android.content.UriMatcher;
import android.net.Uri;

import info.nornevik.core.provider.TripProvider;

public class AdlTripProvider extends TripProvider {
  static{
    tripUri = Uri.parse("content://info.nornevik.adl.lite.provider.trip/trip");
    realtimeUri = Uri.parse("content://info.nornevik.adl.lite.provider.trip/realtimes");
    realtimeHelpUri = Uri.parse("content://info.nornevik.adl.lite.provider.trip/realtimehelps");
    alertsUri = Uri.parse("content://info.nornevik.adl.lite.provider.trip/tripalert");
    depviewUri = Uri.parse("content://info.nornevik.adl.lite.provider.trip/tripview");

    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    // Codes follow the same odd and even pairing as the departure provider, with trip, tripalert
    // and tripview paths: e.g. ".../tripalert" gives 7, ".../tripalert/9" gives 8, and
    // ".../tripview" gives 9.
    uriMatcher.addURI("info.nornevik.adl.lite.provider.trip", "trip", 1);
    uriMatcher.addURI("info.nornevik.adl.lite.provider.trip", "trip/*", 2);
    uriMatcher.addURI("info.nornevik.adl.lite.provider.trip", "realtimes", 3);
    uriMatcher.addURI("info.nornevik.adl.lite.provider.trip", "realtimes/*", 4);
    uriMatcher.addURI("info.nornevik.adl.lite.provider.trip", "realtimehelps", 5);
    uriMatcher.addURI("info.nornevik.adl.lite.provider.trip", "realtimehelps/*", 6);
    uriMatcher.addURI("info.nornevik.adl.lite.provider.trip", "tripalert", 7);
    uriMatcher.addURI("info.nornevik.adl.lite.provider.trip", "tripalert/*", 8);
    uriMatcher.addURI("info.nornevik.adl.lite.provider.trip", "tripview", 9);
    uriMatcher.addURI("info.nornevik.adl.lite.provider.trip", "tripview/*", 10);
  }
}
