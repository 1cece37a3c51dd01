/*
 * Stand-in for the Twitter Kit login button (com.twitter.sdk.android.core.identity.TwitterLoginButton),
 * used because the Twitter SDK and its sign-in service can't be had here. It is a plain button that
 * layouts can inflate; with no sign-in service to reach, a click reports failure to its callback.
 */
package com.twitter.sdk.android.core.identity;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterLoginButton extends Button {

    private Callback<TwitterSession> callback;

    public TwitterLoginButton(final Context context) {
        super(context);
        init();
    }

    public TwitterLoginButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (callback != null) {
                    callback.failure(new TwitterException("Twitter sign-in is not available"));
                }
            }
        });
    }

    public void setCallback(final Callback<TwitterSession> callback) {
        this.callback = callback;
    }

    /** The stand-in starts no sign-in activity, so there is no result to take. */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    }
}
