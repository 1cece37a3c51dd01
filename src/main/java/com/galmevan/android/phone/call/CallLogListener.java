/*
 * Callback that is told the call log has changed.
 */
package com.galmevan.android.phone.call;

public interface CallLogListener {
    public void onCallLogChanged();
}
