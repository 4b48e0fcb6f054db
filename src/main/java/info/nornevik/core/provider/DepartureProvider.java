/*
 * Keeps transit departures, realtime predictions and service alerts in one SQLite database and
 * serves them through content URIs. The nested helper builds the tables, a view that pairs each
 * departure with an alert for its trip, and triggers that copy realtime predictions into matching
 * departures near the current time. The bulk loaders insertDepartures, replaceAlerts and
 * clearTables write straight to the shared database handle. query, insert, update and delete pick
 * a table from the URI matcher's code. Writes end with notifyChange, so cursors that query tagged
 * with setNotificationUri get refreshed.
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
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseIntArray;

import info.nornevik.core.R;
import info.nornevik.core.util.TripDep;

public class DepartureProvider extends ContentProvider {
	/**
	 * Observers are notified on these. insert builds each new row's URI by appending its _id to
	 * the matching table URI.
	 */
	public static Uri departureUri;
	public static Uri realtimeUri;
	public static Uri realtimeHelpUri;
	public static Uri alertsUri;
	public static Uri depviewUri;
	// A null name keeps the database in memory
	private static final String databaseName = null;
	/**
	 * Codes come in pairs, as getType shows: 1/2 departure, 3/4 realtime, 5/6 realtimeHelp, 7/8
	 * alerts, 9/10 depview. Odd codes address a whole table; even codes address one row, whose _id
	 * is path segment 1.
	 */
	protected static UriMatcher uriMatcher;
	/**
	 * Opened in onCreate and left null if opening fails. insertDepartures and clearTables check
	 * for null; the other methods use it directly.
	 */
	private SQLiteDatabase database;
	
	/**
	 * Creates the schema from scratch and rebuilds it whole on a version change, so no row
	 * survives an upgrade.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, 
			int version)
		{
			super(context, name, factory, version);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			// marker is UNIQUE, so a REPLACE with an existing marker drops the old row and inserts
			// a new one with a new _id. insertDepartures builds marker from trip id and departure
			// time, so loading the same departure twice leaves one row.
			db.execSQL("CREATE TABLE IF NOT EXISTS departure (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"marker TEXT DEFAULT \"\" UNIQUE," +
					"trip_id INTEGER DEFAULT 0," +
					"stop_id INTEGER DEFAULT 0," +
					"reverse_stop_id INTEGER DEFAULT 0," +
					"trip_identifier TEXT DEFAULT \"\"," +
					"route_short_name TEXT DEFAULT \"\"," +
					"departure INTEGER DEFAULT 0," +
					"scheduled_departure INTEGER DEFAULT 0," +
					"headsign TEXT DEFAULT \"\"," +
					"route_type INTEGER DEFAULT 0," +
					"route_color TEXT DEFAULT \"\"," +				
					"route_color_text TEXT DEFAULT \"\"," +
					"agency_id TEXT DEFAULT \"\"," +
					"direction INTEGER DEFAULT 0," +
					"occupancy INTEGER DEFAULT 0," +
					"sequence INTEGER DEFAULT 0," +
					"terminus INTEGER DEFAULT 0," +
					"vehicle_id TEXT DEFAULT \"\"," +
					"last_updated INTEGER DEFAULT 0," +
					"predicted_arrival INTEGER DEFAULT 0," +
					"predicted_departure INTEGER DEFAULT 0," +
					"predicted INTEGER DEFAULT 0," +
					"status TEXT DEFAULT \"\"," +
					"wheelchair INTEGER DEFAULT 0," +
					"res1 TEXT DEFAULT \"\"," +
					"res2 TEXT DEFAULT \"\"," +
					"res3 TEXT DEFAULT \"\"," +
					"res4 TEXT DEFAULT \"\"," +
					"res5 INTEGER DEFAULT 0," +
					"res6 INTEGER DEFAULT 0);");
			
			// trip_identifier and vehicle_id are each UNIQUE, so a REPLACE whose vehicle_id
			// matches another trip's row removes that row as well. A row without a vehicle keeps
			// vehicle_id null, which matches no other row.
			db.execSQL("CREATE TABLE IF NOT EXISTS realtime (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"predicted_departure INTEGER DEFAULT 0," +
					" trip_identifier TEXT DEFAULT '' UNIQUE," +
					" vehicle_id TEXT UNIQUE," +
					"last_updated INTEGER DEFAULT 0," +
					"occupancy INTEGER DEFAULT 0," +
					"wheelchair INTEGER DEFAULT 0," +
					"status TEXT DEFAULT \"\");");
			
			// None of the triggers or bulk loaders touch this table; it is reached only through
			// the generic insert, query, update and delete paths.
			db.execSQL("CREATE TABLE IF NOT EXISTS realtimeHelp (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"departure INTEGER DEFAULT 0," +
					"trip_identifier TEXT DEFAULT ''," +
					"route_short_name TEXT DEFAULT ''," +
					"headsign TEXT DEFAULT ''," +
					"vehicle_id TEXT DEFAULT ''," +
					"last_updated INTEGER DEFAULT 0," +
					"occupancy INTEGER DEFAULT 0," +
					"wheelchair INTEGER DEFAULT 0," +
					"status INTEGER DEFAULT 0);");
			
			// Filled by replaceAlerts. The view joins alerts to departures by comparing trip_id
			// here with departure.trip_identifier.
			db.execSQL("CREATE TABLE alerts (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"hash TEXT DEFAULT \"\"," +
					"agency_id TEXT DEFAULT \"\"," +
					"route_id TEXT DEFAULT \"\"," +
					"route_short_name TEXT DEFAULT ''," +
					"trip_id TEXT DEFAULT \"\"," +
					"start INTEGER DEFAULT 0," +
					"end INTEGER DEFAULT 0," +
					"header TEXT DEFAULT \"\"," +
					"cancelled INTEGER DEFAULT 0);");
			
			// The LEFT JOIN keeps departures that have no alert, with null alert columns. GROUP BY
			// marker collapses a departure matched by several alerts into one row, whose alert
			// columns come from one of those alerts.
			db.execSQL("CREATE VIEW IF NOT EXISTS depview AS SELECT " + 
					"departure._id AS _id," +
					"departure.marker AS marker," +
					"departure.trip_id AS trip_id," +
					"departure.stop_id AS stop_id," +
					"departure.reverse_stop_id AS reverse_stop_id," +
					"departure.trip_identifier AS trip_identifier," +
					"departure.route_short_name AS route_short_name," +
					"departure.departure AS departure," +
					"departure.scheduled_departure AS scheduled_departure," +
					"departure.headsign AS headsign," +
					"departure.route_type AS route_type," +
					"departure.route_color AS route_color," +
					"departure.route_color_text AS route_color_text," +
					"departure.agency_id AS agency_id," +
					"departure.direction AS direction," +
					"departure.sequence AS sequence," +
					"departure.terminus AS terminus," +
					"departure.vehicle_id AS vehicle_id," +
					"departure.last_updated AS last_updated," +
					"departure.predicted_arrival AS predicted_arrival," +
					"departure.predicted_departure AS predicted_departure," +
					"departure.occupancy AS occupancy," +
					"departure.predicted AS predicted," +
					"departure.status AS status," +
					"departure.wheelchair AS wheelchair," +
					"departure.res1 AS res1," +
					"departure.res2 AS res2," +
					"departure.res3 AS res3," +
					"departure.res4 AS res4," +
					"departure.res5 AS res5," +
					"departure.res6 AS res6," +
					"alerts.hash AS hash," +
					"alerts.start AS start," +
					"alerts.end AS end," +
					"alerts.header AS header," +
					"alerts.cancelled AS cancelled " +
					"FROM departure " + 
					"LEFT JOIN alerts ON departure.trip_identifier=alerts.trip_id GROUP BY departure.marker;");
			
			// Runs when a departure arrives after its realtime data. If a realtime row shares the
			// trip_identifier, its prediction overwrites departure while scheduled_departure keeps
			// the timetable time. strftime('%s','now') gives seconds, so times 1000 gives
			// milliseconds, and ±7200000 ms keeps the update to departures within two hours of
			// now.
			db.execSQL("CREATE TRIGGER IF NOT EXISTS departureTriggerInsert AFTER INSERT ON departure BEGIN " +
					"UPDATE OR IGNORE departure SET " +
					"departure=(SELECT predicted_departure FROM realtime WHERE trip_identifier=NEW.trip_identifier)," +
					"vehicle_id=(SELECT vehicle_id FROM realtime WHERE trip_identifier=NEW.trip_identifier)," +
					"occupancy=(SELECT occupancy FROM realtime WHERE trip_identifier=NEW.trip_identifier)," +
					"status=(SELECT status FROM realtime WHERE trip_identifier=NEW.trip_identifier)," +
					"wheelchair=(SELECT wheelchair FROM realtime WHERE trip_identifier=NEW.trip_identifier)," +
					"predicted_departure=(SELECT predicted_departure FROM realtime WHERE trip_identifier=NEW.trip_identifier)," +
					"predicted=1 " +
					"WHERE trip_identifier=NEW.trip_identifier " +
					"AND EXISTS (SELECT predicted_departure FROM realtime WHERE trip_identifier=NEW.trip_identifier) " +
					"AND departure > ((SELECT strftime('%s','now'))*1000)-(7200000) AND departure < ((SELECT strftime('%s','now'))*1000)+(7200000); " +
				"END;");
			
			// Runs when realtime data arrives after the departures. A REPLACE through insert()
			// resolves a trip_identifier or vehicle_id conflict by deleting and re-inserting, so
			// this trigger fires rather than the update trigger. OR IGNORE skips a row whose
			// change would break a constraint instead of aborting the statement.
			db.execSQL("CREATE TRIGGER IF NOT EXISTS realTriggerInsert AFTER INSERT ON realtime BEGIN " +
					"UPDATE OR IGNORE departure SET " +
					"departure=NEW.predicted_departure," +
					"vehicle_id=NEW.vehicle_id," +
					"status=NEW.status," +
					"wheelchair=NEW.wheelchair," +
					"occupancy=NEW.occupancy," +
					"predicted_departure=NEW.predicted_departure," +
					"predicted=1 " +
					"WHERE trip_identifier=NEW.trip_identifier " +
					"AND departure > ((SELECT strftime('%s','now'))*1000)-(7200000) AND departure < ((SELECT strftime('%s','now'))*1000)+(7200000); " +
				"END;");
			
			// Pushes the updated realtime row into the departures of its trip. The window test
			// reads the departure's current value.
			db.execSQL("CREATE TRIGGER IF NOT EXISTS realTriggerUpdate AFTER UPDATE ON realtime BEGIN " +
					"UPDATE OR IGNORE departure SET " +
					"departure=NEW.predicted_departure," +
					"vehicle_id=NEW.vehicle_id," +
					"occupancy=NEW.occupancy," +
					"status=NEW.status," +
					"wheelchair=NEW.wheelchair," +
					"predicted_departure=NEW.predicted_departure," +
					"predicted=1 " +
					"WHERE trip_identifier=OLD.trip_identifier " +
					"AND departure > ((SELECT strftime('%s','now'))*1000)-(7200000) AND departure < ((SELECT strftime('%s','now'))*1000)+(7200000); " +
				"END;");
		}
		
		/**
		 * Triggers are dropped after their tables; the IF EXISTS clauses keep each drop from
		 * failing whichever objects remain.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS departure");
			db.execSQL("DROP TABLE IF EXISTS realtime");
			db.execSQL("DROP TABLE IF EXISTS realtimeHelp");
			db.execSQL("DROP TABLE IF EXISTS alerts");
			db.execSQL("DROP VIEW IF EXISTS depview");
			db.execSQL("DROP TRIGGER IF EXISTS departureTriggerInsert");
	
			db.execSQL("DROP TRIGGER IF EXISTS realTriggerInsert");
			
			db.execSQL("DROP TRIGGER IF EXISTS realTriggerUpdate");
			
			onCreate(db); }
	}
	
	/**
	 * Replaces the whole alert set with the cursor's rows inside one transaction. Column 0 of the
	 * cursor is skipped; columns 1 to 4 are read as strings and column 5 as a number. A null or
	 * empty cursor does nothing and sends no notification.
	 */
	public void replaceAlerts(Cursor alertsData){
		if (alertsData != null && alertsData.moveToFirst()){
			SQLiteStatement alertsUpdate = null;
			try {
				// The delete and all inserts commit together. Any exception skips
				// setTransactionSuccessful, so endTransaction rolls back and the old alerts stay.
				database.beginTransaction();
				
				database.execSQL("DELETE FROM alerts");
				alertsUpdate = database.compileStatement("REPLACE INTO alerts " +
					"(hash,route_short_name,trip_id,header,cancelled) VALUES(?,?,?,?,?)");
				do {
					// bindString throws IllegalArgumentException on a null value; the generic
					// catch below takes it and the whole batch is rolled back.
					alertsUpdate.bindString(1, alertsData.getString(1));
					alertsUpdate.bindString(2, alertsData.getString(2));
					alertsUpdate.bindString(3, alertsData.getString(3));
					alertsUpdate.bindString(4, alertsData.getString(4));
					alertsUpdate.bindLong(5, alertsData.getLong(5));
					alertsUpdate.execute();
					// The compiled statement is reused for each row, so bindings are cleared
					// before the next one.
					alertsUpdate.clearBindings();
				} while (alertsData.moveToNext());
				database.setTransactionSuccessful();
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (Exception e) {
			} finally {
				if (alertsUpdate != null) {
					alertsUpdate.close();
				}
				database.endTransaction();
				// Sent even after a rollback. depview is notified too, because its alert columns
				// come from this table.
				getContext().getContentResolver().notifyChange(alertsUri, null);
				getContext().getContentResolver().notifyChange(depviewUri, null);
			}
		}
	}
	
	/**
	 * Empties departure and realtime in one transaction; realtimeHelp rows are kept. Alerts are
	 * cleared only when refresh is true and the has_alerts resource is set. A null database makes
	 * this a no-op.
	 */
	public void clearTables(boolean refresh, boolean notify){
		if(database != null){
			try {
				database.beginTransaction();
				database.execSQL("DELETE FROM departure");
				database.execSQL("DELETE FROM realtime");
				// The resource is read first, so without has_alerts the alerts stay even on
				// refresh.
				if (refresh && getContext().getResources().getBoolean(R.bool.has_alerts))  {
					database.execSQL("DELETE FROM alerts");
					getContext().getContentResolver().notifyChange(alertsUri, null);
				}
				// These notifications go out before the transaction commits.
				if(notify){
					getContext().getContentResolver().notifyChange(departureUri, null);
					getContext().getContentResolver().notifyChange(depviewUri, null);
					getContext().getContentResolver().notifyChange(realtimeUri, null);
				}
				database.setTransactionSuccessful();
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (Exception e) {
			} finally {
				database.endTransaction();
			}
		}
	}
	
	/**
	 * Loads timetable departures and returns the distinct agency ids seen, in ascending order
	 * because SparseIntArray keeps its keys sorted. Null, empty input or a null database returns
	 * an empty array. No transaction wraps the loop, so each REPLACE commits alone and rows
	 * written before an exception stay.
	 */
	public int[] insertDepartures(TripDep[] deps, long updateTime, int updateFrequency){
		SparseIntArray agenciesToUpdate = new SparseIntArray();
		if(deps != null && deps.length > 0 && database != null){
			SQLiteStatement insertDepartures = null;
			try {
				// Each REPLACE fires departureTriggerInsert, so a departure with a stored realtime
				// prediction takes it straight away.
				insertDepartures = database.compileStatement("REPLACE INTO departure" +
						" (marker,trip_id,route_short_name,departure,scheduled_departure,"
						+ "headsign,route_type,route_color,route_color_text,agency_id,direction,"
						+ "sequence,terminus,trip_identifier,stop_id,reverse_stop_id,res1) "
						+ "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
				for(int x = 0; x < deps.length; x++){
					if(deps[x] != null){
						long depTime = deps[x].depTime;
						// Example: id 42 with depTime 90000 gives marker "42_90000"; a second
						// entry with the same id and time replaces the first row.
						insertDepartures.bindString(1, deps[x].id+"_"+depTime);
						insertDepartures.bindLong(2, deps[x].id);
						insertDepartures.bindString(3, deps[x].routeShortName);
						insertDepartures.bindLong(4,depTime);
						// Both start equal; the insert trigger may later overwrite departure with
						// a prediction, while scheduled_departure keeps this value.
						insertDepartures.bindLong(5,depTime);
						insertDepartures.bindString(6, deps[x].headsign);
						insertDepartures.bindLong(7, deps[x].routeType);
						insertDepartures.bindString(8, deps[x].routeColor);
						insertDepartures.bindString(9, deps[x].routeColorText);
						insertDepartures.bindLong(10, deps[x].agencyId);
						// Only the key matters; repeated agencies collapse into one entry.
						agenciesToUpdate.put(deps[x].agencyId, 1);
						
						insertDepartures.bindLong(11, deps[x].direction);
						insertDepartures.bindLong(12, deps[x].stopSequence);
						insertDepartures.bindLong(13, deps[x].isTerminus);
						insertDepartures.bindString(14, deps[x].tripId);
						// stop_id and reverse_stop_id are always stored as 0 here; the stop name
						// goes into res1 instead.
						insertDepartures.bindLong(15, 0);
						insertDepartures.bindLong(16, 0);
						insertDepartures.bindString(17, deps[x].stopName);
						insertDepartures.execute();
						insertDepartures.clearBindings();
						
						//Notify observers at intervals so early departures show while the rest are inserted
						if(x == 10){
							getContext().getContentResolver().notifyChange(departureUri, null);
							getContext().getContentResolver().notifyChange(depviewUri, null);
						} else if (x == 50){
							getContext().getContentResolver().notifyChange(departureUri, null);
							getContext().getContentResolver().notifyChange(depviewUri, null);
						} else if (x == 100) {
							getContext().getContentResolver().notifyChange(departureUri, null);
							getContext().getContentResolver().notifyChange(depviewUri, null);
						} else if (x == 250) {
							getContext().getContentResolver().notifyChange(departureUri, null);
							getContext().getContentResolver().notifyChange(depviewUri, null);
						} else if (x == 1000) {
							getContext().getContentResolver().notifyChange(departureUri, null);
							getContext().getContentResolver().notifyChange(depviewUri, null);
						}
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (Exception e) {
			} finally {
				if (insertDepartures != null) {
					insertDepartures.close();
				}
				// Runs whether or not the loop finished, so observers also see a partial load.
				getContext().getContentResolver().notifyChange(DepartureProvider.departureUri, null);
				getContext().getContentResolver().notifyChange(DepartureProvider.depviewUri, null);
			}
		}
		
		// Reached also when nothing was inserted, giving an empty array.
		int[] ret = new int[agenciesToUpdate.size()];
		for (int x = 0; x < agenciesToUpdate.size(); x++){
			ret[x] = agenciesToUpdate.keyAt(x);
		}
		return ret;
	}
	
	@Override
	public int delete(Uri uri, String where, String[] selectionArgs) {
		int delCount;
		// Item codes join the _id from the URI with any caller selection through AND. depview
		// codes 9 and 10 fall to default and throw.
		switch(uriMatcher.match(uri)){
		case 1:
			delCount = database.delete("departure", where, selectionArgs);
			break;
		case 2:
			String departureId = uri.getPathSegments().get(1);
			delCount = database.delete("departure", "_id="+departureId+(!TextUtils.isEmpty(where) ? " AND ("+where+")" : ""),selectionArgs);
			break;
		case 3:
			delCount = database.delete("realtime", where, selectionArgs);
			break;
		case 4:
			String realtimeId = uri.getPathSegments().get(1);
			delCount = database.delete("realtime", "_id="+realtimeId+(!TextUtils.isEmpty(where) ? " AND ("+where+")" : ""),selectionArgs);
			break;
		case 5:
			delCount = database.delete("realtimeHelp", where, selectionArgs);
			break;
		case 6:
			String realtimeHelpId = uri.getPathSegments().get(1);
			delCount = database.delete("realtimeHelp", "_id="+realtimeHelpId+(!TextUtils.isEmpty(where) ? " AND ("+where+")" : ""),selectionArgs);
			break;
		case 7:
			delCount = database.delete("alerts", where, selectionArgs);
			break;
		case 8:
			String alertId = uri.getPathSegments().get(1);
			delCount = database.delete("alerts", "_id="+alertId+(!TextUtils.isEmpty(where) ? " AND ("+where+")" : ""),selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: "+uri);
		}
		// Only the given URI is notified, not depview.
		getContext().getContentResolver().notifyChange(uri, null);
		return delCount;
	}
	
	@Override
	public String getType(Uri uri) {
		// Each table has a dir type for code pairs' odd members and an item type for the even
		// ones.
		switch(uriMatcher.match(uri)){
		case 1:
			return "vnd.android.cursor.dir/vnd.nornevik.departure";
		case 2:
			return "vnd.android.cursor.item/vnd.nornevik.departure";
		case 3:
			return "vnd.android.cursor.dir/vnd.nornevik.realtime";
		case 4: 
			return "vnd.android.cursor.item/vnd.nornevik.realtime";
		case 5:
			return "vnd.android.cursor.dir/vnd.nornevik.realtimehelp";
		case 6: 
			return "vnd.android.cursor.item/vnd.nornevik.realtimehelp";
		case 7:
			return "vnd.android.cursor.dir/vnd.nornevik.depalert";
		case 8: 
			return "vnd.android.cursor.item/vnd.nornevik.depalert";
		case 9:
			return "vnd.android.cursor.dir/vnd.nornevik.depview";
		case 10: 
			return "vnd.android.cursor.item/vnd.nornevik.depview";
		default:
			throw new IllegalArgumentException("Unsupported URI: "+uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues content) {
		long id;
		Uri newUri;
		// Only table URIs 1, 3, 5 and 7 accept inserts. Row URIs and depview fall through to the
		// SQLException below.
		switch(uriMatcher.match(uri)){
		case 1:
			// replace rather than insert, so a row that conflicts on a UNIQUE column is swapped
			// out, not rejected. nullhack is the column SQLite is told to set to NULL when the
			// values are empty.
			id = database.replace("departure",  "nullhack", content);
			if(id > 0){
				newUri = ContentUris.withAppendedId(departureUri,  id);
				getContext().getContentResolver().notifyChange(newUri, null);
				return newUri;
			}
			break;
		case 3:
			id = database.replace("realtime", "nullhack", content);
			if(id > 0){
				newUri = ContentUris.withAppendedId(realtimeUri, id);
				getContext().getContentResolver().notifyChange(newUri, null);
				return newUri;
			}
			break;
		case 5:
			id = database.replace("realtimeHelp", "nullhack", content);
			if(id > 0){
				newUri = ContentUris.withAppendedId(realtimeHelpUri, id);
				getContext().getContentResolver().notifyChange(newUri, null);
				return newUri;
			}
			break;
		case 7:
			id = database.replace("alerts", "nullhack", content);
			if(id > 0){
				newUri = ContentUris.withAppendedId(alertsUri, id);
				getContext().getContentResolver().notifyChange(newUri, null);
				return newUri;
			}
			break;
		}
		// Also reached when replace returns -1 on failure.
		throw new SQLException("Failed to insert row into "+uri);
	}

	@Override
	public boolean onCreate() {
		Context context = getContext();
		// Version 5 decides whether onUpgrade runs; the helper's onCreate builds the schema on
		// first open.
		DatabaseHelper dbHelper = new DatabaseHelper(context, databaseName, null, 5);
		try{
			database = dbHelper.getWritableDatabase();
		} catch (SQLiteException e){
			database = null;
		}
		// false tells the platform the provider could not start.
		return database == null ? false : true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String orderBy) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		// Row codes add the _id from the URI to the WHERE clause; appendWhere combines it with the
		// caller's selection.
		switch(uriMatcher.match(uri)){
		case 1:
			queryBuilder.setTables("departure");
			break;
		case 2:
			queryBuilder.setTables("departure");
			queryBuilder.appendWhere("_id="+uri.getPathSegments().get(1));
			break;
		case 3:
			queryBuilder.setTables("realtime");
			break;
		case 4:
			queryBuilder.setTables("realtime");
			queryBuilder.appendWhere("_id="+uri.getPathSegments().get(1));
			break;
		case 5:
			queryBuilder.setTables("realtimeHelp");
			break;
		case 6:
			queryBuilder.setTables("realtimeHelp");
			queryBuilder.appendWhere("_id="+uri.getPathSegments().get(1));
			break;
		case 7:
			queryBuilder.setTables("alerts");
			break;
		case 8:
			queryBuilder.setTables("alerts");
			queryBuilder.appendWhere("_id="+uri.getPathSegments().get(1));
			break;
		case 9:
			queryBuilder.setTables("depview");
			break;
		case 10:
			queryBuilder.setTables("depview");
			queryBuilder.appendWhere("_id="+uri.getPathSegments().get(1));
			break;
		}
		
		String order;
		// A caller ordering wins; otherwise departures and depview sort by current departure, then
		// scheduled time.
		if(TextUtils.isEmpty(orderBy)){
			switch(uriMatcher.match(uri)){
			case 1:
			case 2:
				order = "departure ASC,scheduled_departure ASC";
				break;
			case 3:
			case 4:
				order = "predicted_departure ASC";
				break;
			case 5:
			case 6:
				order = "departure ASC";
				break;
			case 7:
			case 8:
				order = "hash ASC";
				break;
			case 9:
			case 10:
				order = "departure ASC,scheduled_departure ASC";
				break;
			default:
				order = null;
			}
		} else {
			order = orderBy;
		}
		
		Cursor dep = queryBuilder.query(database, projection, selection, selectionArgs, null, null, order);
		// Lets notifyChange on this URI refresh the returned cursor.
		dep.setNotificationUri(getContext().getContentResolver(), uri);
		
		return dep;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int updateCount;
		// Row codes join the URI _id with the caller selection, as in delete. An update to
		// realtime fires realTriggerUpdate, which changes departures too.
		switch(uriMatcher.match(uri)){
		case 1:
			updateCount = database.update("departure", values, selection, selectionArgs);
			break;
		case 2:
			String departureId = uri.getPathSegments().get(1);
			updateCount = database.update("departure",	values, "_id="+departureId+(!TextUtils.isEmpty(selection) ? " AND ("+selection+")" : ""), selectionArgs);
			break;
		case 3:
			updateCount = database.update("realtime", values, selection, selectionArgs);
			break;
		case 4:
			String realtimeId = uri.getPathSegments().get(1);
			updateCount = database.update("realtime", values, "_id="+realtimeId+(!TextUtils.isEmpty(selection) ? " AND ("+selection+")" : ""), selectionArgs);
			break;
		case 5:
			updateCount = database.update("realtimeHelp", values, selection, selectionArgs);
			break;
		case 6:
			String realtimeHelpId = uri.getPathSegments().get(1);
			updateCount = database.update("realtimeHelp", values, "_id="+realtimeHelpId+(!TextUtils.isEmpty(selection) ? " AND ("+selection+")" : ""), selectionArgs);
			break;
		case 7:
			updateCount = database.update("alerts", values, selection, selectionArgs);
			break;
		case 8:
			String alertId = uri.getPathSegments().get(1);
			updateCount = database.update("alerts", values, "_id="+alertId+(!TextUtils.isEmpty(selection) ? " AND ("+selection+")" : ""), selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI "+uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		// depview is notified for every table, since departure, realtime triggers and alerts all
		// feed the view.
		getContext().getContentResolver().notifyChange(DepartureProvider.depviewUri, null);
		return updateCount;
	}	
}
