/*
 * Sends analytics events to Answers and Facebook App Events, and reports errors to Crashlytics.
 * The application context is held through a SoftReference. logEvent, logLogin and logSignUp first
 * read the "events" preference, defaulting to true, and skip everything when it is false. logError
 * does not read that preference. The Facebook logger is created at construction and re-created on
 * demand if it is missing.
 */
package com.galmevan.android.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.LoginEvent;
import com.crashlytics.android.answers.SignUpEvent;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import java.lang.ref.SoftReference;

public class Events {
    /**
     * Only the application context is kept, so no Activity is retained by this object.
     */
    private final SoftReference<Context> context;
    private AppEventsLogger logger;

    public Events(Context context) {
        this.context = new SoftReference<>(context.getApplicationContext());
        init(context);
    }

    private void init(Context context) {
        if (!FacebookSdk.isInitialized())
            FacebookSdk.sdkInitialize(context.getApplicationContext());
        // This uses the context the caller passed in, not the stored application context.
        logger = AppEventsLogger.newLogger(context);
    }

    public void logError(String event, Throwable cause) {
        // Uses the cause's message as the log text, so cause must not be null.
        logError(event, cause.getMessage(), cause);
    }

    /**
     * params alternate key, value, key, value, and keys must be Strings. A pair is skipped if
     * either side is null. For example, ("call", "type", 3, "dir", null) sends only type="3". An
     * odd count or a non-String key throws inside the try; the error is logged and the pairs added
     * so far are still sent.
     */
    public void logEvent(String name, Object... params) {
        if (!Preferences.getBooleanSharedPreference(context.get(), "events", true)) {
            Log.v("Events", "Events not enabled, skipping " + name);
            return;
        }
        Log.v("Events", "App Event " + name);
        CustomEvent event = new CustomEvent(name);
        Bundle parameters = new Bundle();
        try {
            if (params.length > 0) {
                for (int i = 0; i < params.length; i += 2) {
                    if (params[i + 1] != null && params[i] != null) {
                        parameters.putString((String) params[i], String.valueOf(params[i + 1]));
                        event.putCustomAttribute((String) params[i], String.valueOf(params[i + 1]));
                    }
                }
            }
        } catch (Throwable e) {
            Log.e("Events", "App Event params error", e);
        }
        // Each sink has its own try, so a failure in Answers does not stop the Facebook event.
        try {
            Answers.getInstance().logCustom(event);
        } catch (Throwable e) {
            Log.e("Events", "Answers event error", e);
        }
        try {
            // Re-creates the logger from the stored context if it is null, initialising the SDK
            // first when needed.
            if (logger == null) {
                if (!FacebookSdk.isInitialized())
                    FacebookSdk.sdkInitialize(context.get());
                logger = AppEventsLogger.newLogger(context.get());
            }
            logger.logEvent(name, parameters);
        } catch (Exception e) {
            Log.e("Events", "FB event error", e);
        }
    }

    public void logLogin(boolean success, String method, Object... params) {
        if (!Preferences.getBooleanSharedPreference(context.get(), "events", true)) {
            Log.v("Events", "Events not enabled, skipping login event");
            return;
        }
        LoginEvent event = new LoginEvent();
        event.putSuccess(success);
        event.putMethod(method);
        // Uses the same key/value pairing as logEvent. A null params array is accepted here, but
        // no catch wraps the loop or the Answers call.
        if (params != null && params.length > 0) {
            for (int i = 0; i < params.length; i += 2) {
                if (params[i + 1] != null && params[i] != null) {
                    event.putCustomAttribute((String) params[i], String.valueOf(params[i + 1]));
                }
            }
        }
        Answers.getInstance().logLogin(event);
    }

    public void logSignUp(boolean success, String method, Object... params) {
        if (!Preferences.getBooleanSharedPreference(context.get(), "events", true)) {
            Log.v("Events", "Events not enabled, skipping signup event");
            return;
        }
        SignUpEvent event = new SignUpEvent();
        event.putSuccess(success);
        event.putMethod(method);
        if (params != null && params.length > 0) {
            for (int i = 0; i < params.length; i += 2) {
                if (params[i + 1] != null && params[i] != null) {
                    event.putCustomAttribute((String) params[i], String.valueOf(params[i + 1]));
                }
            }
        }
        Answers.getInstance().logSignUp(event);
    }

    /**
     * The warning is always written to the log. Crashlytics gets the exception only when the
     * current activity is not a debug build, and errors from that check or from the report are
     * logged.
     */
    public void logError(String event, String message, Throwable cause) {
        Log.w("Event Error", message, cause);
        try {
            if (!Utils.isDebug(UI.getCurrentActivity()))
                Crashlytics.logException(cause);
        } catch (Throwable t) {
            Log.e("Events", "Crashlytics error", t);
        }
    }
}
