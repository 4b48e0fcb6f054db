/*
 * Receives Firebase Cloud Messaging data messages and dispatches them by their "type" field.
 * "update" messages start a timetable download, either the default one or a specific file
 * described by a JSON "msg" value. "alert" messages add, remove or refetch service alerts. JSON
 * alerts are written straight to ServiceAlertProvider and removals run on their own thread, while
 * fetches go to AlertService with or without a hash.
 */
package info.nornevik.core.service;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import info.nornevik.core.provider.ServiceAlertProvider;
import info.nornevik.core.util.TMApplication;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseMsgService extends FirebaseMessagingService {

    private final TMApplication app = TMApplication.getInstance();

    public FirebaseMsgService() {
    }

    /**
     * Without "msg", it asks the app for the default download and logs a "sync_tt" analytics
     * event. With "msg", the value must parse as JSON holding all of file, size, expiry and time,
     * or nothing is downloaded. For example, {"file":"a.zip","size":1024,"expiry":"x","time":"y"}
     * leads to downloadTransit("a.zip", 1024, "x", "y"). Malformed JSON is printed and dropped.
     */
    private void handleUpdateMessage(Map<String,String> data) {
        if (!data.containsKey("msg")) {
            app.downloadUpdate(false);
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.getApplicationContext());
            mFirebaseAnalytics.logEvent("sync_tt", null);
        } else {
            String msg = data.get("msg");
            try {
                JSONObject obj = new JSONObject(msg);
                if (obj.has("file") && obj.has("size") && obj.has("expiry") && obj.has("time")) {
                    String file = obj.getString("file");
                    long fsize = obj.getLong("size");
                    String expiry = obj.getString("expiry");
                    String time = obj.getString("time");

                    // The optional "rv" integer is saved as "review" before the download is
                    // requested. apply() writes asynchronously.
                    if (obj.has("rv")) {
                        int review = obj.getInt("rv");
                        SharedPreferences sharedPreferences = getSharedPreferences("nornevikPrefs", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putInt("review", review);
                        editor.apply();
                    }

                    app.downloadTransit(file, fsize, expiry, time);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes the stored alerts that match the hash, on a separate thread. An empty or null hash
     * does nothing, and any provider error is printed and ignored.
     */
    private void removeAlert(final String hash) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(hash)) {
                    try {
                        ContentResolver resolver = getContentResolver();
                        if (resolver != null) {
                            ContentProviderClient client = resolver.acquireContentProviderClient(ServiceAlertProvider.contentUri);
                            if (client != null) {

                                ServiceAlertProvider provider = (ServiceAlertProvider)client.getLocalContentProvider();
                                if (provider != null) {
                                    provider.deleteAlertsByHash(hash);
                                }

                                // close is available only from API 24, and release is used on
                                // older releases.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    client.close();
                                } else {
                                    client.release();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * No hash and no alert starts a full AlertService resync. A hash without an alert is handled
     * by "flag": "remove" deletes locally, "fetch" starts AlertService for that hash, and any
     * other flag is ignored. Any non-empty alert is stored, whatever the hash. For example, flag
     * "fetch" with an empty alert but a non-empty hash "h1" starts AlertService with extra hash
     * "h1".
     */
    private void handleAlertMessage(Map<String,String> data) {
        String hash = data.get("hash");
        String alert = data.get("alert");
        if (TextUtils.isEmpty(hash) && TextUtils.isEmpty(alert)) {
            // Neither hash nor alert payload: resync all alerts
            Intent alertIntent = new Intent(this, AlertService.class);
            startService(alertIntent);
        } else if (TextUtils.isEmpty(alert)) {
            String cmd = data.get("flag");
            if ("remove".equals(cmd)) {
                removeAlert(hash);
            } else if ("fetch".equals(cmd)) {
                Intent alertIntent = new Intent(this, AlertService.class);
                alertIntent.putExtra("hash", hash);
                startService(alertIntent);
            }
        } else {
            insertAlert(alert);
        }

    }

    /**
     * Hands the raw alert JSON string to storeAlertJson on its own thread without parsing it here.
     * An empty string is skipped.
     */
    private void insertAlert(final String alertJson) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(alertJson)) {
                    try {
                        ContentResolver resolver = getContentResolver();
                        if (resolver != null) {
                            ContentProviderClient client = resolver.acquireContentProviderClient(ServiceAlertProvider.contentUri);
                            if (client != null) {
                                ServiceAlertProvider provider = (ServiceAlertProvider)client.getLocalContentProvider();
                                if (provider != null) {
                                    provider.storeAlertJson(alertJson);
                                }
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    client.close();
                                } else {
                                    client.release();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only data payloads are handled. A message with an empty data map, no "type" key, or
        // another type value is dropped.
        if (remoteMessage.getData().size() > 0) {

            Map<String,String> data = remoteMessage.getData();
            if (data.containsKey("type")) {
                String type = data.get("type");
                if ("update".equals(type)) {
                    handleUpdateMessage(data);
                } else if ("alert".equals(type)) {
                    handleAlertMessage(data);
                }
            }
        }
    }
}
