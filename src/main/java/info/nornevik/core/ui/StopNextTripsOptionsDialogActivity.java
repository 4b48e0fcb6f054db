/*
 * Dialog-style activity that lists two actions for one trip and returns the chosen one to its
 * caller as an activity result. The caller's "position" extra is sent back along with an
 * "operation" code: 2 for the first row (trip details) and 3 for the second (follow vehicle). The
 * icon on the second row depends on the "type" extra.
 */
package info.nornevik.core.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import info.nornevik.core.R;

/**
 * Shows options for next trips
 */
public class StopNextTripsOptionsDialogActivity extends FragmentActivity
{
	/**
	 * Picks the icon for the follow row: 4, 2 and 0 get their own icons, and any other value,
	 * including the default -1, gets the bus icon.
	 */
	private int tripType = -1; // Route type
	/**
	 * Returned unchanged in the result so the caller knows which trip the choice applies to.
	 */
	private int position = -1; // Position of the trip in the caller's list
	private boolean vehicle = false; // Vehicle flag from the intent
	private LayoutInflater inflater = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stop_next_trips_options_dialog);
		inflater = getLayoutInflater();

		Intent intent = getIntent();
		tripType = intent.getIntExtra("type", -1);
		position = intent.getIntExtra("position", -1);
		vehicle = intent.getBooleanExtra("vehicle", vehicle);

		ListView lv = findViewById(R.id.options_list);
		lv.setAdapter(new OptionsAdapter(this));

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = new Intent();
				// The click's own position parameter hides this field, hence the qualified access.
				intent.putExtra("position", StopNextTripsOptionsDialogActivity.this.position);
				
				// The list has only two rows, so every result carries an operation code.
				if (position == 0)
					intent.putExtra("operation", 2);
				else if (position == 1)
					intent.putExtra("operation", 3);

				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
	}

	private class OptionsAdapter extends BaseAdapter
	{
		public OptionsAdapter(Context context)
		{
		}

		@Override
		public int getCount()
		{
			// Fixed at two rows, matching the two cases in getView and in the click handler.
			return 2;
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			
			// Recycled rows are reused as they are, and the text and icon are set again for each
			// position.
			if (view == null)
				view = inflater.inflate(R.layout.list_item_stop_next_trip_option, null);

			if (position == 0)
			{
				((TextView) view.findViewById(R.id.text)).setText(getString(R.string.trip_details));
				((AppCompatImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.ic_listview);
			}
			else if (position == 1)
			{
				((TextView) view.findViewById(R.id.text)).setText(getString(R.string.follow_vehicle));

				if (tripType == 4)
					((AppCompatImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.ic_route_ferry);
				else if (tripType == 2)
					((AppCompatImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.ic_route_rail);
				else if (tripType == 0)
					((AppCompatImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.ic_route_tram);
				else
					((AppCompatImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.ic_route_bus);
			}

			return view;
		}
	}
}
