/*
 * Stand-in for the Twilio Voice SDK entry point (com.twilio.voice.Voice), used because the real SDK
 * and the calling service behind it can't be had here. It is a plain local model of that service:
 * registration always succeeds, an outgoing call rings and then connects, and incoming calls, and
 * the end of a call by the service, come only from push data that carries the stand-in's own
 * invite keys (see handleMessage).
 */
package com.twilio.voice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Voice {

    private static final String TAG = "Voice";

    /** Push data key naming the kind of message; its values are TYPE_CALL and TYPE_CANCEL. */
    public static final String KEY_MESSAGE_TYPE = "twi_message_type";
    public static final String KEY_CALL_SID = "twi_call_sid";
    public static final String KEY_FROM = "twi_from";
    public static final String KEY_TO = "twi_to";
    public static final String TYPE_CALL = "twilio.voice.call";
    public static final String TYPE_CANCEL = "twilio.voice.cancel";

    /** The calls in progress, by sid; the service ends one through a cancel message for its sid. */
    static final Map<String, Call> calls = new ConcurrentHashMap<>();

    public enum RegistrationChannel {
        FCM
    }

    private Voice() {
    }

    /**
     * Registers the push token for incoming calls; the listener hears onRegistered on the main looper.
     */
    public static void register(final String accessToken, final RegistrationChannel channel, final String fcmToken,
                                final RegistrationListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onRegistered(accessToken, fcmToken);
            }
        });
    }

    /**
     * Unregisters the push token; the listener hears onUnregistered on the main looper.
     */
    public static void unregister(final String accessToken, final RegistrationChannel channel, final String fcmToken,
                                  final UnregistrationListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onUnregistered(accessToken, fcmToken);
            }
        });
    }

    /**
     * Starts an outgoing call. The returned call has its sid at once and reports ringing, then
     * connected, to the listener on the main looper.
     */
    public static Call connect(final Context context, final ConnectOptions options, final Call.Listener listener) {
        Call call = new Call(newCallSid(), listener);
        Log.d(TAG, "connect: " + call.getSid() + " to " + options.getParams().get("to"));
        call.ring();
        return call;
    }

    /**
     * Turns push data with the stand-in's invite keys into a CallInvite (type TYPE_CALL) or a
     * CancelledCallInvite (type TYPE_CANCEL) given to the listener, and returns true; a cancel for a
     * call in progress ends that call instead. Any other data is not a call message: false.
     */
    public static boolean handleMessage(final Map<String, String> data, final MessageListener listener) {
        if (data == null) {
            return false;
        }
        String type = data.get(KEY_MESSAGE_TYPE);
        String callSid = data.get(KEY_CALL_SID);
        if (callSid == null) {
            return false;
        }
        if (TYPE_CALL.equals(type)) {
            listener.onCallInvite(new CallInvite(callSid, data.get(KEY_FROM), data.get(KEY_TO)));
            return true;
        }
        if (TYPE_CANCEL.equals(type)) {
            Call call = calls.get(callSid);
            if (call != null) {
                call.disconnect();
                return true;
            }
            listener.onCancelledCallInvite(new CancelledCallInvite(callSid));
            return true;
        }
        return false;
    }

    /** Does nothing: the stand-in has no SDK logs to tune. */
    public static void setLogLevel(final LogLevel level) {
    }

    /** Does nothing: the stand-in has no SDK logs to tune. */
    public static void setModuleLogLevel(final LogModule module, final LogLevel level) {
    }

    static void post(final Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static String newCallSid() {
        return "CA" + UUID.randomUUID().toString().replace("-", "");
    }
}
