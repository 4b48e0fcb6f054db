/*
 * Serves favourites through the content provider interface from one SQLite table, in a database
 * file that the subclass names. onCreate opens that database once through the inner helper, which
 * builds the table from the subclass's column text with an _id key in front; insert, query, update
 * and delete all share the resulting database field. query, update and delete pass the caller's
 * selection through where, which uses the subclass's UriMatcher either to keep the whole table or
 * to narrow to one _id. insert uses replace, so a row that clashes on a UNIQUE column is deleted
 * and written again under a new _id.
 */
package info.nornevik.core.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Keeps favourites in a file database of one table, favourites, whose UNIQUE column names the
 * stop or route. Saving a favourite that exists already replaces its row, so an edit is a new
 * insert. Each subclass gives its database file, its columns and the URIs of its own authority.
 */
abstract class FavouritesProvider extends ContentProvider {
    /**
     * Handed to SQLiteOpenHelper; raising it makes the helper call onUpgrade on an existing file
     * rather than onCreate.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "favourites";
    private final String databaseName;
    private final String createColumns;
    /**
     * Suffix for both types getType returns, e.g. favouritestop gives
     * vnd.android.cursor.dir/vnd.nornevik.favouritestop for the table URI.
     */
    private final String mimeType;

    /**
     * These codes must match the ones the subclass's UriMatcher registers: 1 for the table, 2 for
     * one row; any other match makes where and getType throw IllegalArgumentException.
     */
    private static final int FAVOURITES = 1;
    private static final int FAVOURITE_ID = 2;

    /**
     * Set only in onCreate; it stays null when opening fails, and then onCreate returns false.
     */
    private SQLiteDatabase database;

    FavouritesProvider(String databaseName, String createColumns, String mimeType) {
        this.databaseName = databaseName;
        this.createColumns = createColumns;
        this.mimeType = mimeType;
    }

    /**
     * insert appends new row ids to this URI and notifies it; the subclass returns a static field
     * that has to be set before the first insert.
     */
    protected abstract Uri contentUri();

    protected abstract UriMatcher uriMatcher();

    /**
     * query uses this only when the caller's sort order is null or empty; null leaves the order to
     * SQLite.
     */
    protected String defaultSortOrder() {
        return null;
    }

    /**
     * Code 2 narrows the caller's selection to the row whose _id is the last path segment.
     */
    private String where(Uri uri, String selection) {
        switch (uriMatcher().match(uri)) {
            case FAVOURITES:
                return selection;
            case FAVOURITE_ID:
                // For a path whose second segment is 5 and a selection nick=?, this yields _id=5
                // AND (nick=?). A non-numeric segment makes parseLong throw NumberFormatException.
                return "_id=" + Long.parseLong(uri.getPathSegments().get(1))
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = database.delete(TABLE_NAME, where(uri, selection), selectionArgs);
        // Notifies the caller's URI, so a delete through a row URI reaches table-URI observers
        // only if they registered for descendants.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher().match(uri)) {
            case FAVOURITES:
                return "vnd.android.cursor.dir/vnd.nornevik." + mimeType;
            case FAVOURITE_ID:
                return "vnd.android.cursor.item/vnd.nornevik." + mimeType;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // replace is INSERT OR REPLACE, which makes saving an existing stop or route an overwrite.
        // nullhack names the column that SQLite would set to NULL if values were empty.
        long rowID = database.replace(TABLE_NAME, "nullhack", values);

        // replace returns -1 on failure, and AUTOINCREMENT ids start at 1, so a positive id means
        // the row was written.
        if (rowID > 0) {
            Uri rowUri = ContentUris.withAppendedId(contentUri(), rowID);
            // Notifies the table URI rather than the caller's, so cursors over the whole table
            // requery.
            getContext().getContentResolver().notifyChange(contentUri(), null);
            return rowUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        DatabaseHelper dbHelper = new DatabaseHelper(context, databaseName, null, DATABASE_VERSION);

        try {
            database = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            database = null;
        }

        return database != null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(TABLE_NAME);
        if (TextUtils.isEmpty(sortOrder)) {
            // For routes this falls back to length(short_name),short_name, so 2 sorts before 10.
            sortOrder = defaultSortOrder();
        }
        Cursor c = qb.query(database, projection, where(uri, selection), selectionArgs, null, null, sortOrder);
        // The cursor watches the URI it was queried with, so notifyChange calls on that URI
        // trigger a requery.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = database.update(TABLE_NAME, values, where(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    private class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _id comes first and createColumns is appended as given, so createColumns must be a
            // comma-separated column list with no trailing comma.
            db.execSQL("CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + createColumns + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
