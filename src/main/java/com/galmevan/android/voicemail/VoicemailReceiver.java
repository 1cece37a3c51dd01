/*
 * Handles the FETCH_VOICEMAIL broadcast by filling a system provider entry with its recording. The
 * intent's data URI locates the provider entry, and its source data, a server id, finds the
 * matching item in the shared manager. That item's recording is downloaded and written to the URI
 * as audio/mp3. Both helpers are created lazily and kept on the receiver instance, and other
 * actions only obtain the manager.
 */
package com.galmevan.android.voicemail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.galmevan.android.GalmeVanClient;
import com.galmevan.android.data.VoicemailItem;
import com.galmevan.android.voicemail.provider.Voicemail;
import com.galmevan.android.voicemail.provider.VoicemailProviderHelper;
import com.galmevan.android.voicemail.provider.VoicemailProviderHelpers;

public class VoicemailReceiver extends BroadcastReceiver {

    private VoicemailProviderHelper voicemailProviderHelper;
    private VoicemailManager voicemailManager;


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("VoicemailReceiver", "Fetch Voicemail");
        
        // The factory also points the shared manager at this broadcast's context.
        if (this.voicemailManager == null) {
            this.voicemailManager = VoicemailManagerFactory.getVoicemailManager(context);
        }
        
        if ("android.intent.action.FETCH_VOICEMAIL".equals(intent.getAction())) {
            Log.d("Voicemail", "Fetch Voicemail");
            if (this.voicemailProviderHelper == null) {
                this.voicemailProviderHelper = VoicemailProviderHelpers.createPackageScopedVoicemailProvider(context);
            }
            Uri uri = intent.getData();
            Voicemail voicemail = this.voicemailProviderHelper.findVoicemailByUri(uri);
            // If there is no provider entry for the URI, or no item with that server id, only a
            // warning is logged and nothing is written.
            VoicemailItem item = voicemail==null ? null : voicemailManager.findVoicemail(voicemail.getSourceData());
            if (item != null) {
                try {
                    byte[] arr = GalmeVanClient.getInstance().getCachedUrl(item.getRecording(), 2592000000L);
                    // An empty or failed download leaves the entry's content unchanged; exceptions
                    // are only logged.
                    if ((arr!=null) && (arr.length>0)) {
                        this.voicemailProviderHelper.setVoicemailContent(uri, arr, "audio/mp3");
                    }
                } catch (Exception e) {
                    Log.e("VoicemailReceiver", "Error fetching voicemail", e);
                }
            }
            else {
                Log.w("VoicemailReceiver", "Voicemail not found: "+(voicemail == null ? "(unknown)" : voicemail.getSourceData()));
            }
        }
    }

}
