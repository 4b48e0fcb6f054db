/*
 * Binds the favourite stop provider to this app's authority, mapping "favourites" to code 1 and
 * "favourites/<one segment>" to 2.
 */
package info.nornevik.adl.lite.provider;

import android.content.UriMatcher;
import android.net.Uri;

import info.nornevik.core.provider.FavouriteStopProvider;

public class AdlFavouriteStopProvider extends FavouriteStopProvider {
  static{
    contentUri = Uri.parse("content://info.nornevik.adl.lite.provider.favourites.stops/favourites");
    
    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    uriMatcher.addURI("info.nornevik.adl.lite.provider.favourites.stops", "favourites", 1);
    uriMatcher.addURI("info.nornevik.adl.lite.provider.favourites.stops", "favourites/*", 2);
    
  }
}
