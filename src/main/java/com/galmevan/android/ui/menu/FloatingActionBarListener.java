package com.galmevan.android.ui.menu;

import android.view.View;

/**
 * A page of the main screen that acts on its FAB; it returns true when it took the press.
 */
public interface FloatingActionBarListener {
    boolean onMenuPressed(View view);
}
