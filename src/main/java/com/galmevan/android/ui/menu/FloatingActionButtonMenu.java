package com.galmevan.android.ui.menu;

import android.app.Activity;
import android.view.View;

import com.galmevan.android.utils.AnimationUtils;
import com.galmevan.android.utils.Events;

/**
 * Small action buttons that a FAB opens: once toggle views are set, the buttons start hidden and a
 * long press on a toggle shows or hides them, leaving the toggle's own click as it is. Without
 * toggle views the buttons stay as the layout shows them.
 */
public class FloatingActionButtonMenu {

    private final Events events;
    private final String name;
    private final View[] buttons;
    private boolean toggled;
    private boolean visible;

    public FloatingActionButtonMenu(final Activity activity, final String name, final View... buttons) {
        this.events = new Events(activity);
        this.name = name;
        this.buttons = buttons;
    }

    public void setToggleViews(final View... toggleViews) {
        toggled = true;
        hideFloatingButtonActionMenu();
        for (final View toggle : toggleViews) {
            toggle.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View v) {
                    if (visible) {
                        hideFloatingButtonActionMenu();
                        return true;
                    }
                    events.logEvent("Menu " + name);
                    visible = true;
                    for (final View button : buttons) {
                        button.setVisibility(View.VISIBLE);
                        AnimationUtils.applyFadeInAnimation(button);
                    }
                    return true;
                }
            });
        }
    }

    public boolean isFloatingActionButtonMenuVisible() {
        return visible;
    }

    public void hideFloatingButtonActionMenu() {
        if (!toggled) {
            return;
        }
        visible = false;
        for (final View button : buttons) {
            button.setVisibility(View.GONE);
        }
    }
}
