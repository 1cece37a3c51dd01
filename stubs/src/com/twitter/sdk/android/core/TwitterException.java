/*
 * Stand-in for the Twitter Kit error (com.twitter.sdk.android.core.TwitterException), used because the
 * Twitter SDK can't be had here.
 */
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {

    public TwitterException(final String message) {
        super(message);
    }
}
