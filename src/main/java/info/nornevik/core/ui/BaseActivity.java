/*
 * Gives activities a Messenger link to TransitService. Each start binds the service, each stop
 * unbinds it, and replies come back through a weakly held handler to the subclass's
 * handleServiceMessage. The sendMessage overloads build a Message that carries the reply messenger
 * and a topLevelRequest flag, and send it at once when connected or queue it otherwise. On
 * connect, onServiceReady runs before the queue is drained in order. The class also checks and
 * requests location permission, opens the app's system settings page and offers a feedback menu
 * action.
 */
package info.nornevik.core.ui;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import info.nornevik.core.R;
import info.nornevik.core.service.TransitService;
import info.nornevik.core.util.FeedbackEmail;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Base activity that talks to the transit service through messengers
 */

public abstract class BaseActivity extends AppCompatActivity {

    private final Messenger replyMessenger = new Messenger(new ActivityMessageHandler(this));
    /**
     * Copied into every outgoing message's bundle; subclasses set it before sending.
     */
    protected boolean topLevelRequest = false;
    private Messenger serviceMessenger = null;
    /**
     * Messages sent while disconnected, kept in send order until onServiceConnected drains them.
     */
    private ConcurrentLinkedQueue<Message> pendingMessages = new ConcurrentLinkedQueue<Message>();
    private boolean serviceBound;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceMessenger = new Messenger(service);
            serviceBound = true;
            // Anything sent from onServiceReady goes out before the queued messages, because
            // serviceMessenger is already set.
            onServiceReady();
            // A message whose send throws is dropped, and the loop still empties the queue.
            while (pendingMessages.peek() != null) {
                try {
                    serviceMessenger.send(pendingMessages.poll());
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceMessenger = null;
            serviceBound = false;
        }
    };

    protected void sendMessage(int what, int arg1) {
        // Int arguments left out default to -1, except in the overload taking arg1 and a Bundle,
        // where arg2 stays 0 from Message.obtain.
        sendMessage(what, arg1, -1);
    }

    protected void sendMessage(int what, int arg1, int arg2) {
        Message msg = Message.obtain();
        msg.replyTo = replyMessenger;
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        Bundle bundle = new Bundle();
        bundle.putBoolean("topLevelRequest", topLevelRequest);
        msg.setData(bundle);
        if (serviceMessenger != null) {
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        } else {
            pendingMessages.add(msg);
        }
    }

    protected void sendMessage(int what, int arg1, int arg2, Bundle bundle) {
        Message msg = Message.obtain();
        msg.replyTo = replyMessenger;
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        // The caller's bundle is changed in place to carry topLevelRequest.
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putBoolean("topLevelRequest", topLevelRequest);
        msg.setData(bundle);
        if (serviceMessenger != null) {
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        } else {
            pendingMessages.add(msg);
        }
    }

    protected void sendMessage(int what, int arg1, Bundle bundle) {
        Message msg = Message.obtain();
        msg.replyTo = replyMessenger;
        msg.what = what;
        msg.arg1 = arg1;
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putBoolean("topLevelRequest", topLevelRequest);
        msg.setData(bundle);
        if (serviceMessenger != null) {
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        } else {
            pendingMessages.add(msg);
        }
    }

    protected void sendMessage(int what, Bundle bundle) {
        sendMessage(what, -1, bundle);
    }

    /**
     * Called for each reply the service sends to replyMessenger while the activity is still
     * reachable.
     */
    protected abstract void handleServiceMessage(Message message);

    protected void sendMessage(int what) {
        sendMessage(what, -1, -1);
    }

    protected boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true only when the permission is already held; otherwise it opens the system prompt,
     * returns false, and the result comes later under request code 11111.
     */
    protected boolean requestLocationPermission() {
        boolean isGranted = true;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 11111);
            isGranted = false;  // actually we don't know whether it is yet
        }
        return isGranted;
    }

    protected void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The application context is not an activity, so FLAG_ACTIVITY_NEW_TASK is required to
        // start from it.
        intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);   // equivalent to setting noHistory="true" in manifest
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        getApplicationContext().startActivity(intent);
    }

    /**
     * Runs each time the connection comes up, before queued messages are sent.
     */
    protected abstract void onServiceReady();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_base, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_feedback) {
            FeedbackEmail.sendFeedbackEmail(this, null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent serviceIntent = new Intent(this, TransitService.class);
        // serviceBound records whether the bind call succeeded, so onStop only unbinds a
        // connection that was requested.
        serviceBound = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        // Cleared even when unbound, so any send after stop is queued until the next onStart
        // connects.
        serviceMessenger = null;
    }

    /**
     * A pending reply cannot keep a finished activity alive; replies that arrive after it is
     * collected are dropped.
     */
    private static class ActivityMessageHandler extends Handler {
        private final WeakReference<BaseActivity> activityRef;

        ActivityMessageHandler(BaseActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BaseActivity activity = activityRef.get();
            if (activity != null) {
                activity.handleServiceMessage(msg);
            }
        }
    }
}
