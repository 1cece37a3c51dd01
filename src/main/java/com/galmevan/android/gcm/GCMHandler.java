/*
 * Contract for handlers that process parsed server JSON messages, notify registered
 * GCMMessageListener objects, and keep a pause flag with a millisecond timeout.
 */
package com.galmevan.android.gcm;

import android.content.Context;
import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

public interface GCMHandler {

    void addMesssageListener(GCMMessageListener listener);

    void clean();

    void handleMessage(Handler mainThreadHandler, JSONObject response)
            throws JSONException;

    boolean isPaused();

    void removeMessageListener(GCMMessageListener listener);

    void setContext(Context remote);

    void setPauseTimeout(long value);

    void setPaused(boolean value);
}
