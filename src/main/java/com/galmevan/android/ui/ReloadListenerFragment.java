/*
 * Declares the single onReload callback, which returns a boolean.
 */
package com.galmevan.android.ui;

interface ReloadListenerFragment {

    boolean onReload();

}
