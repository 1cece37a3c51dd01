/*
 * Loads the value stored under the user_picture preference into an ImageView through
 * BitmapFromUrlTask, with fade-in turned off.
 */
package com.galmevan.android.utils;

import android.app.Activity;
import android.widget.ImageView;

public class UserBitmapWorkerTask extends BitmapFromUrlTask {

    public UserBitmapWorkerTask(Activity context, ImageView imageView, boolean addToCache) {
        super(context, imageView, Preferences.getSharedPreference(context, "user_picture"), addToCache);
        setFadeIn(false);
    }
}
