/*
 * Shows one stop as a list header above its child stops, and opens StopNextTripsActivity for
 * whichever row is tapped before closing itself. The stop's details come from the launching
 * intent. The child rows come later: onResume sends message 18 with the stop's id and child count,
 * and handleServiceMessage swaps the returned cursor into the adapter. Child rows are read by
 * fixed column index (4 name, 5 suburb, 8 stop id) in both the click handler and the adapter, so
 * the two must stay in step with the cursor's layout.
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
 Shows a stop and its child stops.
 */
public class StationDialogActivity extends BaseActivity {

	private int id = 0;
	private int children = 0;
	/**
	 * getStringExtra replaces these "" defaults with null when the intent lacks the extra.
	 */
	private String stopId = "";
	private String stopName = "";
	private String suburb = "";
	/**
	 * Forwarded unchanged to StopNextTripsActivity, which divides lat and lon by 1E6 itself.
	 */
	private double lat = 0.0;
	private double lon = 0.0;
	private StationCursorAdapter adapter = null;
	private LayoutInflater inflater = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_station_dialog);

		inflater = getLayoutInflater();

		Intent intent = getIntent();
		id = intent.getIntExtra("id", 0);
		stopId = intent.getStringExtra("stopId");
		stopName = intent.getStringExtra("stopName");
		suburb = intent.getStringExtra("suburb");
		children = intent.getIntExtra("children", 0);
		lat = intent.getDoubleExtra("lat", lat);
		lon = intent.getDoubleExtra("lon", lon);

		ListView listView = (ListView) findViewById(R.id.stop_list);
		View stopItem = inflater.inflate(R.layout.list_item_station_dialog, listView, false);
		TextView nameView = (TextView) stopItem.findViewById(R.id.name);
		nameView.setText(stopName);
		TextView stopIdView = (TextView) stopItem.findViewById(R.id.stop_id);
		stopIdView.setText(stopId);

		listView.addHeaderView(stopItem);

		adapter = new StationCursorAdapter(this, null, 0);
		listView.setAdapter(adapter);

		// Read after addHeaderView, so it is 1 here; list positions are shifted by this one header
		// row.
		final int headerCount = listView.getHeaderViewsCount();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Open the 'next trips' for the dialog's stop
				if (headerCount == 1 && position == 0) {
					openStopNextTrips();
				}
				else {
					// Subtract a row if there was a parent stop item
					if (headerCount == 1) {
						// Maps the list position to a cursor row: tapping list position 3 reads
						// cursor row 2.
						position--;
					}
					// Open the 'next trips' for the selected stop in the child list
					Cursor cursor = adapter.getCursor();
					if (cursor != null && cursor.moveToPosition(position)) {
						String stopName = cursor.getString(4);
						String stopId = cursor.getString(8);
						String suburb = cursor.getString(5);

						try {
							Intent ntIntent = new Intent(StationDialogActivity.this, StopNextTripsActivity.class);
							ntIntent.putExtra("stopId", stopId);
							ntIntent.putExtra("stopName", stopName);
							ntIntent.putExtra("suburb", suburb);
							// The child stop is opened with the parent stop's coordinates, since
							// the cursor columns read here carry no position.
							ntIntent.putExtra("lat", lat);
							ntIntent.putExtra("lon", lon);
							startActivity(ntIntent);
						}
						catch (ActivityNotFoundException ex) {
							ex.printStackTrace();
						}
					}
				}
				// Runs on every tap, including when no activity could be started or the cursor row
				// was missing, so the dialog always closes.
				finish();
			}
		});
	}

	private void openStopNextTrips() {
		try {
			Intent ntIntent = new Intent(StationDialogActivity.this, StopNextTripsActivity.class);
			ntIntent.putExtra("stopId", stopId);
			ntIntent.putExtra("stopName", stopName);
			ntIntent.putExtra("suburb", suburb);
			ntIntent.putExtra("lat", lat);
			ntIntent.putExtra("lon", lon);
			startActivity(ntIntent);
		}
		catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onServiceReady() {

	}

	@Override
	public void onResume() {
		super.onResume();
		// Asks again on every resume with the stop's id and child count; the cursor arrives in
		// handleServiceMessage case 18 and fills the list below the header.
		sendMessage(18, id, children);
	}


	private class StationCursorAdapter extends CursorAdapter {

		public StationCursorAdapter(Context context, Cursor cursor, int i) {
			super(context, cursor, i);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			if (cursor != null) {
				TextView nameView = (TextView) view.findViewById(R.id.name);
				nameView.setText(cursor.getString(4));
				TextView stopIdView = (TextView) view.findViewById(R.id.stop_id);
				stopIdView.setText(cursor.getString(8));
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Child rows reuse the header's layout, so bindView finds the same name and stop_id
			// views.
			return inflater.inflate(R.layout.list_item_station_dialog, parent, false);
		}
	}

	@Override
	protected void handleServiceMessage(android.os.Message msg) {

		int messageId = msg.what;

		switch(messageId) {

			case 18:
				if (msg.obj != null) {
					Cursor cursor = (Cursor) msg.obj;
					// Replaces the adapter's cursor; until the first reply the adapter holds null
					// and shows only the header row.
					adapter.swapCursor(cursor);
					adapter.notifyDataSetChanged();
				}
				break;
		}
	}


}
