package info.nornevik.core.provider;

import android.content.UriMatcher;
import android.net.Uri;

/**
 * The favourite stops, one row per stop id. res1 'del' marks a stop whose removal can still be
 * undone; res3 holds the id of its proximity notification.
 */
public class FavouriteStopProvider extends FavouritesProvider {
    public static Uri contentUri;
    protected static UriMatcher uriMatcher;

    public FavouriteStopProvider() {
        // lat and lon are in degrees; distance is the proximity radius in metres, or yards when
        // use_metric is 0, and 0 for no proximity alert.
        super("favouriteStops.db",
                "stopid TEXT DEFAULT \"\" UNIQUE," +
                "hash TEXT DEFAULT \"\"," +
                "name TEXT DEFAULT \"\"," +
                "suburb TEXT DEFAULT \"\"," +
                "nick TEXT DEFAULT \"\"," +
                "lat REAL DEFAULT 0," +
                "lon REAL DEFAULT 0," +
                "distance INTEGER DEFAULT 0," +
                "proximity INTEGER DEFAULT 0," +
                "vibrate INTEGER DEFAULT 0," +
                "action INTEGER DEFAULT 0," +
                "res1 TEXT DEFAULT \"\"," +
                "res3 TEXT DEFAULT \"\"",
                "favouritestop");
    }

    @Override
    protected Uri contentUri() {
        return contentUri;
    }

    @Override
    protected UriMatcher uriMatcher() {
        return uriMatcher;
    }
}
