/*
 * Keeps transit service alerts in a local SQLite table and exposes them through the Android
 * ContentProvider interface. Alerts arrive either as Alert objects or as JSON text. Each one is
 * flattened into one row per informed entity, and all those rows share the alert's hash, times,
 * header, description and url. Every store first deletes any rows that already hold that hash. The
 * standard query, insert, update and delete methods act on the same table through the URI codes
 * returned by uriMatcher, and query groups rows by hash except under the ALL_ALERTS and
 * ALL_ALERT_ID codes. Writes notify observers of contentUri or of the given URI, and onCreate must
 * open the database field before any other method runs.
 */
package info.nornevik.core.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import info.nornevik.core.util.InformedEntity;
import info.nornevik.core.util.Alert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceAlertProvider extends ContentProvider {
    private static final String DATABASE_NAME = "alerts.db";
    /**
     * Raising this number makes AlertDatabaseHelper.onUpgrade drop and recreate the table, so
     * every stored alert is lost on the next open.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String ALERT_TABLE_NAME = "alerts";
    /**
     * Base URI for the change notifications sent by the store and clear methods, and the base for
     * the row URI that insert returns.
     */
    public static Uri contentUri;
    public static Uri allAlertsUri;
    /**
     * Maps incoming URIs to the four codes below; query, update, delete and getType all switch on
     * its result.
     */
    protected static UriMatcher uriMatcher;

    private static final int ALERTS = 1;
    private static final int ALERT_ID = 2;
    private static final int ALL_ALERTS = 3;
    private static final int ALL_ALERT_ID = 4;

    /**
     * Opened once in onCreate and shared by every method; it stays null if opening failed.
     */
    private SQLiteDatabase database;

    /**
     * Removes every row in one transaction. A failed DELETE is logged and rolled back, yet
     * observers are still notified from the finally block.
     */
    public void clearAlerts() {
        try {
            database.beginTransaction();
            String query = "DELETE FROM " + ALERT_TABLE_NAME;
            database.execSQL(query);
            database.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            getContext().getContentResolver().notifyChange(contentUri, null);
        }
    }

    /**
     * Accepts the alert only when it has a non-empty hash and at least one informed entity.
     * Otherwise it writes nothing but still sends the final notification below.
     */
    public void storeAlert(Alert alert) {
        if (alert != null && alert.informedEntities != null && alert.informedEntities.size() > 0 &&!TextUtils.isEmpty(alert.hash)) {

            // sqlEscapeString wraps the value in single quotes and doubles any inner quote, so
            // O'Neil becomes 'O''Neil' and can be concatenated into the SQL text.
            String hash = DatabaseUtils.sqlEscapeString(alert.hash);
            long start = alert.start;
            long end = alert.end;
            String header = DatabaseUtils.sqlEscapeString(alert.header);
            String desc = DatabaseUtils.sqlEscapeString(alert.description);
            String url = DatabaseUtils.sqlEscapeString(alert.url);

            // Clearing the hash first makes a re-stored alert replace its old rows instead of
            // adding to them. This delete runs outside any transaction, and a failure is only
            // logged.
            try {
                String query = "DELETE FROM " + ALERT_TABLE_NAME + " WHERE hash=" + hash;
                database.execSQL(query);
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // Each non-null entity gets its own row and its own transaction, so a failure on one
            // entity leaves the rows already written in place. For example, an alert with three
            // entities yields three rows that share hash, times, header, description and url.
            for (InformedEntity informedEntity : alert.getInformedEntities()) {
                if (informedEntity != null) {
                    String agencyId = DatabaseUtils.sqlEscapeString(informedEntity.agencyId);
                    String routeId = DatabaseUtils.sqlEscapeString(informedEntity.routeId);
                    String stopId = DatabaseUtils.sqlEscapeString(informedEntity.stopId);
                    String tripId = DatabaseUtils.sqlEscapeString(informedEntity.tripId);
                    int global = informedEntity.global;

                    try {
                        database.beginTransaction();
                        // The only unique key is the autoincrement _id, which is not supplied
                        // here, so OR REPLACE meets no conflict and each statement adds a new row.
                        String query = "INSERT OR REPLACE INTO " + ALERT_TABLE_NAME +
                                " (hash,start,end,agency_id,route_id,stop_id,trip_id,global,header,description,url)" +
                                " VALUES(" + hash + "," + start + "," + end + "," + agencyId + "," + routeId + "," + stopId + "," + tripId + "," + global + "," + header + "," + desc + "," + url + ")";
                        database.execSQL(query);
                        database.setTransactionSuccessful();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    } finally {
                        database.endTransaction();
                        // Each entity insert sends its own notification, so observers can see a
                        // partly stored alert between inserts.
                        getContext().getContentResolver().notifyChange(contentUri, null);
                    }
                }
            }
        }

        getContext().getContentResolver().notifyChange(contentUri, null);
    }

    /**
     * Parses the JSON form of an alert and stores it the way storeAlert does. Missing keys get
     * defaults: start 0, end Long.MAX_VALUE, empty header, description and url, and per entity
     * empty ids and global 0. Both "informedEntities" and "hash" must be present, but unlike
     * storeAlert an empty hash string is not rejected.
     */
    public void storeAlertJson(String alertJson) {
        try {
            JSONObject alertObject = new JSONObject(alertJson);

            if (alertObject.has("informedEntities") && alertObject.has("hash")) {
                JSONArray informedEntities = alertObject.getJSONArray("informedEntities");
                if (informedEntities != null && informedEntities.length() > 0) {

                    String hash = alertObject.getString("hash");
                    long start = alertObject.has("start") ? alertObject.getLong("start") : 0;
                    long end = alertObject.has("end") ? alertObject.getLong("end") : Long.MAX_VALUE;
                    String header = alertObject.has("header") ? alertObject.getString("header") : "";
                    String desc = alertObject.has("description") ? alertObject.getString("description") : "";
                    String url = alertObject.has("url") ? alertObject.getString("url") : "";

                    hash = DatabaseUtils.sqlEscapeString(hash);
                    header = DatabaseUtils.sqlEscapeString(header);
                    desc = DatabaseUtils.sqlEscapeString(desc);
                    url = DatabaseUtils.sqlEscapeString(url);

                    try {
                        String query = "DELETE FROM " + ALERT_TABLE_NAME + " WHERE hash=" + hash;
                        database.execSQL(query);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    // For example, {"hash":"a","informedEntities":[{"stopId":"12"}]} stores one
                    // row with hash 'a', start 0, end Long.MAX_VALUE, stop_id '12' and empty
                    // agency, route and trip ids.
                    for (int i = 0; i < informedEntities.length(); i++) {
                        JSONObject informedEntity = informedEntities.getJSONObject(i);
                        if (informedEntity != null) {
                            String agencyId = "";
                            String routeId = "";
                            String stopId = "";
                            String tripId = "";
                            int global = 0;

                            if (informedEntity.has("agencyId")) {
                                agencyId = informedEntity.getString("agencyId");
                            }
                            if (informedEntity.has("routeId")) {
                                routeId = informedEntity.getString("routeId");
                            }
                            if (informedEntity.has("stopId")) {
                                stopId = informedEntity.getString("stopId");
                            }
                            if (informedEntity.has("tripId")) {
                                tripId = informedEntity.getString("tripId");
                            }
                            if (informedEntity.has("global")) {
                                global = informedEntity.getInt("global");
                            }

                            agencyId = DatabaseUtils.sqlEscapeString(agencyId);
                            routeId = DatabaseUtils.sqlEscapeString(routeId);
                            stopId = DatabaseUtils.sqlEscapeString(stopId);
                            tripId = DatabaseUtils.sqlEscapeString(tripId);

                            try {
                                database.beginTransaction();
                                String query = "INSERT OR REPLACE INTO " + ALERT_TABLE_NAME +
                                        " (hash,start,end,agency_id,route_id,stop_id,trip_id,global,header,description,url)" +
                                        " VALUES(" + hash + "," + start + "," + end + "," + agencyId + "," + routeId + "," + stopId + "," + tripId + "," + global + "," + header + "," + desc + "," + url + ")";
                                database.execSQL(query);
                                database.setTransactionSuccessful();
                            } catch (SQLException e) {
                                e.printStackTrace();
                            } finally {
                                database.endTransaction();
                                getContext().getContentResolver().notifyChange(contentUri, null);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A JSONException at any point ends the method here. Rows already deleted or inserted
            // before it stay that way, and no extra notification is sent.
            e.printStackTrace();
        }
    }

    /**
     * A null or empty hash does nothing and notifies no one. Any other hash removes every row of
     * that alert in one transaction.
     */
    public void deleteAlertsByHash(String hash) {
        if (!TextUtils.isEmpty(hash)) {
            hash = DatabaseUtils.sqlEscapeString(hash);
            try {
                database.beginTransaction();
                String where = " WHERE hash=" + hash;
                String query = "DELETE FROM " + ALERT_TABLE_NAME + where;
                database.execSQL(query);
                database.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                database.endTransaction();
                getContext().getContentResolver().notifyChange(contentUri, null);
            }
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;

        // ALERTS deletes by the caller's selection alone, while ALERT_ID also limits the delete to
        // the _id taken from the second path segment. Any other code, including ALL_ALERTS,
        // throws.
        switch (uriMatcher.match(uri)) {
            case ALERTS:
                count = database.delete(ALERT_TABLE_NAME, selection, selectionArgs);
                break;

            case ALERT_ID:
                // Long.parseLong throws NumberFormatException if that segment is not a number.
                long rowId = Long.parseLong(uri.getPathSegments().get(1));
                count = database.delete(ALERT_TABLE_NAME, "_id=" + rowId
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // List codes return directory types and id codes return item types; an unknown URI throws.
        switch (uriMatcher.match(uri)) {
            case ALERTS:
                return "vnd.android.cursor.dir/vnd.nornevik.alert";
            case ALERT_ID:
                return "vnd.android.cursor.item/vnd.nornevik.alert";
            case ALL_ALERTS:
                return "vnd.android.cursor.dir/vnd.nornevik.allalert";
            case ALL_ALERT_ID:
                return "vnd.android.cursor.item/vnd.nornevik.allalert";

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // replace either inserts or overwrites a row with the same _id if initialValues carries
        // one, and it returns -1 on failure, which leads to the exception below. The uri argument
        // is not matched here. "nullhack" is the column name given to SQLite for the case where
        // initialValues is empty.
        long rowID = database.replace(ALERT_TABLE_NAME, "nullhack", initialValues);

        // If record is added successfully
        if (rowID > 0) {
            // The returned URI is built on contentUri, whatever URI the caller passed.
            Uri rowUri = ContentUris.withAppendedId(contentUri, rowID);
            getContext().getContentResolver().notifyChange(rowUri, null);
            return rowUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        AlertDatabaseHelper dbHelper = new AlertDatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);

        // A failure to open or create the database is caught so that onCreate can return false,
        // which reports that the provider failed to load.
        try {
            database = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            database = null;
        }

        return database != null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(ALERT_TABLE_NAME);
        String orderBy = TextUtils.isEmpty(sortOrder) ? "header" : sortOrder;

        switch (uriMatcher.match(uri)) {
            // ALL_ALERTS is not grouped, so it returns one row per informed entity, ordered by
            // header unless the caller gives an order.
            case ALL_ALERTS:
                c = qb.query(database, projection, selection, selectionArgs, null, null, orderBy);
                break;
            case ALL_ALERT_ID:
                qb.appendWhere("_id=" + Long.parseLong(uri.getPathSegments().get(1)));
                c = qb.query(database, projection, selection, selectionArgs, null, null, orderBy);
                break;
            // ALERT_ID only adds the _id filter here and leaves c null, so the grouped query below
            // runs with that filter.
            case ALERT_ID:
                qb.appendWhere("_id=" + Long.parseLong(uri.getPathSegments().get(1)));
                c = null;
                break;
            default:
                c = null;
                break;
        }

        // Codes other than ALL_ALERTS and ALL_ALERT_ID end up here and get one row per hash, which
        // folds an alert's per-entity rows into one. SQLite takes the values of the non-grouped
        // columns from a single row of each group.
        if (c == null)
            c = qb.query(database, projection, selection, selectionArgs, "hash", null, orderBy);

        // Ties the cursor to the requested URI, so clients holding it are told about changes
        // reported for that URI.
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count;

        // Matches URIs the same way delete does: ALERTS uses only the caller's selection, ALERT_ID
        // adds the path _id, and any other code throws.
        switch (uriMatcher.match(uri)) {
            case ALERTS:
                count = database.update(ALERT_TABLE_NAME, values, selection, selectionArgs);
                break;
            case ALERT_ID:
                long rowID = Long.parseLong(uri.getPathSegments().get(1));
                count = database.update(ALERT_TABLE_NAME, values, "_id=" + rowID
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    /**
     * Creates the schema on first open and, on any version change, drops the table and rebuilds it
     * empty.
     */
    private static class AlertDatabaseHelper extends SQLiteOpenHelper {

        public AlertDatabaseHelper(Context context, String name,
                                   SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The store methods leave out cancelled and timestamp, so the rows they write hold the
            // default 0 in those columns.
            String create_table_alert = "CREATE TABLE " + ALERT_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "hash TEXT DEFAULT \"\"," +
                    "agency_id TEXT DEFAULT \"\"," +
                    "route_id TEXT DEFAULT \"\"," +
                    "trip_id TEXT DEFAULT \"\"," +
                    "stop_id TEXT DEFAULT \"\"," +
                    "start INTEGER DEFAULT 0," +
                    "end INTEGER DEFAULT 0," +
                    "header TEXT DEFAULT \"\"," +
                    "description TEXT DEFAULT \"\"," +
                    "url TEXT DEFAULT \"\"," +
                    "cancelled INTEGER DEFAULT 0," +
                    "global INTEGER DEFAULT 0," +
                    "timestamp INTEGER DEFAULT 0);";

            db.execSQL(create_table_alert);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any upgrade, for example from version 2 to 3, discards all stored alerts instead of
            // migrating them.
            db.execSQL("DROP TABLE IF EXISTS " + ALERT_TABLE_NAME);
            onCreate(db);
        }
    }
}
