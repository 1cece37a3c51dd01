package com.galmevan.android;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.util.Log;

import com.galmevan.android.twilio.TwilioPhone;
import com.galmevan.android.utils.Preferences;
import com.galmevan.android.utils.RunnableTask;
import com.galmevan.android.utils.Utils;

import java.lang.ref.WeakReference;

/**
 * Caches the latest battery level and charging state in static fields, and in host mode turns on
 * call forwarding when the battery is nearly empty.
 */
public class BatteryLifeBroadcastReceiver extends BroadcastReceiver {

    public static int batteryLevel = -1;
    public static boolean batteryCharging = false;
    public static long lastUpdate;
    /**
     * Stays null until the first battery broadcast is handled, so the first intent only seeds the
     * cached values.
     */
    private static Integer lastLevel;
    private static boolean sendNextUpdate;
    public static long lastTwilioCheck;
    private static Boolean lastCharging;
    private TwilioPhone twilioPhone = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Nothing is done while paused or without an account token, and the last* fields then keep
        // their earlier values.
        if (Utils.isPaused(context) || (Utils.getAccountToken(context) == null)) {
            return;
        }

        long t = System.currentTimeMillis();
        String action = intent.getAction();
        if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
            try {
                // Level is scaled to a percentage, e.g. level 45 of scale 50 gives 90. A missing
                // extra reads as -1, so a missing level gives a negative result.
                batteryLevel = (int) (100 * (intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) / (float) intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)));
                // The first intent after start skips the comparison below because there is nothing
                // earlier to compare against.
                if (lastLevel != null) {
                    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                    batteryCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                            status == BatteryManager.BATTERY_STATUS_FULL;
                    Log.i("BatteryLifeBroadcast", "new battery intent: level = " + batteryLevel + ", charging " + batteryCharging);

                    // Once a change is seen, the flag stays set because it is OR-ed with itself
                    // and never cleared here. The Integer compared with an int is unboxed, so this
                    // is a value comparison.
                    sendNextUpdate = sendNextUpdate || (lastLevel != batteryLevel) || (lastCharging != batteryCharging);
                    // The phone is touched only when RECORD_AUDIO is already granted.
                    boolean hasRecordAudioPermission = Utils.hasPermissionGranted(context, Manifest.permission.RECORD_AUDIO);

                    if (hasRecordAudioPermission) {
                        if (twilioPhone == null) {
                            twilioPhone = TwilioPhone.getInstance(context);
                        }
                        checkBatteryStatus(context);

                        // Check the Twilio token at most every 30 seconds
                        if (t - lastTwilioCheck > 30000) {
                            // The check runs under the class lock because the time stamp and the
                            // phone state are static and shared across receiver instances.
                            synchronized (BatteryLifeBroadcastReceiver.class) {
                                if (twilioPhone.needsNewToken() || !twilioPhone.isDeviceOnline()) {
                                    if (Utils.hasAccount(context) && Utils.isNetworkAvailable(context)) {
                                        Utils.startAsyncTask(context, new TokenCheckerRunnableTask(context));
                                    }
                                }
                            }
                            // The stamp is set even when no task was started, so a failed check
                            // still waits the full 30 seconds before retrying.
                            lastTwilioCheck = t;
                        } else {
                            Log.d("BatteryLifeBroadcast", "Battery receive onReceive: last update skipped " + (t - lastTwilioCheck));
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("BatteryLifeBroadcast", "Battery receiver error", e);
                Utils.events.logError("Battery receiver", e);
            } finally {
                // Runs even after an exception, so the next intent compares against this intent's
                // values.
                lastCharging = batteryCharging;
                lastLevel = batteryLevel;
                lastUpdate = t;
            }
        }
    }

    /**
     * Runs only in host mode with a valid voicemail number. It forwards calls once, and the
     * auto_forward_enabled flag prevents repeats until it is cleared.
     */
    private void checkBatteryStatus(Context context) {
        if (!Utils.isHostMode(context)) {
            return;
        }

        try {
            boolean autoForward = Preferences.getBooleanSharedPreference(context, "auto_forward", true);
            String voicemailNumber = Preferences.getSharedPreference(context, "voicemail_number");
            if ((voicemailNumber == null) || voicemailNumber.isEmpty()) {
                return;
            }
            if (!Utils.isValid(context, voicemailNumber)) {
                return;
            }

            boolean forwardEnabled = Preferences.getBooleanSharedPreference(context, "auto_forward_enabled", false);
            // When forwarding is already on, by hand or automatically, nothing more is done.
            boolean activeForward = Preferences.getBooleanSharedPreference(context, "voicemail", false) || forwardEnabled;
            if (activeForward) {
                return;
            }

           // The threshold is 1 percent or less while not charging. The auto_forward preference
           // defaults to on.
           if (autoForward && !batteryCharging && (batteryLevel <= 1)) {
               Utils.events.logEvent("Automatic Call Forwarding");
               Utils.enableVoicemail(context, voicemailNumber, true);
                Preferences.setSharedPreference(context, "auto_forward_enabled", true);
            }
        } catch (Exception e) {
            Log.e("BatteryLifeBroadcast", "Error checking battery status", e);
        }
    }

    /**
     * Holds the context weakly so a queued task does not keep a receiver context alive, and it
     * exits if that context is gone.
     */
    private static class TokenCheckerRunnableTask extends RunnableTask {
        private final WeakReference<Context> context;

        TokenCheckerRunnableTask(Context context) {
            this.context = new WeakReference<>(context);
        }

        @Override
        public void run() {
            Context context = this.context.get();
            if (context == null) {
                return;
            }
            try {
                TwilioPhone twilioPhone = TwilioPhone.getInstance(context);
                // A phone that is not yet initialized gets a full init; otherwise only its token
                // is refreshed.
                if (!twilioPhone.isInitialized()) {
                    twilioPhone.init(context);
                } else {
                    twilioPhone.checkToken(context.getApplicationContext());
                }
            } catch (Exception ex) {
                Log.e("BatteryLifeBroadcast", "Error checking twilio phone", ex);
            }
        }
    }
}
