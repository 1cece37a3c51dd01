/*
 * Callbacks telling a listener that a voicemail item was added, updated or deleted.
 */
package com.galmevan.android.sql;

import com.galmevan.android.data.VoicemailItem;

public interface GalmeVanVoicemailSQLiteListener {
    void voicemailAdded(VoicemailItem item);
    void voicemailUpdated(VoicemailItem item);
    void voicemailDeleted(VoicemailItem item);
}
