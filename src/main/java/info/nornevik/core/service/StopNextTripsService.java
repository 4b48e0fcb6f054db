/*
 * Keeps live next-departure notifications for stops handed to it by start intents, grouped per
 * stop, with one notification for each upcoming trip. onStartCommand records a TrackedStop in the
 * shared map and passes the stop id to a background looper, which asks the bound TransitService to
 * resolve the stop. Its reply (code 10) stores the stop's notification id and sends a trip
 * request; that reply (code 5) writes departures into NextTripProvider. A CursorLoader over the
 * departure view feeds handleTripCursor, which posts, reposts and cancels notifications. A minute
 * ticker nudges that reload, drops stops tracked longer than five minutes and leaves a favourite
 * notification in their place.
 */
package info.nornevik.core.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.SparseIntArray;
import android.view.Gravity;

import info.nornevik.core.R;
import info.nornevik.core.provider.FavouriteStopProvider;
import info.nornevik.core.provider.NextTripProvider;
import info.nornevik.core.ui.AddFavouriteStopActivity;
import info.nornevik.core.ui.StopNextTripsActivity;
import info.nornevik.core.util.Stop;
import info.nornevik.core.util.TrackedStop;
import info.nornevik.core.util.TMApplication;
import info.nornevik.core.util.TripDep;
import info.nornevik.core.util.TimeUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A started-only service that also listens for its own departure loader. State is shared between
 * the main thread, the worker looper, short helper threads and an AsyncTask, which is why the stop
 * map and message queue are concurrent types.
 */
public class StopNextTripsService extends Service implements
        Loader.OnLoadCompleteListener<Cursor> {

    /**
     * Used only by the realtime count task to fetch live trips for each tracked stop.
     */
    private final TMApplication app = TMApplication.getInstance();
    private CursorLoader mLoader;
    /**
     * Created during field initialisation on the main thread, so it runs the minute ticker there.
     */
    private Handler mHandler = new Handler();
    /**
     * Runs on the background HandlerThread; its only job is to turn start requests into
     * stop-resolve requests.
     */
    private WorkerHandler mWorkerHandler;
    /**
     * Kept so onDestroy can quit the worker thread.
     */
    private Looper mLooper;
    private int mAccentColor;
    /**
     * Read from a resource in onCreate; gates both the realtime count task and the coloured status
     * squares on the watch.
     */
    private boolean mHasRealTime = false;
    /**
     * Holds bindService's result and is set again on connect; onDestroy unbinds only while it is
     * true.
     */
    private boolean mIsBound;
    /**
     * One action string serves as the receiver's filter, the action of every delete PendingIntent
     * and the "broadCast" extra handed to the stop activity.
     */
    private String mDeleteAction = "";
    private NotificationDeleteReceiver mDeleteReceiver = null;
    private NotificationManagerCompat mNotificationManager;
    /**
     * Incremented and never reset, so each pass of handleTripCursor gives its per-stop simple
     * notifications brand new ids, and the previous pass's ids are left for the cancel sweep.
     */
    private AtomicInteger mNotificationIdCounter;
    /**
     * Ids posted by the last pass of handleTripCursor, stored with key equal to value. The whole
     * array is replaced at the end of each pass.
     */
    private SparseIntArray mActiveNotifications;
    /**
     * Requests made before the transit binder arrives wait here; the queue object also serves as
     * the lock that orders enqueueing against the connect callback.
     */
    private ConcurrentLinkedQueue<Message> mPendingMessages;
    /**
     * Tracked stops keyed by stop id. Entries leave on expiry, on notification delete or when no
     * departures are found, and each of those paths may stop the service once the map is empty.
     */
    private ConcurrentHashMap<String, TrackedStop> mStopsById;
    private SharedPreferences prefs;
    /**
     * Sent as replyTo on every request, so the transit service's replies arrive on ServiceHandler
     * on the main thread.
     */
    private final Messenger mMessenger = new Messenger(new ServiceHandler(this));
    /**
     * Null before the first connect and after a disconnect; while null, requests are queued
     * instead of sent.
     */
    private Messenger mServiceMessenger = null;
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Set under the queue's lock, so a request the worker thread queues before this is
            // drained below, and one after it is sent directly.
            synchronized (mPendingMessages) {
                mServiceMessenger = new Messenger(binder);
            }
            mIsBound = true;
            // Flush requests queued before the transit service was bound
            while (!mPendingMessages.isEmpty()) {
                Message m = mPendingMessages.poll();
                if (m != null) {
                    try {
                        mServiceMessenger.send(m);
                    } catch (RemoteException rex) {
                        rex.printStackTrace();
                    }
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            // Requests from requestStopResolve made after this are queued again until the next
            // connect flushes them.
            mServiceMessenger = null;
        }
    };
    /**
     * Start of the service day, recomputed on every trip request and sent along with it.
     */
    private long midnight = 0;
    private CountDownTimer mCountDownTimer = null;
    /**
     * The realtime task currently running, if any; startCountTask cancels it before starting
     * another.
     */
    private StopCountTask mCountTask = null;

    /**
     * Returns null, so clients cannot bind; the service is reached only through start intents,
     * including those the favourite notification's action sends.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Sets up everything before the first query runs. The delete receiver is registered and the
     * departure tables are cleared before startTripQuery, so the first load sees no rows left from
     * an earlier run.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Resources res = getResources();
        mDeleteAction = getString(R.string.action_notification_delete);
        mAccentColor = ContextCompat.getColor(this, R.color.colorPrimary);
        mHasRealTime = res.getBoolean(R.bool.has_realtime);
        prefs = getSharedPreferences("nornevikPrefs", Context.MODE_PRIVATE);
        // Start value for the ids of the per-stop simple notifications.
        mNotificationIdCounter = new AtomicInteger(1000000);
        mNotificationManager = NotificationManagerCompat.from(getApplicationContext());
        mStopsById = new ConcurrentHashMap<>();
        mActiveNotifications = new SparseIntArray();
        // Background priority keeps the worker looper, which only builds resolve requests, from
        // competing with the main thread.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        // Get the HandlerThread's Looper and use it for our Handler
        mLooper = thread.getLooper();
        mWorkerHandler = new WorkerHandler(mLooper);
        mPendingMessages = new ConcurrentLinkedQueue<>();
        Intent bindIntent = new Intent(this, TransitService.class);
        mIsBound = bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter(mDeleteAction);
        mDeleteReceiver = new NotificationDeleteReceiver();
        registerReceiver(mDeleteReceiver, filter);
        // The cast to NextTripProvider works only while the provider runs in this process, since
        // getLocalContentProvider gives a local instance only in that case.
        ContentProviderClient client = getContentResolver()
                .acquireContentProviderClient(NextTripProvider.departureUri);
        NextTripProvider provider = (NextTripProvider) client.getLocalContentProvider();
        provider.clearTables();
        client.release();
        startTripQuery();
        // Removing first guarantees a single ticker chain even if this callback were already
        // queued.
        mHandler.removeCallbacks(minuteTicker);
        // The first tick runs shortly after start; from then on, the ticker schedules itself on
        // minute boundaries.
        mHandler.postDelayed(minuteTicker, 200);
    }

    /**
     * Tears down in the reverse direction of onCreate: timers and tasks, ticker, receiver,
     * binding, worker looper and loader, then the notifications of the last pass.
     */
    @Override
    public void onDestroy() {
        if (mCountDownTimer != null) mCountDownTimer.cancel();
        if (mCountTask != null) {
            mCountTask.cancel(true);
            mCountTask = null;
        }
        mHandler.removeCallbacks(minuteTicker);
        if (mDeleteReceiver != null) unregisterReceiver(mDeleteReceiver);
        // Unbind whenever bindService registered the connection, connected or not.
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
        // Quitting the looper ends the worker thread; start requests still queued on it are
        // dropped.
        mLooper.quit();
        // The listener is unregistered first so a load finishing during shutdown is not delivered
        // to handleTripCursor.
        if (mLoader != null) {
            mLoader.unregisterListener(this);
            mLoader.cancelLoad();
            mLoader.stopLoading();
        }
        // Only ids recorded in the last pass are cancelled. Stop summaries, which handleTripCursor
        // posts without recording their ids, and favourite notifications posted at expiry stay
        // visible.
        if (mActiveNotifications != null && mActiveNotifications.size() > 0)
            for (int m = 0; m < mActiveNotifications.size(); m++)
                mNotificationManager.cancel(mActiveNotifications.keyAt(m));
        super.onDestroy();
    }

    /**
     * Column positions matter: handleTripCursor reads by index, such as 1 for trip_id, 2 for
     * departure, 12 for stop_id and 20 for route_id, so reordering this projection breaks it.
     * Sorting by stop_id keeps each stop's rows together, and departure DESC puts a stop's latest
     * trip first. Loader id 1 is the id onCursorLoaded checks.
     */
    private void startTripQuery() {
        String[] projection = new String[]{"_id", "trip_id", "departure", "scheduled_departure", "headsign", "route_short_name", "route_type", "route_color", "route_color_text", "predicted", "sequence", "vehicle_id", "stop_id", "reverse_stop_id", "trip_identifier", "agency_id", "wheelchair", "status", "terminus", "direction", "route_id"};
        mLoader = new CursorLoader(this, NextTripProvider.depviewUri, projection, null, null, "stop_id,departure DESC");
        mLoader.registerListener(1, this);
        mLoader.startLoading();
    }

    /**
     * The raw Loader type satisfies the listener interface; work goes through onCursorLoaded.
     */
    @Override
    public void onLoadComplete(Loader cursorLoader, Cursor cursor) {
        onCursorLoaded(cursorLoader, cursor);
    }

    /**
     * Ignores any loader whose id is not 1, the id registered in startTripQuery.
     */
    public void onCursorLoaded(Loader<Cursor> loader,
                               Cursor data) {
        if (loader != null && loader.getId() == 1)
            handleTripCursor(data);
    }

    /**
     * A null intent leads to stopSelf only if no stop is tracked. With an intent, the stop record
     * is stored on the calling thread so the cursor and ticker see it at once, while resolving it
     * goes through the worker looper. A repeated start for the same id replaces the earlier record
     * with one built from this intent and the current time.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Only the Bundle is read by WorkerHandler; arg1 carries the start id along.
            Message msg = mWorkerHandler.obtainMessage();
            msg.arg1 = startId;
            Bundle data = new Bundle();
            long mills = System.currentTimeMillis();
            TrackedStop stop = new TrackedStop(intent.getStringExtra("stopName"), intent.getStringExtra("nick"), intent.getStringExtra("suburb"), 0, mills, intent.getDoubleExtra("lat", 0), intent.getDoubleExtra("lon", 0));
            mStopsById.put(intent.getStringExtra("stopId"), stop);
            data.putString("stopId", intent.getStringExtra("stopId"));
            data.putString("stopName", intent.getStringExtra("stopName"));
            data.putString("nick", intent.getStringExtra("nick"));
            data.putString("suburb", intent.getStringExtra("suburb"));
            msg.setData(data);
            mWorkerHandler.sendMessage(msg);
        } else if (mStopsById.size() == 0) {
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Posts the group summary for one stop and returns its notification id. That id is the stop's
     * notificationId, which is 0 until handleStopResolved sets it. Nothing is posted if the stop is no
     * longer tracked.
     */
    private int postStopNotification(String stopId, ArrayList<String> upcoming) {
        TrackedStop stop = mStopsById.get(stopId);
        // A stop that is still tracked but not yet resolved yields 0 here, and everything below is
        // posted under id 0.
        int notificationId = (stop != null) ? stop.notificationId : 0;
        if (stop != null) {
            String name = stop.name;
            String nick = stop.nick;
            String suburb = stop.suburb;
            double lat = stop.latitude;
            double lon = stop.longitude;
            Intent intent = new Intent(getApplicationContext(), StopNextTripsActivity.class);
            intent.putExtra("stopId", stopId);
            intent.putExtra("stopName", name);
            intent.putExtra("suburb", suburb);
            intent.putExtra("lat", lat);
            intent.putExtra("lon", lon);
            intent.putExtra("cancelId", notificationId);
            intent.putExtra("broadCast", mDeleteAction);
            Intent editIntent = new Intent(getApplicationContext(), AddFavouriteStopActivity.class);
            editIntent.putExtra("stopId", stopId);
            editIntent.putExtra("stopName", name);
            editIntent.putExtra("suburb", suburb);
            editIntent.putExtra("lat", lat / 1000000);
            editIntent.putExtra("lon", lon / 1000000);
            editIntent.putExtra("edit", true);
            // The edit and open intents share a request code but target different activities, so
            // they stay separate PendingIntents; FLAG_UPDATE_CURRENT refreshes their extras on
            // every repost.
            PendingIntent editPendingIntent = PendingIntent.getActivity(getApplicationContext(), notificationId, editIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // With a nickname, the nickname is the title and the stop name the subtext; without
            // one, the stop name and suburb fill those places.
            String title = (!TextUtils.isEmpty(nick)) ? nick : name;
            String subText = (!TextUtils.isEmpty(nick)) ? name : suburb;
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle()
                    .setBigContentTitle(title)
                    .setSummaryText(subText);
            String tickerText;
            // The ticker heading depends on the count: more than one line gives the plural
            // heading, one line the singular, and none the no-immediate-departures text.
            if (upcoming.size() > 1)
                tickerText = title + "\n" + getString(R.string.next_departures) + ":\n";
            else if (upcoming.size() == 1)
                tickerText = title + "\n" + getString(R.string.next_departure) + ":\n";
            else tickerText = title + "\n" + getString(R.string.no_immediate_departures);
            // Lines arrive latest first, so walking backwards lists the earliest departure first.
            // Only indices 2, 1 and 0 join the ticker: for 10:30, 10:20, 10:10, 10:00 the inbox
            // shows 10:00 to 10:30 and the ticker gets 10:10, 10:20, 10:30.
            if (upcoming != null && upcoming.size() > 0)
                for (int n = upcoming.size() - 1; n >= 0; n--) {
                    inboxStyle.addLine(upcoming.get(n));
                    tickerText = (n < 3) ? tickerText + "\n" + upcoming.get(n) : tickerText;
                }
            Bitmap background;
            // A per-stop image under the app's files directory becomes the watch background; a
            // missing file or one that cannot be decoded falls back to the bundled background.
            String bkPath = getFilesDir() + "/favouriteStops/" + stopId;
            File image = new File(bkPath);
            if (!image.exists()) {
                background = BitmapFactory.decodeResource(getResources(), R.drawable.wear_background);
            } else {
                background = BitmapFactory.decodeFile(bkPath);
                if (background == null)
                    background = BitmapFactory.decodeResource(getResources(), R.drawable.wear_background);
            }
            NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender()
                    .setBackground(background)
                    .addAction(new NotificationCompat.Action(R.drawable.ic_full_openonphone, "Open on phone", pendingIntent));
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
                    .setColor(mAccentColor)
                    .setSmallIcon(R.drawable.ic_stat_notification)
                    .setContentIntent(pendingIntent)
                    .setContentTitle(title)
                    .setContentText(subText)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setStyle(inboxStyle)
                    .setGroup(stopId)
                    .setTicker(tickerText)
                    .setGroupSummary(true)
                    .extend(wearableExtender)
                    .addAction(R.drawable.ic_action_edit, "Edit", editPendingIntent)
                    .setDeleteIntent(createDeleteIntent(notificationId, stopId));
            // Sound and vibration apply only while alert is set. Clearing it after the first
            // alerting post keeps the per-minute reposts silent.
            if (stop.alert) {
                // Sound and vibration both come from user preferences, and both default to off.
                boolean sound = prefs.getBoolean("proximitySound", false);
                boolean vibrate = prefs.getBoolean("proximityVibrate", false);
                if (sound && vibrate) builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                else if (sound) builder.setDefaults(Notification.DEFAULT_SOUND);
                else if (vibrate) builder.setDefaults(Notification.DEFAULT_VIBRATE);
                stop.alert = false;
                // Putting the same object back keeps the map's entry current; the alert flag is
                // already cleared on the shared instance.
                mStopsById.put(stopId, stop);
            }
            Notification notification = builder.build();
            // Public visibility shows the full content on the lock screen on Lollipop and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                notification.visibility = Notification.VISIBILITY_PUBLIC;
            mNotificationManager.notify(notificationId, notification);
            // The bitmap is recycled once the notification has been handed to the manager.
            if (background != null) background.recycle();
        }
        return notificationId;
    }

    /**
     * Posts the small per-stop entry of a group. Its "00" sort key places it ahead of every trip
     * entry, whose keys start at "01". The activity intent carries parentId as cancelId, the id of
     * the stop's summary, while the request code is this entry's own fresh id.
     */
    private void postSimpleStopNotification(int notificationId, int parentId, String stopId) {
        TrackedStop stop = mStopsById.get(stopId);
        if (stop != null) {
            String name = stop.name;
            String nick = stop.nick;
            String suburb = stop.suburb;
            double lat = stop.latitude;
            double lon = stop.longitude;
            Intent intent = new Intent(getApplicationContext(), StopNextTripsActivity.class);
            intent.putExtra("stopId", stopId);
            intent.putExtra("stopName", name);
            intent.putExtra("suburb", suburb);
            intent.putExtra("lat", lat);
            intent.putExtra("lon", lon);
            intent.putExtra("cancelId", parentId);
            intent.putExtra("broadCast", mDeleteAction);
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Bitmap background;
            String bkPath = getFilesDir() + "/favouriteStops/" + stopId;
            File image = new File(bkPath);
            if (!image.exists()) {
                background = BitmapFactory.decodeResource(getResources(), R.drawable.wear_background);
            } else {
                background = BitmapFactory.decodeFile(bkPath);
                if (background == null)
                    background = BitmapFactory.decodeResource(getResources(), R.drawable.wear_background);
            }
            // Title and subtext follow the same nickname rule as the summary.
            String title = (!TextUtils.isEmpty(nick)) ? nick : name;
            String subText = (!TextUtils.isEmpty(nick)) ? name : suburb;
            NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender()
                    .setBackground(background);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
                    .setColor(mAccentColor)
                    .setContentTitle(title)
                    .setContentText(subText)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.ic_stat_notification)
                    .setAutoCancel(true)
                    .setGroup(stopId)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setSortKey("00")
                    .extend(wearableExtender);
            // Only vibration is taken from preferences here; setOnlyAlertOnce limits it to the
            // first post under a given id.
            boolean vibrate = prefs.getBoolean("proximityVibrate", false);
            if (vibrate) builder.setDefaults(Notification.DEFAULT_VIBRATE);
            mNotificationManager.notify(notificationId, builder.build());
        }
    }

    /**
     * Posts one trip of a stop's group under the trip's id, with a title giving the whole minutes
     * until departure and a sort key that orders trips by departure.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void postTripNotification(int tripNotId, String tripNotIdent, long nowMills,
                                      long depMills, long schedDepMills, String depTime, int routeNotId, String routeNotNameShort, String headsign, int predicted, int stopNotId, String stopNotIdent, int nav, int num) {
        TrackedStop stop = mStopsById.get(stopNotIdent);
        if (stop != null) {
            String stopNotName = stop.name;
            String stopNotSuburb = stop.suburb;
            int stopNotRouteCount = stop.routeCount;
            double stopNotLat = stop.latitude;
            double stopNotLon = stop.longitude;
            Intent intent = new Intent(getApplicationContext(),
                    StopNextTripsActivity.class);
            intent.putExtra("stopId", stopNotIdent);
            intent.putExtra("stopName", stopNotName);
            intent.putExtra("suburb", stopNotSuburb);
            intent.putExtra("lat", stopNotLat);
            intent.putExtra("lon", stopNotLon);
            intent.putExtra("routeId", routeNotId);
            intent.putExtra("stopRoutes", stopNotRouteCount);
            intent.putExtra("cancelId", stopNotId);
            intent.putExtra("broadCast", mDeleteAction);
            // The request code is the notification id, so each trip gets its own PendingIntent,
            // and each repost refreshes its extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), tripNotId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Both times are cut to whole minutes before subtracting: departure 10:07:40 at
            // 10:05:00 gives 607 minus 605, or "in 2 mins"; a departure within the current minute
            // gives "now".
            long minutesAway = depMills / 60000 - nowMills / 60000;
            String title = (minutesAway == 0) ? "now" : (minutesAway == 1) ? "in " + minutesAway + " min" : "in " + minutesAway + " mins";
            // Zero padding to two digits keeps string order matching numeric order for values 1 to
            // 99; num is largest for the latest trip.
            String sort = (num < 10) ? "0" + num : "" + num;
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
                    .setColor(mAccentColor)
                    .setContentTitle(title)
                    .setContentText(routeNotNameShort + " - " + headsign)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.ic_stat_notification)
                    .setAutoCancel(true)
                    .setGroup(stopNotIdent)
                    .setSortKey(sort);
            if (mHasRealTime) {
                // Coloured square on the watch: late, early, on time or scheduled only
                NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender()
                        .setContentIconGravity(Gravity.END);
                if (predicted == 1) {
                    if (depMills != schedDepMills) {
                        // The gap is cut to whole minutes, so a departure 30 seconds off schedule
                        // gives 0 and no square is set; 3 minutes late is red and 2 minutes early
                        // is blue.
                        long diff = (depMills - schedDepMills) / 60000;
                        if (diff > 0) {
                            wearableExtender.setContentIcon(R.drawable.ic_square_red);
                        } else if (diff < 0) {
                            wearableExtender.setContentIcon(R.drawable.ic_square_blue);
                        }
                    } else {
                        wearableExtender.setContentIcon(R.drawable.ic_square_green);
                    }
                } else {
                    // A trip without a prediction always gets the scheduled-only square, whatever
                    // its times.
                    wearableExtender.setContentIcon(R.drawable.ic_square_yellow);
                }
                builder.extend(wearableExtender);
            }
            mNotificationManager.notify(tripNotId, builder.build());
        }
    }

    /**
     * Posts a stop notification without trips, under the stop's own notification id, so it takes
     * the place of that stop's group summary. Its action sends a start intent back to this service
     * with the stop's details, which starts tracking the stop again.
     */
    private void postFavouriteNotification(int favNotId, String favStopId, String favStopName,
                                           String favStopNick, String favStopSuburb, double favStopLat,
                                           double favStopLon, int type, String ticker, boolean alert) {
        Intent intent = new Intent(getApplicationContext(), StopNextTripsActivity.class);
        intent.putExtra("stopId", favStopId);
        intent.putExtra("stopName", favStopName);
        intent.putExtra("suburb", favStopSuburb);
        intent.putExtra("lat", favStopLat);
        intent.putExtra("lon", favStopLon);
        Intent serviceIntent = new Intent(getApplicationContext(), StopNextTripsService.class);
        serviceIntent.putExtra("stopId", favStopId);
        serviceIntent.putExtra("nick", favStopNick);
        serviceIntent.putExtra("stopName", favStopName);
        serviceIntent.putExtra("lat", favStopLat);
        serviceIntent.putExtra("lon", favStopLon);
        serviceIntent.putExtra("suburb", favStopSuburb);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
                favNotId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // With flags 0, an existing PendingIntent with the same request code keeps its original
        // extras, so a later stop posted under the same id reuses the earlier extras.
        PendingIntent servicePendingIntent = PendingIntent.getService(getApplicationContext(),
                favNotId, serviceIntent, 0);
        String name = (!TextUtils.isEmpty(favStopNick)) ? favStopNick : favStopName;
        String subText = (!TextUtils.isEmpty(favStopNick)) ? favStopName : favStopSuburb;
        Bitmap background;
        String bkPath = getFilesDir() + "/favouriteStops/" + favStopId;
        File image = new File(bkPath);
        if (!image.exists()) {
            background = BitmapFactory.decodeResource(getResources(), R.drawable.wear_background);
        } else {
            background = BitmapFactory.decodeFile(bkPath);
            if (background == null)
                background = BitmapFactory.decodeResource(getResources(), R.drawable.wear_background);
        }
        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender()
                .setBackground(background);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
                .setColor(mAccentColor)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentIntent(pendingIntent)
                .setContentTitle(name)
                .setContentText(subText)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDeleteIntent(createDeleteIntent(favNotId, favStopId));
        // Alerting follows the same sound and vibration preferences as the group summary.
        if (alert) {
            boolean sound = prefs.getBoolean("proximitySound", false);
            boolean vibrate = prefs.getBoolean("proximityVibrate", false);
            if (sound && vibrate) builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            else if (sound) builder.setDefaults(Notification.DEFAULT_SOUND);
            else if (vibrate) builder.setDefaults(Notification.DEFAULT_VIBRATE);
        }
        if (!TextUtils.isEmpty(ticker)) builder.setTicker(ticker);
        // A negative type, as the no-departures path passes, posts the notification with no action
        // at all.
        if (type >= 0) {
            String actionHint = getString(R.string.next_departures);
            // type is a GTFS route_type code taken from routeType. Cable tram (5) and funicular
            // (7) share the cable car icon. Unknown codes fall back to the bus icon.
            switch (type) {
                case 0:
                    builder.addAction(R.drawable.ic_route_tram, actionHint, servicePendingIntent);
                    wearableExtender.addAction(new NotificationCompat.Action(R.drawable.ic_full_tram, actionHint, servicePendingIntent));
                    break;
                case 1:
                    builder.addAction(R.drawable.ic_route_metro, actionHint, servicePendingIntent);
                    wearableExtender.addAction(new NotificationCompat.Action(R.drawable.ic_full_metro, actionHint, servicePendingIntent));
                    break;
                case 2:
                    builder.addAction(R.drawable.ic_route_rail, actionHint, servicePendingIntent);
                    wearableExtender.addAction(new NotificationCompat.Action(R.drawable.ic_full_rail, actionHint, servicePendingIntent));
                    break;
                case 3:
                    builder.addAction(R.drawable.ic_route_bus, actionHint, servicePendingIntent);
                    wearableExtender.addAction(new NotificationCompat.Action(R.drawable.ic_full_bus, actionHint, servicePendingIntent));
                    break;
                case 4:
                    builder.addAction(R.drawable.ic_route_ferry, actionHint, servicePendingIntent);
                    wearableExtender.addAction(new NotificationCompat.Action(R.drawable.ic_full_ferry, actionHint, servicePendingIntent));
                    break;
                case 5:
                    builder.addAction(R.drawable.ic_route_cablecar, actionHint, servicePendingIntent);
                    wearableExtender.addAction(new NotificationCompat.Action(R.drawable.ic_full_cablecar, actionHint, servicePendingIntent));
                    break;
                case 6:
                    builder.addAction(R.drawable.ic_route_gondola, actionHint, servicePendingIntent);
                    wearableExtender.addAction(new NotificationCompat.Action(R.drawable.ic_full_gondola, actionHint, servicePendingIntent));
                    break;
                case 7:
                    builder.addAction(R.drawable.ic_route_cablecar, actionHint, servicePendingIntent);
                    wearableExtender.addAction(new NotificationCompat.Action(R.drawable.ic_full_cablecar, actionHint, servicePendingIntent));
                    break;
                default:
                    builder.addAction(R.drawable.ic_route_bus, actionHint, servicePendingIntent);
                    wearableExtender.addAction(new NotificationCompat.Action(R.drawable.ic_full_bus, actionHint, servicePendingIntent));
                    break;
            }
        }
        builder.extend(wearableExtender);
        mNotificationManager.notify(favNotId, builder.build());
        if (background != null) background.recycle();
    }

    /**
     * Makes one pass over the departure view and rebuilds every group from it. Upcoming rows are
     * posted as trip notifications; each time the stop changes, the finished stop gets its simple
     * entry and its summary. Afterwards, ids from the last pass that were not posted again are
     * cancelled, and past rows are deleted from the provider.
     */
    private void handleTripCursor(Cursor cursor) {
        SparseIntArray expired = new SparseIntArray();
        if (cursor != null && cursor.moveToFirst()) {
            final int cursorSize = cursor.getCount();
            SparseIntArray ids = new SparseIntArray();
            int parentId = 0;
            String timeZone = getString(R.string.timezone);
            boolean is24 = DateFormat.is24HourFormat(this);
            String previousStopId = cursor.getString(12);
            ArrayList<String> upcomingArray = new ArrayList<>();
            // Flooring to the minute keeps a departure from the current minute upcoming: at
            // 10:05:42, a row at 10:05:10 still counts.
            long nowMills = 60000 * (System.currentTimeMillis() / 60000);
            // Rows are sorted by stop, so a summary is posted each time the stop changes
            do {
                // The trip_id column doubles as the trip's notification id, and as the key for
                // deleting expired rows.
                long departureTime = cursor.getLong(2);
                int notificationId = cursor.getInt(1);
                if (departureTime >= nowMills) {
                    String tripIdentifier = cursor.getString(14);
                    int routeType = cursor.getInt(6);
                    int predicted = cursor.getInt(9);
                    long schedDepTime = cursor.getLong(3);
                    String headsign = cursor.getString(4);
                    String routeNameShort = cursor.getString(5);
                    int routeId = cursor.getInt(20);
                    int nav = cursor.getInt(10);
                    String depTime = TimeUtils.formatTimeInZone(departureTime, timeZone, is24);
                    String stopId = cursor.getString(12);
                    TrackedStop stop = mStopsById.get(stopId);
                    if (stop != null) {
                        // parentId keeps the id of the last stop seen, so after the loop it
                        // belongs to previousStopId.
                        parentId = stop.notificationId;
                        // The stop's route type is filled from the first row seen while it is
                        // still 0, and it later picks the favourite notification's action icon.
                        if (stop.routeType == 0) {
                            stop.routeType = routeType;
                            mStopsById.put(stopId, stop);
                        }
                    } else parentId = 0;
                    // The first row's stop id seeds previousStopId, so no flush happens before any
                    // row has been added; expired rows never update it.
                    if (!previousStopId.equals(stopId)) {
                        // A fresh id for each flush; the previous pass's simple entries are
                        // cleared by the cancel sweep below.
                        int num = mNotificationIdCounter.incrementAndGet();
                        TrackedStop previous = mStopsById.get(previousStopId);
                        postSimpleStopNotification(num, (previous != null) ? previous.notificationId : 0, previousStopId);
                        ids.put(num, num);
                        postStopNotification(previousStopId, upcomingArray);
                        upcomingArray = new ArrayList<>();
                    }
                    upcomingArray.add(depTime + " - " + routeNameShort + " " + headsign);
                    // The sort number is the count of rows from here to the end, so for 12 rows
                    // the last row (the earliest departure of the last stop) gets 1.
                    postTripNotification(notificationId, tripIdentifier, nowMills, departureTime, schedDepTime, depTime, routeId, routeNameShort, headsign, predicted, parentId, stopId, nav, cursorSize - cursor.getPosition());
                    ids.put(notificationId, notificationId);
                    previousStopId = stopId;
                } else {
                    // Past rows are only collected here; they are deleted after the pass, and only
                    // while stops are still tracked.
                    expired.put(notificationId, notificationId);
                }
            } while (cursor.moveToNext());
            // Flushes the last stop. If every row was past, this still posts the first row's stop
            // with an empty list, which gives the no-immediate-departures ticker.
            int summaryId = mNotificationIdCounter.incrementAndGet();
            postSimpleStopNotification(summaryId, parentId, previousStopId);
            ids.put(summaryId, summaryId);
            postStopNotification(previousStopId, upcomingArray);
            // Cancel notifications that were not posted again in this pass
            for (int index = 0; index < mActiveNotifications.size(); ++index) {
                // ids.get returns 0 for a missing key, and an id is absent when this pass did not
                // post it.
                int id = mActiveNotifications.keyAt(index);
                if (ids.get(id) == 0) mNotificationManager.cancel(id);
            }
            // A null or empty cursor skips this, leaving the previous set in place.
            mActiveNotifications = ids;
        }
        if (mStopsById.size() == 0) stopSelf();
        else {
            if ( expired.size() > 0) {
                // The trip ids are integers, so they are joined without quoting into a single IN
                // list.
                String deleteSelection = "trip_id IN (";
                for (int i = 0; i < expired.size(); i++) {
                    deleteSelection = (i > 0) ? deleteSelection + "," : deleteSelection;
                    deleteSelection = deleteSelection + expired.keyAt(i);
                }
                deleteSelection = deleteSelection + ")";
                getContentResolver().delete(NextTripProvider.departureUri, deleteSelection, null);
            }
        }
    }

    /**
     * Called on the worker thread. Holding the queue's lock ties the null check to the
     * send-or-enqueue, so a request cannot slip into the queue after onServiceConnected has
     * finished draining it. The reply, code 10, comes back through mMessenger.
     */
    public void requestStopResolve(String stopId) {
        Message msg = Message.obtain();
        msg.replyTo = mMessenger;
        msg.what = 10;
        msg.arg1 = 0;
        Bundle data = new Bundle();
        data.putString("stopId", stopId);
        msg.setData(data);
        synchronized (mPendingMessages) {
            if (mServiceMessenger != null)
                try {
                    mServiceMessenger.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            else mPendingMessages.add(msg);
        }
    }

    /**
     * Codes 10 and 5 are the what values set by requestStopResolve and requestTrips; any other
     * reply is ignored.
     */
    public void dispatchMessage(Message msg) {
        switch (msg.what) {
            case 10: {
                handleStopResolved(msg);
                break;
            }
            case 5: {
                handleTripsResult(msg);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Uses the notification id as request code. FLAG_CANCEL_CURRENT replaces any earlier intent
     * for that id, so each repost carries a fresh one, and FLAG_ONE_SHOT lets it fire only once.
     */
    private PendingIntent createDeleteIntent(int id, String stopId) {
        Intent deleteIntent = new Intent(mDeleteAction);
        deleteIntent.putExtra("stopId", stopId);
        return PendingIntent.getBroadcast(getApplicationContext(), id, deleteIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private Calendar localCalendar;

    /**
     * Runs on the main thread from handleStopResolved. The request carries today's and yesterday's
     * dates with their weekday bits in the service's timezone, plus the service-day start, and
     * stopNotId rides in arg1. Its reply, code 5, reaches handleTripsResult.
     */
    public void requestTrips(int stopNotId, String stopId) {
        String timezone = getString(R.string.timezone);
        midnight = TimeUtils.serviceDayStart(timezone);
        localCalendar = Calendar.getInstance(TimeZone.getTimeZone(timezone));
        Message msg = Message.obtain();
        msg.replyTo = mMessenger;
        msg.what = 5;
        msg.arg1 = stopNotId;
        msg.arg2 = 0;
        // Clones let yesterday be moved back a day without changing today or the shared calendar.
        Calendar today = (Calendar) localCalendar.clone();
        Calendar yesterday = (Calendar) localCalendar.clone();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        Bundle data = new Bundle();
        data.putInt("day", TimeUtils.toDateInt(today));
        data.putInt("dayBefore", TimeUtils.toDateInt(yesterday));
        data.putByte("dayOfWeek", TimeUtils.dayOfWeekBit(today));
        data.putByte("dayBeforeOfWeek", TimeUtils.dayOfWeekBit(yesterday));
        data.putInt("offset", 0);
        data.putBoolean("earlier", false);
        data.putLong("midnight", midnight);
        data.putString("stopId", stopId);
        msg.setData(data);
        if (mServiceMessenger != null) {
            try {
                mServiceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else mPendingMessages.add(msg);
    }

    // Runs at the start of every minute; stops older than five minutes are dropped
    private Runnable minuteTicker = new Runnable() {
        // Reschedules itself first, then starts a realtime fetch if enabled, then expires stale
        // stops. When no stop expires, a change notice on the view URI prompts the loader to
        // deliver rows again, so the minutes-away titles refresh each minute.
        @Override
        public void run() {
            long millis = System.currentTimeMillis();
            long uptime = SystemClock.uptimeMillis();
            int secondsSinceEpoch = (int) (millis / 1000);
            int currentSecond = secondsSinceEpoch % 60;
            // At 10:05:42.300 this gives 18 seconds, so the next run lands near 10:06:00.300; the
            // sub-second part carries over from the uptime base.
            int secondsUntilNextMinute = 60 - currentSecond;
            mHandler.postAtTime(this, uptime + (secondsUntilNextMinute * 1000));
            if (mHasRealTime) startCountTask();
            String deleteSelection;
            ArrayList<String> expiredStopIds = findExpiredStops(millis);
            if (expiredStopIds.size() > 0) {
                deleteSelection = "stop_id IN (";
                for (int i = 0; i < expiredStopIds.size(); i++) {
                    deleteSelection = (i > 0) ? deleteSelection + "," : deleteSelection;
                    // The stop leaves the map before its favourite notification is posted, so
                    // later passes no longer post trips for it.
                    TrackedStop stop = mStopsById.remove(expiredStopIds.get(i));
                    if (stop != null)
                        postFavouriteNotification(stop.notificationId, expiredStopIds.get(i), stop.name, stop.nick, stop.suburb, stop.latitude, stop.longitude, stop.routeType, "", false);
                    // Stop ids are strings, so each one is escaped before it joins the IN list.
                    deleteSelection = deleteSelection + DatabaseUtils.sqlEscapeString(expiredStopIds.get(i));
                }
                deleteSelection = deleteSelection + ")";
                getContentResolver().delete(NextTripProvider.departureUri, deleteSelection, null);
            } else {
                getContentResolver().notifyChange(NextTripProvider.depviewUri, null);
            }
        }
    };

    /**
     * Collects ids rather than removing them, leaving removal to the caller. The test is strict: a
     * stop started at 10:00:00 expires on the first tick after 10:05:00.
     */
    private ArrayList<String> findExpiredStops(long nowMills) {
        ArrayList<String> expiredStops = new ArrayList<>();
        if (mStopsById != null && mStopsById.size() > 0)
            for (Map.Entry<String, TrackedStop> entry : mStopsById.entrySet()) {
                String stopId = entry.getKey();
                TrackedStop stop = entry.getValue();
                if (stop != null && stop.startedMillis < (nowMills - 300000))
                    expiredStops.add(stopId);
            }
        return expiredStops;
    }

    /**
     * Stores the resolved stop's id as the stop's notification id and its route count, then
     * requests trips. The id is also written to the favourites table on a separate thread, keeping
     * the update off the main thread.
     */
    private void handleStopResolved(Message msg) {
        // msg.obj is checked before the cast; a reply for a stop that was dropped meanwhile is
        // ignored and no trips are requested for it.
        if (msg != null && msg.obj != null) {
            final Stop stop = (Stop) msg.obj;
            if (stop != null) {
                TrackedStop trackedStop = mStopsById.get(stop.stopId);
                if (trackedStop != null) {
                    int notificationId = stop.id;
                    trackedStop.notificationId = notificationId;
                    // The route count changes only when the reply lists at least one route.
                    if (stop.routes != null && stop.routes.length > 0) trackedStop.routeCount = stop.routes.length;
                    mStopsById.put(stop.stopId, trackedStop);
                    requestTrips(notificationId, stop.stopId);
                    new Thread(new Runnable() {
                        public void run() {
                            ContentValues favouriteValues = new ContentValues();
                            favouriteValues.put("res3", stop.id);
                            getContentResolver().update(FavouriteStopProvider.contentUri, favouriteValues, "stopid=" + DatabaseUtils.sqlEscapeString(stop.stopId), null);
                        }
                    }).start();
                }
            }
        }
    }

    /**
     * Stores the returned departures through the local provider and counts the rows written. When
     * nothing is written for a named stop, the stop stops being tracked, and an alerting favourite
     * notification without an action tells the user that no departures were found.
     */
    private void handleTripsResult(final Message msg) {
        if (msg != null && msg.obj != null) {
            int n = 0;
            String stopId = msg.getData().getString("stopId");
            TripDep[] deps = (TripDep[]) msg.obj;
            if (deps != null && deps.length > 0) {
                ContentProviderClient client = getContentResolver()
                        .acquireContentProviderClient(NextTripProvider.departureUri);
                NextTripProvider provider = (NextTripProvider) client.getLocalContentProvider();
                n = provider.replaceDepartures(deps, stopId);
                client.release();
                // A realtime fetch is started only when rows were actually written.
                if (n > 0 && mHasRealTime) {
                    startCountTask();
                }
            }
            if (n == 0 && !TextUtils.isEmpty(stopId)) {
                TrackedStop stop = mStopsById.remove(stopId);
                if (stop != null)
                    postFavouriteNotification(stop.notificationId, stopId, stop.name, stop.nick, stop.suburb, stop.latitude, stop.longitude, -1, "No departures found for " + stop.name, true);
                // This can stop the service as soon as the last tracked stop has no departures.
                if (mStopsById.size() == 0) stopSelf();
            }
        }
    }

    /**
     * Static with a weak reference, so replies still queued for it do not keep a destroyed service
     * reachable; once the service is collected, replies are dropped.
     */
    private final static class ServiceHandler extends Handler {
        private final WeakReference<StopNextTripsService> mService;

        ServiceHandler(StopNextTripsService service) {
            mService = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            StopNextTripsService service = mService.get();
            if (service != null) service.dispatchMessage(msg);
        }
    }

    /**
     * Receives the delete broadcasts of summaries and favourite notifications, and anything else
     * sent with the same action. It stops tracking the stop, cancels its summary, deletes its rows
     * on a helper thread and stops the service when no stop remains.
     */
    public class NotificationDeleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String stopId = intent.getStringExtra("stopId");
            if (!TextUtils.isEmpty(stopId)) {
                TrackedStop stop = mStopsById.remove(stopId);
                // A pass that ran after the sender cancelled the stop's summary posted it again
                if (stop != null) mNotificationManager.cancel(stop.notificationId);
                new Thread(new Runnable() {
                    public void run() {
                        getContentResolver().delete(
                                NextTripProvider.departureUri,
                                "stop_id" + "=" + DatabaseUtils.sqlEscapeString(stopId), null);
                    }
                }).start();
            }
            // Runs even when the stop was already gone, for example when the favourite
            // notification of an expired stop is dismissed.
            if (mStopsById.isEmpty()) stopSelf();
        }
    }

    /**
     * Runs on the background looper; only the stop id in the Bundle is used.
     */
    private final class WorkerHandler extends Handler {

        public WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg != null && msg.getData() != null) {
                Bundle data = msg.getData();
                requestStopResolve(data.getString("stopId"));
            }
        }
    }

    /**
     * Called on the main thread from the ticker and from trip results, as AsyncTask.execute
     * requires. An unfinished task is cancelled with interruption before a new one starts.
     */
    private void startCountTask() {
        if (mCountTask != null && !mCountTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            mCountTask.cancel(true);
            mCountTask = null;
        }
        mCountTask = new StopCountTask();
        mCountTask.execute();
    }

    /**
     * Fetches realtime trips for every tracked stop in the background.
     */
    private class StopCountTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            int count = 0;
            if (mStopsById != null && mStopsById.size() > 0)
                for (String stopId : ((AbstractMap<String, TrackedStop>) mStopsById).keySet())
                    count = app.fetchRealtimeNextTrips(stopId);
            return count;
        }

        protected void onPostExecute(Integer result) {
            if (result != null && result > 0) ;
        }
    }
}
