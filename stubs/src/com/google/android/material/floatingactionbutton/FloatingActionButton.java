/*
 * Shim for circle-menu 0.3.2, which is built against AndroidX/Material and inflates and uses
 * com.google.android.material.floatingactionbutton.FloatingActionButton. Those libraries can't be
 * mixed with the app's support library 28, so this class is the support design library's
 * FloatingActionButton under the name circle-menu expects.
 */
package com.google.android.material.floatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;

public class FloatingActionButton extends android.support.design.widget.FloatingActionButton {

    public FloatingActionButton(final Context context) {
        super(context);
    }

    public FloatingActionButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingActionButton(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
