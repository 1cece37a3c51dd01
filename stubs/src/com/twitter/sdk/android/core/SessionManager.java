/*
 * Stand-in for the Twitter Kit session store (com.twitter.sdk.android.core.SessionManager), used
 * because the Twitter SDK and its sign-in service can't be had here. There is no active session until
 * a call to setActiveSession (from a test, or from a login callback) sets one.
 */
package com.twitter.sdk.android.core;

public class SessionManager {

    private volatile TwitterSession activeSession;

    SessionManager() {
    }

    /** The signed-in session, or null. */
    public TwitterSession getActiveSession() {
        return activeSession;
    }

    public void setActiveSession(final TwitterSession session) {
        activeSession = session;
    }
}
