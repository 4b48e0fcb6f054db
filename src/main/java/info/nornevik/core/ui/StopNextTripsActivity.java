/*
 * Shows a stop's next trips in a pager, with a map and a favourite button in a collapsing app bar.
 * The map stays transparent until the camera has flown to the stop; then it adds a marker and
 * fades in the map and scrims. Favourite state comes from a CursorLoader over
 * FavouriteStopProvider, which updateFavouriteIcon scans for this stopId. Removing a favourite
 * only marks its row (res1 = "del"), which the snackbar's undo clears. If the removal is still
 * pending when the activity stops, onStop removes the geofence and deletes the row. A missing
 * suburb is requested with message 10 and stored when handleServiceMessage receives the reply.
 */
package info.nornevik.core.ui;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import info.nornevik.core.R;
import info.nornevik.core.provider.FavouriteStopProvider;
import info.nornevik.core.service.GeofenceRemoveService;
import info.nornevik.core.util.FeedbackEmail;
import info.nornevik.core.util.Stop;

import java.util.ArrayList;

/**
 Shows the Next Trips (scheduled and/or realtime) for this stop.
 */
public class StopNextTripsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks, OnMapReadyCallback {

	private int id = 0;
	/**
	 * Fixed id for the single favourites loader used by initLoader and restartLoader in onResume.
	 */
	private int loaderId = 1;
	private int stopRoutes = 0;
	/**
	 * Copied into each fragment's arguments by TripsPagerAdapter.getItem; 0 means all routes.
	 */
	private int routeId = 0;
	private TripsPagerAdapter tripsAdapter;
	private ViewPager viewPager;
	private String stopId = null;
	private String stopName = null;
	private String suburb = null;
	/**
	 * Null until the first onResume, which is how onResume chooses initLoader over restartLoader.
	 */
	private Loader<Cursor> favouriteLoader = null;
	private SupportMapFragment mapFragment = null;
	private CollapsingToolbarLayout collapsingToolbar = null;
	private AppBarLayout appBarLayout = null;
	private View scrim = null;
	private View statusScrim = null;
	private double lat = 0.0;
	private double lon = 0.0;
	private FloatingActionButton favouriteButton = null;
	private boolean hasRealtimeTab = false;
	/**
	 * True between removeFavourite and either restoreFavourite or onStop; onStop only deletes the
	 * row and geofence while this is set.
	 */
	private boolean removalPending = false;
	/**
	 * Hash of the matching favourite row, set by updateFavouriteIcon; it is the row key in every
	 * provider where clause and the geofence id sent for removal.
	 */
	private String favouriteHash = "";
	private SharedPreferences prefs = null;


	/**
	 * Draws the given drawable into a bitmap for the map marker
	 */
	private Bitmap createMarkerBitmap(int resId) {
		// The marker is a square of this pixel size, and the drawable is stretched to fill it.
		int dim = getResources().getDimensionPixelSize(R.dimen.map_dot_marker_size);
		Bitmap bitmap = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Drawable drawable = ContextCompat.getDrawable(this, resId);
		drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	private void showAllRoutes() {
		//cancel routeId to show all routes
		routeId = 0;
		Intent intent = new Intent(getString(R.string.broadcast_show_all_routes));
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void openStreetView() {
		try {
			// Uses lat and lon after onCreate divided them by 1E6, giving degrees.
			String uri = "google.streetview:cbll=" + lat + "," + lon;
			Intent svIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			startActivity(svIntent);
		}
		catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
		}
	}

	private void removeFavourite() {
		removalPending = true;
		new Thread(new Runnable() {

			public void run() {
				try {
					ContentValues cv = new ContentValues();
					// sqlEscapeString quotes the hash so it can be placed straight into the where
					// clause.
					String where = "hash=" + DatabaseUtils.sqlEscapeString(favouriteHash);
					// Soft delete: updateFavouriteIcon ignores rows whose res1 is not empty, so
					// the row stops counting as a favourite but can still be restored.
					cv.put("res1", "del");
					getContentResolver().update(FavouriteStopProvider.contentUri, cv, where, null);
				}
				catch (Exception ex) {
					// Failures are ignored on this background thread, so the UI gets no sign that
					// the update failed.
					;
				}
			}
		}).start();
	}

	private void restoreFavourite() {
		removalPending = false;
		new Thread(new Runnable() {

			public void run() {
				try {
					ContentValues cv = new ContentValues();
					String where = "hash=" + DatabaseUtils.sqlEscapeString(favouriteHash);
					// An empty res1 passes the isEmpty check in updateFavouriteIcon again,
					// reviving the favourite; clearing removalPending above keeps onStop from
					// deleting it.
					cv.put("res1", "");
					getContentResolver().update(FavouriteStopProvider.contentUri, cv, where, null);
				}
				catch (Exception ex) {
					;
				}
			}
		}).start();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stop_next_trips);

		prefs = getSharedPreferences("nornevikPrefs", Context.MODE_PRIVATE);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		appBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);

		hasRealtimeTab = getResources().getBoolean(R.bool.has_realtime_tab);

		collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);

		Intent intent = getIntent();
		collapsingToolbar.setTitle(intent.getStringExtra("stopName"));

		// Coordinates arrive scaled by a million: an extra of 51500000 becomes 51.5. A missing
		// extra falls back to 0.0, which stays 0.
		lat = intent.getDoubleExtra("lat", lat) / 1E6;
		lon = intent.getDoubleExtra("lon", lon) / 1E6;
		id = intent.getIntExtra("id", id);
		routeId = intent.getIntExtra("routeId", 0);
		stopId = intent.getStringExtra("stopId");
		stopName = intent.getStringExtra("stopName");
		suburb = intent.getStringExtra("suburb");
		stopRoutes = intent.getIntExtra("stopRoutes", 0);

		// Fetch the suburb if we do not have it
		if (TextUtils.isEmpty(suburb)) {
			// Covers both a null and an empty suburb; the reply only updates the suburb field,
			// which the add-favourite intent then carries.
			fetchSuburb(stopId);
		}

		// Cancel any notification if requested
		int cancelNotificationId = intent.getIntExtra("cancelId", 0);
		// Only positive ids are cancelled, so a missing extra, which reads as 0, does nothing.
		if (cancelNotificationId > 0) {
			NotificationManagerCompat.from(getApplicationContext()).cancel(cancelNotificationId);
		}

		// Send any broadcast requested by the caller
		String broadcast = intent.getStringExtra("broadCast");
		// The caller names the action; the broadcast goes out system-wide with this stopId
		// attached.
		if (!TextUtils.isEmpty(broadcast)) {
			Intent bIntent = new Intent(broadcast);
			bIntent.putExtra("stopId", stopId);
			sendBroadcast(bIntent);
		}

		favouriteButton = (FloatingActionButton) findViewById(R.id.fab);
		favouriteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// No hash tag means the button shows no favourite for this stop, so it adds one.
				// Otherwise it removes the current one.
				if (view.getTag(R.id.tag_0) == null) {
					Intent favIntent = new Intent(StopNextTripsActivity.this, AddFavouriteStopActivity.class);
					favIntent.putExtra("stopId", stopId);
					favIntent.putExtra("stopName", stopName);
					favIntent.putExtra("suburb", suburb);
					favIntent.putExtra("lat", lat);
					favIntent.putExtra("lon", lon);
					startActivity(favIntent);
				}
				else {
					removeFavourite();
					// The snackbar stays until dismissed, so undo stays possible until onStop
					// finalises the removal.
					Snackbar.make(view, getString(R.string.favourite_deleted), Snackbar.LENGTH_INDEFINITE)
							.setAction(getString(R.string.undo), new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									restoreFavourite();
								}
							})
							.show();
				}
			}
		});

		// The show-all offer appears only when a single route was requested and the stop serves
		// more than one route.
		if (routeId > 0 && stopRoutes > 1) {
			Snackbar.make(favouriteButton, getString(R.string.showing_one_route), Snackbar.LENGTH_INDEFINITE)
					.setAction(getString(R.string.show_all), new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							showAllRoutes();
						}
					})
					.show();
		}

		mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		mapFragment.getView().setClickable(false);
		// Map is hidden and unclickable until the camera animation in onMapReady finishes and
		// fades it in.
		mapFragment.getView().setAlpha(0.0f);
		mapFragment.getMapAsync(this);

		scrim = findViewById(R.id.scrim);
		scrim.setAlpha(0.0f);

		statusScrim = findViewById(R.id.status_scrim);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// On older platforms the status scrim is made INVISIBLE instead; the later alpha
			// animation does not change visibility, so it stays hidden there.
			statusScrim.setAlpha(0.0f);
		}
		else {
			statusScrim.setVisibility(View.INVISIBLE);
		}

		tripsAdapter = new TripsPagerAdapter(getSupportFragmentManager());

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(tripsAdapter);

		TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_bar);
		tabLayout.setupWithViewPager(viewPager);

		if (hasRealtimeTab) {
			tabLayout.setVisibility(View.VISIBLE);
		}
		else {
			// With no realtime tab the pager has a single page, so the tab bar is removed from
			// layout.
			tabLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onServiceReady() {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The saved preference decides on each resume whether the map header starts expanded; it
		// defaults to expanded.
		if (prefs.getBoolean("nextTripsMap", true)) {
			appBarLayout.setExpanded(true);
		}
		else {
			appBarLayout.setExpanded(false);
		}
		if (favouriteLoader == null) {
			favouriteLoader = getSupportLoaderManager().initLoader(loaderId, null, this);
		}
		else {
			// Restarting re-runs the favourites query, so the icon reflects any change made while
			// away, such as in AddFavouriteStopActivity.
			favouriteLoader = getSupportLoaderManager().restartLoader(loaderId, null, this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// A removal not undone before the activity stops becomes permanent: the geofence with the
		// favourite's hash is removed and the row deleted.
		if (removalPending) {
			removalPending = false;
			Intent gfIntent = new Intent(getApplicationContext(), GeofenceRemoveService.class);
			ArrayList<String> geoIds = new ArrayList<String>();
			geoIds.add(favouriteHash);
			gfIntent.putStringArrayListExtra("ids", geoIds);
			getApplicationContext().startService(gfIntent);

			//delete from local database
			new Thread(new Runnable() {

				public void run() {
					try {
						final String where = "hash=" + DatabaseUtils.sqlEscapeString(favouriteHash);
						getContentResolver().delete(FavouriteStopProvider.contentUri, where, null);
					}
					catch (Exception ex) {

					}
				}
			}).start();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_stop_next_trips, menu);
		if (!getResources().getBoolean(R.bool.has_accessibility)) {
			// Builds without accessibility support drop the menu item, so the accessibility branch
			// below is never reached for them.
			menu.removeItem(R.id.action_accessibility);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_feedback) {
			FeedbackEmail.sendFeedbackEmail(this, null);
		}
		else if (id == R.id.action_accessibility) {
			try {
				// The action string comes from a resource; with no matching activity,
				// startActivity throws and the exception is only printed.
				Intent accIntent = new Intent(getString(R.string.view_accessibility_action));
				if (accIntent != null) {
					accIntent.putExtra("stopId", stopId);
					accIntent.putExtra("stopName", stopName);
					startActivity(accIntent);
				}
			}
			catch (ActivityNotFoundException ex) {
				ex.printStackTrace();
			}
		}
		else if (id == R.id.action_streetview) {
			openStreetView();
		}
		else {
			// Items not handled here, such as the toolbar's up button, go to the base class;
			// handled ones return true below.
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		updateFavouriteIcon(loader, (Cursor) data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// updateFavouriteIcon reads these columns by position (2 stopid, 3 hash, 4 res1), so their
		// order matters.
		String[] cols = new String[]{"_id", "name", "stopid", "hash", "res1"};
		// No selection is given, so every favourite row is loaded and the match for this stop is
		// found in code.
		return new CursorLoader(this, FavouriteStopProvider.contentUri, cols, null, null, null);
	}


	public void updateFavouriteIcon(Loader<Cursor> loader, Cursor data) {

		boolean isFavourite = false;
		if (data != null) {
			if (data.moveToFirst()) {
				do {
					String savedId = data.getString(2);
					// A row counts only if it is for this stop and is not marked for removal in
					// res1.
					if (stopId.equals(savedId) && TextUtils.isEmpty(data.getString(4))) {
						isFavourite = true;
						favouriteHash = data.getString(3);
					}
				}
				while (data.moveToNext() && !isFavourite);
			}
		}
		if (isFavourite) {
			favouriteButton.setImageResource(R.drawable.ic_favorite_on);
			favouriteButton.setTag(R.id.tag_0, favouriteHash);
		}
		else {
			favouriteButton.setImageResource(R.drawable.ic_favorite_off);
			favouriteButton.setTag(R.id.tag_0, null);
		}
	}

	@Override
	public void onMapReady(final GoogleMap googleMap) {

		if (googleMap != null) {

			// Effectively final for the callbacks below; lat and lon are already in degrees.
			final LatLng position = new LatLng(lat, lon);

			BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(createMarkerBitmap(R.drawable.ic_marker_default));

			// Zoom 15 centres on the stop; everything visible waits for onFinish, so the map
			// appears only once the camera is in place.
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 15f), new GoogleMap.CancelableCallback() {

				@Override
				public void onFinish() {

					googleMap.addMarker(new MarkerOptions()
									.position(position)
									.icon(icon)
									.anchor(0.5f, 0.5f)
					);

					collapsingToolbar.setExpandedTitleTextAppearance(R.style.MapOverlayText);

					ViewGroup.LayoutParams params = statusScrim.getLayoutParams();
					// Sizes the status scrim to the platform status bar height so it covers only
					// that strip above the map.
					params.height = getStatusBarHeight();
					statusScrim.setLayoutParams(params);

					ViewCompat.animate(mapFragment.getView()).alpha(1f).setDuration(1000l);
					ViewCompat.animate(statusScrim).alpha(1f).setDuration(1000l);

					ViewCompat.animate(scrim).alpha(1f).setDuration(1000l)
							.setListener(new ViewPropertyAnimatorListener() {

								@Override
								public void onAnimationStart(View view) {
									int height = scrim.getHeight();
									// Bottom padding equal to the scrim's height keeps the map's
									// centre and controls out from under the scrim.
									googleMap.setPadding(0, 0, 0, height);
								}

								@Override
								public void onAnimationEnd(View view) {
								}

								@Override
								public void onAnimationCancel(View view) {
								}
							});
				}

				@Override
				public void onCancel() {
				}
			});

			googleMap.getUiSettings().setMapToolbarEnabled(false);
			googleMap.getUiSettings().setCompassEnabled(false);

			//consume marker clicks
			googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker marker) {
					// Returning true consumes the click, so the default marker behaviour (info
					// window and camera move) does not run.
					return true;
				}
			});

			//show streetview from the map's click callback
			googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				@Override
				public void onMapClick(LatLng latLng) {
					// The map itself is not a navigable view here; any tap opens Street View for
					// the stop instead.
					openStreetView();
				}
			});

			//set map style
			MapStyleOptions styleOptions = MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style);
			googleMap.setMapStyle(styleOptions);
		}
	}

	/**
	 Request the stop details to fetch the suburb
	 The result arrives in handleServiceMessage
	 @param stopid The Stop Id to lookup
	 */
	public void fetchSuburb(String stopid) {
		Bundle args = new Bundle();
		args.putString("stopId", stopid);
		// The bundle carries only the stop id; the reply is a Stop object read in case 10.
		sendMessage(10, args);
	}


	/**
	 Get the height of the Android status bar
	 @return The height of the status bar in pixels
	 */
	public int getStatusBarHeight() {
		int statusBarHeight = 0;
		// Looks up the platform's own dimension; the result stays 0 when that resource does not
		// exist.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			statusBarHeight = getResources().getDimensionPixelSize(resourceId);
		}
		return statusBarHeight;
	}

	@Override
	protected void handleServiceMessage(android.os.Message msg) {

		switch (msg.what) {

			case 10:
				if (msg.obj != null) {
					Stop stop = (Stop) msg.obj;
					// Only the field is updated; it is read later when the add-favourite intent is
					// built.
					suburb = stop.suburb;
				}
				break;

		}
	}

	private class TripsPagerAdapter extends FragmentStatePagerAdapter {

		public TripsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// Page 0 is always the scheduled list; page 1 exists only when the realtime tab is
			// enabled.
			return hasRealtimeTab ? 2 : 1;
		}

		@Override
		public Fragment getItem(int position) {
			// A fresh fragment is built on each call, and it reads id, routeId and the stop fields
			// as they are at that moment.
			Fragment fragment = null;
			if (position == 0) {
				fragment = new StopNextTripsFragment();
			}
			else {
				fragment = new RealtimeNextTripsFragment();
			}
			Bundle args = new Bundle();
			args.putInt("id", id);
			args.putInt("routeId", routeId);
			args.putString("stopId", stopId);
			args.putString("stopName", stopName);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			if (position == 0) {
				return getString(R.string.scheduled);
			}
			else {
				return getString(R.string.realtime);
			}
		}
	}
}
