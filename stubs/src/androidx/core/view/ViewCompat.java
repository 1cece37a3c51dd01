/*
 * Shim for circle-menu 0.3.2, which is built against AndroidX and calls androidx.core.view.ViewCompat.setZ.
 * AndroidX can't be mixed with the app's support library 28, so this forwards to the support library's
 * ViewCompat. Only the member circle-menu calls is here.
 */
package androidx.core.view;

import android.view.View;

public final class ViewCompat {

    private ViewCompat() {
    }

    public static void setZ(final View view, final float z) {
        android.support.v4.view.ViewCompat.setZ(view, z);
    }
}
