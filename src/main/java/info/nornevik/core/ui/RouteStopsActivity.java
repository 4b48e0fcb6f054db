/*
 * Lists the stops of one route and opens a stop's next trips when it is tapped. onResume sends
 * message 8 with the route id taken from the intent. handleServiceMessage puts the cursor from a
 * reply with what 8 into the adapter, and both bindView and the click listener read that cursor by
 * column index. Until that reply arrives, the list has no cursor and shows nothing.
 */
package info.nornevik.core.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import info.nornevik.core.R;

/**
 Shows the stops of one route. Tapping a stop opens its next trips for this route.
 */
public class RouteStopsActivity extends BaseActivity {

	/**
	 * Taken from the intent's id extra, and 0 when that extra is absent; it is sent with every
	 * request and passed on as routeId.
	 */
	private int id = 0;
	private RouteStopsCursorAdapter adapter = null;
	private LayoutInflater inflater = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route_stops);

		inflater = getLayoutInflater();

		Intent intent = getIntent();
		id = intent.getIntExtra("id", 0);
		setTitle(intent.getStringExtra("routeShort") + " " + intent.getStringExtra("routeLong"));

		ListView listView = (ListView) findViewById(R.id.route_stops);
		// Built with a null cursor, so rows appear only after the first reply.
		adapter = new RouteStopsCursorAdapter(this, null, 0);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				// Cursor columns of message 8: 1 id, 2 lat, 3 lon, 4 name, 5 suburb, 8 stop id,
				// 9 the number of routes at the stop.
				Cursor cursor = adapter.getCursor();
				// moveToPosition returns false for a position outside the cursor, and then the tap
				// does nothing.
				if (cursor != null && cursor.moveToPosition(position)) {
					try {
						Intent ntIntent = new Intent(RouteStopsActivity.this, StopNextTripsActivity.class);
						// Column 1 is read with getInt, while the stop id in column 8 is read as a
						// string; both travel on, as id and stopId.
						ntIntent.putExtra("id", cursor.getInt(1));
						ntIntent.putExtra("routeId", id);
						ntIntent.putExtra("stopId", cursor.getString(8));
						ntIntent.putExtra("stopName", cursor.getString(4));
						ntIntent.putExtra("suburb", cursor.getString(5));
						ntIntent.putExtra("stopRoutes", cursor.getInt(9));
						ntIntent.putExtra("lat", cursor.getDouble(2));
						ntIntent.putExtra("lon", cursor.getDouble(3));
						startActivity(ntIntent);
					}
					catch (ActivityNotFoundException ex) {
						ex.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	protected void onServiceReady() {

	}

	@Override
	public void onResume() {
		super.onResume();
		// Asking in onResume rather than onCreate refreshes the stops each time the screen comes
		// back.
		sendMessage(8, id);
	}

	private class RouteStopsCursorAdapter extends CursorAdapter {

		public RouteStopsCursorAdapter(Context context, Cursor cursor, int i) {
			super(context, cursor, i);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView nameView = (TextView) view.findViewById(R.id.name);
			// Shows name and suburb joined by a comma, e.g. Port Rd Stop 20, Woodville, with the
			// stop id in its own view below.
			nameView.setText(cursor.getString(4) + ", " + cursor.getString(5));
			TextView stopIdView = (TextView) view.findViewById(R.id.stop_id);
			stopIdView.setText(cursor.getString(8));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// The inflater field is set in onCreate before the adapter exists, so it is ready by
			// the time the list asks for views.
			return inflater.inflate(R.layout.list_item_station_dialog, parent, false);
		}
	}

	@Override
	protected void handleServiceMessage(android.os.Message msg) {
		// Messages with another what, or without a cursor, leave the list as it is.
		if (msg.what == 8 && msg.obj != null) {
			adapter.swapCursor((Cursor) msg.obj);
		}
	}
}
