/*
 * Stand-in for a Twitter Kit callback result (com.twitter.sdk.android.core.Result), used because the
 * Twitter SDK can't be had here.
 */
package com.twitter.sdk.android.core;

public class Result<T> {

    public final T data;

    public Result(final T data) {
        this.data = data;
    }
}
