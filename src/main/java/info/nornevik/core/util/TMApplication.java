/*
 * Sets up a process-wide application object that holds shared preferences and Firebase services,
 * signs in anonymously and subscribes to a messaging topic built from the region and version
 * strings. downloadUpdate fetches a small JSON descriptor from storage. handleUpdateFile compares
 * the descriptor's "time" with the stored lastUpdateStaging and may call downloadTransit.
 * downloadTransit fetches the named archive, checks its byte size on a worker thread and hands it
 * to unpackStaging, which installs transit.dat as a staging file and records its expiry and time.
 * Progress goes out as local broadcasts and analytics events, and onCreate must run first because
 * every other path relies on the fields it sets.
 */
package info.nornevik.core.util;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import info.nornevik.core.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base; the realtime methods return 0 or do nothing here, so subclasses supply the real
 * behaviour.
 */
public abstract class TMApplication extends Application {
    /**
     * Assigned in onCreate, so getInstance returns null before the application has been created.
     */
    private static TMApplication instance;

    /**
     * These fields are set in onCreate and initFirebase; calling the download or status methods
     * before that would dereference null.
     */
    private SharedPreferences prefs = null;
    private FirebaseStorage storage = null;
    private FirebaseAuth auth = null;
    private FirebaseAuth.AuthStateListener authListener = null;
    /**
     * Written only by the auth listener: the signed-in user's uid, or null after sign-out, which
     * makes pushStatus skip its write.
     */
    private String userId = null;
    private FirebaseAnalytics analytics = null;

    /**
     * Nothing in this class fills the map; getStringResource only reads from it.
     */
    public HashMap<Integer, String> stringsById = new HashMap<>();

    /**
     * Default returns 0.
     */
    public int fetchRealtimeDepartures(String stopId) {
        return 0;
    }

    /**
     * A missing or empty entry yields "".
     */
    public String getStringResource(int resId) {
        String tmp = stringsById.get(resId);
        return TextUtils.isEmpty(tmp) ? "" : tmp;
    }

    /**
     * Lines are joined with no separator, so line breaks inside JSON strings are lost. A read
     * error keeps whatever text was read, and text that is not valid JSON (an empty file included)
     * yields null.
     */
    private JSONObject readJsonFile(File f) {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;

        try {
            br = new BufferedReader(new FileReader(f));
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException ignored) {
        } finally {
            try {
                //noinspection ConstantConditions
                br.close();
            } catch (Exception ignored) {
            }
        }

        JSONObject json = null;
        try {
            json = new JSONObject(sb.toString());
        } catch (Exception ignored) {
        }

        return json;
    }

    /**
     * showDialog forces a transit download even when the descriptor's time is not newer than the
     * stored one.
     */
    private void handleUpdateFile(File f, boolean showDialog) {
        Bundle params = new Bundle();
        params.putString("forced", showDialog ? "true" : "false");
        analytics.logEvent("parse_upd", params);
        // first we read the file
        JSONObject json = readJsonFile(f);

        // we got it - store last time checked
        long lastCheck = System.currentTimeMillis() / 1000;

        // The edit is applied at the end whatever happens, so lastCheck (epoch seconds) is saved
        // even when the descriptor is missing, unparsable or incomplete.
        SharedPreferences.Editor editor = prefs.edit();

        // proposal read, now let's see what to do
        editor.putLong("lastCheck", lastCheck);
        if(json != null) {
            // All four keys must be present; otherwise only lastCheck is written.
            if(
                json.has("file") &&
                json.has("size") &&
                json.has("expiry") &&
                json.has("time")
            ) {
                    try {
                        // store review version - if this one is available
                        if(json.has("rv")) {
                            // Staged in the same editor and only saved by the apply at the end; if
                            // a later get throws, this value is still written.
                            editor.putInt("review", json.getInt("rv"));
                        }

                        // parse update
                        String lastUpd = prefs.getString("lastUpdateStaging", "");
                        String name = json.getString("file");
                        long size = json.getLong("size");
                        final String expiry = json.getString("expiry");
                        final String time = json.getString("time");

                        // Times are compared as strings, not numbers: "100".compareTo("99") is
                        // negative, so they only order correctly in a fixed-width format.
                        if(showDialog || lastUpd.compareTo(time) < 0) {
                            analytics.logEvent("fetch_tt_yes", null);
                            downloadTransit(name, size, expiry, time);
                        } else {
                            analytics.logEvent("fetch_tt_no", null);
                        }
                        // everything went well
                        analytics.logEvent("parse_upd_succ", null);
                    } catch (JSONException e) {
                        Bundle errParams = new Bundle();
                        errParams.putString("error", truncateError(e.getMessage()));
                        analytics.logEvent("parse_upd_fail", errParams);
                    }
            }
        }

        // apply saves in the background without reporting a result.
        editor.apply();
    }

    /**
     * unpack staging file to temp folder, replace current staging,
     * update preferences with expiry and remove archive afterwards
     * @param zip The file that contains the zip content
     * @param expiry expiry date that belongs to the file
     * @param time time the file was updated
     */
    private boolean unpackStaging(File zip, String expiry, String time) {
        // ok is cleared by a failed extraction, a missing or unrenamed temp file, or by an exception
        // escaping the outer try.
        boolean ok = true;

        // Its close() does nothing, so the archive is only closed through closeStream in the
        // finally block below.
        SafeZipInputStream zin = null;
        InputStream in = null;
        analytics.logEvent("unpack_tt", null);
        long nBytes = 0;
        long now = System.currentTimeMillis();
        // tmp gets a millisecond suffix so each run writes a fresh file, while staging keeps one
        // fixed name that the rename replaces.
        String internalPath = getFilesDir()+"/"+getString(R.string.filename);
        File tmp = new File(internalPath+".staging."+now);
        File staging = new File(internalPath+".staging");
        try {
            in = new FileInputStream(zip);
            zin = new SafeZipInputStream(in);
            ZipEntry ze;
            try {
                while ((ze = zin.getNextEntry()) != null) {
                    // only the transit data is extracted
                    if (ze.getName().equals("transit.dat")) {

                        try {
                            byte[] buffer = new byte[1024];
                            FileOutputStream out;

                            // openFileOutput takes only the bare name and resolves it inside
                            // getFilesDir, which is the same path tmp points to.
                            out = openFileOutput(tmp.getName(), Context.MODE_PRIVATE);

                            int bytesRead;
                            try {
                                // read returns -1 at the end of the current entry, so the copy
                                // stops there and does not run into the next entry.
                                while((bytesRead = zin.read(buffer)) > 0) {
                                    try {
                                        out.write(buffer,0,bytesRead);
                                        nBytes += bytesRead;
                                    } catch(IOException ioExc) {
                                        ioExc.printStackTrace();
                                        // Rethrown so the surrounding catch clears ok and logs the
                                        // failure.
                                        throw ioExc;
                                    }
                                }
                            } catch(IOException ioExc) {
                                ok = false;
                                Bundle bundle = new Bundle();
                                bundle.putString("error", truncateError(ioExc.getMessage()));
                                analytics.logEvent("unpack_tt_fail", bundle);
                            }

                            try {
                                out.close();
                            } catch(IOException ioExc) {
                                Bundle bundle = new Bundle();
                                bundle.putString("warning", truncateError(ioExc.getMessage()));
                                analytics.logEvent("unpack_tt_warn", bundle);
                            }
                        } catch(FileNotFoundException fExc) {
                            Bundle bundle = new Bundle();
                            bundle.putString("error", truncateError(fExc.getMessage()));
                            analytics.logEvent("unpack_tt_fail", bundle);
                        } catch(Exception exc) {
                            ok = false;
                            Bundle bundle = new Bundle();
                            bundle.putString("error", truncateError(exc.getMessage()));
                            analytics.logEvent("unpack_tt_fail", bundle);
                        }
                    }
                }
            } catch (Exception exc) {
                // a broken archive still leaves the result to the staging checks below
            } finally {
                // Success needs a complete extraction and the temp file renamed over staging; an
                // incomplete temp file is never installed.
                if(ok && tmp.exists()) {
                    // Runs only when extraction did not fail; renameTo returns false on failure
                    // rather than throwing.
                    if (tmp.renameTo(staging)) {
                        //remember expiry
                        try {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("expiryStaging", expiry);
                            editor.putString("lastUpdateStaging", time);
                            // commit writes synchronously; this method runs on the worker thread
                            // started in downloadTransit, not on the main thread.
                            editor.commit();
                            //Success!
                            analytics.logEvent("unpack_tt_succ", null);
                        } catch(Exception exc) {
                            // staging file is already in place, result stays as it is
                        }
                    } else {
                        Bundle errBundle = new Bundle();
                        errBundle.putString("error", "renaming tmp staging failed");
                        analytics.logEvent("unpack_tt_fail", errBundle);
                        ok = false;
                    }
                } else if(ok) {
                    Bundle errBundle = new Bundle();
                    errBundle.putString("error", "tmp staging does not exist");
                    analytics.logEvent("unpack_tt_fail", errBundle);
                    ok = false;
                }
                try {
                    try {
                        // The only real close of the zip stream, because
                        // SafeZipInputStream.close() does nothing.
                        zin.closeStream();
                    } catch (IOException ioExc) {
                        ioExc.printStackTrace();
                    }
                    in.close();
                } catch (Exception ioExc) {
                    // no close of fstream
                }
            }
        } catch(Resources.NotFoundException e) {
            ok = false;
        } catch(IOException ioExc) {
            ok = false;
        } catch(Exception exc) {
            ok = false;
        }

        //cleanup file after unpacking
        if(tmp.exists()) tmp.delete();
        //cleanup file after unpacking
        if(zip.exists()) zip.delete();

        return ok;
    }

    /**
     * The action string comes from resources; receivers read the int extra "status", where this
     * class sends 5 after a transit download, 6 when an update fetch starts and 7 after a
     * successful unpack.
     */
    private void sendStatusBroadcast(int status) {
        Intent broadcast = new Intent(getString(R.string.tt_update_broadcast));
        broadcast.putExtra("status", status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Messages longer than 36 characters are cut to their first 35: a 50-character message becomes
     * 35 characters, a 36-character one stays whole, and null or empty becomes "".
     */
    private String truncateError(String msg) {
        int sz = 64;
        if(!TextUtils.isEmpty(msg) && msg.length() > (sz-28)) {
            msg = msg.substring(0, (sz-29));
        } else if(TextUtils.isEmpty(msg)) {
            msg = "";
        }
        return msg;
    }

    /**
     * zip inputstream that can close both streams individually
     */
    private class SafeZipInputStream extends ZipInputStream {
        SafeZipInputStream(InputStream in) {
            super(in);
        }

        public void closeStream() throws IOException {
            super.close();
        }

        @Override
        public void close() {}
    }

    public static TMApplication getInstance() {
        return instance;
    }

    /**
     * The listener is registered before signInAnonymously, so a completed sign-in reaches
     * pushStatus. onTerminate removes the listener and unsubscribes from the same region_version
     * topic.
     */
    public void initFirebase() {
        storage = FirebaseStorage.getInstance();
        auth = FirebaseAuth.getInstance();
        authListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if(user != null) {
                    // Set before pushStatus, which returns without writing while userId is null.
                    userId = user.getUid();
                    pushStatus();
                } else {
                    userId = null;
                }
            }
        };
        auth.addAuthStateListener(authListener);
        auth.signInAnonymously();
        // topic subscription
        FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.region)+"_"+getString(R.string.version));
    }

    public void downloadTransit(String name, long size, String expiry, String time) {
        analytics.logEvent("fetch_tt", null);
        File f;

        // Object path is bucket/region/version/name. A download already running for this reference
        // makes the call log a failure and return.
        StorageReference ref = storage.getReferenceFromUrl(getString(R.string.bucket)+"/"+getString(R.string.region)+"/"+getString(R.string.version)+"/"+name);
        if(ref.getActiveDownloadTasks().isEmpty()) {
            try {
                // name becomes the temp-file prefix, and File.createTempFile requires it to have
                // at least three characters.
                f = File.createTempFile(name, String.valueOf(System.currentTimeMillis()));

                File finalF = f;
                ref.getFile(f).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot task) {
                        // Sent as soon as the download completes, before the size is checked.
                        sendStatusBroadcast(5);
                        // Unpacking does blocking file I/O, so it runs on a new thread rather than
                        // on the Task listener's thread.
                        new Thread(new Runnable() {
                            public void run() {
                                // The size must match the descriptor exactly; on a mismatch,
                                // unpacking is skipped.
                                if(finalF.length() == size) {
                                    if(unpackStaging(finalF, expiry, time)) {
                                        // Only success sends a status broadcast; failures are
                                        // reported to analytics alone.
                                        sendStatusBroadcast(7);
                                        analytics.logEvent("fetch_tt_succ", null);
                                    } else {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("error", truncateError("unpack failed"));
                                        analytics.logEvent("fetch_tt_fail", bundle);
                                    }
                                } else {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("error", truncateError("size does not match"));
                                    analytics.logEvent("fetch_tt_fail", bundle);
                                }
                            }
                        }).start();
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Bundle bundle = new Bundle();
                        bundle.putString("error", truncateError(e.getMessage()));
                        analytics.logEvent("fetch_tt_fail", bundle);
                    }
                });
            } catch(IOException e) {
                Bundle bundle = new Bundle();
                bundle.putString("error", truncateError(e.getMessage()));
                analytics.logEvent("fetch_tt_fail", bundle);
            }
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("error", "task is not empty");
            analytics.logEvent("fetch_tt_fail", bundle);
        }
    }

    public void downloadUpdate(boolean showDialog) {
        analytics.logEvent("fetch_upd", null);
        // Sent before the active-task check, so receivers get 6 even when no download starts.
        sendStatusBroadcast(6);
        File f;

        StorageReference ref = storage.getReferenceFromUrl(getString(R.string.bucket)+"/"+getString(R.string.region)+"/"+getString(R.string.version)+"/update");
        // If a download for this reference is already running, the method returns without logging
        // anything.
        if(ref.getActiveDownloadTasks().isEmpty()) {
            try {
                f = File.createTempFile("update", String.valueOf(System.currentTimeMillis()));

                File finalF = f;
                ref.getFile(f).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot task) {
                        // The descriptor is parsed before the temp file is deleted; this may start
                        // downloadTransit.
                        handleUpdateFile(finalF, showDialog);
                        finalF.delete();
                        analytics.logEvent("fetch_upd_succ", null);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Bundle bundle = new Bundle();
                        bundle.putString("error", truncateError(e.getMessage()));
                        analytics.logEvent("fetch_upd_fail", bundle);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Default returns 0.
     */
    public int fetchRealtimeNextTrips(String stopId) {
        return 0;
    }

    /**
     * Hook for subclasses.
     */
    public void onRealtimePaused() {
        // default implementation does nothing
    }

    public String getFirebaseUserId() {
        return userId;
    }

    /**
     * Builds a status record from stored preferences and writes it under
     * status/region/version/uid. updateChildren changes only these keys.
     */
    public void pushStatus() {
        // only allows to update firebase, if user has been authenticated!
        if(userId != null) {
            long lastCheck = prefs.getLong("lastCheck", 0);
            String token = prefs.getString("fcmToken", "");
            // Neither fcmToken nor lastUpdate is written by this class, so both default to ""
            // unless set elsewhere.
            String lastUpdate = prefs.getString("lastUpdate", "");
            String lastUpdateStaging = prefs.getString("lastUpdateStaging", "");
            int code = 0;
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                // Stays 0 if the package lookup throws.
                code = pInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            Map<String, Object> updatesMap = new HashMap<>();
            updatesMap.put("token", token);
            updatesMap.put("last_update", lastUpdate);
            updatesMap.put("last_update_staging", lastUpdateStaging);
            updatesMap.put("last_checked", lastCheck);
            updatesMap.put("lite", getResources().getBoolean(R.bool.is_lite_version));
            updatesMap.put("code", code);

            FirebaseDatabase.getInstance().getReference().child("status")
                    .child(getString(R.string.region)).child(getString(R.string.version))
                    .child(userId).updateChildren(updatesMap);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // prefs and analytics must exist before initFirebase, because the auth listener's
        // pushStatus and later downloads use them.
        prefs = getSharedPreferences("nornevikPrefs", 0);
        analytics = FirebaseAnalytics.getInstance(getApplicationContext());
        initFirebase();
    }

    @Override
    public void onTerminate() {
        //firebase
        if (auth != null && authListener != null) {
            // Android calls onTerminate only in emulated processes, so this cleanup does not run
            // on a device.
            auth.removeAuthStateListener(authListener);
        }
        FirebaseMessaging.getInstance().unsubscribeFromTopic(getString(R.string.region)+"_"+getString(R.string.version));
        super.onTerminate();
    }
}
