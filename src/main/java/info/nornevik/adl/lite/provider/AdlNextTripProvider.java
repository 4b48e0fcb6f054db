/*
 * Sets the next trip provider's static URIs for three paths under this app's authority and builds
 * its matcher.
 */
package info.nornevik.adl.lite.provider;

import android.content.UriMatcher;
import android.net.Uri;

import info.nornevik.core.provider.NextTripProvider;

public class AdlNextTripProvider extends NextTripProvider {
  static{
    departureUri = Uri.parse("content://info.nornevik.adl.lite.provider.nexttrip/departures");
    realtimeUri = Uri.parse("content://info.nornevik.adl.lite.provider.nexttrip/realtimes");
    depviewUri = Uri.parse("content://info.nornevik.adl.lite.provider.nexttrip/depview");

    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    // Codes pair up per path, odd for the collection and even for one extra segment: departures 1
    // and 2, realtimes 3 and 4, depview 5 and 6.
    uriMatcher.addURI("info.nornevik.adl.lite.provider.nexttrip", "departures", 1);
    uriMatcher.addURI("info.nornevik.adl.lite.provider.nexttrip", "departures/*", 2);
    uriMatcher.addURI("info.nornevik.adl.lite.provider.nexttrip", "realtimes", 3);
    uriMatcher.addURI("info.nornevik.adl.lite.provider.nexttrip", "realtimes/*", 4);
    uriMatcher.addURI("info.nornevik.adl.lite.provider.nexttrip", "depview", 5);
    uriMatcher.addURI("info.nornevik.adl.lite.provider.nexttrip", "depview/*", 6);
  }
}
