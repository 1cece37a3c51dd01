package com.galmevan.android.ui.menu;

import android.view.View;

import com.galmevan.android.utils.AnimationUtils;

/**
 * Opens or closes the action panel of a list row, its child tagged "menu", when the row is
 * tapped.
 */
public class MenuClickListener implements View.OnClickListener {

    private final View view;

    public MenuClickListener(final View view) {
        this.view = view;
    }

    @Override
    public void onClick(final View v) {
        final View menu = view.findViewWithTag("menu");
        if (menu == null) {
            return;
        }
        if (menu.getVisibility() == View.VISIBLE) {
            menu.setVisibility(View.GONE);
        } else {
            menu.setVisibility(View.VISIBLE);
            AnimationUtils.applyFadeInAnimation(menu);
        }
    }
}
