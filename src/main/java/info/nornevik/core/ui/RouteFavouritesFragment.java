/*
 * Shows the user's favourite routes from FavouriteRouteProvider in a list and keeps them in step
 * with the route list held by TransitService. Each resume starts or restarts a CursorLoader. When
 * it finishes, the adapter swaps in the cursor, the empty-state text is toggled, and the
 * favourites' route ids go to the bound service in a message with code 13, or wait until the
 * service connects. The service replies with a route cursor, which is kept for row taps. When the
 * "favouriteSync" preference is 4, that cursor is also compared with the favourites, so changed
 * rows are updated and missing ones deleted on background threads. Tapping a row opens the route's
 * stops, and each row's overflow menu offers edit and delete.
 */
package info.nornevik.core.ui;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import info.nornevik.core.R;
import info.nornevik.core.provider.FavouriteRouteProvider;
import info.nornevik.core.service.TransitService;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;

public class RouteFavouritesFragment extends Fragment implements LoaderManager.LoaderCallbacks
{
	private SharedPreferences preferences;
	private View rootView = null;
	private LayoutInflater inflater = null;
	private FavouriteRouteAdapter adapter = null;
	private Toast toast = null; // Toast to show when favourite routes were updated
	private Cursor routeCursor = null; // Cursor with routes returned by the service
	/**
	 * Id of the favourites loader; onCreateLoader, showLoadedRoutes and onLoaderReset act only on
	 * loaders carrying this id.
	 */
	private int loaderId = 2;
	/**
	 * Null until the first onResume calls initLoader; each later resume calls restartLoader, so
	 * the favourites are queried again.
	 */
	private Loader<Cursor> loader = null;

	// Service
	private final Messenger replyMessenger = new Messenger(new IncomingHandler(RouteFavouritesFragment.this)); // The service uses this Messenger to send us messages
	private boolean serviceBound = false;
	/**
	 * Set in onServiceConnected and cleared on disconnect or in onStop; while it is null, requests
	 * are parked in pendingMessage instead of being sent.
	 */
	private Messenger serviceMessenger = null;
	/**
	 * Only one message is kept, so a second request made before the service connects replaces the
	 * first.
	 */
	private Message pendingMessage = null; // Holds a message that we're about to send to the service or a message we will send when service connects

	/**
	 * The route values come from bindView for the row whose overflow was tapped, so edit and
	 * delete act on that row's route.
	 */
	private void showRouteMenu(View view, final String routeId, final String routeShortName, final String routeLongName, final int routeType)
	{
		PopupMenu popup = new PopupMenu(getActivity(), view);
		MenuInflater menuInflater = popup.getMenuInflater();
		menuInflater.inflate(R.menu.list_item_favourite_route_menu, popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				int id = item.getItemId();

				if (id == R.id.item_edit)
				{
					// Edit reopens AddFavouriteRouteActivity with the route's current values and
					// the edit flag set.
					Intent intent = new Intent(getActivity(), AddFavouriteRouteActivity.class);
					intent.putExtra("routeId", routeId);
					intent.putExtra("routeShort", routeShortName);
					intent.putExtra("routeLong", routeLongName);
					intent.putExtra("routeType", routeType);
					intent.putExtra("edit", true);
					startActivity(intent);
				}
				else if (id == R.id.item_delete)
				{
					// Taken here, as the thread may run after the fragment has left its activity.
					final ContentResolver resolver = getActivity().getContentResolver();
					Thread thread = new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							// The route id is escaped with sqlEscapeString before being put into
							// the selection, so quotes in the id stay part of the compared value.
							resolver.delete(FavouriteRouteProvider.contentUri, "route_id=" + DatabaseUtils.sqlEscapeString(routeId), null);
						}
					});

					thread.start();
				}

				return true;
			}
		});

		popup.show();
	}

	/**
	 * Asks the service about these route ids under code 13. The reply comes back through
	 * replyMessenger and is handled by handleServiceMessage under the same code.
	 */
	private void sendRouteIdsRequest(String[] routeIds)
	{
		Message msg = Message.obtain();
		msg.replyTo = replyMessenger;
		msg.what = 13;
		Bundle d = new Bundle();
		d.putBoolean("topLevelRequest", true);
		d.putStringArray("routeIds", routeIds);
		msg.setData(d);

		// Without a connection the message is held and sent by onServiceConnected. A
		// RemoteException while sending is only printed, so that request gets no reply.
		if (serviceMessenger != null)
		{
			try
			{
				serviceMessenger.send(msg);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			pendingMessage = msg;
		}
	}

	/**
	 * Collects column 3 (route_id in the loader projection) from every favourite into an array
	 * sized by the row count and indexed by row position. For example, three favourites give a
	 * three-element array in list order. A null or empty cursor sends nothing.
	 */
	private void sendRouteIdsFromCursor(Cursor cursor)
	{
		if (cursor != null && cursor.moveToFirst())
		{
			final String[] routeIds = new String[cursor.getCount()];

			do
			{
				routeIds[cursor.getPosition()] = cursor.getString(3);
			}
			while (cursor.moveToNext());

			sendRouteIdsRequest(routeIds);
		}
	}

	/**
	 * Keeps the service's route cursor for row taps. The sync runs only when the stored
	 * "favouriteSync" value equals 4; a null cursor is stored without syncing.
	 */
	public void setRouteCursor(Cursor cursor)
	{
		routeCursor = cursor;

		if (cursor != null && preferences.getInt("favouriteSync", 0) == 4)
			syncFavouriteRoutes(cursor);
	}

	// Handle incoming messages from our service
	public void handleServiceMessage(Message msg)
	{
		// Only code 13 is handled. A reply with no cursor in obj leaves the previous routeCursor
		// in place.
		switch (msg.what)
		{
			case 13:
				if (msg.obj == null)
					return;

				setRouteCursor((Cursor) msg.obj);
				break;
		}
	}

	// Called when the favourite routes loader has finished
	public void showLoadedRoutes(Loader<Cursor> cursorLoader, Cursor data)
	{
		// Callbacks from other loaders are ignored.
		if (cursorLoader != null && cursorLoader.getId() == loaderId)
		{
			adapter.swapCursor(data);

			// The empty-state text shows while there are no favourites and hides once they appear.
			if (data == null || data.getCount() == 0)
			{
				TextView noFavourites = (TextView) rootView.findViewById(R.id.no_route_favourites);
				noFavourites.setText(getString(R.string.no_favourite_routes_yet));
				noFavourites.setVisibility(View.VISIBLE);
			}
			else
				rootView.findViewById(R.id.no_route_favourites).setVisibility(View.GONE);

			// Every finished load sends the current ids again, so the service reply and any sync
			// follow the latest favourites.
			sendRouteIdsFromCursor(data);
		}
	}

	// Sync favourite routes with the route list returned by the service
	public void syncFavouriteRoutes(Cursor cursor)
	{
		// Service cursor columns read here: 2 route id, 3 type, 6 short name, 7 long name, 8
		// colour, 9 text colour. Favourite columns follow the loader projection.
		boolean changed = false;
		// Both maps keep one entry per route id, so a duplicate id is handled once. Only the keys
		// of removedRoutes are read.
		final HashMap<String, Integer> removedRoutes = new HashMap<>();
		HashMap<String, String[]> updatedRoutes = new HashMap<>();

		if (adapter != null)
		{
			boolean found;
			final Cursor ourCursor = adapter.getCursor();

			// If the service cursor or the favourites are empty, nothing is compared, so nothing
			// is removed or updated.
			if (cursor != null && cursor.moveToFirst() && ourCursor != null && ourCursor.moveToFirst())
			{
				// For each favourite, the service cursor is rewound and scanned until a route id
				// matches ignoring case, so the cost is favourites times service routes.
				do
				{
					cursor.moveToFirst();
					found = false;

					do
					{
						if (cursor.getString(2).equalsIgnoreCase(ourCursor.getString(3)))
						{
							found = true;

							// Any difference in short name, long name, type, colour or text colour
							// (strings compared ignoring case) queues the service's values as the
							// new row. Example: favourite 12 stored with long name "Harbour",
							// while the service says "Harbour - Centre", queues one update for
							// route 12.
							if (!cursor.getString(6).equalsIgnoreCase(ourCursor.getString(1)) || !cursor.getString(7).equalsIgnoreCase(ourCursor.getString(2)) || (cursor.getInt(3) != ourCursor.getInt(4)) || !cursor.getString(8).equalsIgnoreCase(ourCursor.getString(5)) || !cursor.getString(9).equalsIgnoreCase(ourCursor.getString(6)))
								updatedRoutes.put(cursor.getString(2), new String[]{cursor.getString(2), cursor.getString(6), cursor.getString(7), String.valueOf(cursor.getInt(3)), cursor.getString(8), cursor.getString(9)}); // Update these routes

							break;
						}
						else
						{
							found = false;
						}
					}
					while (cursor.moveToNext());

					if (!found)
					{
						// This favourite route is no longer in the route list, mark it for removal
						removedRoutes.put(ourCursor.getString(3), 1);
					}
				}
				while (ourCursor.moveToNext());
			}

			// Deletes and updates run on separate background threads, using resolvers taken here
			// on the main thread. The toast below appears once the threads are started, not when
			// they finish.
			if (!removedRoutes.isEmpty())
			{
				final Iterator iterator = removedRoutes.keySet().iterator();
				final ContentResolver resolver = getActivity().getContentResolver();
				Thread thread = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						while (iterator.hasNext())
						{
							String routeId = (String) iterator.next();
							resolver.delete(FavouriteRouteProvider.contentUri, "route_id=" + DatabaseUtils.sqlEscapeString(routeId), null);
						}
					}
				});

				thread.start();
				changed = true;
			}

			if (!updatedRoutes.isEmpty())
			{
				final Iterator iterator = updatedRoutes.values().iterator();
				final ContentResolver resolver = getActivity().getContentResolver();
				Thread thread = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						while (iterator.hasNext())
						{
							// Entries hold id, short name, long name, type, colour, text colour.
							String[] values = (String[]) iterator.next();

							// Every entry put into updatedRoutes has six values, so each one
							// passes this check.
							if (values.length == 6)
							{
								String routeId = values[0], routeShort = values[1], routeLong = values[2], routeType = values[3], color = values[4], textColor = values[5];
								ContentValues contentValues = new ContentValues();
								contentValues.put("short_name", routeShort);
								contentValues.put("long_name", routeLong);
								// The type is written as the string made from the service's int
								// column.
								contentValues.put("type", routeType);
								contentValues.put("color", color);
								contentValues.put("color_text", textColor);
								resolver.update(FavouriteRouteProvider.contentUri, contentValues, "route_id=" + DatabaseUtils.sqlEscapeString(routeId), null);
							}
						}
					}
				});

				thread.start();
				changed = true;
			}

			if (changed) // And then maybe it's time to show a Toast
			{
				// Kept in the field so onPause can cancel it.
				toast = Toast.makeText(getContext(), getString(R.string.favourites_updated), Toast.LENGTH_LONG);
				toast.show();
			}
		}
	}

	// Handle messages received from our service
	private static class IncomingHandler extends Handler
	{
		/**
		 * Held weakly so the handler behind replyMessenger does not keep the fragment from being
		 * collected; after that, incoming messages are dropped.
		 */
		private final WeakReference<RouteFavouritesFragment> fragmentRef;

		IncomingHandler(RouteFavouritesFragment fragment)
		{
			fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		public void handleMessage(Message msg)
		{
			RouteFavouritesFragment fragment = fragmentRef.get();

			if (fragment != null)
				fragment.handleServiceMessage(msg);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		preferences = getActivity().getSharedPreferences("nornevikPrefs", Context.MODE_PRIVATE);
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args)
	{
		CursorLoader cursorLoader = null;

		if (id == loaderId)
		{
			// Route favourites
			String[] projection = new String[]{BaseColumns._ID, "short_name", "long_name", "route_id", "type", "color", "color_text", "nick"};
			// Rows whose nick is the empty string get 2 and sort after all others; the rest sort
			// by nick ignoring case, then by short_name. Example: nicks "home", "" and "Work"
			// order as home, Work, then the unnamed route.
			cursorLoader = new CursorLoader(getActivity(), FavouriteRouteProvider.contentUri, projection, null, null, " CASE WHEN nick='' THEN 2 ELSE 1 END, nick COLLATE NOCASE,short_name");
		}

		return cursorLoader;
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
	{
		inflater = layoutInflater;
		rootView = inflater.inflate(R.layout.fragment_route_favourites, null);

		ListView routesListView = rootView.findViewById(R.id.route_favourites);
		// The adapter starts with no cursor; showLoadedRoutes swaps one in when the loader
		// finishes.
		adapter = new FavouriteRouteAdapter(getActivity(), null, 0);
		routesListView.setAdapter(adapter);
		routesListView.setFastScrollEnabled(true);

		// On item click show the stops of the route
		routesListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Cursor favCursor = adapter.getCursor();
				// A tap does nothing until the service has supplied routeCursor, or if the tapped
				// favourite row cannot be reached.
				if (routeCursor == null || !routeCursor.moveToFirst() || position < 0 || favCursor == null || !favCursor.moveToPosition(position))
					return;

				String selectedRouteId = favCursor.getString(3);

				// Matching here uses the exact route id, unlike the case-insensitive match in the
				// sync. If no route matches, the tap has no effect, and a missing activity is
				// ignored the same way.
				do
				{
					if (selectedRouteId.equals(routeCursor.getString(2)))
					{
						Intent intent = null;

						try
						{
							intent = new Intent(getActivity(), RouteStopsActivity.class);

							// The stops screen gets the service's values, not the names stored
							// with the favourite.
							intent.putExtra("id", routeCursor.getInt(1));
							intent.putExtra("routeId", routeCursor.getString(2));
							intent.putExtra("routeType", routeCursor.getInt(3));
							intent.putExtra("routeShort", routeCursor.getString(6));
							intent.putExtra("routeLong", routeCursor.getString(7));
							intent.putExtra("routeIsFavourite", true);

							startActivity(intent);
						}
						catch (ActivityNotFoundException e)
						{
						}

						break;
					}
				}
				while (routeCursor.moveToNext());
			}
		});

		// Fancy fade-in + slide from top animation
		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(50);
		set.addAnimation(animation);

		// Each row slides down from one full row height above its place (Y goes from -1.0 to 0.0
		// of its own size) while fading in.
		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);

		animation.setDuration(100);
		set.addAnimation(animation);

		// Each row starts half an animation length after the row before it.
		LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
		routesListView.setLayoutAnimation(controller);

		return rootView;
	}

	@Override
	public void onLoadFinished(Loader loader, Object data)
	{
		showLoadedRoutes(loader, (Cursor) data);
	}

	@Override
	public void onLoaderReset(Loader loader)
	{
		if (loader != null && loader.getId() == loaderId)
			adapter.swapCursor(null);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Close toasts so they don't continue showing
		if (toast != null)
			toast.cancel();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (loaderId != -1)
		{
			if (loader == null)
				loader = getLoaderManager().initLoader(loaderId, null, RouteFavouritesFragment.this);
			else
				loader = getLoaderManager().restartLoader(loaderId, null, RouteFavouritesFragment.this);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Bind to our service
		serviceBound = getActivity().bindService(new Intent(getActivity(), TransitService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// If we are bound to our service, do some cleanups and unbinding
		if (serviceBound)
		{
			// Clearing serviceMessenger makes later requests wait in pendingMessage until the
			// binding from the next onStart connects.
			getActivity().unbindService(serviceConnection);
			serviceBound = false;
			serviceMessenger = null;
		}
	}

	// Route cursor adapter
	private class FavouriteRouteAdapter extends CursorAdapter
	{

		FavouriteRouteAdapter(Context context, Cursor cursor, int flags)
		{
			super(context, cursor, flags);
		}

		@Override
		public void bindView(View view, Context context, final Cursor cursor)
		{
			if (cursor != null)
			{
				// Column indexes follow the loader projection: 1 short name, 2 long name, 3 route
				// id, 4 type, 7 nick.
				final String shortName = cursor.getString(1), longName = cursor.getString(2);
				final String routeId = cursor.getString(3);
				String nick = cursor.getString(7);
				int type = cursor.getInt(4);
				TextView tv = view.findViewById(R.id.nick);

				// The nick and long-name lines are hidden when empty, so a recycled row does not
				// keep the previous route's text visible.
				if (!TextUtils.isEmpty(nick))
				{
					tv.setText(nick);
					tv.setVisibility(View.VISIBLE);
				}
				else
				{
					tv.setVisibility(View.GONE);
				}

				tv = view.findViewById(R.id.shortName);
				tv.setText(shortName);
				tv = view.findViewById(R.id.longName);

				if (longName != null && longName.length() > 0)
				{
					tv.setText(longName);
					tv.setVisibility(View.VISIBLE);
				}
				else
				{
					tv.setVisibility(View.GONE);
				}

				ImageView iv = view.findViewById(R.id.type);

				// Types 0 to 4 and 6 get an icon. Any other value, including 5, clears the icon so
				// a recycled row shows no stale one.
				switch (type)
				{
					case 0:
						iv.setImageResource(R.drawable.ic_route_tram);
						break;

					case 1:
						iv.setImageResource(R.drawable.ic_route_metro);
						break;

					case 2:
						iv.setImageResource(R.drawable.ic_route_rail);
						break;

					case 3:
						iv.setImageResource(R.drawable.ic_route_bus);
						break;

					case 4:
						iv.setImageResource(R.drawable.ic_route_ferry);
						break;

					case 6:
						iv.setImageResource(R.drawable.ic_route_gondola);
						break;

					default:
						iv.setImageDrawable(null);
						break;
				}

				LinearLayout linearLayout = view.findViewById(R.id.overflow);

				// The listener is replaced on every bind, so a recycled row's menu acts on the
				// route the row now shows.
				linearLayout.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						showRouteMenu(view, routeId, shortName, longName, type);
					}
				});
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			// Uses the inflater stored by onCreateView, which runs before the list asks for rows.
			return inflater.inflate(R.layout.list_item_favourite_route, parent, false);
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// serviceBound is set here too, so it is true again after the service reconnects
			// following onServiceDisconnected.
			serviceMessenger = new Messenger(service);
			serviceBound = true;

			if (pendingMessage != null) // Send any pending request
			{
				try
				{
					serviceMessenger.send(pendingMessage);
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}

				pendingMessage = null;
			}
		}

		public void onServiceDisconnected(ComponentName className)
		{
			// Requests made before the service reconnects are parked in pendingMessage.
			serviceMessenger = null;
			serviceBound = false;
		}
	};
}
