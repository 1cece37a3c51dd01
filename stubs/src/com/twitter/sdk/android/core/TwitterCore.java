/*
 * Stand-in for the Twitter Kit core (com.twitter.sdk.android.core.TwitterCore), used because the
 * Twitter SDK and its sign-in service can't be had here. It only holds the session manager.
 */
package com.twitter.sdk.android.core;

public class TwitterCore {

    private static final TwitterCore INSTANCE = new TwitterCore();

    private final SessionManager sessionManager = new SessionManager();

    private TwitterCore() {
    }

    public static TwitterCore getInstance() {
        return INSTANCE;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
