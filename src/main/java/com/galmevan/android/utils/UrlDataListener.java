/*
 * A callback for progress updates, given a total and the amount loaded.
 */
package com.galmevan.android.utils;

public interface UrlDataListener {

    public abstract void onData(int total, int loaded);
}
