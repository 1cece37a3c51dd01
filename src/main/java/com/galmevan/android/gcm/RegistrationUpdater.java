/*
 * Fetches the Firebase instance token asynchronously and decides what to do with it. If a non-null
 * stored registration id is empty or equal to the new token, it only schedules GalmeVanService
 * with the stored id, and only when TwilioPhone is not yet initialized. Otherwise it stores the
 * token and opens the login screen when no account token exists. When an account token exists, it
 * flags a pending update and sends the token through Utils.updateRegistration.
 */
package com.galmevan.android.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.galmevan.android.GalmeVanService;
import com.galmevan.android.twilio.TwilioPhone;
import com.galmevan.android.ui.GalmeVanMainActivity;
import com.galmevan.android.utils.Preferences;
import com.galmevan.android.utils.Utils;

public class RegistrationUpdater {


    /**
     * The token arrives later in the listener, so update returns before any registration work is
     * done.
     */
    protected void update(Context context) {
        try {
            // The listener runs after update has returned, so it keeps the application context
            // rather than the caller's context.
            final Context appContext = context.getApplicationContext();	// Firebase
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(Task<InstanceIdResult> task) {
                    Log.w("RegistrationUpdater", "FirebaseInstanceId onComplete: task done");
                    try {
                        // getResult throws when the task failed, so a failed fetch lands in the
                        // catch below and is logged instead of crashing the callback.
                        String registration_id = task.getResult().getToken();
                        updateRegistrationToken(appContext, registration_id);
                    } catch (Exception e) {
                        Log.e("RegistrationUpdater", "RegistrationUpdater update.onComplete", e);
                        Utils.events.logError("Firebase Error", e);
                    }
                }});

        } catch (Exception e) {
            Log.e("RegistrationUpdater", "Failed to retrieve GCM token", e);
            // Passing null makes updateRegistrationToken return at once, so a synchronous failure
            // only gets logged.
            updateRegistrationToken(context, null);
        }
    }

    /**
     * Exceptions raised inside are logged as events and not rethrown to the caller.
     */
    public void updateRegistrationToken(Context context, String registration_id) {

        if (registration_id == null) { // Return if GCM registration is failed
            return;
        }

        try {
            String old_registration_id = Preferences.getSharedPreference(context, "registration_id", null);
            // A stored null means nothing was saved yet, so it takes the else branch. A stored
            // "abc" with a new "abc" takes this branch, and so does a stored "".
            if (old_registration_id != null && (old_registration_id.length() <= 0 || old_registration_id.equals(registration_id))) { // Stored registration is empty or unchanged
                if (!TwilioPhone.getInstance(context).isInitialized()) { // TwilioPhone not initialized
                    Intent intent = new Intent(context, GalmeVanService.class);
                    // The extra carries the stored id, which here is either empty or equal to the
                    // new token.
                    intent.putExtra("update_device", old_registration_id);
                    AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                    // With FLAG_UPDATE_CURRENT and its own request code, repeated calls reuse one
                    // PendingIntent and replace its extras, and leave the service's other alarms.
                    PendingIntent pii = PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // RTC_WAKEUP wakes the device, so the service starts about 100 ms later even
                    // while the device sleeps.
                    am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+100, pii); // 100 milisekundi
                }
            }
            else {

                String accountToken = Utils.getAccountToken(context);
                if (accountToken == null) { // New or changed registration but user is not logged in
                    // The token is saved before the login screen opens, so a later call with the
                    // same token takes the unchanged branch.
                    Preferences.setSharedPreference(context, "registration_id", registration_id);
                    Intent i = new Intent(context, GalmeVanMainActivity.class);
                    i.putExtra("login", true);
                    // NEW_TASK is needed because the context may not be an Activity.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                } else { // New or changed registration and user is logged in - send registration id to server
                    // The flag is set before the send, so it is already recorded when
                    // Utils.updateRegistration runs.
                    Preferences.setSharedPreference(context, "registration_id_update", true);
                    Utils.updateRegistration(context, registration_id);
                }
            }
        }
        catch (Exception e) {
            Utils.events.logEvent("updateRegistrationToken", e);
        }
    }

}
