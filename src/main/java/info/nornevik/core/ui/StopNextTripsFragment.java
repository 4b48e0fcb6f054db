/*
 * Shows the upcoming departures at one stop as a cursor-backed list with countdowns, realtime
 * offsets, alerts, occupancy and route badges. A departures request goes as a message to the bound
 * transit service, which replies through a handler. The reply's trips are written into the
 * departure provider on a background thread, the departure loader then swaps fresh rows into the
 * adapter, and a realtime broadcast follows. A second loader reads current trip alerts and hands
 * them to the same provider. The loading flag allows one request at a time, a day offset pages
 * forward from a service-day calendar, and a minute ticker rebinds rows and scrolls to the next
 * departure unless the user has scrolled.
 */
package info.nornevik.core.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import info.nornevik.core.R;
import info.nornevik.core.provider.DepartureProvider;
import info.nornevik.core.provider.ServiceAlertProvider;
import info.nornevik.core.service.TransitService;
import info.nornevik.core.ui.widget.CustomListView;
import info.nornevik.core.ui.widget.CustomViewFlipper;
import info.nornevik.core.util.TripDep;
import info.nornevik.core.util.TimeUtils;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * NorneVik-Core
 * 
 * <p>Fragment to display upcoming departures (cursor based list)
 *
 * <p>Uses DepartureProvider and communicates with transit service
 *
 * <p>Contains routines to calculate service day
 *
 * <p>Handles realtime and shows realtime alerts
 *
 * <p>Binds and sends requests to transit service
 */
public class StopNextTripsFragment extends Fragment implements LoaderManager.LoaderCallbacks {

  //Communication with transit service
  private final Messenger replyMessenger = new Messenger(new MessageHandler(this));
  /**
   * Created with the fragment, so its posts run on that thread's looper; it drives only the minute
   * ticker.
   */
  private final Handler handler = new Handler();
  /**
   * Null while no service is bound; requestDepartures then parks its message in pendingMessage
   * instead of sending.
   */
  private Messenger serviceMessenger = null;
  /**
   * Holds at most one request made before binding; onServiceConnected sends it and clears it.
   */
  private Message pendingMessage = null;


  //Application Context
  private Context appContext = null;

  //Data helping vars
  private int offset = 0;
  /**
   * Last adapter position chosen by scrollToNextTrip, header rows included.
   */
  private int scrollPosition = 0;
  private int routeId = 0;
  /**
   * These two ids pick the branch in onCreateLoader, onDeparturesLoaded and onLoaderReset, so they
   * must stay distinct.
   */
  private int departureLoaderId = 1;
  private int alertLoaderId = 2;
  /**
   * Start of the service day from TimeUtils for the configured zone; sent with each request and
   * passed to insertDepartures.
   */
  private long midnightMillis = 0;
  /**
   * Cleared after the first successful insert and kept across recreation through the saved state.
   */
  private boolean firstLoad = true;
  /**
   * True from sending a request until its reply is handled; requestDepartures and loadNextDay do
   * nothing while it is set.
   */
  private boolean loading = false;
  private boolean hasRealtime = false;
  /**
   * Read from preferences on each resume; when false, reaching the list end by scrolling does not
   * load the next day.
   */
  private boolean flingScroll = true;
  /**
   * Set once the user drags the list; while set, automatic scrolling to the next trip is skipped.
   */
  private boolean userScrolling = false;
  private boolean serviceBound = false;
  /**
   * Set just before the options dialog opens so onPause keeps the alerts the dialog's return may
   * still need.
   */
  private boolean openingOptions = false;
  private String stopId = "";
  /**
   * Zone id from resources, used for the service day, the shown departure times and weekday
   * labels.
   */
  private String timezone = "";
  /**
   * Service day as a calendar in the configured zone; requests clone it and add the day offset, so
   * it is never shifted in place after onCreate.
   */
  private Calendar serviceDayCalendar = null;
  private Toast toast = null;

  //UI references
  private CustomListView tripListView = null;
  private TextView earlierTripsView = null;
  private TextView nextDayView = null;
  private ProgressBar progressBar = null;
  /**
   * Null until the first onResume; after that, resumes restart the loader so the alert time window
   * is recomputed.
   */
  private Loader<Cursor> alertLoader = null;
  private Loader<Cursor> departureLoader = null;

  //Data adapter
  private LayoutInflater layoutInflater = null;
  /**
   * Built in onCreateView; the ticker, the loaders' callbacks and the click handlers all read its
   * cursor.
   */
  private TripListAdapter tripAdapter = null;

  //Preferences and settings
  private SharedPreferences preferences = null;

  /**
   * Minute ticker to:
   *
   * <p>-Handle countdown changes
   *
   * <p>-Scroll to next trip with a new position
   *
   * <p>-Refresh view every min
   */
  private Runnable minuteTicker =
      new Runnable() {
        @Override
        public void run() {
          long localEpochMillis = System.currentTimeMillis();
          long uptime = SystemClock.uptimeMillis();

          // Seconds left to the next whole minute of wall-clock time, from 1 to 60; at 12:00:45
          // this is 60 - 45 = 15, so the next run lands at 12:01:00.
          int sleepInterval = 60 - (int) (localEpochMillis / 1000) % 60;

          // Posting against uptime plus the wait re-arms the ticker each run; onPause removes it
          // so it stops when the fragment is not shown.
          handler.postAtTime(this, uptime + sleepInterval * 1000);
          // Rebinding every row makes updateCountdown recompute minutes and colours against the
          // new current time.
          tripAdapter.notifyDataSetChanged();
          scrollToNextTrip();
        }
      };

  private ServiceConnection transitConnection =
      new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder boundService) {
          // Replies come back through replyMessenger, which each request carries as replyTo.
          serviceMessenger = new Messenger(boundService);
          serviceBound = true;
          // A request made while unbound is delivered here once the connection exists.
          if (pendingMessage != null) {
            try {
              serviceMessenger.send(pendingMessage);
            } catch (RemoteException e) {
              e.printStackTrace();
            }
            pendingMessage = null;
          }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
          // Dropping the messenger makes the next request wait as pendingMessage until a new
          // connection arrives.
          serviceBound = false;
          serviceMessenger = null;
        }
      };

  private BroadcastReceiver showAllRoutesReceiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          // Route id 0 drops the route filter, and the offset returns to the service day itself.
          routeId = 0;
          offset = 0;
          // Clears trips and alerts, and reloads the alerts. routeId 0 is also the default when no
          // route is passed in arguments.
          updateProvider(false, true);
          // Restarting rebuilds the alert selection, so its window uses the current time.
          alertLoader = getLoaderManager().restartLoader(alertLoaderId, null, StopNextTripsFragment.this);
          // The earlier-trips header is shown again because the list starts over at the service
          // day.
          earlierTripsView.setVisibility(View.VISIBLE);
          // Clearing the flag lets the next load scroll to the upcoming trip again.
          userScrolling = false;
          requestDepartures(offset, false);
        }
      };

  /**
   * Applies the expiry date (yyyy-MM-dd) from preferences to serviceDayCalendar.
   *
   * <p>Resets cal to midnight and, if it lies after the expiry date, moves serviceDayCalendar back
   * by whole weeks to before the expiry date, keeping the day of the week.
   */
  private Calendar applyExpiry(Calendar cal) {
    // The expiry is read as yyyy-MM-dd; an empty value leaves serviceDayCalendar as it is, time of
    // day included.
    String expiry = preferences.getString("expiry", "");
    if (!TextUtils.isEmpty(expiry)) {
      // Both calendars compare at midnight, so only whole days count in the difference.
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MILLISECOND, 0);
      // The clone starts from cal's midnight and zone and takes only the expiry's year, month and
      // day.
      Calendar myCal = (Calendar) cal.clone();
      String[] split = expiry.split("-");
      // Any value without exactly three dash-separated parts is ignored.
      if (split != null && split.length == 3) {
        try {
          myCal.set(Calendar.YEAR, Integer.valueOf(split[0]).intValue());
          // Calendar months are zero-based, so "2" in the text becomes index 1.
          myCal.set(Calendar.MONTH, Integer.valueOf(split[1]).intValue() - 1);
          myCal.set(Calendar.DAY_OF_MONTH, Integer.valueOf(split[2]).intValue());
          long millis = cal.getTimeInMillis();
          long expiryMillis = myCal.getTimeInMillis();
          // Positive only when the day is after the expiry day; on or before it nothing changes.
          long diff = millis - expiryMillis;
          if (diff > 0) {
            long weeks = (diff / (DateUtils.DAY_IN_MILLIS * 7));
            // The step back is one week more than the whole weeks passed; for a day ten days after
            // the expiry, weeks is 1 and the day moves back 14 days to four days before the
            // expiry, same weekday.
            serviceDayCalendar.setTimeInMillis(millis - ((weeks + 1) * (DateUtils.DAY_IN_MILLIS * 7)));
          }
        } catch (NumberFormatException e) {

        }
      }
    }
    // A non-numeric part throws NumberFormatException, which leaves the calendar only reset to
    // midnight.
    return serviceDayCalendar;
  }

  /**
   * openFollowVehicle()
   *
   * <p>Pulls the trip from the cursor and opens FollowVehicleActivity for it.
   *
   * @param position The position within the cursor to open the trip for
   */
  private void openFollowVehicle(int position) {
    // Cursor columns follow the departure projection in onCreateLoader: 1 trip id, 4 headsign, 5
    // route name, 6 route type, 10 stop sequence, 11 vehicle id, 14 trip identifier.
    Cursor cursor = tripAdapter.getCursor();
    // The position already excludes the list header; a negative or out-of-range position opens
    // nothing.
    if (position >= 0 && cursor != null && cursor.moveToPosition(position)) {
      try {
        Intent i = new Intent(appContext, FollowVehicleActivity.class);
        i.putExtra("tripId", cursor.getInt(1));
        i.putExtra("route", cursor.getString(5));
        i.putExtra("headsign", cursor.getString(4));
        i.putExtra(
            "tripIdentifier",
            cursor.getString(14));
        i.putExtra("vehicle", cursor.getString(11));
        i.putExtra(
            "stopSequence", cursor.getInt(10));
        i.putExtra("type", cursor.getInt(6));
        // A missing activity is caught and ignored, so the tap has no effect.
        startActivity(i);
      } catch (ActivityNotFoundException e) {
      }
    }
  }

  /**
   * storeCursor()
   *
   * <p>Acquires a ContentProviderClient and passes the alert cursor to DepartureProvider on a
   * background thread.
   */
  private void storeCursor(final Cursor cursor) {
    // Provider work runs off the main thread; nothing is reported back to the UI.
    new Thread(
            new Runnable() {
              @Override
              public void run() {
                // Null or empty alert cursors leave the stored alerts untouched.
                if (cursor != null && cursor.getCount() > 0) {
                  try {
                    ContentProviderClient client =
                        getActivity()
                            .getContentResolver()
                            .acquireContentProviderClient(DepartureProvider.alertsUri);
                    // The cast needs a provider object running in this process; any failure,
                    // including a null activity, is swallowed.
                    DepartureProvider provider = (DepartureProvider) client.getLocalContentProvider();
                    provider.replaceAlerts(cursor);
                    client.release();
                  } catch (Exception ex) {

                  }
                }
              }
            })
        .start();
  }

  private void handleDepartures(Message msg) {
    // Clearing the flag first lets the next request go out even when the reply carried no trips.
    loading = false;
    if (msg.obj != null) {
      // The reply's arg2 is used as the day offset for these trips when they are inserted.
      storeTrips((TripDep[]) msg.obj, msg.arg2);
    }
    setLoading(false);
  }

  /**
   * setLoading()
   *
   * <p>Hides progress and shows "next day" button when trips are done loading.
   *
   * <p>Or vice versa.
   */
  private void setLoading(boolean isLoading) {
    // The progress bar and the next-day footer text are shown one at a time.
    if (isLoading) {
      nextDayView.setVisibility(View.GONE);
      progressBar.setVisibility(View.VISIBLE);
    } else {
      progressBar.setVisibility(View.GONE);
      nextDayView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * updateProvider()
   *
   * <p>Acquires and uses ContentProviderClient to clear departures, and alerts when asked, from the
   * DepartureProvider on a background thread.
   */
  private void updateProvider(final boolean departures, final boolean alerts) {
    new Thread(
            new Runnable() {
              @Override
              public void run() {
                try {
                  // Runs on a worker, so the fragment may already be detached; the resulting
                  // exception is caught and ignored.
                  ContentResolver resolver = getActivity().getContentResolver();
                  if (resolver != null) {
                    ContentProviderClient client =
                        resolver.acquireContentProviderClient(DepartureProvider.departureUri);
                    if (client != null) {
                      DepartureProvider provider = (DepartureProvider) client.getLocalContentProvider();
                      if (provider != null) {
                        // Observers are not told: the list keeps its rows until new ones are
                        // stored, so a choice made in the options dialog still finds its trip.
                        provider.clearTables(alerts, false);
                      }
                      // From API 24 close() replaces release() for giving the client back.
                      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        client.close();
                      } else {
                        client.release();
                      }
                    }
                  }
                } catch (Exception ex) {
                }
              }
            })
        .start();
  }

  /**
   * storeTrips()
   *
   * <p>Acquires and uses ContentProviderClient to insert the array of trips from the transit service.
   *
   * <p>Afterwards broadcasts a realtime request
   */
  private void storeTrips(final TripDep[] tripDeps, final int offset) {
    // The array is used as handed over by the service reply; the work runs on a new thread for
    // each reply.
    new Thread(
            new Runnable() {
              @Override
              public void run() {
                if (tripDeps != null) {
                  try {
                    ContentResolver resolver = getActivity().getContentResolver();
                    if (resolver != null) {
                      ContentProviderClient client =
                          resolver.acquireContentProviderClient(DepartureProvider.departureUri);
                      if (client != null) {
                        DepartureProvider provider = (DepartureProvider) client.getLocalContentProvider();
                        if (provider != null) {
                          // insertDepartures must run before sendRealtimeRequest so the realtime
                          // request follows the stored trips. Any exception, including
                          // getActivity() returning null after detach, is printed and the insert
                          // is skipped.
                          provider.insertDepartures(tripDeps, midnightMillis, offset);
                          // Cleared only after an insert reaches the provider, so a failed first
                          // load leaves it set.
                          if (firstLoad) {
                            firstLoad = false;
                          }
                          sendRealtimeRequest();
                        }
                        client.release();
                      }
                    }
                  } catch (Exception ex) {
                    ex.printStackTrace();
                  }
                }
              }
            })
        .start();
  }

  /**
   * loadNextDay()
   *
   * <p>Page forwards day-by-day
   */
  private void loadNextDay() {
    // Advancing only when idle keeps the offset equal to the last day requested; taps during a
    // load are dropped.
    if (!loading) {
      offset += 1;
      requestDepartures(offset, false);
    }
  }

  /**
   * openTripDetails()
   *
   * <p>Opens trip details for specific trip in list
   */
  private void openTripDetails(int position, boolean boardingNow) {
    // Same column layout as openFollowVehicle; only the vehicle id and route type extras are left
    // out here.
    Cursor cursor = tripAdapter.getCursor();
    if (position >= 0 && cursor != null && cursor.moveToPosition(position)) {
      try {
        Intent i = new Intent(appContext, TripActivity.class);
        i.putExtra("tripId", cursor.getInt(1));
        i.putExtra("route", cursor.getString(5));
        i.putExtra("headsign", cursor.getString(4));
        i.putExtra(
            "tripIdentifier",
            cursor.getString(14));
        i.putExtra(
            "stopSequence", cursor.getInt(10));
        // Options 1 and 2 of the dialog differ only in this flag; a plain tap on a row passes
        // false.
        i.putExtra("boardingNow", boardingNow);
        startActivity(i);
      } catch (ActivityNotFoundException e) {
      }
    }
  }

  /**
   * MessageHandler:
   *
   * <p>Passes replies from the transit service to the fragment, which it holds weakly.
   */
  private static class MessageHandler extends Handler {
    /**
     * A weak reference, so a reply still queued does not keep a destroyed fragment reachable;
     * replies arriving after it is collected are dropped.
     */
    private final WeakReference<StopNextTripsFragment> fragmentRef;

    MessageHandler(StopNextTripsFragment fragment) {
      this.fragmentRef = new WeakReference<StopNextTripsFragment>(fragment);
    }

    @Override
    public void handleMessage(Message msg) {
      // Null once the fragment has been collected, and the message is then ignored.
      StopNextTripsFragment fragment = this.fragmentRef.get();
      if (fragment != null) {
        fragment.dispatchMessage(msg);
      }
    }
  }

  private void dispatchMessage(Message msg) {
    switch (msg.what) {
      // What code 5 matches the one set in requestDepartures; other codes are ignored.
      case 5:
        handleDepartures(msg);
        break;
    }
  }

  /**
   * scrollToNextTrip()
   *
   * <p>Scrolls to next trip using tripAdapter.nextTripPosition() if user is not scrolling
   */
  private void scrollToNextTrip() {
    // After a drag nothing moves the list until the flag is reset by onResume, the header tap or
    // the show-all-routes broadcast.
    if (!userScrolling) {
      // Recomputed each time so the target follows the clock as earlier trips pass.
      scrollPosition = tripAdapter.nextTripPosition();
      tripListView.setSelection(scrollPosition);
    }
  }

  /**
   * sendRealtimeRequest()
   *
   * <p>Broadcasts realtime_request_intent
   */
  public void sendRealtimeRequest() {
    // An empty resource string turns the realtime broadcast off.
    String intentUri = getString(R.string.realtime_request_intent);
    if (!TextUtils.isEmpty(intentUri)) {
      Intent i = new Intent(intentUri);
      // Also called from the storeTrips worker thread, where getActivity() may already be null.
      getActivity().sendBroadcast(i);
    }
  }

  /**
   * requestDepartures()
   *
   * <p>Creates a departures request message and sends it to the transit service, or keeps it until
   * the service is bound
   *
   * @param offset days to add to the service day
   */
  public void requestDepartures(int offset, boolean earlier) {
    // Without a stop id nothing is requested, and a request in flight blocks a new one.
    if (!TextUtils.isEmpty(stopId) && !loading) {
      loading = true;
      setLoading(true);
      Message msg = Message.obtain();
      // The service answers on replyMessenger, which MessageHandler passes to dispatchMessage.
      msg.replyTo = this.replyMessenger;
      msg.what = 5;
      msg.arg2 = 0;
      // Working on clones keeps serviceDayCalendar fixed; offset 2 from a Monday asks for
      // Wednesday with Tuesday as the day before.
      Calendar cal = (Calendar) serviceDayCalendar.clone();
      Calendar prevCal = (Calendar) serviceDayCalendar.clone();
      if (offset != 0) {
        cal.add(Calendar.DATE, offset);
      }
      // The day before is always computed, even at offset 0, where it is the day before the
      // service day.
      prevCal.add(Calendar.DATE, offset - 1);
      Bundle data = new Bundle();
      data.putString("stopId", this.stopId);
      data.putInt("routeId", this.routeId);
      // Day and weekday values come from TimeUtils, for the requested day and the day before.
      data.putInt("day", TimeUtils.toDateInt(cal));
      data.putInt("dayBefore", TimeUtils.toDateInt(prevCal));
      data.putByte("dayOfWeek", TimeUtils.dayOfWeekBit(cal));
      data.putByte("dayBeforeOfWeek", TimeUtils.dayOfWeekBit(prevCal));
      // The day math uses the parameter while this carries the field; every caller here passes the
      // field, so both agree.
      data.putInt("offset", this.offset);
      data.putBoolean("earlier", earlier);
      data.putLong("midnight", midnightMillis);
      msg.setData(data);
      // Before binding, the message replaces any pending one and is sent by onServiceConnected.
      if (serviceMessenger != null) {
        try {
          serviceMessenger.send(msg);
        } catch (RemoteException e) {
          e.printStackTrace();
        }
      } else {
        pendingMessage = msg;
      }
    }
  }

  /**
   * onDeparturesLoaded()
   *
   * <p>Called by onLoadFinished to load the data from loader
   *
   * <p>Swaps the departure cursor into the adapter; the alert cursor is stored in the provider
   */
  public void onDeparturesLoaded(Loader<Cursor> loader, Cursor cursor) {
    // Called on the main thread for both loaders; a null loader is ignored.
    if (loader != null) {
      if (loader.getId() == departureLoaderId) {
        // swapCursor leaves the old cursor open, since the loader manager owns and closes loader
        // cursors.
        tripAdapter.swapCursor(cursor);
        scrollToNextTrip();
      } else if (loader.getId() == alertLoaderId) {
        // Alert rows are not shown in the list; they go to the departure provider on a worker
        // thread.
        storeCursor(cursor);
      }
    }
  }

  /**
   * onActivityResult()
   *
   * <p>When returning from options dialog handle some of the defined cases
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 3 is the one used to open the options dialog from the item click listener.
    if (requestCode == 3
        && resultCode == Activity.RESULT_OK) {
      // A missing operation reads as 0, which matches no case.
      int opt = data.getIntExtra("operation", 0);
      // The dialog returns the header-adjusted position it was given, so it indexes the cursor
      // directly.
      int position = data.getIntExtra("position", 0);
      switch (opt) {
        case 1:
          openTripDetails(position, true);
          break;
        case 2:
          openTripDetails(position, false);
          break;
        case 3:
          openFollowVehicle(position);
          break;
      }
    }
  }

  /**
   * onCreate()
   *
   * <p>Sets context
   *
   * <p>Updates provider
   *
   * <p>Sets preferences
   *
   * <p>Registers receiver
   *
   * <p>Sets timezone and midnight service calendar
   *
   * <p>Sets bundle args
   *
   * <p>Starts the departure loader
   *
   * <p>Sets hasRealtime
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    appContext = getContext().getApplicationContext();
    // Stored departures and alerts from an earlier visit are cleared before any new request is
    // made.
    updateProvider(true, true);
    // Preferences must be loaded before applyExpiry, which reads the expiry from them.
    preferences = getActivity().getSharedPreferences("nornevikPrefs", Context.MODE_PRIVATE);
    // Registered with the application context and removed in onDestroy, so it lives as long as the
    // fragment instance.
    LocalBroadcastManager.getInstance(appContext)
        .registerReceiver(
            showAllRoutesReceiver,
            new IntentFilter(getString(R.string.broadcast_show_all_routes)));
    timezone = getString(R.string.timezone);
    // The service day start and the calendar both use the same zone string.
    midnightMillis = TimeUtils.serviceDayStart(timezone);
    serviceDayCalendar = Calendar.getInstance(TimeZone.getTimeZone(timezone));
    // The calendar must be assigned before applyExpiry, which writes into serviceDayCalendar and
    // returns it.
    serviceDayCalendar = applyExpiry(serviceDayCalendar);
    if (savedInstanceState != null) {
      firstLoad = savedInstanceState.getBoolean("firstLoad", true);
    }
    Bundle args = getArguments();
    // A stop id is required for requests; without one requestDepartures never sends.
    stopId = args.getString("stopId");
    routeId = args.getInt("routeId", 0);
    // The loader only reads the provider; rows appear once storeTrips has inserted them.
    if (departureLoader == null) {
      departureLoader = getLoaderManager().initLoader(departureLoaderId, null, this);
    } else {
      departureLoader = getLoaderManager().restartLoader(departureLoaderId, null, this);
    }
    // Enables the default service message on rows without realtime data whose departure has not
    // passed.
    hasRealtime = getResources().getBoolean(R.bool.has_realtime);
  }

  /**
   * onCreateLoader()
   *
   * <p>Creates based on int id whether its for departures or alerts.
   *
   * <p>Departure loader gets info needed for main list columns
   *
   * <p>Alert loader selects alerts without time range or active now, limited to trips
   */
  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // An unknown id returns null.
    CursorLoader cursorLoader = null;
    if (id == departureLoaderId) {
      // This order fixes the column indices that openTripDetails, openFollowVehicle, bindView and
      // nextTripPosition read by number.
      String[] departureColumns = new String[] {
              "_id",
              "trip_id",
              "departure",
              "scheduled_departure",
              "headsign",
              "route_short_name",
              "route_type",
              "route_color",
              "route_color_text",
              "predicted",
              "sequence",
              "vehicle_id",
              "stop_id",
              "reverse_stop_id",
              "trip_identifier",
              "agency_id",
              "wheelchair",
              "status",
              "terminus",
              "hash",
              "start",
              "end",
              "header",
              "cancelled",
              "direction",
              "occupancy",
              "res1"
      };
      // No selection or order is passed, so the provider's departure view decides which rows
      // appear and in what order.
      cursorLoader = new CursorLoader(getActivity(), DepartureProvider.depviewUri, departureColumns, null, null, null);
    } else if (id == alertLoaderId) {
      String[] alertColumns = new String[] {
              "_id",
              "hash",
              "route_id",
              "trip_id",
              "header",
              "cancelled"
      };
      // The alert window compares against seconds, not milliseconds.
      long millis = System.currentTimeMillis() / 1000;
      // Keeps trip-level alerts with no window or a window holding now; at 1000 a row with start
      // 900 and end 1100 matches, one with start 1200 does not.
      String alertSelect =
          "((start=0 AND end=0) OR (start <= "
              + millis
              + " AND end >= "
              + millis
              + ")) AND trip_id!=''";
      // The time is fixed when the loader is created; later changes need a restart, which onResume
      // performs.
      cursorLoader = new CursorLoader(getActivity(), ServiceAlertProvider.contentUri, alertColumns, alertSelect, null, null);
    }
    return cursorLoader;
  }

  /**
   * onCreateView()
   *
   * <p>Initializes layout
   *
   * <p>Assigns trip list view
   *
   * <p>Sets earlier button
   *
   * <p>Sets next day button
   *
   * <p>Sets trip adapter
   *
   * <p>Sets item click listener
   *
   * <p>Sets scroll listener that loads the next day at the end of the list
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
    // Kept for newView and for inflating flipper pages in bindView.
    layoutInflater = inflater;
    View view = layoutInflater.inflate(R.layout.fragment_stop_next_trips, parent, false);
    tripListView = (CustomListView) view.findViewById(R.id.trips);
    // The header is the earlier-trips row; its click asks the service for earlier trips.
    View listHeader = layoutInflater.inflate(R.layout.list_item_nexttrip_header, null);
    earlierTripsView = (TextView) listHeader.findViewById(R.id.earlier_trips);
    listHeader.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The button hides until the show-all-routes broadcast shows it again.
            earlierTripsView.setVisibility(View.GONE);
            offset = 0;
            userScrolling = false;
            // Shows progress even if requestDepartures then drops the request because one is
            // already running.
            setLoading(true);
            // Offset 0 with earlier set asks for the service day including trips before now.
            requestDepartures(offset, true);
          }
        });
    View listFooter = layoutInflater.inflate(R.layout.list_item_nexttrip_footer, null);
    listFooter.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            loadNextDay();
          }
        });
    // Header and footer are added before the adapter; header count later shifts adapter positions.
    tripListView.addHeaderView(listHeader, null, true);
    tripListView.addFooterView(listFooter, null, true);
    // Starts with no cursor; rows appear when the departure loader finishes.
    tripAdapter = new TripListAdapter(getActivity(), null, 0);
    tripListView.setAdapter(tripAdapter);
    // Nested scrolling is available from API 21.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      tripListView.setNestedScrollingEnabled(true);
    }
    tripListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions count the header row; subtracting it gives the cursor position.
        position -= tripListView.getHeaderViewsCount();
        // Tags are written by bindView: tag_0 marks realtime or vehicle rows, tag_1 holds the
        // vehicle id and tag_2 the route type.
        Integer hasRt = (Integer) view.getTag(R.id.tag_0);
        String vehicle = (String) view.getTag(R.id.tag_1);
        Integer type = (Integer) view.getTag(R.id.tag_2);
        // The options dialog opens only when the row has realtime or vehicle data and a non-empty
        // vehicle id; otherwise the trip opens directly.
        if (hasRt != null && hasRt.intValue() > 0 && vehicle != null && vehicle.length() > 0) {
          openingOptions = true;
          try {
            Intent i =
                new Intent(
                    getActivity(),
                    StopNextTripsOptionsDialogActivity.class);
            i.putExtra("type", type);
            i.putExtra("position", position);
            i.putExtra("vehicle", true);
            // The result returns to onActivityResult under request code 3.
            startActivityForResult(i, 3);
          } catch (ActivityNotFoundException e) {
            e.printStackTrace();
          }
        } else {
          // Rows without vehicle data skip the dialog and open details with boardingNow false.
          openTripDetails(position, false);
        }
      }
    });
    tripListView.setOnScrollListener(
        new AbsListView.OnScrollListener() {
          @Override
          public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Only a finger drag counts as user scrolling; flings and programmatic moves do not.
            if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
              userScrolling = true;
            }
            // Stopping or flinging with the last item visible loads the next day; with twelve
            // items, last visible position 11 triggers it.
            if (flingScroll) {
              if (scrollState == SCROLL_STATE_IDLE) {
                if ((tripListView.getCount() - 1) == tripListView.getLastVisiblePosition()) {
                  loadNextDay();
                }
              } else if (scrollState == SCROLL_STATE_FLING) {
                if ((tripListView.getCount() - 1) == tripListView.getLastVisiblePosition()) {
                  loadNextDay();
                }
              }
            }
          }

          @Override
          public void onScroll(
              AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
        });
    // These views are looked up last, after the adapter is set; setLoading uses them.
    progressBar = (ProgressBar) view.findViewById(R.id.progress);
    nextDayView = (TextView) view.findViewById(R.id.next_day);
    if (state != null) {
      // A saved route id replaces the one read from arguments in onCreate.
      routeId = state.getInt("routeId", 0);
    }
    return view;
  }

  /**
   * onDestroy()
   *
   * <p>Unregisters receiver
   */
  @Override
  public void onDestroy() {
    // Uses the application context stored in onCreate, matching the registration.
    LocalBroadcastManager.getInstance(appContext).unregisterReceiver(showAllRoutesReceiver);
    super.onDestroy();
  }

  /**
   * onLoadFinished()
   *
   * <p>Boilerplate, loads data
   */
  @Override
  public void onLoadFinished(Loader loader, Object data) {
    // Loader and data are raw types here, so the data is cast to a cursor.
    onDeparturesLoaded(loader, (Cursor) data);
  }

  /**
   * onLoaderReset()
   *
   * <p>Swaps cursor with null
   */
  @Override
  public void onLoaderReset(Loader loader) {
    // Only the departure cursor is held by the adapter; alert cursors are not kept.
    if (loader != null && loader.getId() == departureLoaderId) {
      tripAdapter.swapCursor(null);
    }
  }

  /*
   * onPause()
   *
   * <p>Removes callbacks
   *
   * <p>Clears departures in the provider, and alerts unless the options dialog is opening
   *
   * <p>Cancels toast if it exists
   */
  @Override
  public void onPause() {
    super.onPause();
    // Stops the ticker; onResume posts it again.
    handler.removeCallbacks(minuteTicker);
    // Alerts survive only when the pause comes from opening the options dialog.
    updateProvider(true, !openingOptions);
    // Cancels any toast still showing when the screen leaves.
    if (toast != null) {
      toast.cancel();
    }
  }

  /**
   * onResume()
   *
   * <p>Resets opening options bool
   *
   * <p>Resets userScrolling
   *
   * <p>Updates fling scroll if necessary
   *
   * <p>Removes minute ticker callbacks and re-posts
   *
   * <p>Loads departures
   *
   * <p>Restarts alert loader
   */
  @Override
  public void onResume() {
    super.onResume();
    // The options dialog has returned or was never opened, so the next pause clears alerts again.
    openingOptions = false;
    // On return the list may jump to the next trip again.
    userScrolling = false;
    // The current value is the default if the preference has never been stored.
    flingScroll =
        appContext
            .getSharedPreferences("nornevikPrefs", Context.MODE_PRIVATE)
            .getBoolean("flingScroll", flingScroll);
    handler.removeCallbacks(minuteTicker);
    // The first tick runs after 200 ms, then each run aligns itself to the minute boundary.
    handler.postDelayed(minuteTicker, 200l);
    // Each resume starts again at the service day itself.
    offset = 0;
    if (!TextUtils.isEmpty(stopId)) {
      // Requests are queued as pending if the service is not yet bound, since onStart may still be
      // binding.
      requestDepartures(offset, false);
    }
    // The first resume creates the loader; later ones restart it for a fresh time window.
    if (alertLoader == null) {
      alertLoader = getLoaderManager().initLoader(alertLoaderId, null, this);
    } else {
      alertLoader = getLoaderManager().restartLoader(alertLoaderId, null, this);
    }
  }

  /**
   * onSaveInstanceState()
   *
   * <p>Saves route and first load
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Route id is restored in onCreateView and firstLoad in onCreate.
    outState.putInt("routeId", routeId);
    outState.putBoolean("firstLoad", firstLoad);
    super.onSaveInstanceState(outState);
  }

  /**
   * onStart()
   *
   * <p>Boilerplate, binds transitConnection to service
   */
  @Override
  public void onStart() {
    super.onStart();
    // The flag takes bindService's return so onStop knows whether to unbind; onServiceConnected
    // also sets it.
    serviceBound = getActivity().bindService(new Intent(appContext, TransitService.class), transitConnection, Context.BIND_AUTO_CREATE);
  }

  /**
   * onStop()
   *
   * <p>Boilerplate, unbinds transitConnection
   */
  @Override
  public void onStop() {
    super.onStop();
    // Unbinding only when bound; a stale messenger would fail on the next send.
    if (serviceBound) {
      getActivity().unbindService(transitConnection);
      serviceBound = false;
      // Later requests wait as pendingMessage until the next connection.
      serviceMessenger = null;
    }
  }

  /**
   * TripListAdapter
   *
   * <p>Binds departure rows to list items
   */
  private class TripListAdapter extends CursorAdapter {
    /**
     * Read once when the adapter is built; a later system setting change is not picked up.
     */
    private boolean use24Hour = false;
    private Drawable redDot = null;
    private Drawable greenDot = null;
    private Drawable blueDot = null;
    private Drawable yellowDot = null;
    private VectorDrawableCompat flag2Icon = null;
    private VectorDrawableCompat flag3Icon = null;
    /**
     * Shown for rows with service message status or, when realtime is enabled, for rows without
     * data that have not passed.
     */
    private String defaultServiceMessage = "";

    /**
     * TripListAdapter(Context context, Cursor c, int flags)
     *
     * <p>Boilerplate
     */
    TripListAdapter(Context context, Cursor c, int flags) {
      super(context, c, flags);
      use24Hour = DateFormat.is24HourFormat(context);
      Resources r = context.getResources();
      // Dots are 10 dp and flags 16 dp, converted to pixels for this display.
      int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
      int flagSize =
          (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, r.getDisplayMetrics());
      // Bounds are required because rows use setCompoundDrawables, which draws with the bounds
      // already set.
      redDot = ContextCompat.getDrawable(context, R.drawable.dot_red);
      redDot.setBounds(0, 0, size, size);
      greenDot = ContextCompat.getDrawable(context, R.drawable.dot_green);
      greenDot.setBounds(0, 0, size, size);
      blueDot = ContextCompat.getDrawable(context, R.drawable.dot_blue);
      blueDot.setBounds(0, 0, size, size);
      yellowDot = ContextCompat.getDrawable(context, R.drawable.dot_yellow);
      yellowDot.setBounds(0, 0, size, size);
      flag2Icon = VectorDrawableCompat.create(getResources(), R.drawable.ic_flag2, null);
      flag2Icon.setBounds(0, 0, flagSize, flagSize);
      flag3Icon = VectorDrawableCompat.create(getResources(), R.drawable.ic_flag3, null);
      flag3Icon.setBounds(0, 0, flagSize, flagSize);
      defaultServiceMessage = getString(R.string.default_service_message);
    }

    /**
     * bindView()
     *
     * <p>The trip loaded from the cursor into the view at position
     *
     * @param view to be loaded/inflated with trip data
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
      // All column numbers below follow the departure projection in onCreateLoader.
      if (cursor != null && view != null) {
        int type = cursor.getInt(6);
        // Column 26 (res1) is read as text; only its part after the first newline is shown, as the
        // subname.
        String service = cursor.getString(26);
        boolean predicted = false;
        boolean serviceMessage = false;
        boolean vehicleOnly = false;
        // Column 9 (predicted): 1 marks a prediction, 2 a service message, 3 vehicle location
        // only; other values leave all three false.
        if (cursor.getInt(9) == 1) {
          predicted = true;
        } else if (cursor.getInt(9) == 2)
          serviceMessage = true;
        else if (cursor.getInt(9) == 3) {
          vehicleOnly = true;
        }
        LinearLayout countdownLayout = (LinearLayout) view.findViewById(R.id.countdown_layout);
        ImageView realtimeicon = (ImageView) view.findViewById(R.id.realtime_icon);
        TextView ago = (TextView) view.findViewById(R.id.ago);
        TextView countdown = (TextView) view.findViewById(R.id.countdown);
        // Column 2 is the departure time in milliseconds, used for the countdown and its colour.
        boolean tripPassed = updateCountdown(cursor.getLong(2),
                countdownLayout, countdown, ago);
        // Captured now so a cancelled row can blank them later without changing the views first.
        String countdownDesc = countdown.getText().toString();
        String agoDesc = ago.getText().toString();
        // Predicted and vehicle-only rows get the same tags, so a tap on either can open the
        // options dialog.
        if (predicted) {
          realtimeicon.setVisibility(View.VISIBLE);
          view.setTag(R.id.tag_0, new Integer(1));
          view.setTag(R.id.tag_1, cursor.getString(11));
          view.setTag(R.id.tag_2, new Integer(type));
        } else if (vehicleOnly) {
          realtimeicon.setVisibility(View.INVISIBLE);
          view.setTag(R.id.tag_0, new Integer(1));
          view.setTag(R.id.tag_1, cursor.getString(11));
          view.setTag(R.id.tag_2, new Integer(type));
        } else {
          realtimeicon.setVisibility(View.INVISIBLE);
          // The click listener checks tag_0 first, so tag values left by a recycled row are not
          // used here.
          view.setTag(R.id.tag_0, new Integer(0));
        }
        boolean hasAlert = false;
        // A non-empty hash in column 19 marks an alert for the trip.
        if (cursor.getString(19) != null
            && cursor.getString(19).length() > 0) {
          hasAlert = true;
          view.setTag(R.id.tag_3, new Integer(1));
        }
        TextView name = (TextView) view.findViewById(R.id.route);
        String route = cursor.getString(5);
        name.setText(route);
        TextView subname = (TextView) view.findViewById(R.id.subname);
        // For "A\nB" the subname is "B"; without a newline the subname is hidden.
        if (!TextUtils.isEmpty(service) && service.contains("\n")) {
          subname.setVisibility(View.VISIBLE);
          try {
            subname.setText(service.substring(service.indexOf("\n") + 1));
          } catch (Exception e) {
          }
        } else {
          subname.setVisibility(View.GONE);
          subname.setText("");
        }
        TextView time = (TextView) view.findViewById(R.id.time);
        // The shown time is column 3, the scheduled departure, in the configured zone.
        String departure =
            TimeUtils.formatTimeInZone(
                cursor.getLong(3),
                timezone,
                this.use24Hour);
        time.setText(departure);
        TextView offsetView = (TextView) view.findViewById(R.id.offset);
        String offset = "";
        if (predicted) {
          offsetView.setVisibility(View.VISIBLE);
          // Under one minute apart counts as on time; departure 12:07 against scheduled 12:04
          // gives 3 mins late with a red dot.
          if (Math.abs(cursor.getLong(2) - cursor.getLong(3))
              >= DateUtils.MINUTE_IN_MILLIS) {
            long min =
                (cursor.getLong(2)
                        - cursor.getLong(3))
                    / DateUtils.MINUTE_IN_MILLIS;
            if (min > 0) {
              if (min == 1) {
                offset = min + " min late";
                offsetView.setText(offset);
              } else {
                offset = min + " mins late";
                offsetView.setText(offset);
              }
              offsetView.setCompoundDrawables(null, null, this.redDot, null);
            } else {
              min = Math.abs(min);
              if (min == 1) {
                offset = min + " min early";
                offsetView.setText(offset);
              } else {
                offset = min + " mins early";
                offsetView.setText(offset);
              }
              offsetView.setCompoundDrawables(null, null, this.blueDot, null);
            }
          } else {
            offset = "on time";
            offsetView.setText(offset);
            offsetView.setCompoundDrawables(null, null, this.greenDot, null);
          }
        } else if (serviceMessage) {
          // Service message rows show the default text with a yellow dot.
          offset = this.defaultServiceMessage;
          offsetView.setText(offset);
          offsetView.setCompoundDrawables(null, null, this.yellowDot, null);
          offsetView.setVisibility(View.VISIBLE);
        } else if (vehicleOnly) {
          offset = "location only";
          offsetView.setText(offset);
          offsetView.setCompoundDrawables(null, null, this.yellowDot, null);
          offsetView.setVisibility(View.VISIBLE);
        } else if (hasRealtime && !tripPassed) {
          // Rows with no realtime status get the default message only when realtime is enabled and
          // the departure is not yet past.
          offset = this.defaultServiceMessage;
          offsetView.setText(offset);
          offsetView.setCompoundDrawables(null, null, this.yellowDot, null);
          offsetView.setVisibility(View.VISIBLE);
        } else {
          // Past trips without realtime show no offset line at all.
          offset = "";
          offsetView.setText(offset);
          offsetView.setCompoundDrawables(null, null, null, null);
          offsetView.setVisibility(View.GONE);
        }
        AppCompatImageView occupancyIcon = (AppCompatImageView) view.findViewById(R.id.occupancy);
        // Column 25 levels 1 to 3 choose an icon; 0 or any other value hides it.
        int occupancy = cursor.getInt(25);
        switch (occupancy) {
          case 0:
            occupancyIcon.setVisibility(View.GONE);
            break;
          case 1:
            occupancyIcon.setImageResource(R.drawable.ic_occupancy_1);
            occupancyIcon.setVisibility(View.VISIBLE);
            break;
          case 2:
            occupancyIcon.setImageResource(R.drawable.ic_occupancy_2);
            occupancyIcon.setVisibility(View.VISIBLE);
            break;
          case 3:
            occupancyIcon.setImageResource(R.drawable.ic_occupancy_3);
            occupancyIcon.setVisibility(View.VISIBLE);
            break;
          default:
            occupancyIcon.setVisibility(View.GONE);
        }
        String typeDesc = "";
        AppCompatImageView routeType = (AppCompatImageView) view.findViewById(R.id.type);
        // Route type codes 0 to 7 follow the GTFS route types; unknown codes show no icon and an
        // empty description.
        switch (type) {
          case 0:
            typeDesc = getString(R.string.acc_tram);
            routeType.setImageResource(R.drawable.ic_route_tram);
            break;
          case 1:
            typeDesc = getString(R.string.acc_metro);
            routeType.setImageResource(R.drawable.ic_route_metro);
            break;
          case 2:
            typeDesc = getString(R.string.acc_rail);
            routeType.setImageResource(R.drawable.ic_route_rail);
            break;
          case 3:
            typeDesc = getString(R.string.acc_bus);
            routeType.setImageResource(R.drawable.ic_route_bus);
            break;
          case 4:
            typeDesc = getString(R.string.acc_ferry);
            routeType.setImageResource(R.drawable.ic_route_ferry);
            break;
          case 5:
            typeDesc = getString(R.string.acc_cablecar);
            routeType.setImageResource(R.drawable.ic_route_cablecar);
            break;
          case 6:
            typeDesc = getString(R.string.acc_gondola);
            routeType.setImageResource(R.drawable.ic_route_gondola);
            break;
          case 7:
            typeDesc = getString(R.string.acc_funicular);
            // Funicular reuses the cable car icon with its own description.
            routeType.setImageResource(R.drawable.ic_route_cablecar);
            break;
          default:
            routeType.setImageDrawable(null);
        }
        routeType.setContentDescription(typeDesc);
        if (hasAlert) {
          view.findViewById(R.id.trip_warning).setVisibility(View.VISIBLE);
        } else {
          view.findViewById(R.id.trip_warning).setVisibility(View.GONE);
        }
        TextView headsignView = (TextView) view.findViewById(R.id.headsign);
        String wheelchairDesc = "";
        // Column 24 is read as a bit set of trip attributes.
        int attributes = cursor.getInt(24);
        // Bit 2 or a wheelchair value of 1 in column 16 shows the accessibility icon.
        if ((attributes & 2)
                == 2
            || cursor.getInt(16) == 1) {
          view.findViewById(R.id.wheelchair).setVisibility(View.VISIBLE);
          wheelchairDesc = getString(R.string.acc_wheelchair);
        } else {
          view.findViewById(R.id.wheelchair).setVisibility(View.GONE);
        }
        String transferDesc = "";
        // Bit 4 wins over bit 8 when both are set, so only one flag icon shows.
        if ((attributes & 4)
            == 4) {
          headsignView.setCompoundDrawables(this.flag2Icon, null, null, null);
          transferDesc = getString(R.string.acc_flag2);
        } else if ((attributes & 8)
            == 8) {
          headsignView.setCompoundDrawables(this.flag3Icon, null, null, null);
          transferDesc = getString(R.string.acc_flag3);
        } else {
          headsignView.setCompoundDrawables(null, null, null, null);
        }
        CustomViewFlipper flipper =
            (CustomViewFlipper) view.findViewById(R.id.status_flipper);
        String headerDesc = "";
        // A non-empty header in column 22 switches the row from a plain headsign to a flipper
        // alternating headsign and header.
        boolean addHeader =
            !TextUtils.isEmpty(cursor.getString(22));
        if (!addHeader) {
          String head = cursor.getString(4);
          headsignView.setText(head);
          // The accessibility text reads "to" plus the headsign only for rows without a header.
          headerDesc = getString(R.string.to) + " " + head;
          flipper.setVisibility(View.GONE);
          headsignView.setVisibility(View.VISIBLE);
        } else {
          headsignView.setVisibility(View.GONE);
          // Recycled rows keep their flipper pages, so start from an empty flipper
          flipper.removeAllViews();
          // Inflated without a parent, so layout params come from the flipper when added.
          View viewFlipperItem =
              StopNextTripsFragment.this.layoutInflater.inflate(
                  R.layout.list_item_view_flipper, null);
          TextView viewFlipperHeadsignText =
              (TextView) viewFlipperItem.findViewById(R.id.view_flipper_text);
          viewFlipperHeadsignText.setText(
              cursor.getString(4));
          flipper.addView(viewFlipperItem);
          if (addHeader) {
            View viewFlipperTripHeader =
                StopNextTripsFragment.this.layoutInflater.inflate(
                    R.layout.list_item_view_flipper, null);
            TextView viewFlipperHeaderText =
                (TextView) viewFlipperTripHeader.findViewById(R.id.view_flipper_text);
            viewFlipperHeaderText.setText(cursor.getString(22));
            flipper.addView(viewFlipperTripHeader);
          }
          flipper.setInAnimation(
              AnimationUtils.loadAnimation(
                  StopNextTripsFragment.this.getActivity(), R.anim.push_up_in));
          flipper.setOutAnimation(
              AnimationUtils.loadAnimation(
                  StopNextTripsFragment.this.getActivity(), R.anim.push_up_out));
          flipper.setVisibility(View.VISIBLE);
          // The flipper cycles two pages: the headsign first, then the header text.
          flipper.startFlipping();
        }
        // Cancellation from column 23 or a status of "cancelled" in any case overrides the
        // countdown, colour and offset set above.
        if (cursor.getInt(23) == 1
            || (cursor.getString(17) != null
                && cursor
                    .getString(17)
                    .toLowerCase()
                    .equals("cancelled"))) {
          view.findViewById(R.id.trip_warning).setVisibility(View.VISIBLE);
          countdownLayout.setBackgroundResource(R.color.countdown_default);
          realtimeicon.setVisibility(View.INVISIBLE);
          offset = "CANCELLED";
          offsetView.setText(offset);
          offsetView.setCompoundDrawables(null, null, null, null);
          offsetView.setVisibility(View.VISIBLE);
          countdown.setText("--");
          ago.setVisibility(View.GONE);
          // Blanking these keeps the spoken description free of a countdown for cancelled trips.
          countdownDesc = "";
          agoDesc = "";
        }
        LinearLayout item = (LinearLayout) view.findViewById(R.id.item);
        // One description for the whole row, so screen readers read it as a single item.
        item.setContentDescription(
            countdownDesc
                + " "
                + agoDesc
                + " "
                + route
                + " "
                + typeDesc
                + " "
                + wheelchairDesc
                + " "
                + transferDesc
                + "  "
                + headerDesc
                + "  "
                + departure
                + " service  "
                + offset);
      }
    }

    /**
     * nextTripPosition()
     *
     * <p>Returns list position of the next trip relative to local time, including header views
     */
    int nextTripPosition() {
      Cursor cursor = getCursor();
      int position = 0;
      if (cursor != null && cursor.moveToFirst()) {
        // Compared in whole minutes, so a trip departing this minute still counts as next.
        long currentTime = System.currentTimeMillis() / DateUtils.MINUTE_IN_MILLIS;
        do {
          long departureTime =
              cursor.getLong(2)
                  / DateUtils.MINUTE_IN_MILLIS;
          long diff = departureTime - currentTime;
          // The first row whose departure minute is not before now wins; at 12:05 with rows at
          // 12:03, 12:05 and 12:10, the row at 12:05 is chosen.
          if (diff >= 0) {
            position = cursor.getPosition();
            break;
          }
        } while (cursor.moveToNext());
      }
      // When no row qualifies the position stays 0, so with one header row the list scrolls to
      // index 1.
      position += tripListView.getHeaderViewsCount();
      return position;
    }

    /**
     * newView(Context context, Cursor cursor, ViewGroup parent)
     *
     * <p>Boilerplate
     *
     * @param context unused
     * @param cursor unused
     * @return the newly inflated view
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
      // Rows are inflated with the fragment's inflater; the context and cursor are not used.
      return StopNextTripsFragment.this.layoutInflater.inflate(
          R.layout.list_item_nexttrip, parent, false);
    }

    /**
     * updateCountdown()
     *
     * <p>Updates minutes + background using current local time
     *
     * @return whether the departure lies in the past
     */
    private boolean updateCountdown(
        long timeStamp, LinearLayout countdownLayout, TextView countdown, TextView ago) {
      long current_time = System.currentTimeMillis() / DateUtils.MINUTE_IN_MILLIS;
      // Both times are floored to minutes first; a departure at 12:10:59 seen at 12:04:30 is 6
      // minutes away.
      long minutes = (timeStamp / DateUtils.MINUTE_IN_MILLIS) - current_time;
      countdownLayout.setBackgroundResource(R.color.countdown_default);
      // The trip counts as passed only once its departure minute is before the current minute.
      boolean tripPassed = minutes < 0;
      // Beyond 24 hours the countdown shows the weekday and hides the unit.
      if (minutes > (24 * 60)) {
        countdown.setText(TimeUtils.formatWeekday(timeStamp, timezone));
        ago.setVisibility(View.GONE);
        ago.setText("");
      } else {
        ago.setVisibility(View.VISIBLE);
        // Beyond 99 minutes either way, minutes become rounded hours and the background stays
        // default.
        if (Math.abs(minutes) > 99) {
          long hours = 0;
          // Rounds at the half hour: 125 minutes gives 2 hrs, 150 gives 3; negative values keep
          // their sign.
          if (minutes % 60 < 30) {
            hours = minutes / 60;
          } else {
            hours = ((minutes / 60) + 1);
          }
          countdown.setText(String.valueOf(hours));
          if (hours == 1 || hours == -1) {
            ago.setText(getString(R.string.hr));
          } else {
            ago.setText(getString(R.string.hrs));
          }
        } else {
          // Zero minutes shows the "now" text with no unit.
          if (minutes == 0) {
            countdown.setText(getString(R.string.now));
            ago.setVisibility(View.GONE);
            ago.setText("");
          } else if (minutes == 1 || minutes == -1) {
            countdown.setText(String.valueOf(minutes));
            ago.setText(getString(R.string.min));
          } else {
            countdown.setText(String.valueOf(minutes));
            ago.setText(getString(R.string.mins));
          }
          // Five-minute bands from 0 to 45 pick colours 0 to 8; 46 to 60 share colour 9, and past
          // or later departures keep the default.
          if (minutes >= 0 && minutes <= 5) {
            countdownLayout.setBackgroundResource(R.color.countdown_0);
          } else if (minutes > 5 && minutes <= 10) {
            countdownLayout.setBackgroundResource(R.color.countdown_1);
          } else if (minutes > 10 && minutes <= 15) {
            countdownLayout.setBackgroundResource(R.color.countdown_2);
          } else if (minutes > 15 && minutes <= 20) {
            countdownLayout.setBackgroundResource(R.color.countdown_3);
          } else if (minutes > 20 && minutes <= 25) {
            countdownLayout.setBackgroundResource(R.color.countdown_4);
          } else if (minutes > 25 && minutes <= 30) {
            countdownLayout.setBackgroundResource(R.color.countdown_5);
          } else if (minutes > 30 && minutes <= 35) {
            countdownLayout.setBackgroundResource(R.color.countdown_6);
          } else if (minutes > 35 && minutes <= 40) {
            countdownLayout.setBackgroundResource(R.color.countdown_7);
          } else if (minutes > 40 && minutes <= 45) {
            countdownLayout.setBackgroundResource(R.color.countdown_8);
          } else if (minutes > 45 && minutes <= 60) {
            countdownLayout.setBackgroundResource(R.color.countdown_9);
          }
        }
      }
      return tripPassed;
    }
  }
}
