/*
 * Answers transit data requests that clients send as Messages to a bound Messenger, on one worker
 * thread shared by every instance of the service. For each request the handler first installs a
 * staged database file when the request is flagged top-level: it renames the file over the live
 * one and records it in preferences. It then dispatches on the message code to a query helper.
 * Each helper opens the native library through prepareDatabase, makes one native lookup, shuts the
 * library down, and returns an array or a MatrixCursor of rows. The reply keeps the request's code
 * and goes to msg.replyTo.
 */
package info.nornevik.core.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.firebase.analytics.FirebaseAnalytics;

import info.nornevik.core.R;
import info.nornevik.core.util.Agency;
import info.nornevik.core.util.Route;
import info.nornevik.core.util.Stop;
import info.nornevik.core.util.StopPattern;
import info.nornevik.core.util.Suburb;
import info.nornevik.core.util.TMApplication;
import info.nornevik.core.util.Trip;
import info.nornevik.core.util.TripDep;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

public class TransitService extends Service {

    /**
     * Opened in onCreate from the private "nornevikPrefs" file. Holds the live file size, the
     * "updatingDatabase" and "freshUpdate" flags, the staged expiry and update strings, and the
     * agency lists that prepareDatabase writes.
     */
    private SharedPreferences prefs;
    /**
     * Application singleton, used after a staged install and to look up agency names for
     * queryAllRoutes.
     */
    private final TMApplication app = TMApplication.getInstance();
    /**
     * Built in onCreate around a ServiceHandler; onBind hands out its binder, so every bound
     * client talks to the same handler.
     */
    private Messenger messenger = null;
    /**
     * Static so all instances of the service share one worker thread: onCreate starts a thread
     * only while this is null, and later instances reuse it.
     */
    private static Looper looper = null;
    /**
     * Absolute path of the live database under the app's files directory; the staged file sits
     * beside it at this path plus ".staging".
     */
    private String dbPath = "";
    /**
     * Read from a boolean resource and copied into each route's padShortNames before the routes
     * are sorted.
     */
    private boolean sortNumerical = false;
    /**
     * Logs the install_tt events around a staged database install.
     */
    private FirebaseAnalytics analytics = null;

    /* Native transitTools library calls */
    public native String stringFromJNI();
    /**
     * Returns 0 on success, the only value prepareDatabase accepts; it is given the file's current
     * length, not the size stored in preferences.
     */
    public native int openLibrary(String dbPath, long fsize);
    /**
     * Called by every query helper after a successful open, so the library stays open only for the
     * span of one request.
     */
    public native int shutdownLibrary();
    public native Stop findStop(int stopId);
    public native Stop[] findAllStops();
    public native Stop[] findStops(int sLat, int nLat, int wLon, int eLon);
    public native Stop[] findStopsById(String[] reqStops);
    public native Stop[] findRouteStops(int routeId);
    public native Stop[] findChildStops(int parentId, int parentType);
    public native Stop[] findSuburbStops(int suburbId);
    public native Stop findStopById(String stopId);
    /**
     * baseSecs receives midnight plus the day offset times 86,400,000, as worked out in
     * getStopNextJourneys.
     */
    public native Trip[] findStopNextJourneys(String[] routeIds, String startId, String endId, int curSecs, int lastSecs, byte dow, byte lastDow, long baseSecs);
    public native StopPattern[] findStopPatterns(int startLat, int startLon, int endLat, int endLon, int ssLat, int snLat, int swLon, int seLon, int esLat, int enLat, int ewLon, int eeLon);
    public native Route[] findAllRoutes();
    public native Route[] findRoutesById(String[] requestedRoutes);
    public native Stop[] findTripStops(int tripId, int tripNum, int arrDateInt, boolean usingExactTime);
    public native Suburb[] findAllSuburbs();
    public native Agency[] findAllAgencies();
    public native Route[] findAgencyRoutes(int agencyId);
    public native Route[] searchRoutes(String text);
    public native Stop[] searchStops(String text);
    public native Route[] findStopRoutes(String stopId);
    public native String[] findStopRouteIds(String stopId);
    public native Stop[] findParentStopsById(String[] stopIds);
    public native Route findServicingRoute(int currentRoute, int destStop, int arrDateInt);
    /**
     * Its result is filtered in getStopNextTrips before it reaches the client.
     */
    public native TripDep[] findStopNextTrips(String stopId, int curSecs, byte dow, byte lastDow, int lastDelta, int curDelta, int nextDelta, long baseSecs);

    /* Handles requests sent to the service's Messenger */
    class ServiceHandler extends Handler
    {
        /**
         * Bound to the shared worker looper, so handleMessage runs off the main thread and
         * requests from all clients are handled one at a time in arrival order.
         */
        public ServiceHandler(Looper looper)
        {
            super(looper);
        }

        /**
         * The sender must set replyTo. After the switch the reply is sent for every code, unknown
         * ones included, unless a case throws before reaching it. For array queries a null obj
         * means the helper threw or the database was unavailable; cursor queries return an empty
         * cursor in the latter case and null only when they throw.
         */
        @Override
        public void handleMessage(Message msg)
        {
            // Taken from the message pool; copying what lets the client match the reply to its
            // request.
            Message reply = Message.obtain();
            reply.what = msg.what;
            int arg1 = msg.arg1;
            int arg2 = msg.arg2;
            Cursor cursor;
            Stop[] stops;
            Route[] routes;
            Trip[] nextJourneys;
            TripDep[] nextDeps;
            StopPattern[] patterns;
            String stopId;
            // Message.getData creates an empty Bundle when none was sent, so the lookups below
            // fall back to their defaults rather than failing.
            Bundle data = msg.getData();
            String qtext;

            // Only requests carrying this flag may install a staged database.
            boolean topLevel = data.getBoolean("topLevelRequest", false);

            /* Check if there is a new transitTools database to install */
            File dbFileStaging = new File(dbPath + ".staging");
            File dbFile = new File(dbPath);
            if(dbFileStaging.exists() && topLevel){
                analytics.logEvent("install_tt", null);
                // The length is taken before the rename, since afterwards the staging path no
                // longer exists and would report 0.
                long fsize = dbFileStaging.length();
                if(dbFileStaging.renameTo(dbFile)){
                    /* Staged database renamed into place */
                    SharedPreferences.Editor editor = prefs.edit();
                    // The staged expiry and update strings become the live ones; an absent staged
                    // value is stored as an empty string.
                    String newExpiryStr = prefs.getString("expiryStaging", "");
                    String newUpdateStr = prefs.getString("lastUpdateStaging", "");

                    editor.putLong("fileSize", fsize);
                    editor.putString("expiry", newExpiryStr);
                    editor.putString("lastUpdate", newUpdateStr);
                    // Setting freshUpdate makes the next prepareDatabase call reread the agency
                    // list from the new file.
                    editor.putBoolean("freshUpdate", true);
                    // commit writes synchronously, so the query later in this same request already
                    // sees the new size and flags.
                    editor.commit();

                    app.pushStatus();
                    analytics.logEvent("install_tt_succ", null);
                }
                else {
                    /* Failed to rename file - can't proceed */
                    Bundle failureBundle = new Bundle();
                    failureBundle.putString("error", "failed to rename staging");
                    analytics.logEvent("install_tt_fail", failureBundle);
                }
            }

            /* Take appropriate action based on what was sent */
            switch (msg.what) {
                // Every stop as a cursor. The helper returns an empty cursor when the database
                // cannot be opened; null is sent only when it throws.
                case 2:
                    cursor = null;
                    try{
                        cursor = queryAllStops();
                    }
                    catch (Exception e){
                        /* Don't do anything - just send a null reply */
                    }
                    reply.obj = cursor;
                    break;

                // Stops inside a bounding box built from the slat, nlat, wlon and elon ints, each
                // 0 when absent. The request's arg1, arg2 and bundle are echoed back unchanged.
                case 1:
                    reply.arg1 = arg1;
                    reply.arg2 = arg2;
                    int sLat = data.getInt("slat", 0);
                    int nLat = data.getInt("nlat", 0);
                    int wLon = data.getInt("wlon", 0);
                    int eLon = data.getInt("elon", 0);
                    stops = null;
                    try{
                        stops = getStopsInArea(sLat, nLat, wLon, eLon);
                    }
                    catch (Exception e){
                        /* Don't do anything - just send a null reply */
                    }
                    reply.obj = stops;
                    reply.setData(data);
                    break;

                // arg1 and arg2 go to findTripStops as its first two arguments, with 0 and false
                // after them.
                case 6:
                    stops = null;
                    try{
                        stops = getTripStops(arg1, arg2, 0, false);
                    }
                    catch (Exception e){
                        /* Don't do anything - just send a null reply */
                    }
                    reply.obj = stops;
                    break;

                // Next departures at a stop. No try surrounds this call, so anything the helper
                // throws leaves handleMessage before a reply is sent. The reply's arg2 carries the
                // day offset, and its bundle carries only the stop ID.
                case 5:
                    reply.arg1 = arg1;
                    stopId = data.getString("stopId");
                    reply.arg2 = data.getInt("offset", 0);
                    nextDeps = getStopNextTrips(stopId, arg2, data.getInt("routeId", 0), data.getInt("day", 0), data.getInt("dayBefore", 0), data.getByte("dayOfWeek"), data.getByte("dayBeforeOfWeek"), data.getInt("offset", 0), data.getBoolean("earlier", false), data.getLong("midnight", 0));
                    reply.obj = nextDeps;
                    Bundle replyBundle = new Bundle();
                    replyBundle.putString("stopId", stopId);
                    reply.setData(replyBundle);
                    break;

                // Stop patterns between a departure point (dlat, dlon) and an arrival point (alat,
                // alon), with one box around each end; all twelve ints default to 0.
                case 23:
                    reply.arg1 = arg1;
                    reply.arg2 = arg2;
                    patterns = null;
                    try{
                        patterns = getStopPatterns(data.getInt("dlat", 0), data.getInt("dlon", 0), data.getInt("alat", 0), data.getInt("alon", 0), data.getInt("slat", 0), data.getInt("nlat", 0), data.getInt("wlon", 0), data.getInt("elon", 0), data.getInt("eslat", 0), data.getInt("enlat", 0), data.getInt("ewlon", 0), data.getInt("eelon", 0));
                    }
                    catch (Exception e){
                        e.printStackTrace();
                        /* Don't do anything - just send a null reply */
                    }
                    reply.obj = patterns;
                    break;

                case 7:
                    cursor = null;
                    try{
                        cursor = queryAllRoutes();
                    }
                    catch (Exception e){
                        /* Don't do anything - just send a null reply */
                    }
                    reply.obj = cursor;
                    break;

                // Stops along the route whose ID is in arg1; arg1 and the request bundle are
                // echoed.
                case 8:
                    reply.arg1 = arg1;
                    reply.setData(data);
                    cursor = null;
                    try{
                        cursor = queryRouteStops(arg1);
                    }
                    catch (Exception e){
                        /* Don't do anything - just send a null reply */
                    }
                    reply.obj = cursor;
                    break;

                // Next journeys from depStopId to arrStopId over the given route IDs; a missing
                // routeIds array arrives as null.
                case 22:
                    reply.arg1 = arg1;
                    reply.arg2 = arg2;
                    nextJourneys = null;
                    try{
                        nextJourneys = getStopNextJourneys(data.getStringArray("routeIds"), data.getString("depStopId"), data.getString("arrStopId"), data.getInt("day", 0), data.getInt("dayBefore", 0), data.getByte("dayOfWeek"), data.getByte("dayBeforeOfWeek"), data.getInt("offset", 0), data.getBoolean("earlier", false), data.getLong("midnight", 0));
                    }
                    catch (Exception e){
                        /* Don't do anything - just send a null reply */
                    }
                    reply.obj = nextJourneys;
                    break;

                // Exact name lookup; a missing stopName yields an empty cursor, since the helper
                // skips the database for null names.
                case 9:
                    qtext = data.getString("stopName");
                    cursor = null;
                    try{
                        cursor = queryStopsByName(qtext);
                    }
                    catch (Exception e){
                        /* Don't do anything - just send a null reply */
                    }
                    reply.obj = cursor;
                    break;

                // One stop by its string ID; a missing or empty ID gives a null reply.
                case 10:
                    reply.arg1 = arg1;
                    Stop stop = null;
                    stopId = data.getString("stopId");
                    try{
                        stop = getStopById(stopId);
                    }
                    catch (Exception e){
                        /* Don't do anything - just send a null reply */
                    }
                    reply.obj = stop;
                    break;

                // Routes for the listed IDs, in the order the native call returns them.
                case 13:
                    String[] reqRoutes = data.getStringArray("routeIds");
                    cursor = null;
                    try{
                        cursor = queryRoutesByIds(reqRoutes);
                    }
                    catch (Exception e){
                        /* Don't do anything - just send a null reply */
                    }
                    reply.obj = cursor;
                    break;

                // Same helper as code 6, but only arg1 feeds the lookup, with 0 as the second
                // argument and true as the last; arg2 is still echoed.
                case 11:
                    reply.arg1 = arg1;
                    reply.arg2 = arg2;
                    stops = null;
                    try{
                        stops = getTripStops(arg1, 0, 0, true);
                    }
                    catch (Exception e){
                        /* Don't do anything - just send a null reply */
                    }
                    reply.obj = stops;
                    break;

                // Sends the native Stop array itself rather than a cursor.
                case 12:
                    String[] reqStops = data.getStringArray("stopIds");
                    stops = null;
                    try{
                        stops = getStopsByIds(reqStops);
                    }
                    catch (Exception e){
                        /* Don't do anything - just send a null reply */
                    }
                    reply.obj = stops;
                    break;

                case 3:
                    cursor = null;
                    try{
                        cursor = querySuburbs();
                    }
                    catch (Exception e){
                        /* Don't do anything - just send a null reply */
                    }
                    reply.obj = cursor;
                    break;

                // Stops in the suburb whose ID is arg1; the suburb name from the bundle, "" when
                // absent, fills the name column of every row.
                case 4:
                    reply.arg1 = arg1;
                    reply.arg2 = arg2;
                    cursor = null;
                    try{
                        cursor = querySuburbStops(arg1, data.getString("suburb", ""));
                    }
                    catch (Exception e){
                        /* Don't do anything - just send a null reply */
                    }
                    reply.obj = cursor;
                    break;

                // Route search on free text; the stack trace is printed before the null reply.
                case 14:
                    qtext = data.getString("query");
                    cursor = null;
                    try{
                        cursor = queryRouteSearch(qtext);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                        /* Don't do anything - just send a null reply */
                    }
                    reply.obj = cursor;
                    break;

                // Stop search; matches are merged and sorted before they reach the cursor.
                case 15:
                    qtext = data.getString("query");
                    cursor = null;
                    try{
                        cursor = querySearchStops(qtext);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                        /* Don't do anything - just send a null reply */
                    }
                    reply.obj = cursor;
                    break;

                case 16:
                    cursor = null;
                    try{
                        cursor = queryAllAgencies();
                    }
                    catch (Exception e){
                        /* Don't do anything - just send a null reply */
                    }
                    reply.obj = cursor;
                    break;

                // Routes of the agency in arg1, each row labelled with the agency string from the
                // bundle, which may be null.
                case 17:
                    reply.arg1 = arg1;
                    reply.arg2 = arg2;
                    cursor = null;
                    try{
                        cursor = queryAgencyRoutes(arg1, data.getString("agency"));
                    }
                    catch (Exception e){
                        e.printStackTrace();
                        /* Don't do anything - just send a null reply */
                    }
                    reply.obj = cursor;
                    break;

                // Child stops of the parent given by arg1, with arg2 as its type.
                case 18:
                    reply.arg1 = arg1;
                    cursor = null;
                    try{
                        cursor = queryChildStops(arg1, arg2);
                    }
                    catch (Exception e){
                        /* Don't do anything - just send a null reply */
                    }
                    reply.obj = cursor;
                    break;

                // Unlike most list queries this sends the native Route array itself, not a cursor.
                case 20:
                    routes = null;
                    try{
                        routes = getStopRoutes(data.getString("stopId"));
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                    reply.obj = routes;
                    break;

                // Another call without a try: an exception here ends the request with no reply.
                case 24:
                    String[] routeIds = getStopRouteIds(data.getString("stopId"));
                    reply.obj = routeIds;
                    break;

                // Missing keys default to 0. The route is resolved before the echo fields are set,
                // and the whole request bundle is returned with it.
                case 21:
                    Route route = null;
                    try{
                        route = getServicingRoute(data.getInt("routeId"), data.getInt("depStopId"), data.getInt("arrStopId"));
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                    reply.arg1 = arg1;
                    reply.arg2 = arg2;
                    reply.setData(data);
                    reply.obj = route;
                    break;

                // Parent stops for the listed stop IDs as a seven-column cursor.
                case 25:
                    cursor = null;
                    String[] stopIds = data.getStringArray("stopIds");
                    try{
                        cursor = queryParentStops(stopIds);
                    }
                    catch (Exception e){
                        /* Don't do anything - just send a null reply */
                    }
                    reply.obj = cursor;
                    break;

                // Opens and closes the database only for its side effect of storing the agency
                // lists after an update; the reply carries just the code.
                case 26:
                    checkDatabase();
                    break;

                // Reports the native library's string without opening the database.
                case 27:
                    Bundle jniBundle = new Bundle();
                    jniBundle.putString("reply", stringFromJNI());
                    reply.setData(jniBundle);
                    break;

                // Does no work, but still passes through the install step above and gets a reply,
                // so a top-level code 28 installs a staged database on its own.
                case 28:
                    break;

                // Handler's default handleMessage does nothing; the reply is still sent with only
                // the code set.
                default:
                    super.handleMessage(msg);
                    break;
            }

            // A RemoteException here, as when the client's process has gone, is logged and the
            // reply is dropped.
            try{
                msg.replyTo.send(reply);
            }
            catch(RemoteException re){
                re.printStackTrace();
            }
        }
    }

    /* Returns stops within the bounding box */
    private Stop[] getStopsInArea(int sLat, int nLat, int wLon, int eLon){
        Stop[] stops = null;
        long fsize = prefs.getLong("fileSize", 0);

        if(prepareDatabase(dbPath, fsize)){
            stops = findStops(sLat, nLat, wLon, eLon);
            shutdownLibrary();
        }

        return stops;
    }

    /**
     * Passes its four arguments straight to findTripStops; the handler calls it with (arg1, arg2,
     * 0, false) or (arg1, 0, 0, true).
     */
    private Stop[] getTripStops(int tripId, int baseArrTime, int offset, boolean findNextDay){
        Stop[] stops = null;
        long fsize = prefs.getLong("fileSize", 0);

        if(prepareDatabase(dbPath, fsize)){
            stops = findTripStops(tripId, baseArrTime, offset, findNextDay);
            shutdownLibrary();
        }

        return stops;
    }

    /* Returns an array of stops with the requested IDs */
    private Stop[] getStopsByIds(String[] stopIds){
        Stop[] stops = null;
        long fsize = prefs.getLong("fileSize", 0);

        if(prepareDatabase(dbPath, fsize)){
            stops = findStopsById(stopIds);
            shutdownLibrary();
        }

        return stops;
    }

    /**
     * Passes the three ints to findServicingRoute in the same order.
     */
    private Route getServicingRoute(int routeId, int depStopId, int arrStopId){
        Route route = null;
        long fsize = prefs.getLong("fileSize", 0);

        if(prepareDatabase(dbPath, fsize)){
            route = findServicingRoute(routeId, depStopId, arrStopId);
            shutdownLibrary();
        }

        return route;
    }

    /**
     * Forwards the two points and the two boxes unchanged; null when the database is unavailable.
     */
    private StopPattern[] getStopPatterns(int startLat, int startLon, int endLat, int endLon, int ssLat, int snLat, int swLon, int seLon, int esLat, int enLat, int ewLon, int eeLon){
        StopPattern[] patterns = null;
        long fsize = prefs.getLong("fileSize", 0);

        if(prepareDatabase(dbPath, fsize)){
            patterns = findStopPatterns(startLat, startLon, endLat, endLon, ssLat, snLat, swLon, seLon, esLat, enLat, ewLon, eeLon);
            shutdownLibrary();
        }

        return patterns;
    }

    /* Returns an array of the next scheduled journeys */
    private Trip[] getStopNextJourneys(String[] routeIds, String depStopId, String arrStopId, int curSecs, int lastSecs, byte dow, byte lastDow, int offset, boolean findPrev, long midnight){
        Trip[] nextGtfs = null;
        long fsize = prefs.getLong("fileSize", 0);

        if(prepareDatabase(dbPath, fsize)){
            nextGtfs = findStopNextJourneys(routeIds, depStopId, arrStopId, curSecs, lastSecs, dow, lastDow, midnight + 86400 * offset * 1000L);
            shutdownLibrary();
        }

        return nextGtfs;
    }

    /* Returns an array containing the next scheduled departures */
    private TripDep[] getStopNextTrips(String stopId, int curSecs, int routeId, int curDelta, int lastDelta, byte dow, byte lastDow, int offset, boolean findPrev, long midnight){
        TripDep[] nextDeps = null;
        long fsize = prefs.getLong("fileSize", 0);

        if(prepareDatabase(dbPath, fsize)){
            // The base time is shifted by whole days exactly as in getStopNextJourneys.
            nextDeps = findStopNextTrips(stopId, curSecs, dow, lastDow, routeId, curDelta, lastDelta, midnight + 86400 * offset * 1000L);

            /* Drop terminating departures. For today (or earlier) without
               earlier departures requested, also drop departures that left
               more than an hour ago. */
            if(nextDeps != null){
                for(int i = 0; i < nextDeps.length; i++){
                    if(nextDeps[i] != null){
                        long trDepTime = nextDeps[i].depTime;
                        long curTime = System.currentTimeMillis();

                        // Example with offset 0, findPrev false and the clock at 10:00: a
                        // departure at 08:30 is older than 09:00 and is dropped, while 09:15
                        // stays. With offset 1, or with findPrev true, only terminating entries
                        // go. depTime is compared with currentTimeMillis, so it has to be in epoch
                        // milliseconds.
                        if((offset <= 0 && !findPrev && trDepTime < curTime - 1 * 60 * 60 * 1000) || nextDeps[i].isTerminus == 1){
                            nextDeps[i] = null;
                        }
                    }
                }
            }

            shutdownLibrary();
        }

        return nextDeps;
    }

    /**
     * Returns true only when no update is flagged, the file at dbPath is non-empty and openLibrary
     * returns 0; a true result obliges the caller to call shutdownLibrary.
     */
    private boolean prepareDatabase(String dbPath, long fsize){
        boolean dbOpened = false;

        /* Don't do anything if an update is in progress */
        boolean updatingDb = prefs.getBoolean("updatingDatabase", false);
        File dbFile = new File(dbPath);
        long dbsize = dbFile.length();

        // A missing file has length 0, so it fails this test without reaching the native code.
        if(!updatingDb && dbsize > 0){
            /* Open the native library */
            int dbStatus = openLibrary(dbPath, dbsize);

            /* Library opened successfully, proceed with normal operation */
            if(dbStatus == 0){
                /* If we just finished updating the transitTools database,
                 * store the list of agencies in the preferences. */
                boolean freshUpdate = prefs.getBoolean("freshUpdate", true);

                // freshUpdate defaults to true, so the very first open with empty preferences also
                // records agencies. If findAllAgencies returns null, the flag stays set and the
                // next open tries again.
                if(freshUpdate){
                    Agency[] agencys = findAllAgencies();
                    if(agencys != null){
                        // Joins IDs with commas and no trailing comma: IDs 3 and 7 give "3,7", and
                        // a lone agency gives just its ID.
                        String agencyIds = "";
                        String agencyIdents = "";
                        for(int i = 0; i < agencys.length; i++){
                            if(i > 0){
                                agencyIds += ",";
                                agencyIdents += ",";
                            }
                            agencyIds += agencys[i].id;
                            agencyIdents += agencys[i].agencyId;
                        }

                        // The flag is cleared in the same commit that stores both lists, so the
                        // lists and the flag change together.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("freshUpdate", false);
                        editor.putString("agenciesIds", agencyIds);
                        editor.putString("agenciesIdents", agencyIdents);
                        editor.commit();
                    }
                }

                // Set only after the agency step, which runs while the library is open.
                dbOpened = true;
            }
        }

        return dbOpened;
    }

    /**
     * Everything the handler reads (prefs, analytics, dbPath and sortNumerical) is set before the
     * Messenger exists, so no request can be handled against unset fields.
     */
    @Override
    public void onCreate(){
        super.onCreate();

        prefs = getSharedPreferences("nornevikPrefs", Context.MODE_PRIVATE);
        analytics = FirebaseAnalytics.getInstance(getApplicationContext());

        Resources resources = getResources();
        sortNumerical = resources.getBoolean(R.bool.sort_numerical);
        // getFilesDir is an absolute directory; the resource filename is appended after a slash.
        dbPath = this.getFilesDir() + "/" + resources.getString(R.string.filename);

        /* Handle requests on a shared worker thread rather than the
         * main thread. */
        synchronized (this.getClass()){
            // Locked on the class object so two instances created at once cannot both start a
            // worker.
            if(looper == null){
                HandlerThread thread = new HandlerThread("AsyncQueryWorker");
                thread.start();
                // getLooper blocks until the new thread has prepared its looper, so the stored
                // value is not null.
                looper = thread.getLooper();
            }
        }
        // Each instance gets its own handler, but all of them post to the same looper and so share
        // one queue.
        messenger = new Messenger(new ServiceHandler(looper));
    }

    @Override
    public IBinder onBind(Intent intent){
        // Every bind returns the binder of the one Messenger created in onCreate.
        return messenger.getBinder();
    }

    /**
     * Rows are (_id, numeric stop id, name) in native order. Clients address columns by position,
     * since they are named "1" and "2". A null element in the array throws, which the handler
     * turns into a null reply.
     */
    private Cursor queryAllStops(){
        long fsize = prefs.getLong("fileSize", 0);
        String[] columns = {"_id", "1", "2"};
        MatrixCursor cursor = new MatrixCursor(columns);

        if(prepareDatabase(dbPath, fsize)){
            Stop[] stops = findAllStops();
            if(stops != null){
                for(int i = 0; i < stops.length; i++){
                    // new String(...) throws on a null name, so a nameless stop also ends the
                    // query.
                    Object[] rowValues = {i, stops[i].id, new String(stops[i].name)};
                    cursor.addRow(rowValues);
                }
            }

            shutdownLibrary();
        }

        return cursor;
    }

    /**
     * Case-insensitive exact match across every stop, producing at most one row. The first match
     * is copied into a fresh Stop so the native array is left untouched, and each later match
     * overwrites reverseId. Example: "Main St" with ids 12 then 15 gives the row (0, 12, 15, ...);
     * a third match with id 19 would make it (0, 12, 19, ...).
     */
    private Cursor queryStopsByName(String stopName){
        long fsize = prefs.getLong("fileSize", 0);
        String[] columns = {"_id", "1", "2", "3", "4", "5", "6"};
        MatrixCursor cursor = new MatrixCursor(columns);

        // A null name skips the database entirely and returns an empty cursor.
        if(stopName != null && prepareDatabase(dbPath, fsize)){
            /* Find stops whose name matches, ignoring case; a further
             * match supplies the reverse stop ID */
            Stop[] stops = findAllStops();
            if(stops != null){
                Stop foundStop = null;
                for(int i = 0; i < stops.length; i++){
                    // Both sides are lowercased with the default locale on every iteration.
                    if(stops[i].name != null && stops[i].name.toLowerCase().equals(stopName.toLowerCase())){
                        if(foundStop == null){
                            foundStop = new Stop();
                            foundStop.id = stops[i].id;
                            foundStop.name = stops[i].name;
                            foundStop.stopId = stops[i].stopId;
                            foundStop.suburb = stops[i].suburb;
                            foundStop.routes = stops[i].routes;
                        }
                        else{
                            foundStop.reverseId = stops[i].id;
                        }
                    }
                }

                if(foundStop != null){
                    // Columns after _id: id, reverseId, name, stopId, suburb, route count.
                    Object[] rowValues = {0, foundStop.id, foundStop.reverseId, new String(foundStop.name), new String(foundStop.stopId), new String(foundStop.suburb), (foundStop.routes != null) ? foundStop.routes.length : 0};
                    cursor.addRow(rowValues);
                }
            }

            shutdownLibrary();
        }

        return cursor;
    }

    /**
     * Duplicates are collapsed under a key of lowercased name, underscore and id, then the
     * survivors are sorted with Stop's own ordering. A stop "Central" with id 42 gets the key
     * "central_42"; a second occurrence only sets reverseId on the first entry and adds no row.
     * Non-null entries must have a non-null name, or toLowerCase throws and the handler sends
     * null.
     */
    private Cursor queryRouteStops(int routeId){
        long fsize = prefs.getLong("fileSize", 0);
        String[] columns = {"_id", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
        MatrixCursor cursor = new MatrixCursor(columns);

        if(prepareDatabase(dbPath, fsize)){
            Stop[] routeStops = findRouteStops(routeId);
            if(routeStops != null){
                HashMap stopsMap = new HashMap();

                /* Merge stops sharing the same name and ID into one entry,
                 * keeping the later one's ID as the reverse ID. */
                for(int i = 0; i < routeStops.length; i++){
                    if(routeStops[i] != null){
                        String pairKey = routeStops[i].name.toLowerCase() + "_" + routeStops[i].id;

                        if(stopsMap.containsKey(pairKey)){
                            Stop pair = (Stop) stopsMap.get(pairKey);
                            pair.reverseId = routeStops[i].id;
                            stopsMap.put(pairKey, pair);
                        }
                        else{
                            stopsMap.put(pairKey, routeStops[i]);
                        }
                    }
                }

                /* Sort the resulting array list */
                List stopList = Arrays.asList(stopsMap.values().toArray(new Stop[stopsMap.size()]));
                Collections.sort(stopList);

                for(int i = 0; i < stopList.size(); i++){
                    Stop routeStop = (Stop) stopList.get(i);
                    if(routeStop != null){
                        // Columns after _id: id, lat, lon, name, suburb, time, reverseId, stopId,
                        // route count; _id is the sorted position.
                        Object[] rowValues = {i, routeStop.id, routeStop.lat, routeStop.lon, new String(routeStop.name), new String(routeStop.suburb), routeStop.time, routeStop.reverseId, new String(routeStop.stopId), (routeStop.routes != null) ? routeStop.routes.length : 0};
                        cursor.addRow(rowValues);
                    }
                }
            }

            shutdownLibrary();
        }

        return cursor;
    }

    /**
     * Same merging as queryRouteStops, but the result is ordered with
     * Stop.NaturalNameComparator.naturalOrder instead of Stop's compareTo, and rows use the same
     * ten columns.
     */
    private Cursor queryChildStops(int parentId, int parentType){
        long fsize = prefs.getLong("fileSize", 0);
        String[] columns = {"_id", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
        MatrixCursor cursor = new MatrixCursor(columns);

        if(prepareDatabase(dbPath, fsize)){
            Stop[] stops = findChildStops(parentId, parentType);
            if(stops != null){
                HashMap stopsMap = new HashMap();

                /* Merge stops sharing the same name and ID into one entry,
                 * keeping the later one's ID as the reverse ID. */
                for(int i = 0; i < stops.length; i++){
                    if(stops[i] != null){
                        String pairKey = stops[i].name.toLowerCase() + "_" + stops[i].id;

                        if(stopsMap.containsKey(pairKey)){
                            Stop pair = (Stop) stopsMap.get(pairKey);
                            pair.reverseId = stops[i].id;
                            stopsMap.put(pairKey, pair);
                        }
                        else{
                            stopsMap.put(pairKey, stops[i]);
                        }
                    }
                }

                /* Sort the resulting array list */
                List stopList = Arrays.asList(stopsMap.values().toArray(new Stop[stopsMap.size()]));
                Collections.sort(stopList, Stop.NaturalNameComparator.naturalOrder);

                for(int i = 0; i < stopList.size(); i++){
                    Stop sortedStop = (Stop) stopList.get(i);
                    if(sortedStop != null){
                        Object[] rowValues = {i, sortedStop.id, sortedStop.lat, sortedStop.lon, new String(sortedStop.name), new String(sortedStop.suburb), sortedStop.time, sortedStop.reverseId, new String(sortedStop.stopId), (sortedStop.routes != null) ? sortedStop.routes.length : 0};
                        cursor.addRow(rowValues);
                    }
                }
            }

            shutdownLibrary();
        }

        return cursor;
    }

    /**
     * Merges duplicates like queryRouteStops, but a TreeMap keeps the keys in string order, so no
     * separate sort is needed. Because the id is compared as text, "park_10" comes before
     * "park_9". The suburb name passed in labels every row instead of each stop's own suburb
     * field.
     */
    private Cursor querySuburbStops(int suburbId, String suburbName){
        long fsize = prefs.getLong("fileSize", 0);
        String[] columns = {"_id", "1", "2", "3", "4", "5", "6", "7", "8"};
        MatrixCursor cursor = new MatrixCursor(columns);

        if(prepareDatabase(dbPath, fsize)){
            Stop[] suburbStops = findSuburbStops(suburbId);

            if(suburbStops != null){
                /* TreeMap sorts elements by key ascending */
                TreeMap stopsMap = new TreeMap();

                /* Merge stops sharing the same name and ID into one entry,
                 * keeping the later one's ID as the reverse ID. */
                for(int i = 0; i < suburbStops.length; i++){
                    if(suburbStops[i] != null){
                        String pairKey = suburbStops[i].name.toLowerCase() + "_" + suburbStops[i].id;

                        if(stopsMap.containsKey(pairKey)){
                            Stop pair = (Stop) stopsMap.get(pairKey);
                            pair.reverseId = suburbStops[i].id;
                            stopsMap.put(pairKey, pair);
                        }
                        else{
                            stopsMap.put(pairKey, suburbStops[i]);
                        }
                    }
                }

                /* Iterate over the TreeMap in order and
                 * construct the result Cursor. */
                int rcnt = 0;
                for(Object key : stopsMap.keySet()){
                    Stop suburbStop = (Stop) stopsMap.get(key);
                    // Column order differs from the route-stop cursor: id, name, reverseId,
                    // stopId, suburb name, route count, lat, lon.
                    Object[] rowValues = {rcnt, suburbStop.id, new String(suburbStop.name),
                            suburbStop.reverseId, new String(suburbStop.stopId), new String(suburbName),
                            (suburbStop.routes != null) ? suburbStop.routes.length : 0,
                            suburbStop.lat, suburbStop.lon};
                    cursor.addRow(rowValues);
                    rcnt++;
                }
            }

            shutdownLibrary();
        }

        return cursor;
    }

    /**
     * Names each route's agency through the application's string lookup and sets padShortNames
     * before sorting with Route's own ordering. The first loop reads every element, so a null slot
     * throws and the handler replies null.
     */
    private Cursor queryAllRoutes(){
        long fsize = prefs.getLong("fileSize", 0);
        String[] columns = {"_id", "1", "2", "3", "4", "5", "6", "7", "8"};
        MatrixCursor cursor = new MatrixCursor(columns);

        if(prepareDatabase(dbPath, fsize)){
            Route[] routes = findAllRoutes();
            if(routes != null){
                for(int i = 0; i < routes.length; i++){
                    routes[i].agencyName = app.getStringResource(routes[i].agency);
                    routes[i].padShortNames = sortNumerical;
                }
                List routeList = Arrays.asList(routes);
                Collections.sort(routeList);

                for(int i = 0; i < routeList.size(); i++){
                    Route sortedRoute = (Route) routeList.get(i);
                    if(sortedRoute != null){
                        // Columns after _id: id, short name, long name, type, colour, text colour,
                        // agency name, routeId.
                        Object[] rowValues = {i, sortedRoute.id, new String(sortedRoute.shortName), new String(sortedRoute.longName), sortedRoute.type, new String(sortedRoute.routeColor), new String(sortedRoute.routeColorText), new String(sortedRoute.agencyName), new String(sortedRoute.routeId)};
                        cursor.addRow(rowValues);
                    }
                }
            }

            shutdownLibrary();
        }

        return cursor;
    }

    /**
     * Treats the first null slot as the end of the native results, so anything after it is
     * ignored. Values go into the row without new String, so null fields pass through as nulls,
     * and the agency name comes from the request rather than the route.
     */
    private Cursor queryAgencyRoutes(int agencyId, String agencyName){
        long fsize = prefs.getLong("fileSize", 0);
        String[] columns = {"_id", "1", "2", "3", "4", "5", "6", "7", "8"};
        MatrixCursor cursor = new MatrixCursor(columns);

        if(prepareDatabase(dbPath, fsize)){
            Route[] routes = findAgencyRoutes(agencyId);
            if(routes != null){
                List routeList = new ArrayList();
                for(int i = 0; i < routes.length; i++){
                    if(routes[i] != null){
                        routes[i].padShortNames = sortNumerical;
                        routeList.add(routes[i]);
                    }
                    else{
                        break;
                    }
                }
                Collections.sort(routeList);

                for(int i = 0; i < routeList.size(); i++){
                    Route sortedRoute = (Route) routeList.get(i);
                    if(sortedRoute != null){
                        Object[] rowValues = {i, sortedRoute.id, sortedRoute.shortName, sortedRoute.longName, sortedRoute.type, sortedRoute.routeColor, sortedRoute.routeColorText, agencyName, sortedRoute.routeId};
                        cursor.addRow(rowValues);
                    }
                }
            }

            shutdownLibrary();
        }

        return cursor;
    }

    /**
     * Rows are (_id, id, agencyId, name) in native order, without sorting.
     */
    private Cursor queryAllAgencies(){
        long fsize = prefs.getLong("fileSize", 0);
        String[] columns = {"_id", "1", "2", "3"};
        MatrixCursor cursor = new MatrixCursor(columns);

        if(prepareDatabase(dbPath, fsize)){
            Agency[] agencys = findAllAgencies();
            if(agencys != null){
                for(int i = 0; i < agencys.length; i++){
                    Object[] rowValues = {i, agencys[i].id, agencys[i].agencyId, agencys[i].name};
                    cursor.addRow(rowValues);
                }
            }

            shutdownLibrary();
        }

        return cursor;
    }

    /**
     * Rows are (_id, suburbId, name) in native order.
     */
    private Cursor querySuburbs(){
        long fsize = prefs.getLong("fileSize", 0);
        String[] columns = {"_id", "1", "2"};
        MatrixCursor cursor = new MatrixCursor(columns);

        if(prepareDatabase(dbPath, fsize)){
            Suburb[] suburbs = findAllSuburbs();
            if(suburbs != null){
                for(int i = 0; i < suburbs.length; i++){
                    Object[] rowValues = {i, suburbs[i].suburbId, new String(suburbs[i].name)};
                    cursor.addRow(rowValues);
                }
            }

            shutdownLibrary();
        }

        return cursor;
    }

    /**
     * Keeps the native order and skips null slots; cnt advances only for written rows, so _id
     * stays contiguous. This layout puts routeId second and carries the numeric agency next to its
     * name, unlike the other route cursors.
     */
    private Cursor queryRoutesByIds(String[] routeIds){
        long fsize = prefs.getLong("fileSize", 0);
        String[] columns = {"_id", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
        MatrixCursor cursor = new MatrixCursor(columns);

        if(prepareDatabase(dbPath, fsize)){
            Route[] routes = findRoutesById(routeIds);
            if(routes != null){
                int cnt = 0;
                for(Route rt : routes){
                    if(rt != null){
                        Object[] rowValues = {cnt, rt.id, new String(rt.routeId), rt.type, rt.agency, new String(rt.agencyName), new String(rt.shortName), new String(rt.longName), new String(rt.routeColor), new String(rt.routeColorText)};
                        cursor.addRow(rowValues);
                        cnt++;
                    }
                }
            }

            shutdownLibrary();
        }

        return cursor;
    }

    /**
     * Skips null slots, sets padShortNames and sorts with Route's ordering; rows use the
     * queryAllRoutes layout. No matches leaves the cursor empty.
     */
    private Cursor queryRouteSearch(String text){
        long fsize = prefs.getLong("fileSize", 0);
        String[] columns = {"_id", "1", "2", "3", "4", "5", "6", "7", "8"};
        MatrixCursor cursor = new MatrixCursor(columns);

        if(prepareDatabase(dbPath, fsize)){
            Route[] routes = searchRoutes(text);
            List sortedRoutes = new ArrayList();

            if(routes != null){
                for(int i = 0; i < routes.length; i++){
                    if(routes[i] != null){
                        routes[i].padShortNames = sortNumerical;
                        sortedRoutes.add(routes[i]);
                    }
                }
                Collections.sort(sortedRoutes);

                for(int i = 0; i < sortedRoutes.size(); i++){
                    Route sortedRoute = (Route) sortedRoutes.get(i);
                    if(sortedRoute != null){
                        Object[] rowValues = {i, sortedRoute.id, new String(sortedRoute.shortName), new String(sortedRoute.longName), sortedRoute.type, new String(sortedRoute.routeColor), new String(sortedRoute.routeColorText), new String(sortedRoute.agencyName), new String(sortedRoute.routeId)};
                        cursor.addRow(rowValues);
                    }
                }
            }

            shutdownLibrary();
        }

        return cursor;
    }

    /**
     * Merges duplicates into a TreeMap, then copies the values into a list and sorts it with
     * Stop's ordering. Collections.sort is stable, so stops that compare equal keep the TreeMap's
     * key order.
     */
    private Cursor querySearchStops(String text){
        long fsize = prefs.getLong("fileSize", 0);
        String[] columns = {"_id", "1", "2", "3", "4", "5", "6", "7", "8"};
        MatrixCursor cursor = new MatrixCursor(columns);

        if(prepareDatabase(dbPath, fsize)){
            Stop[] searchStops = searchStops(text);

            if(searchStops != null){
                TreeMap stopsMap = new TreeMap();

                /* Merge stops sharing the same name and ID into one entry,
                   keeping the later one's ID as the reverse ID. */
                for(int i = 0; i < searchStops.length; i++){
                    if(searchStops[i] != null){
                        String pairKey = searchStops[i].name.toLowerCase() + "_" + searchStops[i].id;

                        if(stopsMap.containsKey(pairKey)){
                            Stop pair = (Stop) stopsMap.get(pairKey);
                            pair.reverseId = searchStops[i].id;
                            stopsMap.put(pairKey, pair);
                        }
                        else{
                            stopsMap.put(pairKey, searchStops[i]);
                        }
                    }
                }

                /* Add the list of searched for stops to an array for sorting */
                List stopList = new ArrayList(stopsMap.values());
                Collections.sort(stopList);

                for(int i = 0; i < stopList.size(); i++){
                    Stop rStop = (Stop) stopList.get(i);
                    if(rStop != null){
                        // Columns after _id: id, reverseId, name, stopId, suburb, route count,
                        // lat, lon.
                        Object[] rowValues = {i, rStop.id, rStop.reverseId, new String(rStop.name), new String(rStop.stopId), new String(rStop.suburb), (rStop.routes != null) ? rStop.routes.length : 0, rStop.lat, rStop.lon};
                        cursor.addRow(rowValues);
                    }
                }
            }

            shutdownLibrary();
        }

        return cursor;
    }

    /* Opens the transitTools database, which also records the agency
     * list after an update, then closes it again */
    private void checkDatabase(){
        long fsize = prefs.getLong("fileSize", 0);

        if(prepareDatabase(dbPath, fsize)){
            shutdownLibrary();
        }
    }

    /* Returns an array of route IDs that are serviced by the stop */
    private String[] getStopRouteIds(String stopId){
        String[] routeIds = null;
        long fsize = prefs.getLong("fileSize", 0);

        if(prepareDatabase(dbPath, fsize)){
            routeIds = findStopRouteIds(stopId);
            shutdownLibrary();
        }

        return routeIds;
    }

    /**
     * Returns the native Route array unchanged; handler code 20 sends it as is.
     */
    private Route[] getStopRoutes(String stopId){
        Route[] routes = null;
        long fsize = prefs.getLong("fileSize", 0);

        if(prepareDatabase(dbPath, fsize)){
            routes = findStopRoutes(stopId);
            shutdownLibrary();
        }

        return routes;
    }

    /* Returns a resulting cursor with the parent stops */
    private Cursor queryParentStops(String[] stopIds){
        long fsize = prefs.getLong("fileSize", 0);
        String[] columns = {"_id", "1", "2", "3", "4", "5", "6"};
        MatrixCursor cursor = new MatrixCursor(columns);

        if(prepareDatabase(dbPath, fsize)){
            Stop[] parentStops = findParentStopsById(stopIds);
            if(parentStops != null){
                int cnt = 0;
                for(Stop ps : parentStops){
                    if(ps != null){
                        Object[] rowValues = {cnt, ps.id, new String(ps.name), new String(ps.stopId), ps.parentId, new String(ps.parentName), new String(ps.parentStopId)};
                        cursor.addRow(rowValues);
                        cnt++;
                    }
                }
            }

            shutdownLibrary();
        }

        return cursor;
    }

    /**
     * The database is opened and closed even for a null or empty ID, in which case the result is
     * null without any native lookup.
     */
    private Stop getStopById(String stopId){
        Stop stop = null;
        long fsize = prefs.getLong("fileSize", 0);

        if(prepareDatabase(dbPath, fsize)){
            if(stopId != null && stopId.length() > 0){
                stop = findStopById(stopId);
            }
            shutdownLibrary();
        }

        return stop;
    }

    // Loads the 'native-lib' library when the class is loaded.
    static {
        // Runs when the class is initialised, before any native method can be called; if the
        // library cannot be found, System.loadLibrary throws UnsatisfiedLinkError and the class
        // fails to load.
        System.loadLibrary("native-lib");
    }
}
