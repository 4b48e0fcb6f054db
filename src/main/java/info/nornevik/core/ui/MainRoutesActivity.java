/*
 * Shows transit routes either as an expandable list of agencies whose route rows load on demand,
 * or as a flat list of search results, and lets the user open a route's stops or toggle it as a
 * favourite. Data arrives as cursors in handleServiceMessage in reply to the numbered requests
 * sent by loadAgencies, requestRoutesForAgency and requestSearch. The agency reply resets
 * childCursors, which getChildrenCursor then fills one group at a time. A support loader reads
 * favourites into favouriteRouteIds, which both adapters check when binding rows, and onResume
 * restarts that loader and reloads the agency list.
 */
package info.nornevik.core.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.BaseColumns;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import info.nornevik.core.R;
import info.nornevik.core.provider.FavouriteRouteProvider;

import java.util.HashMap;

public class MainRoutesActivity extends MainBaseActivity implements LoaderManager.LoaderCallbacks {

	private LayoutInflater inflater = null;
	private TextView noRoutesView = null;
	private ExpandableListView agencyRoutesList = null;
	private ListView searchRoutesList = null;
	/**
	 * One slot per row of the current agency cursor, sized from its count in the agency reply; a
	 * null slot means that group's routes have not arrived yet, and getChildrenCursor then
	 * requests them.
	 */
	private Cursor childCursors[] = null;
	private RouteTreeAdapter routesAdapter = null;
	private RouteSearchAdapter searchAdapter = null;
	private FloatingActionButton fab = null;

	/**
	 * Maps route id (column 1 of the favourites cursor) to short name (column 2); only the keys
	 * are read, when binding rows to pick the favourite icon and tag state.
	 */
	private HashMap<String,String> favouriteRouteIds = null;
	/**
	 * Non-null after the first onResume, so later resumes call restartLoader and query the
	 * favourites again.
	 */
	private Loader<Cursor> favouritesLoader = null;
	/**
	 * The only loader id that onCreateLoader and the finish and reset callbacks act on; other ids
	 * are ignored.
	 */
	private int loaderId = 1;
	/**
	 * Kept from onCreateOptionsMenu so the floating button can expand the search view; it stays
	 * null until the menu is built.
	 */
	private MenuItem searchMenuItem = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
        
		setContentView(R.layout.activity_main_routes);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		inflater = getLayoutInflater();
		favouriteRouteIds = new HashMap<>();

		setTitle(getString(R.string.routes));
		
		noRoutesView = (TextView) findViewById(R.id.no_routes);
		agencyRoutesList = (ExpandableListView) findViewById(R.id.agency_routes);
		// Reads the route from the group's cached child cursor rather than from the view, then
		// passes its columns to RouteStopsActivity; the favourite flag comes from tag_0, which
		// bindChildView sets to 1 for favourites.
		agencyRoutesList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(final ExpandableListView parent, final View v, int groupPosition, int childPosition, long id) {
				// The array or the slot can be null while an agency or route reply is pending, and
				// then the click does nothing.
				if(childCursors != null && childCursors[groupPosition] != null)
				{
					Cursor cursor = childCursors[groupPosition];
					if(cursor.moveToPosition(childPosition))
					{
						LinearLayout favourites = (LinearLayout) v.findViewById(R.id.favorite_layout_child);
						Integer status = (Integer) favourites.getTag(R.id.tag_0);
						boolean isFavourite = status == 1;
						try {
							Intent infoActivity = new Intent(MainRoutesActivity.this, RouteStopsActivity.class);
							// Column layout shared with both adapters: 1 numeric id, 2 short name,
							// 3 long name, 4 route type, 8 route id string.
							infoActivity.putExtra("id", cursor.getInt(1));
							infoActivity.putExtra("routeShort", cursor.getString(2));
							infoActivity.putExtra("routeLong", cursor.getString(3));
							infoActivity.putExtra("routeType", cursor.getInt(4));
							infoActivity.putExtra("routeId", cursor.getString(8));
							infoActivity.putExtra("routeIsFavourite", isFavourite);
							startActivity(infoActivity);
						}
						catch(ActivityNotFoundException e) { }
					}
				}
				// Returning false leaves the click unconsumed, so the list's own child click
				// handling still runs.
				return false;
			}
		});

		// Starts with no group cursor; the agency reply hands one over through changeCursor.
		routesAdapter = new RouteTreeAdapter(this, null);
		agencyRoutesList.setAdapter(routesAdapter);

		searchRoutesList = (ListView) findViewById(R.id.search_routes);
		searchAdapter = new RouteSearchAdapter(this, null, 0);
		searchRoutesList.setAdapter(searchAdapter);

		searchRoutesList.setFastScrollEnabled(true);
		// Same launch as the child click, but it reads from the search adapter's current cursor
		// and from the row's favorite_layout tags.
		searchRoutesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				Cursor cursor = searchAdapter.getCursor();
				if(position >= 0 && cursor != null && cursor.moveToPosition(position))
				{
					LinearLayout favourites = (LinearLayout) view.findViewById(R.id.favorite_layout);
					Integer status = (Integer) favourites.getTag(R.id.tag_0);
					boolean isFavourite = status == 1;
					try {
						Intent infoActivity = new Intent(MainRoutesActivity.this, RouteStopsActivity.class);
						infoActivity.putExtra("id", cursor.getInt(1));
						infoActivity.putExtra("routeShort", cursor.getString(2));
						infoActivity.putExtra("routeLong", cursor.getString(3));
						infoActivity.putExtra("routeType", cursor.getInt(4));
						infoActivity.putExtra("routeId", cursor.getString(8));
						infoActivity.putExtra("routeIsFavourite", isFavourite);
						startActivity(infoActivity);
					}
					catch(ActivityNotFoundException e) { }
				}
			}
		});

		// The button only expands the search action view; the expand and collapse listener hides
		// and shows the button again.
		fab = (FloatingActionButton) findViewById(R.id.fab);
		if (fab != null) {
		    fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			    if (searchMenuItem != null) {
				MenuItemCompat.expandActionView(searchMenuItem);
			    }
			}
		    });
		}

		// currentItem and the selection listener come from MainBaseActivity.
		navigationView = (NavigationView)  findViewById(R.id.nav_view);
		if (navigationView != null) {
		    navigationView.setNavigationItemSelectedListener(this);
		    navigationView.setCheckedItem(currentItem);
		}

	}

    /**
     * Left empty; requests go out from onResume and from search events instead.
     */
    @Override
    protected void onServiceReady() {

    }

	/**
	 * The group position is sent with the request because the reply, handled in case 17, needs it
	 * in arg2 to choose the childCursors slot.
	 */
	private void requestRoutesForAgency(int agencyId, int groupPosition, String agencyName) {

		noRoutesView.setVisibility(View.GONE);

		Bundle data = new Bundle();
		data.putString("agency", agencyName);
		sendMessage(17, agencyId, groupPosition, data);

	}

	/**
	 * A null or empty query sends nothing, so clearing the box leaves the previous results in the
	 * adapter.
	 */
	private void requestSearch(String queryString) {
		
		noRoutesView.setVisibility(View.GONE);

		if(queryString != null && queryString.length() > 0)
		{
			Bundle data = new Bundle();
			data.putString("query", queryString);
			sendMessage(14, data);
		}
	}

	/**
	 * The reply, handled in case 16, closes and discards every cached route cursor.
	 */
	private void loadAgencies() {
		noRoutesView.setVisibility(View.GONE);
		sendMessage(16);
	}

	/**
	 * Rebuilds the map from columns 1 and 2, which match the route_id and short_name projection in
	 * onCreateLoader, then redraws both lists so icons and tags follow the new map. A null or
	 * empty cursor leaves the map empty, so every route shows as not favourite.
	 */
	public void updateFavourites(Cursor cursor) {
		
		favouriteRouteIds = new HashMap<>();
		if(cursor != null && cursor.moveToFirst())
		{
			do {
				favouriteRouteIds.put(cursor.getString(1), cursor.getString(2));
			} while(cursor.moveToNext());
		}
		if(routesAdapter != null) {
			routesAdapter.notifyDataSetChanged();
		}
		if(searchAdapter != null) {
			searchAdapter.notifyDataSetChanged();
		}
	}

    @Override
    protected void handleServiceMessage(Message message) {
		
		switch(message.what)
        {
			// routes of one agency, arg2 is the group position
			case 17:
				if(message.obj != null) {
					int groupPosition = message.arg2;
					// A route reply that arrives before any agency list exists is dropped.
					// Otherwise the cursor goes both into the slot, for clicks and for reuse by
					// getChildrenCursor, and into the adapter. groupPosition must lie within the
					// array sized from the latest agency count.
					if(childCursors != null) {
						Cursor cursor = (Cursor)message.obj;
						childCursors[groupPosition] = cursor;
						routesAdapter.setChildrenCursor(groupPosition, cursor);
					}
				}
				break;
			// search results
			case 14:
				// Search results replace the agency tree; a null result only hides the tree and
				// leaves everything else as it was.
				agencyRoutesList.setVisibility(View.GONE);
				if(message.obj != null) {
					Cursor cursor = (Cursor)message.obj;
					// CursorAdapter.changeCursor closes the previous result cursor.
					searchAdapter.changeCursor(cursor);

					if(cursor.getCount() > 0) {
						noRoutesView.setVisibility(View.GONE);
        				searchRoutesList.setVisibility(View.VISIBLE);
					}
					else {
						searchRoutesList.setVisibility(View.GONE);
						noRoutesView.setText(getString(R.string.no_routes_found));
						noRoutesView.setVisibility(View.VISIBLE);
					}
				}
				break;
			// agency list
			case 16:
				searchRoutesList.setVisibility(View.GONE);
				agencyRoutesList.setVisibility(View.VISIBLE);
				if(message.obj != null && routesAdapter != null) {
					Cursor cursor = (Cursor)message.obj;
					// Every cached route cursor belongs to the old agency list, so each open one
					// is closed before the array is dropped.
					if(childCursors != null) {
						for(int i=0; i<childCursors.length; i++) {
							if(childCursors[i] != null && !childCursors[i].isClosed()) {
								childCursors[i].close();
							}
						}
						childCursors = null;
					}
					// A fresh array of nulls, one per agency, so each group asks for its routes
					// again when it is expanded.
					childCursors = new Cursor[cursor.getCount()];
					routesAdapter.changeCursor(cursor);
					// With a single agency, its group is expanded at once, which pulls its routes
					// through getChildrenCursor.
					if(cursor.getCount() == 1) {
						agencyRoutesList.expandGroup(0);
					}
				}
				break;
        }
    }

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader cursorLoader = null;
		if(id == loaderId) {
			// _ID, route_id and short_name land at indexes 0, 1 and 2, which is what
			// updateFavourites reads; rows are filtered by the res1 selection.
			String[] projection = { BaseColumns._ID, "route_id", "short_name" };
			cursorLoader = new CursorLoader(this, FavouriteRouteProvider.contentUri, projection, "res1=''", null, null);
		}
		// Null for any id other than loaderId.
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		onCursorLoaded(loader, (Cursor) data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Clears the favourite map and refreshes both lists, since the reset cursor can no longer
		// be read.
		if(loader != null && loader.getId() == loaderId) {
			updateFavourites(null);
		}
	}

	/**
	 * Shared by onLoadFinished; it ignores loaders with other ids.
	 */
	public void onCursorLoaded(Loader<Cursor> loader, Cursor data) {
		if(loader != null && loader.getId() == loaderId) {
			updateFavourites(data);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.routes_menu, menu);
		
		final MenuItem searchItem = menu.findItem(R.id.action_search);
		this.searchMenuItem = searchItem;

		final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		
		searchView.setQueryHint(getString(R.string.search_routes));
		// When the box loses focus, the action view collapses on API 14 and later. The agency tree
		// is requested again if the query is empty or found nothing; otherwise the results stay on
		// screen.
		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			@SuppressLint("NewApi")
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						searchItem.collapseActionView();
					}
					boolean empty = TextUtils.isEmpty(searchView.getQuery());
					if(empty || searchAdapter.getCount() == 0) {
						loadAgencies();
					}
				}
			}
		});
		// Each text change sends a search, so results follow typing; submitting also hides the
		// keyboard.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String newText) {
				requestSearch(newText);
				InputMethodManager inputMethodManager = (InputMethodManager) MainRoutesActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				requestSearch(newText);
				return true;
			}
		});
		// setQuery with an empty string fires onQueryTextChange, whose requestSearch sends nothing
		// for an empty query. Expanding also reloads agencies, so the tree stays visible until
		// text is typed, and the floating button stays hidden while search is open.
		MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				searchView.setQuery("", false);
				fab.setVisibility(View.VISIBLE);
				return true;
			}
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				searchView.setQuery("", false);
				loadAgencies();
				fab.setVisibility(View.GONE);
				return true;
			}
		});
		
		return true;
	}

	/**
	 * Flat adapter for search results. It needs the route columns used by the click handlers plus
	 * the agency name in column 7, and the rows must be grouped by agency so each header can be
	 * derived from the row above.
	 */
	private class RouteSearchAdapter extends CursorAdapter {

		RouteSearchAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return inflater.inflate(R.layout.list_item_route, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			String routeId = cursor.getString(8);
			String shortName = cursor.getString(2);
			String longName = cursor.getString(3);
			int routeType = cursor.getInt(4);
			int position = cursor.getPosition();

			// show the agency header on the first row of each agency
			LinearLayout headerLayout = (LinearLayout) view.findViewById(R.id.header);
			TextView agencyName = (TextView) view.findViewById(R.id.agency);
			headerLayout.setVisibility(View.GONE);
			if(position == 0)
			{
				// The first row always starts a header.
				agencyName.setText(cursor.getString(7).toUpperCase());
				headerLayout.setVisibility(View.VISIBLE);
			}
			else if(position > 0)
			{
				String lastAgencyName = cursor.getString(7);
				// Every other column was read before this move, so leaving the cursor on the
				// previous row does not affect the rest of this bind. With agencies A, A, B, the
				// third row differs from the second and shows the header B.
				if(cursor.moveToPosition(position - 1))
				{
					if(!lastAgencyName.equals(cursor.getString(7)))
					{
						agencyName.setText(lastAgencyName.toUpperCase());
						headerLayout.setVisibility(View.VISIBLE);
					}
				}
			}

			TextView shortNameView = (TextView) view.findViewById(R.id.shortName);
			shortNameView.setText(shortName);
			TextView longNameView = (TextView) view.findViewById(R.id.longName);
			if(longName != null && longName.length()>0)
			{
				longNameView.setText(longName);
				longNameView.setVisibility(View.VISIBLE);
			}
			else
			{
				longNameView.setVisibility(View.GONE);
			}
			
			ImageView routeImageHolder = (ImageView) view.findViewById(R.id.type);
			// Each route type code maps to an icon; any other value clears the image so a recycled
			// view does not keep a stale icon.
			switch(routeType)
			{
				case 3:
					routeImageHolder.setImageResource(R.drawable.ic_route_bus);
					break;
				case 0:
					routeImageHolder.setImageResource(R.drawable.ic_route_tram);
					break;
				case 2:
					routeImageHolder.setImageResource(R.drawable.ic_route_rail);
					break;
				case 4:
					routeImageHolder.setImageResource(R.drawable.ic_route_ferry);
					break;
				case 1:
					routeImageHolder.setImageResource(R.drawable.ic_route_metro);
					break;
				case 6:
					routeImageHolder.setImageResource(R.drawable.ic_route_gondola);
					break;
				case 5:
					routeImageHolder.setImageResource(R.drawable.ic_route_cablecar);
					break;
				default:
					routeImageHolder.setImageDrawable(null);
					break;
			}

			ImageView favoriteImageView = (ImageView) view.findViewById(R.id.favorite);
			LinearLayout favoriteLayout = (LinearLayout) view.findViewById(R.id.favorite_layout);

			// A new listener is attached on each bind and reads the route from the view's tags, so
			// it matches whatever row the reused view now shows. Status 0 opens
			// AddFavouriteRouteActivity with the tagged route; otherwise the favourite is deleted
			// on a background thread, with the route id escaped as an SQL string literal.
			favoriteLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					InputMethodManager inputMethodManager = (InputMethodManager) MainRoutesActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

					final String routeId = (String) v.getTag(R.id.tag_1);

					Integer status = (Integer) v.getTag(R.id.tag_0);
					if(status == 0) {
						String shortName = (String) v.getTag(R.id.tag_2);
						String longName = (String) v.getTag(R.id.tag_3);
						Integer routeType = (Integer) v.getTag(R.id.tag_4);
						try {
							Intent addIntent = new Intent(MainRoutesActivity.this, AddFavouriteRouteActivity.class);
							addIntent.putExtra("routeId", routeId);
							addIntent.putExtra("routeShort", shortName);
							addIntent.putExtra("routeLong", longName);
							addIntent.putExtra("routeType", routeType);
							startActivity(addIntent);
						}
						catch(ActivityNotFoundException e) {
							e.printStackTrace();
						}
					}
					else
					{
						new Thread(new Runnable() {
							@Override
							public void run() {
								MainRoutesActivity.this.getContentResolver().delete(FavouriteRouteProvider.contentUri, "route_id="+DatabaseUtils.sqlEscapeString(String.valueOf(routeId)), null);
							}
						}).start();
					}
				}
			});
			// Favourite rows carry only status and route id. Other rows also carry names and type
			// for the add screen. Tags 2 to 4 are not cleared on favourite rows and may hold an
			// earlier row's values, but they are read only when status is 0.
			if(favouriteRouteIds.containsKey(routeId))
			{
				favoriteImageView.setImageResource(R.drawable.ic_favorite_on);
				favoriteLayout.setTag(R.id.tag_0, 1);
				favoriteLayout.setTag(R.id.tag_1, routeId);
			}
			else
			{
				favoriteImageView.setImageResource(R.drawable.ic_favorite_off);
				favoriteLayout.setTag(R.id.tag_0, 0);
				favoriteLayout.setTag(R.id.tag_1, routeId);
				favoriteLayout.setTag(R.id.tag_2, shortName);
				favoriteLayout.setTag(R.id.tag_3, longName);
				favoriteLayout.setTag(R.id.tag_4, routeType);
			}

		}

	}

	/**
	 * Groups are agencies, with the numeric id in column 1 and the name in column 3; children are
	 * route cursors fetched per group on request.
	 */
	private class RouteTreeAdapter extends CursorTreeAdapter {

		RouteTreeAdapter(Context context, Cursor cursor) {
			super(cursor, context);
		}

		@Override
		protected Cursor getChildrenCursor(Cursor groupCursor) {
			Cursor childCursor = null;
			int id = -1;
			int position = -1;
			String agencyName = "";
			if(groupCursor != null) {
				id = groupCursor.getInt(1);
				position = groupCursor.getPosition();
				agencyName = groupCursor.getString(3);
				if(childCursors != null) {
					childCursor = childCursors[position];
				}
			}
			if(childCursor == null) {
				requestRoutesForAgency(id, position, agencyName);
			}
			return childCursor;
		}

		@Override
		protected View newGroupView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
			return inflater.inflate(R.layout.list_item_route_group, parent, false);
		}

		@Override
		protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
			if(cursor != null) {
				TextView agencyNameHolder = (TextView) view.findViewById(R.id.agency);
				agencyNameHolder.setText(cursor.getString(3).toUpperCase());
			}
		}

		@Override
		protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
			return inflater.inflate(R.layout.list_item_route_child, parent, false);
		}

		/**
		 * Same row binding as the search adapter, but without agency headers and with the child
		 * layout's favourite views.
		 */
		@Override
		protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
			if(cursor != null) {
				
				String routeId = cursor.getString(8);
				String shortName = cursor.getString(2);
				String longName = cursor.getString(3);
				int routeType = cursor.getInt(4);
				int position = cursor.getPosition();

				TextView shortNameView = (TextView) view.findViewById(R.id.shortName);
				shortNameView.setText(shortName);
				TextView longNameView = (TextView) view.findViewById(R.id.longName);
				if(longName != null && longName.length()>0)
				{
					longNameView.setText(longName);
					longNameView.setVisibility(View.VISIBLE);
				}
				else
				{
					longNameView.setVisibility(View.GONE);
				}
				
				ImageView routeImageHolder = (ImageView) view.findViewById(R.id.type);
				switch(routeType)
				{
					case 3:
						routeImageHolder.setImageResource(R.drawable.ic_route_bus);
						break;
					case 0:
						routeImageHolder.setImageResource(R.drawable.ic_route_tram);
						break;
					case 2:
						routeImageHolder.setImageResource(R.drawable.ic_route_rail);
						break;
					case 4:
						routeImageHolder.setImageResource(R.drawable.ic_route_ferry);
						break;
					case 1:
						routeImageHolder.setImageResource(R.drawable.ic_route_metro);
						break;
					case 6:
						routeImageHolder.setImageResource(R.drawable.ic_route_gondola);
						break;
					case 5:
						routeImageHolder.setImageResource(R.drawable.ic_route_cablecar);
						break;
					default:
						routeImageHolder.setImageDrawable(null);
						break;
				}

				ImageView favoriteImageView = (ImageView) view.findViewById(R.id.favorite_child);
				LinearLayout favoriteLayout = (LinearLayout) view.findViewById(R.id.favorite_layout_child);

				favoriteLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						InputMethodManager inputMethodManager = (InputMethodManager) MainRoutesActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
						// The click acts only when the plain view tag is set, which every bind below
						// does.
						final String tag = (String) v.getTag();
						if(tag != null)
						{
							Integer status = (Integer) v.getTag(R.id.tag_0);
							if(status == 0) {
								String routeId = (String) v.getTag(R.id.tag_1);
								String shortName = (String) v.getTag(R.id.tag_2);
								String longName = (String) v.getTag(R.id.tag_3);
								Integer routeType = (Integer) v.getTag(R.id.tag_4);
								try {
									Intent addIntent = new Intent(MainRoutesActivity.this, AddFavouriteRouteActivity.class);
									addIntent.putExtra("routeId", routeId);
									addIntent.putExtra("routeShort", shortName);
									addIntent.putExtra("routeLong", longName);
									addIntent.putExtra("routeType", routeType);
									startActivity(addIntent);
								}
								catch(ActivityNotFoundException e) {
									e.printStackTrace();
								}
							}
							else
							{
								final String routeId = (String) v.getTag(R.id.tag_1);
								new Thread(new Runnable() {
									@Override
									public void run() {
										MainRoutesActivity.this.getContentResolver().delete(FavouriteRouteProvider.contentUri, "route_id="+DatabaseUtils.sqlEscapeString(String.valueOf(routeId)), null);
									}
								}).start();
							}
						}
					}
				});
				if(favouriteRouteIds.containsKey(routeId))
				{
					favoriteImageView.setImageResource(R.drawable.ic_favorite_on);
					// The plain tag joins route id and position, for example "R12,3"; the click
					// handler uses it only as a non-null marker.
					favoriteLayout.setTag(routeId+","+position);
					favoriteLayout.setTag(R.id.tag_0, 1);
					favoriteLayout.setTag(R.id.tag_1, cursor.getString(8));
				}
				else
				{
					favoriteImageView.setImageResource(R.drawable.ic_favorite_off);
					favoriteLayout.setTag(routeId+","+position);
					favoriteLayout.setTag(R.id.tag_0, 0);
					favoriteLayout.setTag(R.id.tag_1, cursor.getString(8));
					favoriteLayout.setTag(R.id.tag_2, cursor.getString(2));
					favoriteLayout.setTag(R.id.tag_3, cursor.getString(3));
					favoriteLayout.setTag(R.id.tag_4, cursor.getInt(4));
					favoriteLayout.setTag(R.id.tag_5, cursor.getString(5));
					favoriteLayout.setTag(R.id.tag_6, cursor.getString(6));
				}

			}
		}

	}

	/**
	 * Starts the favourites loader on the first resume and restarts it afterwards, so favourites
	 * are read again whenever the screen returns; the agency request then resets the cached route
	 * cursors.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(favouritesLoader == null) {
			favouritesLoader = getSupportLoaderManager().initLoader(loaderId, null, this);
		} else {
			favouritesLoader = getSupportLoaderManager().restartLoader(loaderId, null, this);
		}
		loadAgencies();
	}

}
