package com.galmevan.android.utils;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closing without the checked exception, for finally blocks.
 */
public class CloseUtils {

    /**
     * Closes the stream if it is not null; an error while closing is only logged.
     */
    public static void closeQuietly(final Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            Log.w("CloseUtils", "close error", e);
        }
    }
}
