/*
 * Stand-in for the Twilio Voice SDK call (com.twilio.voice.Call), used because the real SDK can't be
 * had here. A call moves CONNECTING -> (RINGING) -> CONNECTED -> DISCONNECTED and reports each step to
 * its listener on the main looper; no audio is carried.
 */
package com.twilio.voice;

import android.util.Log;

public class Call {

    private static final String TAG = "Call";

    public enum State {
        CONNECTING,
        RINGING,
        CONNECTED,
        DISCONNECTED
    }

    public interface Listener {
        void onConnectFailure(Call call, CallException callException);

        void onRinging(Call call);

        void onConnected(Call call);

        void onDisconnected(Call call, CallException callException);
    }

    private final String sid;
    private final Listener listener;
    private volatile State state = State.CONNECTING;

    Call(final String sid, final Listener listener) {
        this.sid = sid;
        this.listener = listener;
        Voice.calls.put(sid, this);
    }

    public String getSid() {
        return sid;
    }

    public State getState() {
        return state;
    }

    /**
     * Ends the call at once; the listener hears onDisconnected (without an error) on the main looper.
     */
    public void disconnect() {
        if (state == State.DISCONNECTED) {
            return;
        }
        state = State.DISCONNECTED;
        Voice.calls.remove(sid);
        Voice.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onDisconnected(Call.this, null);
                }
            }
        });
    }

    public void sendDigits(final String digits) {
        Log.d(TAG, "sendDigits " + digits + " on " + sid);
    }

    /** Outgoing call: reports ringing, then connected, unless it was disconnected meanwhile. */
    void ring() {
        Voice.post(new Runnable() {
            @Override
            public void run() {
                if (state != State.CONNECTING) {
                    return;
                }
                state = State.RINGING;
                if (listener != null) {
                    listener.onRinging(Call.this);
                }
                answer();
            }
        });
    }

    /** Reports connected, unless the call was disconnected meanwhile. */
    void answer() {
        Voice.post(new Runnable() {
            @Override
            public void run() {
                if (state == State.DISCONNECTED) {
                    return;
                }
                state = State.CONNECTED;
                if (listener != null) {
                    listener.onConnected(Call.this);
                }
            }
        });
    }
}
