package com.galmevan.android.ui;

import android.support.v7.app.AppCompatActivity;

import com.galmevan.android.utils.UI;

/**
 * Base of the screens that show contact pictures and other large images: when the screen is
 * destroyed it lets go of the drawables of its views, and of the UI helper's reference to it.
 */
public abstract class ReleasableActivity extends AppCompatActivity {

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UI.nullViewDrawablesRecursive(findViewById(android.R.id.content));
        // A newer screen may already be the current one; only this screen's own entry is cleared.
        if (UI.getCurrentActivity() == this) {
            UI.setCurrentActivity(null);
        }
    }
}
