/*
 * Stores scheduled stop departures in the trip table and realtime predictions in the realtime
 * table of trip.db. SQLite triggers copy a matching prediction into every trip row with the same
 * stop_identifier when either side is inserted or a prediction is updated. replaceStops()
 * bulk-loads a timetable. insert, query, update and delete pick a table from the code uriMatcher
 * returns, and single-row codes narrow the statement to the _id in the second path segment. The
 * database handle and resolver are set up once in onCreate(), and every method relies on them.
 */
package info.nornevik.core.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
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
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;

import info.nornevik.core.util.Stop;

/**
 * Serves the trip, realtime, realtimeHelp and alerts tables and the depview view of trip.db.
 * Every write path ends with a change notification, so cursors opened through query() refresh.
 */
public class TripProvider extends ContentProvider {

	/**
	 * Base URIs used to build row URIs and to send change notifications; depviewUri is notified
	 * alongside tripUri by clearTables, replaceStops and realtime inserts, so view cursors refresh
	 * as well.
	 */
	public static Uri tripUri;
	public static Uri realtimeUri;
	public static Uri realtimeHelpUri;
	public static Uri alertsUri;
	public static Uri depviewUri;
	
	/**
	 * Match codes returned by uriMatcher: each table has an All code for the whole table and a One
	 * code for a single row picked by _id. The depview codes are handled only by query() and
	 * getType().
	 */
	private static final int AllTrips = 1;
	private static final int OneTrip = 2;
	private static final int AllRealTimes = 3;
	private static final int OneRealTime = 4;
	private static final int AllRealTimesHelp = 5;
	private static final int OneRealTimeHelp = 6;
	private static final int AllAlerts = 7;
	private static final int OneAlert = 8;
	private static final int AllDepDataViews = 9;
	private static final int OneDepDataView = 10;

	/**
	 * Shared by every method to map an incoming URI to one of the codes above. A URI it does not
	 * match makes delete, update and getType throw IllegalArgumentException and makes insert throw
	 * SQLException.
	 */
	protected static UriMatcher uriMatcher;

	/**
	 * Holds the application context once onCreate() has swapped it in.
	 */
	private Context context = null;
	/**
	 * Writable handle opened once in onCreate(); it stays null if opening failed.
	 */
	private SQLiteDatabase database;
	/**
	 * Resolver used for every change notification; it is fetched from the provider's own context
	 * before that context is swapped for the application context.
	 */
	private ContentResolver contentResolver = null;

	/**
	 * Creates and upgrades the schema of trip.db: four tables, one view and three triggers.
	 */
	private static class TripDatabaseHelper extends SQLiteOpenHelper {

		public TripDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// marker is UNIQUE, so a REPLACE with an existing marker overwrites that row instead
			// of adding a second one; replaceStops builds the marker from the stop id and the
			// folded departure.
			db.execSQL("CREATE TABLE IF NOT EXISTS trip"
					+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "marker TEXT DEFAULT \"\" UNIQUE,"
					+ "trip_id INTEGER DEFAULT 0,"
					+ "stop_id INTEGER DEFAULT 0,"
					+ "stop_identifier TEXT DEFAULT \"\","
					+ "stop_name TEXT DEFAULT \"\","
					+ "stop_lat NUMBER DEFAULT 0,"
					+ "stop_lon NUMBER DEFAULT 0,"
					+ "trip_identifier TEXT DEFAULT \"\","
					+ "departure INTEGER DEFAULT 0,"
					+ "scheduled_departure INTEGER DEFAULT 0,"
					+ "sequence INTEGER DEFAULT 0,"
					+ "terminus INTEGER DEFAULT 0,"
					+ "last_updated INTEGER DEFAULT 0,"
					+ "predicted_arrival INTEGER DEFAULT 0,"
					+ "predicted_departure INTEGER DEFAULT 0,"
					+ "predicted INTEGER DEFAULT 0,"
					+ "status TEXT DEFAULT \"\","
					+ "boarding INTEGER DEFAULT 0,"
					+ "res1 TEXT DEFAULT \"\","
					+ "res2 TEXT DEFAULT \"\","
					+ "res3 TEXT DEFAULT \"\","
					+ "res4 TEXT DEFAULT \"\","
					+ "res5 INTEGER DEFAULT 0,"
					+ "res6 INTEGER DEFAULT 0);");
			// stop_identifier is UNIQUE here, so at most one prediction exists per stop. A replace
			// with a known stop_identifier swaps out the old row and fires realTriggerInsert
			// again.
			db.execSQL("CREATE TABLE IF NOT EXISTS realtime"
					+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "predicted_departure INTEGER DEFAULT 0, "
					+ "stop_identifier TEXT DEFAULT '' UNIQUE, "
					+ "last_updated INTEGER DEFAULT 0,"
					+ "status TEXT DEFAULT \"\");");
			db.execSQL("CREATE TABLE IF NOT EXISTS realtimeHelp"
					+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT,departure INTEGER DEFAULT 0,"
					+ "trip_identifier TEXT DEFAULT '',route_short_name TEXT DEFAULT '',headsign TEXT DEFAULT '',"
					+ "vehicle_id TEXT DEFAULT '',last_updated INTEGER DEFAULT 0,occupancy INTEGER DEFAULT 0,"
					+ "wheelchair INTEGER DEFAULT 0,status INTEGER DEFAULT 0);");
			// trip_id here is the column depview matches against trip.trip_identifier.
			db.execSQL("CREATE TABLE IF NOT EXISTS alerts"
					+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT,hash TEXT DEFAULT \"\",agency_id TEXT DEFAULT \"\","
					+ "route_id TEXT DEFAULT \"\",route_short_name TEXT DEFAULT '',trip_id TEXT DEFAULT \"\","
					+ "start INTEGER DEFAULT 0,end INTEGER DEFAULT 0,header TEXT DEFAULT \"\",cancelled INTEGER DEFAULT 0);");
			// One row per trip row, with the alert columns of one alert for its trip, or null in
			// them when the trip has none.
			db.execSQL("CREATE VIEW IF NOT EXISTS depview AS SELECT trip.*,"
					+ "alerts.hash AS hash,alerts.start AS start,alerts.end AS end,alerts.header AS header,"
					+ "alerts.cancelled AS cancelled FROM trip"
					+ " LEFT JOIN alerts ON trip.trip_identifier=alerts.trip_id GROUP BY trip.marker;");
			
			// After a trip row is inserted, including through REPLACE, copies the stored
			// prediction for its stop into it. The WHERE covers every trip row with that
			// stop_identifier. The EXISTS check leaves rows untouched when no prediction is
			// stored, so departure is not overwritten with null.
			db.execSQL("CREATE TRIGGER IF NOT EXISTS tripTriggerInsert AFTER INSERT ON trip BEGIN " +
					"UPDATE OR IGNORE trip SET " +
							"departure=(SELECT predicted_departure FROM realtime WHERE stop_identifier=NEW.stop_identifier)," +
							"status=(SELECT status FROM realtime WHERE stop_identifier=NEW.stop_identifier)," +
							"predicted_departure=(SELECT predicted_departure FROM realtime WHERE stop_identifier=NEW.stop_identifier)," +
							"predicted=1" +
							" WHERE stop_identifier=NEW.stop_identifier" +
							" AND EXISTS (SELECT predicted_departure FROM realtime WHERE stop_identifier=NEW.stop_identifier);" +
					" END;");
			// When a prediction arrives, writes it into every trip row sharing its stop_identifier
			// and sets predicted to 1. Both departure and predicted_departure then carry the
			// predicted value, while scheduled_departure keeps the timetable value.
			db.execSQL("CREATE TRIGGER IF NOT EXISTS realTriggerInsert AFTER INSERT ON realtime BEGIN " +
					"UPDATE OR IGNORE trip SET " +
							"departure=NEW.predicted_departure," +
							"status=NEW.status," +
							"predicted_departure=NEW.predicted_departure," +
							"predicted=1" +
							" WHERE stop_identifier=NEW.stop_identifier;" +
					" END;");
			// Same copy on update, but keyed on OLD.stop_identifier: if an update changes a
			// prediction's stop_identifier, the trip rows of the previous stop receive the new
			// values.
			db.execSQL("CREATE TRIGGER IF NOT EXISTS realTriggerUpdate AFTER UPDATE ON realtime BEGIN " +
					"UPDATE OR IGNORE trip SET " +
							"departure=NEW.predicted_departure," +
							"status=NEW.status," +
							"predicted_departure=NEW.predicted_departure," +
							"predicted=1" +
							" WHERE stop_identifier=OLD.stop_identifier;" +
				" END;");
		}

		/**
		 * Any version change drops every table, the view and the triggers and rebuilds them empty,
		 * so stored trips, predictions and alerts do not survive an upgrade.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS trip");
			db.execSQL("DROP TABLE IF EXISTS realtime");
			db.execSQL("DROP TABLE IF EXISTS realtimeHelp");
			db.execSQL("DROP TABLE IF EXISTS alerts");
			db.execSQL("DROP VIEW IF EXISTS depview");
			db.execSQL("DROP TRIGGER IF EXISTS tripTriggerInsert");
			db.execSQL("DROP TRIGGER IF EXISTS realTriggerInsert");
			db.execSQL("DROP TRIGGER IF EXISTS realTriggerUpdate");
			onCreate(db);
		}
	}

	/**
	 * Empties trip and realtime but leaves realtimeHelp and alerts. Deleting from realtime fires
	 * none of the triggers, since they react only to inserts and updates.
	 */
	public void clearTables(boolean realtime) {
		database.execSQL("DELETE FROM trip");
		database.execSQL("DELETE FROM realtime");
		contentResolver.notifyChange(tripUri, null);
		contentResolver.notifyChange(depviewUri, null);
	}
	
	/**
	 * Loads a batch of stops into trip in one transaction. Each row is written with REPLACE, so a
	 * stop already stored for the same minute is overwritten. A null or empty array returns at
	 * once, and null entries are skipped.
	 */
	public void replaceStops(Stop[] stops) {
		if (stops == null || stops.length <= 0) {
			return;
		}
		
		// If onCreate() could not open the database, the call does nothing and sends no
		// notification.
		if (database != null) {
			SQLiteStatement statement = null;
			try {
				// Compiled once and rebound for each stop instead of building a new statement per
				// row.
				statement = database.compileStatement(
						"REPLACE INTO trip (" +
							"marker," +
							"stop_id," +
							"stop_identifier," +
							"stop_name," +
							"stop_lat," +
							"stop_lon," +
							"departure," +
							"scheduled_departure," +
							"sequence," +
							"res1" +
						") VALUES (?,?,?,?,?,?,?,?,?,?)");
				
				database.beginTransaction();
				for (int i = 0; i < stops.length; i++) {
					if (stops[i] == null) {
						continue;
					}
					// time folded into a single day (1440 minutes)
					long departure = stops[i].time%1440;
					// Key is the stop id plus the folded minute: stopId S1 with time 1500 gives
					// departure 60 and marker S1_60. Java's % keeps the sign, so a negative time
					// stays negative.
					statement.bindString(1, stops[i].stopId + "_" + departure);
					statement.bindLong(2, stops[i].id);
					statement.bindString(3, stops[i].stopId);
					statement.bindString(4, stops[i].name);
					statement.bindDouble(5, stops[i].lat);
					statement.bindDouble(6, stops[i].lon);
					// departure and scheduled_departure both start as the timetable minute;
					// tripTriggerInsert may then overwrite departure with a stored prediction.
					statement.bindLong(7, departure);
					statement.bindLong(8, departure);
					statement.bindLong(9, stops[i].sequence);
					statement.bindString(10, stops[i].suburb);
					statement.execute();
					// Clears the bound values so nothing from this stop carries over into the
					// next.
					statement.clearBindings();
				}
				// Reached only when every row was written; on a SQLException it is skipped, and
				// endTransaction rolls the whole batch back.
				database.setTransactionSuccessful();
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				if (statement != null) {
					statement.close();
				}
				database.endTransaction();
				// Notifications go out even after a rollback, so observers requery either way.
				contentResolver.notifyChange(tripUri, null);
				contentResolver.notifyChange(depviewUri, null);
			}
		}
	}
	
	/**
	 * Removes rows from one of the four tables. Single-row codes prefix the caller's filter with
	 * the _id from the URI: a second path segment of 7 with where predicted=1 becomes _id=7 AND
	 * (predicted=1). The depview codes fall to the default and throw.
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int deleteCount = 0;
		String id;
		switch (uriMatcher.match(uri)) {
			case AllTrips: {
				deleteCount = database.delete("trip", 
						where, whereArgs);
				break;
			}
			case OneTrip: {
				id = uri.getPathSegments().get(1);
				deleteCount = database.delete("trip",
						"_id=" + id
						+ (!TextUtils.isEmpty(where) 
						? " AND (" + where + ')' : ""), whereArgs);
				break;
			}
			case AllRealTimes: {
				deleteCount = database.delete("realtime", 
						where, whereArgs);
				break;
			}
			case OneRealTime: {
				id = uri.getPathSegments().get(1);
				deleteCount = database.delete("realtime",
						"_id=" + id 
						+ (!TextUtils.isEmpty(where) 
						? " AND (" + where + ')' : ""), whereArgs);
				break;
			}
			case AllRealTimesHelp: {
				deleteCount = database.delete("realtimeHelp", 
						where, whereArgs);
				break;
			}
			case OneRealTimeHelp: {
				id = uri.getPathSegments().get(1);
				deleteCount = database.delete("realtimeHelp",
						"_id=" + id
						+ (!TextUtils.isEmpty(where) 
						? " AND (" + where + ')' : ""), whereArgs);
				break;
			}
			case AllAlerts: {
				deleteCount = database.delete("alerts", 
						where, whereArgs);
				break;
			}
			case OneAlert: {
				id = uri.getPathSegments().get(1);
				deleteCount = database.delete("alerts",
						"_id=" + id
						+ (!TextUtils.isEmpty(where) 
						? " AND (" + where + ')' : ""), whereArgs);
				break;
			}
			default: {
				throw new IllegalArgumentException(
						"Unsupported URI: " + uri);
			}
		}
		// Only the given URI is notified, and only after the delete has run.
		contentResolver.notifyChange(uri, null); 
		return deleteCount;
	}

	/**
	 * Returns a directory MIME type for whole-table codes and an item type for single-row codes.
	 */
	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
			case AllTrips:
				return "vnd.android.cursor.dir/vnd.nornevik.trip";
			case OneTrip:
				return "vnd.android.cursor.item/vnd.nornevik.trip";
			case AllRealTimes:
				return "vnd.android.cursor.dir/vnd.nornevik.triprealtime";
			case OneRealTime:
				return "vnd.android.cursor.item/vnd.nornevik.triprealtime";
			case AllRealTimesHelp:
				return "vnd.android.cursor.dir/vnd.nornevik.triprealtimehelp";
			case OneRealTimeHelp:
				return "vnd.android.cursor.item/vnd.nornevik.triprealtimehelp";
			case AllAlerts:
				return "vnd.android.cursor.dir/vnd.nornevik.tripalert";
			case OneAlert:
				return "vnd.android.cursor.item/vnd.nornevik.tripalert";
			case AllDepDataViews:
				return "vnd.android.cursor.dir/vnd.nornevik.tripview";
			case OneDepDataView:
				return "vnd.android.cursor.item/vnd.nornevik.tripview";
			default: {
				throw new IllegalArgumentException(
						"Unsupported URI: " + uri);
			}
		}
	}

	/**
	 * Every supported case writes with replace(), so a row that clashes on a UNIQUE column
	 * replaces the stored one, and the returned URI carries the new row id. Single-row and depview
	 * codes, and a replace that returns -1, end in SQLException.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues contentValues) {
		long rowID;
		Uri insertUri = null;
		
		switch (uriMatcher.match(uri)) {
			case AllTrips:
				rowID = database.replace("trip", "nullhack", contentValues);
				if (rowID > 0) {
					insertUri = ContentUris.withAppendedId(tripUri, rowID);
					contentResolver.notifyChange(insertUri, null);
					return insertUri;
				}
				break;
			case AllRealTimes:
				// Replacing a prediction fires realTriggerInsert, which updates the matching trip
				// rows within the same statement.
				rowID = database.replace("realtime", "nullhack", contentValues);
				if (rowID > 0) {
					insertUri = ContentUris.withAppendedId(realtimeUri, rowID);
					contentResolver.notifyChange(insertUri, null);
					// The triggers change trip rows, so their observers requery too.
					contentResolver.notifyChange(tripUri, null);
					contentResolver.notifyChange(depviewUri, null);
					return insertUri;
				}
				break;
			case AllRealTimesHelp:
				rowID = database.replace("realtimeHelp", "nullhack", contentValues);
				if (rowID > 0) {
					insertUri = ContentUris.withAppendedId(realtimeHelpUri, rowID);
					contentResolver.notifyChange(insertUri, null);
					return insertUri;
				}
				break;
			case AllAlerts:
				rowID = database.replace("alerts", "nullhack", contentValues);
				if (rowID > 0) {
					insertUri = ContentUris.withAppendedId(alertsUri, rowID);
					contentResolver.notifyChange(insertUri, null);
					return insertUri;
				}
				break;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	/**
	 * Opens trip.db at schema version 5; raising that number runs onUpgrade and wipes the data.
	 * Returns false when the database cannot be opened, leaving database null.
	 */
	@Override
	public boolean onCreate() {
	    SQLiteOpenHelper tripHelper = null;
		context = getContext();

		if (context != null) {
			contentResolver = context.getContentResolver();
			context = context.getApplicationContext();
		}
		tripHelper = new TripDatabaseHelper(context,
				"trip.db", null, 5);
		
		try {
			database = tripHelper.getWritableDatabase();
		} catch (SQLiteException e) {
			database = null;
		}
		
		return (database != null);
	}

	/**
	 * Chooses the table or view from the match code and adds an _id filter for single-row codes.
	 * It applies a default order when sortOrder is empty and registers the cursor for change
	 * notifications on the requested URI.
	 */
	@Override
	public Cursor query(Uri uri, String[] columns, String where, 
				String[] whereArgs, String sortOrder) {
	SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		
		switch (uriMatcher.match(uri)) {
			case AllTrips: {
				queryBuilder.setTables("trip");
				break;
			}
			case OneTrip: {
				queryBuilder.setTables("trip");
				
				queryBuilder.appendWhere(
						"_id=" + uri.getPathSegments().get(1));
				break;
			}
			case AllRealTimes: {
				queryBuilder.setTables("realtime");
				break;
			}
			case OneRealTime: {
				queryBuilder.setTables("realtime");
				
				queryBuilder.appendWhere(
						"_id=" + uri.getPathSegments().get(1));
				break;
			}
			case AllRealTimesHelp: {
				queryBuilder.setTables("realtimeHelp");
				break;
			}
			case OneRealTimeHelp: {
				queryBuilder.setTables("realtimeHelp");
				
				queryBuilder.appendWhere(
						"_id=" + uri.getPathSegments().get(1));
				break;
			}
			case AllAlerts: {
				queryBuilder.setTables("alerts");
				break;
			}
			case OneAlert: {
				queryBuilder.setTables("alerts");
				
				queryBuilder.appendWhere(
						"_id=" + uri.getPathSegments().get(1));
				break;
			}
			case AllDepDataViews: {
				queryBuilder.setTables("depview");
				break;
			}
			case OneDepDataView: {
				queryBuilder.setTables("depview");
				
				queryBuilder.appendWhere(
						"_id=" + uri.getPathSegments().get(1));
				break;
			}
		}
		
		// Trips and depview sort by departure, which the triggers may have replaced with a
		// prediction, then by scheduled_departure to break ties between rows of the same minute.
		String orderBy = null;
		if (TextUtils.isEmpty(sortOrder)) {	
			switch (uriMatcher.match(uri)) {
				case AllTrips: case OneTrip: {
					orderBy = "departure ASC,scheduled_departure ASC";
					break;
				}
				case AllRealTimes: case OneRealTime: {
					orderBy = "predicted_departure ASC";
					break;
				}
				case AllRealTimesHelp: case OneRealTimeHelp: {
					orderBy = "departure ASC";
					break;
				}
				case AllAlerts: case OneAlert: {
					orderBy = "hash ASC";
					break;
				}
				case AllDepDataViews: case OneDepDataView: {
					orderBy = "departure ASC,scheduled_departure ASC";
					break;
				}
			}
		} else {
			orderBy = sortOrder;
		}
		
		Cursor queryCursor = queryBuilder.query(database, columns, where, 
				whereArgs, null, null, orderBy);

		// Ties the cursor to the request URI, so a notifyChange for that URI tells it to requery.
		queryCursor.setNotificationUri(contentResolver, uri);
		
		return queryCursor;
	}

	/**
	 * Mirrors delete(): whole-table codes pass the caller's filter through, and single-row codes
	 * add the _id from the second path segment. An update to realtime fires realTriggerUpdate,
	 * which rewrites the matching trip rows.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		int updateCount = 0;
		String id;
		switch (uriMatcher.match(uri)) {
			case AllTrips:
				updateCount = database.update("trip", 
						values, where, whereArgs);
				break;
			case OneTrip:
				id = uri.getPathSegments().get(1);
				updateCount = database.update(
						"trip", values, 
						"_id=" + id 
						+ (!TextUtils.isEmpty(where) 
						? " AND (" + where + ')' : ""), whereArgs);
				break;
			case AllRealTimes:
				updateCount = database.update("realtime", 
						values, where, whereArgs);
				break;
			case OneRealTime:
				id = uri.getPathSegments().get(1); 
				updateCount = database.update(
						"realtime", values,
						"_id=" + id 
						+ (!TextUtils.isEmpty(where) 
						? " AND (" + where + ')' : ""), whereArgs);
				break;
			case AllRealTimesHelp:
				updateCount = database.update("realtimeHelp", 
						values, where, whereArgs);
				break;
			case OneRealTimeHelp:
				id = uri.getPathSegments().get(1); 
				updateCount = database.update(
						"realtimeHelp", values,
						"_id=" + id 
						+ (!TextUtils.isEmpty(where) 
						? " AND (" + where + ')' : ""), whereArgs);
				break;
			case AllAlerts:
				updateCount = database.update("alerts", 
						values, where, whereArgs);
				break;
			case OneAlert:
				id = uri.getPathSegments().get(1); 
				updateCount = database.update(
						"alerts", values,
						"_id=" + id 
						+ (!TextUtils.isEmpty(where) 
						? " AND (" + where + ')' : ""), whereArgs);
				break;
			default: 
				throw new IllegalArgumentException(
						"Unknown URI " + uri);
		}

		contentResolver.notifyChange(uri, null); 
		return updateCount; 
	}
}
