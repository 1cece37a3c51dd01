/*
 * Declares an empty package-private interface with no methods.
 */
package com.galmevan.android.ui;

interface TouchListenerFragment {

}
