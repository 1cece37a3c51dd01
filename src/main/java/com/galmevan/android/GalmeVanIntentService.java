/*
 * Handles account, login, voicemail, call-forwarding, remote-access and push-registration requests
 * off the main thread, one intent at a time, and picks the action from the extras each intent
 * carries. onHandleIntent is the single entry point. It tests the extras in a fixed order and
 * calls one private handler, which talks to GalmeVanClient, writes the results into shared
 * preferences and the local numbers table, and reports back through an optional ResultReceiver
 * under "rr", through toasts or snackbars posted to the main thread, or through dialogs on the
 * current activity. login and registerAccount share the busy flag, so only one of them contacts
 * the server at a time. enableRemoteAccess arms an alarm that later sends this same service a
 * timeout intent.
 */
package com.galmevan.android;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.galmevan.android.data.NumberItem;
import com.galmevan.android.gcm.GCMHandlerManagerFactory;
import com.galmevan.android.sql.YeloSQLLiteOpenHelper;
import com.galmevan.android.twilio.TwilioPhone;
import com.galmevan.android.ui.GetNumbersTask;
import com.galmevan.android.ui.GalmeVanMainActivity;
import com.galmevan.android.utils.CallForwarding;
import com.galmevan.android.utils.Credentials;
import com.galmevan.android.utils.Notifications;
import com.galmevan.android.utils.Preferences;
import com.galmevan.android.utils.UI;
import com.galmevan.android.utils.Utils;

import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class GalmeVanIntentService extends IntentService {
    /**
     * Shared parser and formatter that enableCallForwarding uses to turn the number it was given
     * into E.164 form before sending it.
     */
    private static final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
    /**
     * Holds the voicemail-enabled dialog while it is open. ShowAlertVoicemailEnabledRunnable sets
     * it when it builds the dialog and sets it back to null when the user picks OK or No; the test
     * button leaves it set. Being public and static, it is reachable from other classes and
     * outlives each service instance.
     */
    public static AlertDialog VOICEMAIL_DLG;
    /**
     * Used to post toasts, snackbars and login results from the worker thread that runs
     * onHandleIntent back to the thread that constructed the service.
     */
    private Handler mMainThreadHandler = null;
    /**
     * Gate shared by login and registerAccount. getAndSet(true) returns the previous value, so a
     * caller that finds it already true logs "still busy" and returns null instead of sending a
     * parallel request. Every path that takes the flag releases it, either in a finally block or,
     * for the login throttle, explicitly.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);

    /**
     * The name passed to super names the worker thread. The Handler is created here, so it is
     * bound to the looper of the thread that constructs the service.
     */
    public GalmeVanIntentService() {
        super("Yelo Intent Service");
        mMainThreadHandler = new Handler();
    }

    @Override
    public void onCreate() {

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with the intent that started
     * the service. When this method returns, IntentService stops the service.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent carries no request, so nothing is done.
        if (intent == null) return;

        Bundle extras = intent.getExtras();
        // An intent without extras matches no branch and is ignored.
        if (extras != null) {
            // The two tip branches run first and act only when the "cancel" extra is also true.
            // Each one removes its notification, turns its tip preference off and returns, so no
            // later branch sees the intent.
            if (intent.getBooleanExtra("roaming_tip", false) && intent.getBooleanExtra(("cancel"), false)) {
                Notifications.cancel(20, this);
                Preferences.setSharedPreference(this, "roaming_tip", false);
                return;
            }

            if (intent.getBooleanExtra("missed_calls_tip", false) && intent.getBooleanExtra(("cancel"), false)) {
                Notifications.cancel(19, this);
                Preferences.setSharedPreference(this, "missed_call_tip", false);
                return;
            }

            /**
             * Disables call forwarding when its timeout fires
             */
            if (extras.get("call_forwarding_timeout") != null) {
                // Only the presence of the timeout key matters here; its value is never read.
                disableCallForwarding();
            } else if (extras.get("remote_access_timeout") != null) {
                // The time the user allowed for remote access is over.
                Preferences.setSharedPreference(this, "remote_access", false);
                // The alarm intent built in enableRemoteAccess lands in this branch. Clearing the
                // preference here is what records that remote access is off, because
                // disableRemoteAccess itself only announces the change and stops GalmeVanService.
                disableRemoteAccess();
            } else {
                /**
                 * Enable/disable remote access
                 */
                Boolean remoteAccess = (Boolean) extras.get("remote_access");
                // Each toggle extra is read with a Boolean cast, so when present it must be a
                // Boolean or the cast throws ClassCastException. When the key is absent the cast
                // yields null and the next key is tried. True enables and false disables. Enabling
                // remote access needs a network; without one only a toast is shown and nothing is
                // stored.
                if (remoteAccess != null) {
                    if (remoteAccess) {
                        if (Utils.isNetworkAvailable(this)) {
                            enableRemoteAccess();
                        } else
                            mMainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    UI.showShortToast(GalmeVanIntentService.this, R.string.no_internet);
                                }
                            });
                    } else
                        disableRemoteAccess();
                } else {
                    /**
                     * Enable/disable call forwarding
                     */
                    Boolean callForwarding = (Boolean) extras.get("call_forwarding");
                    if (callForwarding != null) {
                        // The target number travels in the phone_number extra.
                        // enableCallForwarding returns false without any request when that number
                        // cannot be parsed.
                        if (callForwarding)
                            enableCallForwarding(extras.getString("phone_number"));
                        else
                            disableCallForwarding();
                    } else {
                        /**
                         * Enable/disable voicemail
                         */
                        Boolean voicemail = (Boolean) extras.get("voicemail");
                        if (voicemail != null) {
                            // The "force" extra becomes the apiOnly parameter of both methods,
                            // though its position differs: it comes last for enableVoicemail and
                            // first for disableVoicemail. An absent or empty voicemail_mode makes
                            // both methods fall back to the stored call_forwarding_mode.
                            if (voicemail)
                                enableVoicemail(extras.getString("voicemail_number"), extras.getString("voicemail_mode"), extras.getBoolean("force", false));
                            else
                                disableVoicemail(extras.getBoolean("force", false), extras.getString("voicemail_mode"));
                        } else {
                            /**
                             * Update registration ID
                             */
                            Boolean updateRegistrationId = (Boolean) extras.get("update_regid");
                            if (updateRegistrationId != null) {
                                // For both registration updates only the key's presence matters.
                                // With no network the request is dropped silently, and nothing
                                // here retries it.
                                if (!Utils.isNetworkAvailable(this))
                                    return;

                                updateRegistration(extras.getString("reg_id"));
                            } else {
                                /**
                                 * Update registration ID w/ client, which also requests twilio registration
                                 */
                                updateRegistrationId = (Boolean) extras.get("update_regid_client");
                                if (updateRegistrationId != null) {
                                    if (!Utils.isNetworkAvailable(this))
                                        return;

                                    // Unlike update_regid, this path also stores the ID on success
                                    // and requests phone registration inside
                                    // updateClientRegistration.
                                    updateClientRegistration(extras.getString("reg_id"));
                                } else {
                                    /**
                                     * Create Account
                                     */
                                    Boolean createAccount = (Boolean) extras.get("create_account");
                                    if (createAccount != null) {
                                        // Offline account creation and login both stop here for
                                        // now. The posted snackbar's Retry button starts this
                                        // service again with the same intent, which re-enters this
                                        // method from the top. If no activity is in front, only a
                                        // toast is shown and no retry is offered.
                                        if (!Utils.isNetworkAvailable(this)) {
                                            // The retry listener starts the service again, so the
                                            // retry runs on its worker thread, not on the UI
                                            // thread that the click comes from.
                                            mMainThreadHandler.post(new Runnable() {

                                                @Override
                                                public void run() {
                                                    Activity activity = UI.getCurrentActivity();
                                                    if (activity != null) {
                                                        View.OnClickListener listener = new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                v.getContext().startService(intent);
                                                            }
                                                        };

                                                        UI.showSnackLong(activity.getWindow().getDecorView().findViewById(android.R.id.content), activity.getString(R.string.no_internet), activity.getString(R.string.retry), listener);
                                                    } else
                                                        UI.showShortToast(GalmeVanIntentService.this, R.string.no_internet);
                                                }
                                            });
                                            return;
                                        }

                                        // Registration followed by login; see createAccount for
                                        // how the two results are reported.
                                        createAccount(extras);
                                    } else {
                                        /**
                                         * Login
                                         */
                                        Boolean login = (Boolean) extras.get("login");
                                        if (login != null) {
                                            if (!Utils.isNetworkAvailable(this)) {
                                                mMainThreadHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Activity activity = UI.getCurrentActivity();
                                                        if (activity != null) {
                                                            View.OnClickListener listener = new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    v.getContext().startService(intent);
                                                                }
                                                            };

                                                            UI.showSnackLong(activity, activity.getString(R.string.no_internet), activity.getString(R.string.retry), listener);
                                                        } else
                                                            UI.showShortToast(GalmeVanIntentService.this, R.string.no_internet);
                                                    }
                                                });
                                                return;
                                            }

                                            // login returns null on every early exit and on any
                                            // exception, and that null is still posted to
                                            // handleResponse on the main thread.
                                            final JSONObject response = login(extras);
                                            mMainThreadHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    GalmeVanClient.getInstance().handleResponse(response);
                                                }
                                            });

                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Account creation is two server calls in a row: registerAccount, then, only if its response
     * is OK, login with the same extras, so login reports success through the same "rr" receiver.
     * The busy flag does not block the second call, because registerAccount's finally has already
     * released it. On failure the receiver gets code 1, with the raw response under "result", or
     * an empty bundle when registerAccount returned null. Here handleResponse is called on the
     * worker thread, not posted.
     */
    private void createAccount(final Bundle extras) {
        final JSONObject response = registerAccount();
        if (GalmeVanClient.isOK(response)) {
            final JSONObject loginResponse = login(extras);
            GalmeVanClient.getInstance().handleResponse(loginResponse);
        } else {
            ResultReceiver result = extras.getParcelable("rr");
            if (result != null) {
                Bundle resultData = new Bundle();
                if (response != null)
                    resultData.putString("result", response.toString());

                result.send(1, resultData);
            }
        }
    }


    /**
     * Sends the call forwarding deactivation code and, if needed, tells server to disable voicemail
     */
    private void disableVoicemail(boolean apiOnly, String mode) {
        // apiOnly, which comes from the "force" extra, skips the check of the stored voicemail
        // flag. Otherwise nothing happens unless voicemail is recorded as on.
        if (apiOnly || Preferences.getBooleanSharedPreference(this, "voicemail", false)) {
            if (mode == null || mode.isEmpty())
                mode = Preferences.getSharedPreference(this, "call_forwarding_mode", getDefaultCallForwardingMode());

            // A null deactivation code ends the method with nothing sent and no preference
            // changed.
            String deactivationCode = CallForwarding.getDeactivateCallForwardingCode(this, mode, null);
            if (deactivationCode != null) {
                // Mode "custom" goes to Utils.sendDialCommand, while every other mode goes to
                // Utils.sendCallCommand.
                if ("custom".equals(mode))
                    Utils.sendDialCommand(this, deactivationCode);
                else
                    Utils.sendCallCommand(this, deactivationCode);

                final String finalMode1 = mode;
                final Activity currentActivity = UI.getCurrentActivity();
                // With an activity in front, the server call and the preference updates are left
                // to the dialog's OK button. Without one they happen only when apiOnly is set, and
                // on that path the per-mode cf_* flags are left as they are.
                if (currentActivity != null)
                    currentActivity.runOnUiThread(new ShowAlertVoicemailDisabledRunnable(currentActivity, finalMode1));
                else {
                    if (apiOnly) {
                        if (GalmeVanClient.getInstance().disableVoicemail())
                            Preferences.setSharedPreference(getApplicationContext(), "voicemail", false);

                        Intent service = new Intent(this, GalmeVanService.class);
                        service.putExtra("notification", true);
                        startService(service);
                    }
                }
            }
        }
    }


    /**
     * Dialog run on the UI thread after a deactivation code was sent. It captures the activity and
     * the mode so its OK handler can clear that mode's flag later.
     */
    private class ShowAlertVoicemailDisabledRunnable implements Runnable {
        private final Activity currentActivity;
        private final String finalMode;

        public ShowAlertVoicemailDisabledRunnable(Activity currentActivity, String finalMode) {
            this.currentActivity = currentActivity;
            this.finalMode = finalMode;
        }

        @Override
        public void run() {
            UI.showDialog(UI.getAlert(currentActivity, R.string.call_forwarding, R.string.voicemail_disabled_alert, R.drawable.call_forwarding_list_white)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // OK hands the preference writes and the possible server call to a new
                            // thread, since network calls are not allowed on the UI thread where
                            // this click arrives.
                            Utils.startThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Maps the call-forwarding mode to its preference flag:
                                    // "gsm_missed" maps to cf_gsm_missed_mode, "gsm_unreachable"
                                    // to cf_gsm_unreachable_mode, "gsm_unconditional" to
                                    // cf_gsm_conditional_mode and "custom" to cf_custom_mode.
                                    // Anything else, including the default "gsm", keeps
                                    // cf_gsm_mode.
                                    String mode = "cf_gsm_mode";
                                    if ("gsm_missed".equals(finalMode))
                                        mode = "cf_gsm_missed_mode";

                                    if ("gsm_unreachable".equals(finalMode))
                                        mode = "cf_gsm_unreachable_mode";

                                    if ("gsm_unconditional".equals(finalMode))
                                        mode = "cf_gsm_conditional_mode";

                                    if ("custom".equals(finalMode))
                                        mode = "cf_custom_mode";

                                    /**
                                     * Sets given mode to false
                                     */
                                    Preferences.setSharedPreference(getApplicationContext(), mode, false);

                                    /**
                                     * If there are no active modes, we disable voicemail
                                     */
                                    boolean anyModeActive = Preferences.getBooleanSharedPreference(getApplicationContext(), "cf_gsm_unreachable_mode", false)
                                            || Preferences.getBooleanSharedPreference(getApplicationContext(), "cf_gsm_missed_mode", false)
                                            || Preferences.getBooleanSharedPreference(getApplicationContext(), "cf_custom_mode", false)
                                            || Preferences.getBooleanSharedPreference(getApplicationContext(), "cf_gsm_conditional_mode", false)
                                            || Preferences.getBooleanSharedPreference(getApplicationContext(), "cf_gsm_mode", false);

                                    // The server is asked to disable voicemail only when all five
                                    // flags read false, because the || short-circuits the call
                                    // otherwise. The local voicemail flag is cleared only if that
                                    // call reports success. Example: clearing the "gsm_missed"
                                    // mode while cf_gsm_unreachable_mode is still true leaves
                                    // voicemail on and skips the server call.
                                    if (!anyModeActive && GalmeVanClient.getInstance().disableVoicemail())
                                        Preferences.setSharedPreference(getApplicationContext(), "voicemail", false);

                                    // GalmeVanService is started with the notification extra
                                    // whether or not the server call ran.
                                    Intent service = new Intent(currentActivity, GalmeVanService.class);
                                    service.putExtra("notification", true);
                                    startService(service);
                                }
                            });
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // No leaves every preference unchanged, although the deactivation code
                            // has already been sent.
                            dialog.dismiss();
                        }
                    })
                    .create()
            );
        }
    }

    /**
     * Sends the call forwarding activation code and, if needed, tells server to enable voicemail
     */
    private void enableVoicemail(final String forwardingNumber, String mode, boolean apiOnly) {
        // An absent or empty mode falls back to the stored call_forwarding_mode, and to "gsm" when
        // none is stored.
        if (mode == null || mode.isEmpty()) {
            mode = Preferences.getSharedPreference(this, "call_forwarding_mode", getDefaultCallForwardingMode());
        }

        // Without a forwarding number no code is sent and nothing is saved; only a long toast is
        // posted.
        if (forwardingNumber == null || forwardingNumber.length() <= 0) {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    UI.showLongToast(getApplication(), R.string.test_voicemail_not_available);
                }
            });
            return;
        }

        // The activation code is built from the number as given, while the copy saved below is
        // first converted by Utils.getInternationalNumber.
        final String voicemailCode = CallForwarding.getActivateCallForwardingCode(this, forwardingNumber, mode, null);
        if ("custom".equals(mode))
            Utils.sendDialCommand(this, voicemailCode);
        else
            Utils.sendCallCommand(this, voicemailCode);
        Preferences.setSharedPreference(this, "voicemail_number", Utils.getInternationalNumber(this, forwardingNumber));

        final String finalMode1 = mode;
        final String originalNumber = forwardingNumber;
        final Activity currentActivity = UI.getCurrentActivity();

        /**
         * Subfunction to handle scenario of open alerts if an activity is active, otherwise if
         * we call voicemail from home screen we just update settings.
         */
        if (currentActivity != null)
            currentActivity.runOnUiThread(new ShowAlertVoicemailEnabledRunnable(currentActivity, finalMode1, originalNumber));
        else {
            // With no activity in front, only an apiOnly request reaches the server, and the cf_*
            // mode flags are not touched on this path.
            if (apiOnly) {
                if (GalmeVanClient.getInstance().enableVoicemail())
                    Preferences.setSharedPreference(getApplicationContext(), "voicemail", true);

                Intent service = new Intent(this, GalmeVanService.class);
                service.putExtra("notification", true);
                startService(service);
            }
        }
    }


    /**
     * Builds the voicemail-enabled dialog on the UI thread and keeps it in VOICEMAIL_DLG. OK
     * records the chosen mode and may enable voicemail on the server. The neutral button opens the
     * test dialog with the original number and the numbers read from the database. No only
     * dismisses the dialog.
     */
    private class ShowAlertVoicemailEnabledRunnable implements Runnable {
        private final Activity currentActivity;
        private final String finalMode;
        private final String originalNumber;

        public ShowAlertVoicemailEnabledRunnable(Activity currentActivity, String finalMode, String originalNumber) {
            this.currentActivity = currentActivity;
            this.finalMode = finalMode;
            this.originalNumber = originalNumber;
        }

        @Override
        public void run() {
            VOICEMAIL_DLG = UI.getAlert(currentActivity, R.string.call_forwarding, R.string.voicemail_enabled_alert, R.drawable.call_forwarding_list_white)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Utils.startThread(new Runnable() {

                                @Override
                                public void run() {
                                    String mode = "cf_gsm_mode";
                                    if ("gsm_missed".equals(finalMode))
                                        mode = "cf_gsm_missed_mode";

                                    if ("gsm_unreachable".equals(finalMode))
                                        mode = "cf_gsm_unreachable_mode";

                                    if ("gsm_unconditional".equals(finalMode))
                                        mode = "cf_gsm_conditional_mode";

                                    if ("custom".equals(finalMode))
                                        mode = "cf_custom_mode";

                                    // Mode mapping is the same as in the disable dialog. A missing
                                    // or unknown mode ends up as cf_gsm_mode.
                                    Preferences.setSharedPreference(getApplicationContext(), mode, true);

                                    /**
                                     * Keeps only the selected mode enabled
                                     */
                                    Preferences.setSharedPreference(getApplicationContext(), "cf_gsm_mode", "cf_gsm_mode".equals(mode));
                                    // Together, these five writes leave exactly one flag true,
                                    // since each one stores whether it is the chosen key. Example:
                                    // finalMode "gsm_unconditional" gives cf_gsm_conditional_mode
                                    // true and the other four false.
                                    Preferences.setSharedPreference(getApplicationContext(), "cf_gsm_unreachable_mode", "cf_gsm_unreachable_mode".equals(mode));
                                    Preferences.setSharedPreference(getApplicationContext(), "cf_gsm_conditional_mode", "cf_gsm_conditional_mode".equals(mode));
                                    Preferences.setSharedPreference(getApplicationContext(), "cf_gsm_missed_mode", "cf_gsm_missed_mode".equals(mode));
                                    Preferences.setSharedPreference(getApplicationContext(), "cf_custom_mode", "cf_custom_mode".equals(mode));

                                    // The server enable is attempted only when
                                    // Utils.wasCallForwardingActivated reports true. The voicemail
                                    // preference is set only when that server call succeeds.
                                    if (Utils.wasCallForwardingActivated(getApplicationContext())) {
                                        if (GalmeVanClient.getInstance().enableVoicemail())
                                            Preferences.setSharedPreference(getApplicationContext(), "voicemail", true);
                                    }

                                    Intent service = new Intent(currentActivity, GalmeVanService.class);
                                    service.putExtra("notification", true);
                                    startService(service);
                                }
                            });
                            // Cleared as soon as the thread is started, not when its work
                            // finishes.
                            VOICEMAIL_DLG = null;
                        }
                    })
                    .setNeutralButton(R.string.test_voicemail, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // VOICEMAIL_DLG is not cleared by this button.
                            Utils.showTestVoicemailDlg(currentActivity, originalNumber, GalmeVanApplication.getInstance(currentActivity).getSqlLiteOpenHelper().readNumbersFromDatabase());
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            VOICEMAIL_DLG = null;
                        }
                    })
                    .create();

            UI.showDialog(VOICEMAIL_DLG);
        }
    }


    /**
     * Logs user in
     *
     * @return the server response, or null on failure
     */
    private JSONObject login(Bundle bundle) {
        // Early exits before any server contact: no stored credentials, another login or
        // registration already holding busy, or a previous full login less than a second ago. Each
        // of these returns null.
        final Credentials credentials = Utils.getUserCredentials(this);
        if (credentials == null) {
            Log.w("GalmeVanIntentService", "unable to retrieve credentials");
            return null;
        }
        if (busy.getAndSet(true)) {
            Log.w("GalmeVanIntentService", "still busy");
            return null;
        }
        final long start = System.currentTimeMillis();

        long lastUpdateTime = Preferences.getLongSharedPreference(this, "login_time", 0);
        // A login_time of 0, meaning never recorded, skips the check. Example: a login_time of
        // 50,000 and a start of 50,400 give 400 < 1000, so the method returns null. busy is
        // released by hand here because this return sits outside the try whose finally normally
        // does it.
        if (lastUpdateTime > 0 && (start - lastUpdateTime < 1000)) {
            busy.set(false);
            return null;
        }

        JSONObject jsonObject = null;
        try {

            jsonObject = GalmeVanClient.getInstance().login();
            if (GalmeVanClient.isOK(jsonObject)) {
                // credentials.getType must be a numeric string. A NumberFormatException here falls
                // into the catch, and the method returns null.
                Utils.events.logLogin(true, Utils.getUserType(Integer.parseInt(credentials.getType())));

                Notifications.clearNotification(this, 18);

                GCMHandlerManagerFactory.getHandlerManager(this).getHandler().setPaused(false);
                // getString throws when the token is missing, which sends control to the catch;
                // busy is released and null is returned.
                String token = jsonObject.getString("token");
                Preferences.setSharedPreference(this, "account_token", token);
                Log.i("GalmeVanIntentService", "New login token received");

                JSONObject session = jsonObject.optJSONObject("session");
                Preferences.setSharedPreference(this, "registration_id", Preferences.getSharedPreference(this, "registration_id"));

                // Session fields are applied only when a session object exists and carries
                // account_id. Otherwise only the token is stored, and the receiver still gets
                // success.
                if (session != null) {
                    GalmeVanClient.CURRENT_SESSION = session;
                    String accountId = session.optString("account_id", null);
                    if (accountId != null) {
                        Preferences.setSharedPreference(this, "session_login", true);
                        // The time the client has to log in again; by default the session lasts until logout.
                        Preferences.setSharedPreference(this, "client_session_timeout", session.optLong("session_timeout", -1L));

                        int credit = session.optInt("credit", 0);
                        String number = session.optString("number", null);
                        if (number != null && number.length() > 0) {
                            Preferences.setSharedPreference(this, "phone_number", number);
                            Preferences.setSharedPreference(this, "default_number", number);
                        }

                        JSONArray verifiedNumbersArray = session.optJSONArray("verified_numbers");
                        // When the array is missing or empty, both default_number and phone_number
                        // are deleted, which also undoes the number written just above.
                        if (verifiedNumbersArray != null && verifiedNumbersArray.length() != 0) {
                            YeloSQLLiteOpenHelper sqlLiteOpenHelper = GalmeVanApplication.getInstance(this).getSqlLiteOpenHelper();
                            // The number table is emptied and refilled from the response, so
                            // afterwards it holds only what the server sent. If several entries
                            // are marked default, the last one written wins default_number.
                            sqlLiteOpenHelper.getWritableDatabase().delete("yelo_number", null, null);

                            for (int i = 0; i < verifiedNumbersArray.length(); i++) {
                                JSONObject jsonNumberItem = verifiedNumbersArray.getJSONObject(i);
                                NumberItem numberItem = GetNumbersTask.extractNumberItem(jsonNumberItem);
                                sqlLiteOpenHelper.insertNumberToDatabase(numberItem);

                                String implNumber = numberItem.getNumber();
                                if (numberItem.isDefaultNumber())
                                    Preferences.setSharedPreference(this, "default_number", implNumber);
                            }
                        } else Preferences.deleteSharedPreference(this, "default_number", "phone_number");

                        // getString throws when "twilio" is absent, so such a session ends in the
                        // catch. The preferences written so far stay, login_time is not updated,
                        // the receiver is not called and null is returned.
                        String twilio = session.getString("twilio");
                        Preferences.setSharedPreference(this, "twilio", twilio);

                        String userName = session.optString("name");
                        Preferences.setSharedPreference(this, "user_full_name", userName);

                        long userAge = session.optLong("age");
                        Preferences.setSharedPreference(this, "user_age", userAge);

                        String userGender = session.optString("gender");
                        Preferences.setSharedPreference(this, "user_gender", userGender);

                        String userPictureUrl = session.optString("picture");
                        Preferences.setSharedPreference(this, "user_picture", userPictureUrl);

                        // The server's call-forwarding state overwrites the local flag, and an
                        // absent value counts as false.
                        boolean callForwarding = session.optBoolean("call_forwarding", false);
                        Preferences.setSharedPreference(this, "call_forwarding", callForwarding);

                        Preferences.setSharedPreference(this, "credit", credit);
                        Preferences.setSharedPreference(this, "account_id", accountId);

                        boolean hasPin = session.optBoolean("pin", false);
                        Preferences.setSharedPreference(this, "has_pin", hasPin);

                        Preferences.setSharedPreference(this, "client_version", "0.943");
                        JSONObject subscription = session.optJSONObject("subscription");
                        // The presence of a subscription object alone sets the subscription state.
                        // subscription_credits is written only when the object exists; otherwise
                        // the old value stays.
                        Utils.setSubscription(this, subscription != null);
                        if (subscription != null) {
                            int credits = subscription.optInt("credits", 0);
                            Preferences.setSharedPreference(this, "subscription_credits", credits);
                        }

                        // Written only for a full session, this time feeds the one-second throttle
                        // above.
                        Preferences.setSharedPreference(this, "login_time", System.currentTimeMillis());
                    }
                }

                // Success reaches the optional receiver as code 0 with an empty bundle, even when
                // the session part was skipped.
                ResultReceiver result = bundle.getParcelable("rr");

                if (result != null)
                    result.send(0, new Bundle());
            } else {
                final String errorCode;
                // The error code is "(not available)" when there was no response and "missing"
                // when the response has no error_code.
                if (jsonObject == null)
                    errorCode = "(not available)";
                else
                    errorCode = jsonObject.optString("error_code", "missing");
                Utils.events.logLogin(false, Utils.getUserType(Integer.parseInt(credentials.getType())), "code", errorCode);

                final JSONObject errorResponse = jsonObject;
                ResultReceiver result = bundle.getParcelable("rr");
                if (result != null) {
                    Bundle resultData = new Bundle();
                    if (errorResponse != null)
                        resultData.putString("result", errorResponse.toString());

                    // Failure is code 1, as in createAccount, with the response's JSON text under
                    // "result" when a response exists.
                    result.send(1, resultData);
                }

                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null response shows "Error: Unknown". Otherwise the response's "error"
                        // text follows "Error: ", or an empty string when that key is absent.
                        String errorMessage = "Error: " + (errorResponse == null ? "Unknown" : errorResponse.optString("error"));
                        UI.showToast(getApplicationContext(), errorMessage, Toast.LENGTH_LONG);
                    }
                });
            }

            Log.i("GalmeVanIntentService", "Account login response:" + jsonObject);

        } catch (Exception e) {
            Log.e("GalmeVanIntentService", "JSON response Error: ", e);
            return null;
        } finally {
            // finally runs on every path inside the try, including the catch's return, so busy is
            // always released here and the elapsed time is logged.
            busy.set(false);
            Log.i("GalmeVanIntentService", "Total upload time: " + (System.currentTimeMillis() - start));
        }
        return jsonObject;
    }


    /**
     * Registers a user so he can access the account
     *
     * @return the server response, or null on failure
     */
    private JSONObject registerAccount() {
        // Same busy gate as login. When createAccount calls login next, this method's finally has
        // already released the flag.
        if (busy.getAndSet(true)) {
            Log.w("GalmeVanIntentService", "still busy");
            return null;
        }
        JSONObject jsonObject = null;
        try {
            final Credentials credentials = Utils.getUserCredentials(this);
            // Missing credentials become an exception, so the catch returns null and finally
            // releases the flag.
            if (credentials == null)
                throw new IllegalStateException();
            jsonObject = GalmeVanClient.getInstance().createAccount();
            if (GalmeVanClient.isOK(jsonObject)) {
                Utils.events.logSignUp(true, Utils.getUserType(Integer.parseInt(credentials.getType())));
                /**
                 *   Parsing server response and setting it to preferences
                 */

                String master_channel = jsonObject.optString("master_channel");
                // optString without a default returns an empty string for absent keys, so the
                // channels, twilio and account_id can be stored as empty strings.
                String client_channel = jsonObject.optString("client_channel");
                String twilio = jsonObject.optString("twilio");
                String accountId = jsonObject.optString("account_id");

                // Unlike the other fields, number defaults to null, so an absent or empty number
                // removes phone_number instead of storing an empty one.
                String number = jsonObject.optString("number", null);
                if (number != null && number.length() > 0)
                    Preferences.setSharedPreference(this, "phone_number", number);
                else
                    Preferences.deleteSharedPreference(this, "phone_number");
                int credit = jsonObject.optInt("credit", 0);

                Preferences.setSharedPreference(this, "twilio", twilio);
                Preferences.setSharedPreference(this, "credit", credit);
                Preferences.setSharedPreference(this, "account_id", accountId);

                Preferences.setSharedPreference(this, "master_channel", master_channel);
                Preferences.setSharedPreference(this, "client_channel", client_channel);

                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        UI.showToast(getApplicationContext(), R.string.registration_successful, Toast.LENGTH_LONG);
                    }
                });
            } else {
                final String errorCode;
                if (jsonObject == null)
                    errorCode = "(not available)";
                else
                    errorCode = jsonObject.optString("error_code", "missing");
                // Uses the same error-code scheme as login: "(not available)" for no response and
                // "missing" for no error_code.
                Utils.events.logSignUp(false, Utils.getUserType(Integer.parseInt(credentials.getType())), "code", errorCode);

                final JSONObject errorResponse = jsonObject;
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        UI.showToast(getApplicationContext(), "Error: " + (errorResponse == null ? "Unknown" : errorResponse.optString("error")), Toast.LENGTH_LONG);
                    }
                });
            }
        } catch (Exception e) {
            Log.e("GalmeVanIntentService", "JSON response Error: ", e);
            return null;
        } finally {
            busy.set(false);
        }
        return jsonObject;
    }

    /**
     * Updates registration ID to server for gcm registration, this is for scenario when GCM and twilio token are updated
     */
    private void updateClientRegistration(String registrationId) {
        // Preferences change only on an OK response: the client version, a cleared
        // registration_id_update flag and the new registration_id. Phone registration is requested
        // only after the new ID is stored. Exceptions are logged and swallowed, so the caller
        // never sees a failure.
        try {
            JSONObject jsonObject = GalmeVanClient.getInstance().updateClientRegistration(registrationId);
            Log.i("GalmeVanIntentService", "Account registration update response:" + jsonObject);

            if (GalmeVanClient.isOK(jsonObject)) {
                Preferences.setSharedPreference(this, "client_version", "0.943");
                Preferences.setSharedPreference(this, "registration_id_update", false);
                Preferences.setSharedPreference(this, "registration_id", registrationId);

                /**
                 * Requests twilio registration
                 */
                TwilioPhone.getInstance(this).requestRegistration();
            }
        } catch (Exception e) {
            Log.e("GalmeVanIntentService", "updateClientRegistration response Error: ", e);
        }
    }

    /**
     * Sends the updated registration ID to the server.
     */
    private void updateRegistration(String registrationId) {

        try {
            // Same server call as updateClientRegistration, but the response is only logged; no
            // preference changes and no phone registration follow.
            JSONObject obj = GalmeVanClient.getInstance().updateClientRegistration(registrationId);
            Log.i("GalmeVanIntentService", "Account registration update response:" + obj);
        } catch (Exception e) {
            Log.e("GalmeVanIntentService", "JSON response Error: ", e);
        }
    }


    /**
     * Fallback mode used when neither the intent nor the preferences give one.
     */
    private String getDefaultCallForwardingMode() {
        return "gsm";
    }


    /**
     * Tells server to enable call forwarding
     *
     * @return true on success and false on failure
     */
    private boolean enableCallForwarding(String phone) {
        String e164 = null;
        try {
            String networkCountryIso = Utils.getNetworkCountry(GalmeVanIntentService.this);
            // The network country is used as the default region, so a national number without "+"
            // is read as belonging to that country. It is then formatted as E.164: "+", the
            // country code and the digits, with no spaces. Any parse failure returns false before
            // any request is made.
            Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(phone, networkCountryIso);
            e164 = phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (Exception e) {
            Log.e("GalmeVanIntentService", "Invalid number", e);
            return false;
        }

        try {
            final String fmt = "%s/api/account/forward/enable";
            final String host = "https://api.voicehub.example";
            final String accessToken = Utils.getAccountToken(this);
            final URL url = new URL(String.format(fmt, host));
            // Both values are URL-encoded as form fields, with the token sent under "token". The
            // stored call_forwarding_number keeps the number as given, not the E.164 form.
            final String postData = String.format("token=%s&number=%s", URLEncoder.encode(accessToken, "UTF-8"), URLEncoder.encode(e164, "UTF-8"));
            Log.d("GalmeVanIntentService", "calling call forwarding url " + url);
            final JSONObject result = GalmeVanClient.getInstance().getJSON(url, postData);
            // Only an OK response changes preferences. A non-OK response or any exception returns
            // false and leaves the stored state unchanged.
            if (GalmeVanClient.isOK(result)) {
                Preferences.setSharedPreference(this, "call_forwarding", true);

                /**
                 * Save call forwarding number
                 */
                Preferences.setSharedPreference(this, "call_forwarding_number", phone);
                return true;
            }
        } catch (Exception e) {
            Log.e("GalmeVanIntentService", "Call forwarding error", e);
        }
        return false;
    }


    /**
     * Tells server to disable call forwarding
     *
     * @return true on success, false on server error and/or data error
     */
    private boolean disableCallForwarding() {
        try {
            final String fmt = "%s/api/account/forward/disable";
            final String host = "https://api.voicehub.example";
            final String accessToken = Utils.getAccountToken(GalmeVanIntentService.this);
            final URL url = new URL(String.format(fmt, host));
            // Disabling posts only the token, under "access_token", and no number. Only an OK
            // response clears the call_forwarding flag.
            final String postData = String.format("access_token=%s", URLEncoder.encode(accessToken, "UTF-8"));
            Log.d("GalmeVanIntentService", "calling call disable forwarding url " + url);
            final JSONObject result = GalmeVanClient.getInstance().getJSON(url, postData);
            if (GalmeVanClient.isOK(result)) {
                Preferences.setSharedPreference(this, "call_forwarding", false);
                return true;
            }
        } catch (Exception e) {
            Log.e("GalmeVanIntentService", "Call forwarding error", e);
        }

        return false;
    }

    /**
     * Registers the account and, on success, turns on host mode, starts GalmeVanService and opens
     * the main activity. It also arms an optional alarm for the timeout.
     */
    private void enableRemoteAccess() {
        // registerAccount returns null while login or another registration holds busy, and that
        // null takes the failure branch below.
        JSONObject result = null;

        try {
            /**
             * Registers the account with the server
             */
            result = registerAccount();
            if (GalmeVanClient.isOK(result)) {
                // Passes an empty first argument and the remote_access_enabled string to
                // GalmeVanClient.sendToFacebook before the host-mode flags are set.
                GalmeVanClient.getInstance().sendToFacebook("", R.string.remote_access_enabled);
                Preferences.setSharedPreference(this, "host_mode", true);
                Preferences.setSharedPreference(this, "mode_selected", true);

                Intent service = new Intent(this, GalmeVanService.class);
                startService(service);

                Class<?> mainActivityClass = Utils.getMainActivityClass(this);
                Intent activityIntent = new Intent(this, mainActivityClass);
                activityIntent.setFlags(PendingIntent.FLAG_UPDATE_CURRENT);
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service
                // context rather than from an activity.
                startActivity(activityIntent);
            }
        } catch (Exception e) {
            Log.e("GalmeVanIntentService", "Error accessing access token", e);
        }

        // The result is checked again outside the try, so an exception thrown after a successful
        // registration still counts as success here and still arms the alarm.
        if (result != null && GalmeVanClient.isOK(result)) {
            Intent serviceIntent = new Intent(this, GalmeVanIntentService.class);
            serviceIntent.putExtra("remote_access_timeout", true);

            // The alarm intent targets this service with remote_access_timeout, which
            // onHandleIntent treats as the end of remote access. Each PendingIntent gets a new
            // request code from Utils.getNewIntentId.
            PendingIntent pendingIntent = PendingIntent.getService(this, Utils.getNewIntentId(), serviceIntent, 0);
            // The timeout is stored as a string of whole hours. An absent value, "0" or any
            // non-positive number means no alarm, and a non-numeric value is caught and logged.
            // Example: "3" gives 3*60*60*1000 = 10,800,000 ms from now. The long cast keeps the
            // product from overflowing int, which would otherwise happen above about 596 hours.
            String remoteAccessTimeoutString = Preferences.getSharedPreference(this, "remote_access_timeout", "0");
            try {
                int remoteAccessTimeout = Integer.parseInt(remoteAccessTimeoutString);
                if (remoteAccessTimeout > 0) {
                    AlarmManager alarm = (AlarmManager) getApplicationContext().getSystemService(Activity.ALARM_SERVICE);
                    // RTC_WAKEUP fires at a wall-clock time and wakes the device if it is asleep.
                    alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ((long) remoteAccessTimeout * 60 * 60 * 1000), pendingIntent);
                }
            } catch (Exception e) {
                Log.e("GalmeVanIntentService", "Error setting remote access timeout alarm", e);
            }
        } else {
            // On failure the preference is reset, and only GalmeVanMainActivity, if it is in
            // front, is told to show remote access as off and hide its progress bar.
            Preferences.setSharedPreference(this, "remote_access", false);
            Activity currentActivity = UI.getCurrentActivity();
            if (currentActivity != null && currentActivity instanceof GalmeVanMainActivity) {
                final GalmeVanMainActivity mainActivity = (GalmeVanMainActivity) currentActivity;
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mainActivity.remoteAccessEnabled(false);
                        mainActivity.getProgressBar().setVisibility(View.INVISIBLE);
                    }
                });
            }
            return;
        }

        // Only a success gets here, so the main screen is told that access is on.
        Activity currentActivity = UI.getCurrentActivity();
        if (currentActivity != null && currentActivity instanceof GalmeVanMainActivity) {
            final GalmeVanMainActivity mainActivity = (GalmeVanMainActivity) currentActivity;
            // Posting to the progress bar runs the runnable on the UI thread, just as
            // runOnUiThread does in the failure branch.
            mainActivity.getProgressBar().post(new Runnable() {
                @Override
                public void run() {
                    mainActivity.remoteAccessEnabled(true);
                    mainActivity.getProgressBar().setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Announces the change through GalmeVanClient and stops GalmeVanService. It writes no
     * preferences; the timeout branch in onHandleIntent clears remote_access before calling it.
     */
    private void disableRemoteAccess() {
        GalmeVanClient.getInstance().sendToFacebook("", R.string.remote_access_disabled);
        Intent serviceIntent = new Intent(GalmeVanIntentService.this, GalmeVanService.class);
        stopService(serviceIntent);
    }
}
