/*
 * Hands out the one shared call log manager instance.
 */
package com.galmevan.android.phone.call;

public class CallLogManagerFactory {
    public static CallLogManager getCallLogManager() {
        return CallLogManagerImpl.getInstance();
    }
}
