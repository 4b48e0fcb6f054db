/*
 * Sets the service alert provider's two URIs under this app's authority and builds its matcher.
 */
package info.nornevik.adl.lite.provider;

import android.content.UriMatcher;
import android.net.Uri;

import info.nornevik.core.provider.ServiceAlertProvider;

public class AdlServiceAlertProvider extends ServiceAlertProvider {
  static{
    contentUri = Uri.parse("content://info.nornevik.adl.lite.provider.alerts/alerts");
    allAlertsUri = Uri.parse("content://info.nornevik.adl.lite.provider.alerts/allalerts");
    
    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    // "alerts" gives 1 and "alerts/<segment>" gives 2; "allalerts" gives 3 and
    // "allalerts/<segment>" gives 4.
    uriMatcher.addURI("info.nornevik.adl.lite.provider.alerts", "alerts", 1);
    uriMatcher.addURI("info.nornevik.adl.lite.provider.alerts", "alerts/*", 2);
    uriMatcher.addURI("info.nornevik.adl.lite.provider.alerts", "allalerts", 3);
    uriMatcher.addURI("info.nornevik.adl.lite.provider.alerts", "allalerts/*", 4);
    
  }
}
