/*
 * Stand-in for a Twitter Kit user session (com.twitter.sdk.android.core.TwitterSession), used because
 * the Twitter SDK can't be had here.
 */
package com.twitter.sdk.android.core;

public class TwitterSession {

    private final String userName;

    public TwitterSession(final String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }
}
