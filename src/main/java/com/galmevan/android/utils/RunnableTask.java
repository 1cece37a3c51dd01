package com.galmevan.android.utils;

import android.os.AsyncTask;

/**
 * A Runnable that can be started as an AsyncTask; run() is called on the background thread.
 */
public abstract class RunnableTask extends AsyncTask<Void, Void, Void> implements Runnable {

    @Override
    protected Void doInBackground(final Void... params) {
        run();
        return null;
    }
}
