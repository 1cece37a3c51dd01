package com.galmevan.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galmevan.android.utils.Preferences;
import com.galmevan.android.utils.Utils;

/**
 * On unlock, stops the alarm and, unless disabled by the user, undoes forwarding that was turned
 * on automatically by the battery receiver.
 */
public class ScreenReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d("ScreenReceiver", "new screen receiver intent");
        // disable voicemail
        if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            Utils.stopAlarm(context);
            boolean autoDisableCallForwarding = Preferences.getBooleanSharedPreference(context, "auto_disable_call_forwarding", true);
            boolean autoForward = Preferences.getBooleanSharedPreference(context, "auto_forward_enabled", false);
            // Only forwarding flagged as automatic is undone; voicemail that was enabled by hand
            // is left alone.
            if (autoDisableCallForwarding && autoForward) {
                Utils.events.logEvent("Disable Call Forwarding on Screen Wakeup");
                Utils.disableVoicemail(context, true);
                Preferences.setSharedPreference(context, "auto_forward_enabled", false);
            }
        }
    }
}
