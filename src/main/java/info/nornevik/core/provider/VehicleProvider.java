/*
 * Keeps one row of live position and trip data per vehicle in the vehicles table of
 * vehicleLocation.db. insert() writes with replace(), and because vehicle_id is UNIQUE, a fresh
 * report for a known vehicle replaces its old row. query() reads the whole table or one row by
 * _id, sorted by vehicle_id unless a sort order is given. The database handle opened in onCreate()
 * is shared by every method, and delete, update and insert send change notifications through the
 * context's resolver.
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

public class VehicleProvider extends ContentProvider {

	/**
	 * Base URI that insert() appends the new row id to.
	 */
	public static Uri vehicleUri;
	
	/**
	 * Match codes from uriMatcher: the whole table, or a single row picked by the _id in the
	 * second path segment.
	 */
	private static final int AllVehicles = 1;
	private static final int OneVehicle = 2;

	protected static UriMatcher uriMatcher;

	private SQLiteDatabase database;

	/**
	 * Holds the schema at version 1; an upgrade drops and recreates vehicles, discarding the
	 * stored rows.
	 */
	private static class VehicleDatabaseHelper extends SQLiteOpenHelper {

		public VehicleDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// vehicle_id is UNIQUE, which lets replace() in insert() act as a per-vehicle update:
			// a second report for vehicle V9 deletes the first row and inserts a new one with a
			// new _id.
			db.execSQL("CREATE TABLE vehicles ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "type TEXT DEFAULT \"\","
					+ "active_trip_id TEXT DEFAULT \"\","
					+ "congestion TEXT DEFAULT \"\","
					+ "delayed TEXT DEFAULT \"\","
					+ "destination TEXT DEFAULT \"\","
					+ "direction TEXT DEFAULT \"\","
					+ "distance TEXT DEFAULT \"\","
					+ "heading INTEGER DEFAULT 0,"
					+ "lat INTEGER DEFAULT 0,"
					+ "lon INTEGER DEFAULT 0,"
					+ "next_stop_id TEXT DEFAULT \"\","
					+ "odometer INTEGER DEFAULT 0,"
					+ "pattern_id TEXT DEFAULT \"\","
					+ "predictable TEXT DEFAULT \"\","
					+ "reported TEXT DEFAULT \"\","
					+ "route TEXT DEFAULT \"\","
					+ "route_id TEXT DEFAULT \"\","
					+ "run_id TEXT DEFAULT \"\","
					+ "schedule TEXT DEFAULT \"\","
					+ "sequence TEXT DEFAULT \"\","
					+ "speed TEXT DEFAULT \"\","
					+ "start_date TEXT DEFAULT \"\","
					+ "start_time TEXT DEFAULT \"\","
					+ "status TEXT DEFAULT \"\","
					+ "stop_id TEXT DEFAULT \"\","
					+ "timestamp TEXT DEFAULT \"\","
					+ "trip_id TEXT DEFAULT \"\","
					+ "vehicle_id TEXT DEFAULT \"\" UNIQUE,"
					+ "vehicle_label TEXT DEFAULT \"\","
					+ "vehicle_plate TEXT DEFAULT \"\","
					+ "res1 TEXT DEFAULT \"\","
					+ "res2 TEXT DEFAULT \"\","
					+ "res3 TEXT DEFAULT \"\","
					+ "res4 TEXT DEFAULT \"\","
					+ "res5 TEXT DEFAULT \"\")");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS vehicles");
			onCreate(db);
		}
	}

	/**
	 * Deletes every vehicle row directly on the database and keeps the table itself.
	 */
	public void clearVehicles() {
		database.execSQL("DELETE FROM vehicles");
	}
	
	/**
	 * Deletes the rows matched by the caller's filter, or one row by _id combined with that filter
	 * in parentheses. Any other URI throws before a notification is sent.
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int deleteCount = 0;
		String id;
		switch (uriMatcher.match(uri)) {
			case AllVehicles: {
				deleteCount = database.delete("vehicles", 
						where, whereArgs);
				break;
			}
			case OneVehicle: {
				id = uri.getPathSegments().get(1);
				deleteCount = database.delete("vehicles",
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
		getContext().getContentResolver().notifyChange(uri, null); 
		return deleteCount;
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
			case AllVehicles:
				return "vnd.android.cursor.dir/vnd.nornevik.vehicle.location";
			case OneVehicle:
				return "vnd.android.cursor.item/vnd.nornevik.vehicle.location";
			default: {
				throw new IllegalArgumentException(
						"Unsupported URI: " + uri);
			}
		}
	}

	/**
	 * Does not consult uriMatcher and always writes to vehicles. replace() returns -1 on failure,
	 * which ends in SQLException.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues contentValues) {
		long rowID = database.replace("vehicles", "nullhack", contentValues);
		if (rowID > 0) {
			Uri insertUri = ContentUris.withAppendedId(vehicleUri, rowID);
			getContext().getContentResolver().notifyChange(insertUri, null);
			return insertUri; 
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	/**
	 * Returns false and leaves database null when vehicleLocation.db cannot be opened.
	 */
	@Override
	public boolean onCreate() {
	    SQLiteOpenHelper vehicleHelper = null;
		Context context = getContext();
		
		vehicleHelper = new VehicleDatabaseHelper(context,
				"vehicleLocation.db", null, 1);
		
		try {
			database = vehicleHelper.getWritableDatabase();
		} catch (SQLiteException e) {
			database = null;
		}
		
		return (database != null ? true : false);
	}

	/**
	 * Every URI reads vehicles, and only the single-row code adds an _id filter, so any other code
	 * returns rows of the whole table narrowed only by the caller's where.
	 */
	@Override
	public Cursor query(Uri uri, String[] columns, String where, 
				String[] whereArgs, String sortOrder) {
	SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
	
		queryBuilder.setTables("vehicles");
		
		switch (uriMatcher.match(uri)) {
			case OneVehicle: {
				queryBuilder.appendWhere(
						"_id=" + uri.getPathSegments().get(1));
				break;
			}
			default: break;
		}
		
		String orderBy;
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = "vehicle_id ASC";
		} else {
			orderBy = sortOrder;
		}
		
		Cursor queryCursor = queryBuilder.query(database, columns, where, 
				whereArgs, null, null, orderBy);

		// Ties the cursor to the request URI, so a notifyChange for that URI tells it to requery.
		queryCursor.setNotificationUri(getContext().getContentResolver(), uri); 
		
		return queryCursor;
	}

	/**
	 * Same filter rule as delete(): the caller's where alone, or the _id from the URI combined
	 * with the caller's where.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		int updateCount = 0;
		String id;
		switch (uriMatcher.match(uri)) {
			case AllVehicles:
				updateCount = database.update("vehicles", 
						values, where, whereArgs);
				break;
			case OneVehicle:
				id = uri.getPathSegments().get(1); 
				updateCount = database.update(
						"vehicles", values,
						"_id=" + id 
						+ (!TextUtils.isEmpty(where) 
						? " AND (" + where + ')' : ""), whereArgs);
				break;
			default: 
				throw new IllegalArgumentException(
						"Unknown URI " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null); 
		return updateCount; 
	}
}
