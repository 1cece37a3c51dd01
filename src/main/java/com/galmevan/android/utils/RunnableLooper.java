package com.galmevan.android.utils;

import android.os.Looper;
import android.util.Log;

/**
 * Runs a task on a thread that has a Looper, so the task may create Handlers and Toasts. Pool
 * threads are reused, so the Looper is prepared only once per thread. An exception from the task
 * is logged and does not end the thread.
 */
public class RunnableLooper implements Runnable {

    private final Runnable runnable;

    public RunnableLooper(final Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        try {
            runnable.run();
        } catch (Exception e) {
            Log.e("RunnableLooper", "Task error", e);
            if (Utils.events != null) {
                Utils.events.logError("Thread Error", e);
            }
        }
    }
}
