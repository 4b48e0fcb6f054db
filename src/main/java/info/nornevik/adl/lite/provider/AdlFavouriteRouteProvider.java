/*
 * Binds the favourite route provider to this app's authority, maps "favourites" to code 1 and
 * "favourites/<one segment>" to 2, and turns off sortByLength.
 */
package info.nornevik.adl.lite.provider;

import android.content.UriMatcher;
import android.net.Uri;

import info.nornevik.core.provider.FavouriteRouteProvider;

public class AdlFavouriteRouteProvider extends FavouriteRouteProvider {
  static{
    contentUri = Uri.parse("content://info.nornevik.adl.lite.provider.favourites.routes/favourites");
    
    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    uriMatcher.addURI("info.nornevik.adl.lite.provider.favourites.routes", "favourites", 1);
    uriMatcher.addURI("info.nornevik.adl.lite.provider.favourites.routes", "favourites/*", 2);
    
    sortByLength = false;
  }
}
