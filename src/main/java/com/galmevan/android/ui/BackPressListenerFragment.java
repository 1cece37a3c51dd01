/*
 * Callback contract letting a fragment report whether it consumed a back press.
 */
package com.galmevan.android.ui;

interface BackPressListenerFragment {
    boolean onBackPressed();
}
