/*
 * Serves transit departure times from a SQLite database through the ContentProvider interface,
 * exposing a departure table, a realtime table and a depview view of upcoming departures. Requests
 * are routed by the numeric codes from the shared static uriMatcher: odd codes address a whole
 * table, and even codes address one row whose id is the second path segment. Scheduled rows arrive
 * in bulk through replaceDepartures, while predictions are written to realtime, where SQL triggers
 * copy them onto departure rows with the same trip_identifier. Every write path notifies observers
 * of departureUri and depviewUri, so cursors returned by query() refresh.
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
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;

import info.nornevik.core.util.TripDep;

/**
 * The static uriMatcher and the three Uri fields must hold their values before any request reaches
 * the provider, since every operation reads them.
 */
public class NextTripProvider extends ContentProvider {

    /**
     * Passed as the nullColumnHack argument of replace(), which SQLiteDatabase uses only when the
     * ContentValues are empty.
     */
    private static final String NULL_HACK = "nullhack";
    /**
     * A null name makes SQLiteOpenHelper open an in-memory database, so the tables and their rows
     * last only as long as this process and the schema is built afresh on each start.
     */
    private static final String databaseName = null;
    /**
     * Maps content URIs to codes 1 to 6: 1 and 2 for departure, 3 and 4 for realtime, 5 and 6 for
     * depview, with each even code carrying a row id.
     */
    protected static UriMatcher uriMatcher;
    public static Uri departureUri;
    public static Uri realtimeUri;
    public static Uri depviewUri;
    /**
     * Null when opening failed; replaceDepartures checks for that and returns 0.
     */
    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {


        DatabaseHelper databaseHelper;
        Context context = getContext();
        int databaseVersion = 1;
        databaseHelper = new DatabaseHelper(context, databaseName, null, databaseVersion);
        try {
            // getWritableDatabase builds the schema through DatabaseHelper.onCreate on first open
            // and throws SQLiteException if the database cannot be opened.
            database = databaseHelper.getWritableDatabase();
        } catch (SQLiteException ex) {
            database = null;
        }
        // Returning false reports that the provider failed to start.
        return database == null ? false : true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // If no sort order is specified use the default
        String orderBy;
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // Codes 2, 4 and 6 restrict the query to one row. appendWhereEscapeString quotes the id
        // segment, so a path ending in departure/7 yields _id='7', and the builder ANDs the
        // caller's selection onto that clause.
        switch (uriMatcher.match(uri)) {
            case 1:
                queryBuilder.setTables("departure");
                break;
            case 2:
                queryBuilder.setTables("departure");
                queryBuilder.appendWhere("_id" + "=");
                queryBuilder.appendWhereEscapeString(uri.getPathSegments().get(1));
                break;
            case 3:
                queryBuilder.setTables("realtime");
                break;
            case 4:
                queryBuilder.setTables("realtime");
                queryBuilder.appendWhere("_id" + "=");
                queryBuilder.appendWhereEscapeString(uri.getPathSegments().get(1));
                break;
            case 5:
                queryBuilder.setTables("depview");
                break;
            case 6:
                queryBuilder.setTables("depview");
                queryBuilder.appendWhere("_id" + "=");
                queryBuilder.appendWhereEscapeString(uri.getPathSegments().get(1));
                break;
        }

        // The default ordering sorts departure and depview by the current departure time, which
        // triggers may have replaced with a prediction, and then by timetable time; realtime sorts
        // by predicted_departure. A caller's sortOrder replaces these entirely, and for depview
        // this outer ORDER BY decides the final order over the view's own descending one.
        if (TextUtils.isEmpty(sortOrder)) {
            switch (uriMatcher.match(uri)) {
                case 1:
                case 2:
                    orderBy = "departure ASC,scheduled_departure ASC";
                    break;
                case 3:
                case 4:
                    orderBy = "predicted_departure ASC";
                    break;
                case 5:
                case 6:
                    orderBy = "departure ASC,scheduled_departure ASC";
                    break;
                default:
                    orderBy = null;
            }
        } else {
            orderBy = sortOrder;
        }

        // Passing null for groupBy and having leaves the grouping for codes 5 and 6 to the view
        // definition.
        Cursor cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, orderBy);

        // Tell the cursor what URI to watch, so it knows when its source data changes
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Collection codes return a vnd.android.cursor.dir type and single-row codes a
        // vnd.android.cursor.item type; any other URI throws IllegalArgumentException.
        String contentType;
        switch (uriMatcher.match(uri)) {
            case 1:
                contentType = "vnd.android.cursor.dir/vnd.nornevik.departure";
                break;
            case 2:
                contentType = "vnd.android.cursor.item/vnd.nornevik.departure";
                break;
            case 3:
                contentType = "vnd.android.cursor.dir/vnd.nornevik.realtime";
                break;
            case 4:
                contentType = "vnd.android.cursor.item/vnd.nornevik.realtime";
                break;
            case 5:
                contentType = "vnd.android.cursor.dir/vnd.nornevik.depview";
                break;
            case 6:
                contentType = "vnd.android.cursor.item/vnd.nornevik.depview";
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return contentType;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri rowUri;
        long rowId;
        // Only the collection codes 1 and 3 accept inserts; item URIs and unmatched ones fall
        // through to the SQLException at the end. replace() makes a row that collides on a UNIQUE
        // column overwrite the old one: for departure that column is marker, and for realtime it
        // is trip_identifier or vehicle_id.
        switch (uriMatcher.match(uri)) {
            case 1:
                rowId = database.replace("departure", NULL_HACK, values);
                // replace() returns -1 on failure, so a non-positive id counts as failure and
                // control breaks out to the exception.
                if (rowId > 0) {
                    rowUri = ContentUris.withAppendedId(departureUri, rowId);
                    getContext().getContentResolver().notifyChange(departureUri, null);
                    getContext().getContentResolver().notifyChange(depviewUri, null);
                    return rowUri;
                }
                break;
            // A realtime row changes departure rows through realTriggerInsert, so the
            // notifications go to observers of departure and depview rather than to realtimeUri.
            case 3:
                rowId = database.replace("realtime", NULL_HACK, values);
                if (rowId > 0) {
                    rowUri = ContentUris.withAppendedId(realtimeUri, rowId);
                    getContext().getContentResolver().notifyChange(departureUri, null);
                    getContext().getContentResolver().notifyChange(depviewUri, null);
                    return rowUri;
                }
                break;
        }
        // Reached for any code other than 1 and 3, and whenever replace() fails.
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        // Item codes build _id='<id>' with sqlEscapeString and wrap any caller selection in
        // parentheses before ANDing it, so an OR inside that selection cannot widen the match. For
        // example, a delete on realtime/9 with the selection status=? becomes _id='9' AND
        // (status=?).
        switch (uriMatcher.match(uri)) {
            case 1:
                count = database.delete("departure", selection, selectionArgs);
                break;
            case 2:
                String departureId = uri.getPathSegments().get(1);
                count = database.delete("departure", "_id" + "=" + DatabaseUtils.sqlEscapeString(departureId) +
                        (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            case 3:
                // Deleting realtime rows fires no trigger, so predictions already copied into
                // departure stay there.
                count = database.delete("realtime", selection, selectionArgs);
                break;
            case 4:
                String realId = uri.getPathSegments().get(1);
                count = database.delete("realtime", "_id" + "=" + DatabaseUtils.sqlEscapeString(realId) +
                        (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        // Observers are notified even when count is 0, and realtimeUri is not among them.
        getContext().getContentResolver().notifyChange(departureUri, null);
        getContext().getContentResolver().notifyChange(depviewUri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count;
        // Combines the id and the selection the same way delete() does; unmatched URIs throw
        // IllegalArgumentException.
        switch (uriMatcher.match(uri)) {
            case 1:
                count = database.update("departure", values, selection, selectionArgs);
                break;
            case 2:
                String departureId = uri.getPathSegments().get(1);
                count = database.update("departure", values,
                        "_id" + "=" + DatabaseUtils.sqlEscapeString(departureId) +
                                (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;
            case 3:
                // Updating realtime fires realTriggerUpdate, which rewrites the departure rows
                // that matched the old trip_identifier; that is why the notifications below cover
                // departure and depview.
                count = database.update("realtime", values, selection, selectionArgs);
                break;
            case 4:
                String realId = uri.getPathSegments().get(1);
                count = database.update("realtime", values,
                        "_id" + "=" + DatabaseUtils.sqlEscapeString(realId) +
                                (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(departureUri, null);
        getContext().getContentResolver().notifyChange(depviewUri, null);
        return count;
    }

    /**
     * Writes one departure row per non-null TripDep for the given stop through a single compiled
     * REPLACE statement and returns how many non-null entries it reached. Returns 0 without
     * writing for a null or empty array, or when the database did not open.
     */
    public int replaceDepartures(TripDep[] deparArray, String stopId) {

        int totalCount = 0;
        if (deparArray != null && deparArray.length > 0 && database != null) {
            SQLiteStatement insertDepartureStatement = null;
            try {
                // The columns are listed in placeholder order; placeholder 16 fills
                // reverse_stop_id, which is written as an empty string here.
                insertDepartureStatement = database.compileStatement("REPLACE INTO departure (marker,trip_id,route_short_name,departure,scheduled_departure,headsign,route_type,route_color,route_color_text,agency_id,direction,sequence,terminus,trip_identifier,stop_id,reverse_stop_id,route_id) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                for (int i = 0; i < deparArray.length; i++) {
                    if (deparArray[i] != null) {
                        // The count grows before execute(), so if an SQLException stops the loop,
                        // the returned total includes the entry that failed.
                        totalCount++;
                        long departure = deparArray[i].depTime;
                        // marker is UNIQUE and so keys the REPLACE. Trip id 42 departing at 5000
                        // gives "42_5000", and loading the same trip and time again overwrites
                        // that row instead of adding another.
                        insertDepartureStatement.bindString(1, deparArray[i].id + "_" + departure);
                        insertDepartureStatement.bindLong(2, deparArray[i].id);
                        insertDepartureStatement.bindString(3, deparArray[i].routeShortName);
                        insertDepartureStatement.bindLong(4, departure);
                        // Both departure and scheduled_departure start from the timetable time.
                        // departureTriggerInsert may then overwrite departure with a prediction,
                        // while scheduled_departure keeps the timetable value.
                        insertDepartureStatement.bindLong(5, departure);
                        insertDepartureStatement.bindString(6, deparArray[i].headsign);
                        insertDepartureStatement.bindLong(7, deparArray[i].routeType);
                        insertDepartureStatement.bindString(8, deparArray[i].routeColor);
                        insertDepartureStatement.bindString(9, deparArray[i].routeColorText);
                        insertDepartureStatement.bindLong(10, deparArray[i].agencyId);
                        insertDepartureStatement.bindLong(11, deparArray[i].direction);
                        insertDepartureStatement.bindLong(12, deparArray[i].stopSequence);
                        insertDepartureStatement.bindLong(13, deparArray[i].isTerminus);
                        // Cuts tripId at its first underscore, so "123_a_b" becomes "123"; the
                        // triggers match this value against realtime.trip_identifier.
                        insertDepartureStatement.bindString(14, deparArray[i].tripId.replaceAll("_.*", ""));
                        insertDepartureStatement.bindString(15, stopId);
                        insertDepartureStatement.bindString(16, "");
                        insertDepartureStatement.bindLong(17, deparArray[i].routeId);
                        insertDepartureStatement.execute();
                        // Resets every placeholder so that no value from this entry carries over
                        // to the next.
                        insertDepartureStatement.clearBindings();

                        //periodically notify observers while inserting
                        if (i == 10) {
                            getContext().getContentResolver().notifyChange(departureUri, null);
                            getContext().getContentResolver().notifyChange(depviewUri, null);
                        } else if (i == 50) {
                            getContext().getContentResolver().notifyChange(departureUri, null);
                            getContext().getContentResolver().notifyChange(depviewUri, null);
                        } else if (i == 100) {
                            getContext().getContentResolver().notifyChange(departureUri, null);
                            getContext().getContentResolver().notifyChange(depviewUri, null);
                        } else if (i == 250) {
                            getContext().getContentResolver().notifyChange(departureUri, null);
                            getContext().getContentResolver().notifyChange(depviewUri, null);
                        } else if (i == 1000) {
                            getContext().getContentResolver().notifyChange(departureUri, null);
                            getContext().getContentResolver().notifyChange(depviewUri, null);
                        }

                    }
                }
            } catch (SQLException e) {
                // A failed statement ends the loop; rows written before it remain in the table.
                e.printStackTrace();
            } finally {
                // Runs after success or after a caught SQLException: the statement is closed and a
                // final notification is sent.
                if (insertDepartureStatement != null) {
                    insertDepartureStatement.close();
                }
                getContext().getContentResolver().notifyChange(departureUri, null);
                getContext().getContentResolver().notifyChange(depviewUri, null);
            }
        }
        return totalCount;
    }

    /**
     * Empties both tables without sending change notifications, and assumes the database opened.
     */
    public void clearTables() {
        database.execSQL("DELETE FROM departure");
        database.execSQL("DELETE FROM realtime");
    }

    /**
     * Creates the schema on first open and rebuilds it when the version changes.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context, String name,
                              SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {


            // replaceDepartures relies on the UNIQUE marker column to overwrite rows. The columns
            // from vehicle_id onward are filled only by the triggers or by callers of insert and
            // update.
            db.execSQL("CREATE TABLE IF NOT EXISTS departure (_id INTEGER PRIMARY KEY AUTOINCREMENT,marker TEXT DEFAULT \"\" UNIQUE,trip_id INTEGER DEFAULT 0,stop_id STRING DEFAULT \"\",reverse_stop_id STRING DEFAULT \"\",trip_identifier TEXT DEFAULT \"\",route_short_name TEXT DEFAULT \"\",departure INTEGER DEFAULT 0,scheduled_departure INTEGER DEFAULT 0,headsign TEXT DEFAULT \"\",route_type INTEGER DEFAULT 0,route_id INTEGER DEFAULT 0,route_color TEXT DEFAULT \"\",route_color_text TEXT DEFAULT \"\",agency_id TEXT DEFAULT \"\",direction INTEGER DEFAULT 0,sequence INTEGER DEFAULT 0,terminus INTEGER DEFAULT 0,vehicle_id TEXT DEFAULT \"\",last_updated INTEGER DEFAULT 0,predicted_arrival INTEGER DEFAULT 0,predicted_departure INTEGER DEFAULT 0,predicted INTEGER DEFAULT 0,status TEXT DEFAULT \"\",wheelchair INTEGER DEFAULT 0,res1 TEXT DEFAULT \"\",res2 TEXT DEFAULT \"\",res3 TEXT DEFAULT \"\",res4 TEXT DEFAULT \"\",res5 INTEGER DEFAULT 0,res6 INTEGER DEFAULT 0);");
            // Both trip_identifier and vehicle_id are UNIQUE. A REPLACE through insert() therefore
            // drops any existing row that conflicts on either column. A row without a vehicle keeps
            // vehicle_id null, which conflicts with no other row.
            db.execSQL("CREATE TABLE IF NOT EXISTS realtime (_id INTEGER PRIMARY KEY AUTOINCREMENT,predicted_departure INTEGER DEFAULT 0, trip_identifier TEXT DEFAULT '' UNIQUE, vehicle_id TEXT UNIQUE,last_updated INTEGER DEFAULT 0,wheelchair INTEGER DEFAULT 0,status TEXT DEFAULT \"\");");
            // Keeps departures from one minute before now to two hours after, comparing departure
            // in milliseconds against strftime('%s','now')*1000, and evaluates this window on each
            // read. Rows are grouped per stop, route short name and headsign. With MIN(departure)
            // as the only aggregate, SQLite takes the other columns from the row holding that
            // minimum, so each group shows its next departure.
            db.execSQL("CREATE VIEW IF NOT EXISTS depview AS SELECT departure._id AS _id,departure.marker AS marker,departure.trip_id AS trip_id,departure.stop_id AS stop_id,departure.reverse_stop_id AS reverse_stop_id,departure.trip_identifier AS trip_identifier,departure.route_short_name AS route_short_name,MIN(departure.departure) AS departure,departure.scheduled_departure AS scheduled_departure,departure.headsign AS headsign,departure.route_type AS route_type,departure.route_id AS route_id,departure.route_color AS route_color,departure.route_color_text AS route_color_text,departure.agency_id AS agency_id,departure.direction AS direction,departure.sequence AS sequence,departure.terminus AS terminus,departure.vehicle_id AS vehicle_id,departure.last_updated AS last_updated,departure.predicted_arrival AS predicted_arrival,departure.predicted_departure AS predicted_departure,departure.predicted AS predicted,departure.status AS status,departure.wheelchair AS wheelchair,departure.res1 AS res1,departure.res2 AS res2,departure.res3 AS res3,departure.res4 AS res4,departure.res5 AS res5,departure.res6 AS res6 FROM departure WHERE departure >= ((SELECT strftime('%s','now'))*1000)-60000 AND departure < ((SELECT strftime('%s','now'))*1000)+(7200000) GROUP BY departure.stop_id,departure.route_short_name,departure.headsign ORDER BY departure DESC;");

            // triggers that fill in predicted/real time data for a matching
            // scheduled departure when rows are inserted or updated
            db.execSQL("CREATE TRIGGER IF NOT EXISTS departureTriggerInsert AFTER INSERT ON departure BEGIN UPDATE OR IGNORE departure SET departure=(SELECT predicted_departure FROM realtime WHERE trip_identifier=NEW.trip_identifier),vehicle_id=(SELECT vehicle_id FROM realtime WHERE trip_identifier=NEW.trip_identifier),status=(SELECT status FROM realtime WHERE trip_identifier=NEW.trip_identifier),wheelchair=(SELECT wheelchair FROM realtime WHERE trip_identifier=NEW.trip_identifier),predicted_departure=(SELECT predicted_departure FROM realtime WHERE trip_identifier=NEW.trip_identifier),predicted=1 WHERE trip_identifier=NEW.trip_identifier AND EXISTS (SELECT predicted_departure FROM realtime WHERE trip_identifier=NEW.trip_identifier) AND departure > ((SELECT strftime('%s','now'))*1000)-(7200000) AND departure < ((SELECT strftime('%s','now'))*1000)+(7200000); END;");
            // Pushes a new prediction into every departure row with that trip_identifier inside
            // the same four-hour window, replacing departure and setting predicted to 1; rows
            // outside the window keep their values.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS realTriggerInsert AFTER INSERT ON realtime BEGIN UPDATE OR IGNORE departure SET departure=NEW.predicted_departure,vehicle_id=NEW.vehicle_id,status=NEW.status,wheelchair=NEW.wheelchair,predicted_departure=NEW.predicted_departure,predicted=1 WHERE trip_identifier=NEW.trip_identifier AND departure > ((SELECT strftime('%s','now'))*1000)-(7200000) AND departure < ((SELECT strftime('%s','now'))*1000)+(7200000); END;");
            // Matches on OLD.trip_identifier, so an update that changes the identifier still
            // reaches the rows of the previous trip.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS realTriggerUpdate AFTER UPDATE ON realtime BEGIN UPDATE OR IGNORE departure SET departure=NEW.predicted_departure,vehicle_id=NEW.vehicle_id,status=NEW.status,wheelchair=NEW.wheelchair,predicted_departure=NEW.predicted_departure,predicted=1 WHERE trip_identifier=OLD.trip_identifier AND departure > ((SELECT strftime('%s','now'))*1000)-(7200000) AND departure < ((SELECT strftime('%s','now'))*1000)+(7200000); END;");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Drops the tables and the view, discarding their rows, and then rebuilds the schema
            // through onCreate; SQLite drops a table's triggers along with the table.
            db.execSQL("DROP TABLE IF EXISTS departure");
            db.execSQL("DROP TABLE IF EXISTS realtime");
            db.execSQL("DROP VIEW IF EXISTS depview");

            db.execSQL("DROP TRIGGER IF EXISTS CREATE TRIGGER IF NOT EXISTS departureTriggerInsert AFTER INSERT ON departure BEGIN UPDATE OR IGNORE departure SET departure=(SELECT predicted_departure FROM realtime WHERE trip_identifier=NEW.trip_identifier),vehicle_id=(SELECT vehicle_id FROM realtime WHERE trip_identifier=NEW.trip_identifier),status=(SELECT status FROM realtime WHERE trip_identifier=NEW.trip_identifier),wheelchair=(SELECT wheelchair FROM realtime WHERE trip_identifier=NEW.trip_identifier),predicted_departure=(SELECT predicted_departure FROM realtime WHERE trip_identifier=NEW.trip_identifier),predicted=1 WHERE trip_identifier=NEW.trip_identifier AND EXISTS (SELECT predicted_departure FROM realtime WHERE trip_identifier=NEW.trip_identifier) AND departure > ((SELECT strftime('%s','now'))*1000)-(7200000) AND departure < ((SELECT strftime('%s','now'))*1000)+(7200000); END;");
            db.execSQL("DROP TRIGGER IF EXISTS CREATE TRIGGER IF NOT EXISTS realTriggerInsert AFTER INSERT ON realtime BEGIN UPDATE OR IGNORE departure SET departure=NEW.predicted_departure,vehicle_id=NEW.vehicle_id,status=NEW.status,wheelchair=NEW.wheelchair,predicted_departure=NEW.predicted_departure,predicted=1 WHERE trip_identifier=NEW.trip_identifier AND departure > ((SELECT strftime('%s','now'))*1000)-(7200000) AND departure < ((SELECT strftime('%s','now'))*1000)+(7200000); END;");
            db.execSQL("DROP TRIGGER IF EXISTS CREATE TRIGGER IF NOT EXISTS realTriggerUpdate AFTER UPDATE ON realtime BEGIN UPDATE OR IGNORE departure SET departure=OLD.predicted_departure,vehicle_id=OLD.vehicle_id,status=OLD.status,wheelchair=OLD.wheelchair,predicted_departure=OLD.predicted_departure,predicted=1 WHERE trip_identifier=OLD.trip_identifier AND departure > ((SELECT strftime('%s','now'))*1000)-(7200000) AND departure < ((SELECT strftime('%s','now'))*1000)+(7200000); END;");
            onCreate(db);
        }
    }

}
