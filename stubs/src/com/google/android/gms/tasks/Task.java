/*
 * Stand-in for Google Play services' task (com.google.android.gms.tasks.Task), used because Play
 * services can't be had here. The stand-in's tasks are already complete and successful: a listener
 * is called back on the main looper with the result.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

    private final TResult result;

    public Task(final TResult result) {
        this.result = result;
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    public TResult getResult() {
        return result;
    }
}
