/*
 * Stand-in for Fabric Answers analytics (com.crashlytics.android.answers.Answers), used because the
 * Fabric SDK and its service can't be had here. Events go to the Android log.
 */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final String TAG = "Answers";
    private static final Answers INSTANCE = new Answers();

    private Answers() {
    }

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(final CustomEvent event) {
        Log.i(TAG, "custom " + event);
    }

    public void logLogin(final LoginEvent event) {
        Log.i(TAG, "login " + event);
    }

    public void logSignUp(final SignUpEvent event) {
        Log.i(TAG, "signUp " + event);
    }
}
