/*
 * Lazily creates one shared VoicemailManagerImpl and calls init once when it is created. On every
 * call it swaps in the caller's context before returning the manager.
 */
package com.galmevan.android.voicemail;

import android.content.Context;

public class VoicemailManagerFactory {

    private static VoicemailManager manager = null;
    
    public static synchronized VoicemailManager getVoicemailManager(Context context) {
        if (manager == null) {
            manager = new VoicemailManagerImpl(context);
            manager.init();
        }
        manager.setContext(context);
        return manager;
    }
}
