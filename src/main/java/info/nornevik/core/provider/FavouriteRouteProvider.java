package info.nornevik.core.provider;

import android.content.UriMatcher;
import android.net.Uri;

/**
 * The favourite routes, one row per route id.
 */
public class FavouriteRouteProvider extends FavouritesProvider {
    public static Uri contentUri;
    protected static UriMatcher uriMatcher;
    // Without a sort order, routes come in short name order, shortest names first when set.
    protected static boolean sortByLength = true;

    public FavouriteRouteProvider() {
        super("favouriteRoutes.db",
                "route_id TEXT DEFAULT \"\" UNIQUE," +
                "short_name TEXT DEFAULT \"\"," +
                "long_name TEXT DEFAULT \"\"," +
                "type INTEGER DEFAULT 0," +
                "color TEXT DEFAULT \"\"," +
                "color_text TEXT DEFAULT \"\"," +
                "nick TEXT DEFAULT \"\"," +
                "res1 TEXT DEFAULT \"\"",
                "favouriteroute");
    }

    @Override
    protected Uri contentUri() {
        return contentUri;
    }

    @Override
    protected UriMatcher uriMatcher() {
        return uriMatcher;
    }

    @Override
    protected String defaultSortOrder() {
        return sortByLength ? "length(short_name),short_name" : "short_name";
    }
}
