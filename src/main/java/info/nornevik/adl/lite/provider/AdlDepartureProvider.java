/*
 * Points the shared departure provider at this app's authority by filling the superclass's static
 * URIs for five paths and building its matcher when the class is initialized.
 */
package info.nornevik.adl.lite.provider;

import android.content.UriMatcher;
import android.net.Uri;

import info.nornevik.core.provider.DepartureProvider;

public class AdlDepartureProvider extends DepartureProvider {
  static{
    departureUri = Uri.parse("content://info.nornevik.adl.lite.provider.departures/departures");
    realtimeUri = Uri.parse("content://info.nornevik.adl.lite.provider.departures/realtimes");
    realtimeHelpUri = Uri.parse("content://info.nornevik.adl.lite.provider.departures/realtimehelps");
    alertsUri = Uri.parse("content://info.nornevik.adl.lite.provider.departures/depalert");
    depviewUri = Uri.parse("content://info.nornevik.adl.lite.provider.departures/depview");

    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    uriMatcher.addURI("info.nornevik.adl.lite.provider.departures", "departures", 1);
    uriMatcher.addURI("info.nornevik.adl.lite.provider.departures", "departures/*", 2);
    uriMatcher.addURI("info.nornevik.adl.lite.provider.departures", "realtimes", 3);
    uriMatcher.addURI("info.nornevik.adl.lite.provider.departures", "realtimes/*", 4);

    uriMatcher.addURI("info.nornevik.adl.lite.provider.departures", "realtimehelps", 5);
    uriMatcher.addURI("info.nornevik.adl.lite.provider.departures", "realtimehelps/*", 6);
    uriMatcher.addURI("info.nornevik.adl.lite.provider.departures", "depalert", 7);
    uriMatcher.addURI("info.nornevik.adl.lite.provider.departures", "depalert/*", 8);
    uriMatcher.addURI("info.nornevik.adl.lite.provider.departures", "depview", 9);
    uriMatcher.addURI("info.nornevik.adl.lite.provider.departures", "depview/*", 10);
  }
}
