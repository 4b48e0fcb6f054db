/*
 * Fetches service alerts from the Firebase Realtime Database and stores them in the local
 * ServiceAlertProvider. onHandleIntent builds the region path, narrows it to one child when a
 * "hash" extra is given, and asks for a single value. The callback hands the snapshot to a new
 * thread that runs syncAlerts. The same hash then decides whether the snapshot is a whole list
 * that replaces the stored alerts or one alert to add.
 */
package info.nornevik.core.service;

import android.app.IntentService;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import info.nornevik.core.R;
import info.nornevik.core.provider.ServiceAlertProvider;
import info.nornevik.core.util.Alert;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AlertService extends IntentService {

    public AlertService() {
        super("AlertService");
    }

    public AlertService(String name) {
        super(name);
    }

    /**
     * Works on the provider object directly through getLocalContentProvider, which returns null
     * unless the provider runs in this process; that is why the cast and the null check are
     * needed. Any exception is printed and swallowed.
     */
    private void syncAlerts(DataSnapshot snapshot, String hash) {
        try {
            ContentResolver resolver = getContentResolver();
            if (resolver != null) {
                ContentProviderClient client = resolver.acquireContentProviderClient(ServiceAlertProvider.contentUri);
                if (client != null) {
                    ServiceAlertProvider provider = (ServiceAlertProvider)client.getLocalContentProvider();
                    if (provider != null) {
                        if (TextUtils.isEmpty(hash)) {
                            // Full sync: replace all stored alerts with the snapshot's children
                            provider.clearAlerts();
                            for (DataSnapshot child : snapshot.getChildren()) {
                                Alert alert = child.getValue(Alert.class);
                                provider.storeAlert(alert);
                            }
                        } else {
                            Alert alert = snapshot.getValue(Alert.class);
                            provider.storeAlert(alert);
                        }
                    }
                    // ContentProviderClient.close exists only from API 24, and older releases
                    // offer release instead, so the client is freed on every path once it has been
                    // acquired.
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

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String hash = intent.getStringExtra("hash");
            // For example, a version of "v2" and a region of "north" give the node
            // /alert/v2/north/.
            String node = "/alert/" + getString(R.string.version) + '/' + getString(R.string.region) + '/';
            DatabaseReference alertsRef = FirebaseDatabase.getInstance().getReference(node);
            // With a hash, the query reads one alert child. Without it, the whole region node is
            // read, and syncAlerts treats that as a full replacement.
            if (!TextUtils.isEmpty(hash)) {
                alertsRef = alertsRef.child(hash);
            }
            alertsRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(final DataSnapshot dataSnapshot) {
                    // onHandleIntent has already returned by the time this callback runs, so the
                    // provider work gets its own thread rather than the service's worker thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            syncAlerts(dataSnapshot, hash);
                        }
                    }).start();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }
}
