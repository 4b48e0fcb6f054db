// Stand-in for Google Play services' GoogleApiClient: connects at once (onConnected posted on the main looper), follows the activity's start and stop when auto-managed, and on disconnect drops the location updates asked for through it.
package com.google.android.gms.common.api;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class GoogleApiClient {
    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<Runnable> disconnectActions = new ArrayList<>();
    private boolean connecting;
    private boolean connected;

    /**
     * This stub never calls onConnectionSuspended, while the real client calls it when the Play
     * services connection is lost.
     */
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    GoogleApiClient(Context context, List<ConnectionCallbacks> connectionCallbacks) {
        this.context = context;
        this.connectionCallbacks = connectionCallbacks;
    }

    public Context getContext() {
        return context;
    }

    public synchronized void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        // No service is contacted in this stub: onConnected runs on a later main-looper turn with
        // a null hint. The real client may instead report a failure to the failed listeners.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (GoogleApiClient.this) {
                    if (!connecting) {
                        return;
                    }
                    connecting = false;
                    connected = true;
                }
                for (ConnectionCallbacks callbacks : connectionCallbacks) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    /** Connecting never waits here, so the timeout is never reached. */
    public synchronized ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        connected = true;
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    public void disconnect() {
        List<Runnable> actions;
        synchronized (this) {
            connecting = false;
            connected = false;
            actions = new ArrayList<>(disconnectActions);
            disconnectActions.clear();
        }
        for (Runnable action : actions) {
            action.run();
        }
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    /** Stand-in plumbing, not the real API: work undone when this client disconnects (the location stand-in's updates). */
    public synchronized void addDisconnectAction(Runnable action) {
        disconnectActions.add(action);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private FragmentActivity autoManageActivity;

        public Builder(Context context) {
            this.context = context;
        }

        /** Every API is there at once. */
        public Builder addApi(Api<? extends Api.ApiOptions.NotRequiredOptions> api) {
            // The api is dropped and build checks for none, unlike the real builder, whose build
            // throws IllegalArgumentException when no API was added.
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        /** Connecting never fails here, so the listener is never called. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /** The client connects when the activity starts and disconnects when it stops. */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener unresolvedConnectionFailedListener) {
            autoManageActivity = activity;
            return this;
        }

        public GoogleApiClient build() {
            final GoogleApiClient client = new GoogleApiClient(context, new ArrayList<>(connectionCallbacks)) {
            };
            if (autoManageActivity != null) {
                autoManageActivity.getLifecycle().addObserver(new LifecycleObserver() {
                    @OnLifecycleEvent(Lifecycle.Event.ON_START)
                    public void onStart() {
                        client.connect();
                    }

                    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
                    public void onStop() {
                        client.disconnect();
                    }
                });
            }
            return client;
        }
    }
}
