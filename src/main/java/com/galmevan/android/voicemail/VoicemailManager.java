/*
 * Declares the voicemail operations callers use: loading and checking against the server, local
 * lookup, marking read, deleting, syncing, and supplying the context.
 */
package com.galmevan.android.voicemail;

import android.content.Context;

import com.galmevan.android.data.VoicemailItem;

import java.util.List;

public interface VoicemailManager {

    boolean checkVoicemails();
    boolean deleteVoicemail(VoicemailItem... items);
    VoicemailItem findVoicemail(String id);
    List<VoicemailItem> getVoicemails();
    void init();
    boolean loadVoicemails(long since);
    boolean readAll();
    boolean readVoicemail(String id);
    void setContext(Context context);
    void sync();
    void updateVoicemail(VoicemailItem voicemail);
}
