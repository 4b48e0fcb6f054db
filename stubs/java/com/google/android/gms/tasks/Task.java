// Stand-in for Google Play services' Task: a result or an exception, handed to the listeners on the main looper.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private final List<OnSuccessListener<? super TResult>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    public synchronized Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        successListeners.add(listener);
        if (complete) {
            deliver();
        }
        return this;
    }

    public synchronized Task<TResult> addOnFailureListener(OnFailureListener listener) {
        failureListeners.add(listener);
        if (complete) {
            deliver();
        }
        return this;
    }

    /**
     * Completing twice is accepted here: the stored outcome is replaced and handed to any
     * listeners not yet told. The library's TaskCompletionSource refuses a second outcome with an
     * IllegalStateException.
     */
    protected synchronized void setResult(TResult value) {
        result = value;
        complete = true;
        deliver();
    }

    protected synchronized void setException(Exception e) {
        exception = e;
        complete = true;
        deliver();
    }

    /** Hands the outcome to every listener not yet told, on the main looper as the real library does. */
    private void deliver() {
        final List<OnSuccessListener<? super TResult>> successes = new ArrayList<>(successListeners);
        final List<OnFailureListener> failures = new ArrayList<>(failureListeners);
        successListeners.clear();
        failureListeners.clear();
        final TResult value = result;
        final Exception error = exception;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    for (OnSuccessListener<? super TResult> l : successes) {
                        l.onSuccess(value);
                    }
                } else {
                    for (OnFailureListener l : failures) {
                        l.onFailure(error);
                    }
                }
            }
        });
    }
}
