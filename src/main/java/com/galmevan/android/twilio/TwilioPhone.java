/*
 * Runs a single shared voice phone on the Twilio Voice SDK: it fetches an access token from the
 * backend, registers it with Twilio against the FCM push token, places outgoing calls to phone
 * numbers or client handles, and turns incoming call invites into call screens. Calls and invites
 * are kept in static maps keyed by call sid, plus a bounded history of recent calls; adding the
 * first call switches audio to communication mode and Bluetooth SCO, and removing the last one
 * restores it. Token fetching runs on background threads and is rescheduled through JobScheduler
 * around the token's expiry. Registrations are serialized by an atomic flag, and a queue of token
 * pairs is drained from the registration callbacks. Handle and number lookups try in-memory
 * caches, then the local database, then background backend tasks, and most read paths call
 * checkCalls first to prune disconnected calls.
 */
package com.galmevan.android.twilio;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.DeadObjectException;
import android.provider.CallLog;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.twilio.voice.Call;
import com.twilio.voice.CallException;
import com.twilio.voice.CallInvite;
import com.twilio.voice.CancelledCallInvite;
import com.twilio.voice.ConnectOptions;
import com.twilio.voice.LogLevel;
import com.twilio.voice.LogModule;
import com.twilio.voice.MessageListener;
import com.twilio.voice.RegistrationException;
import com.twilio.voice.RegistrationListener;
import com.twilio.voice.UnregistrationListener;
import com.twilio.voice.Voice;
import com.galmevan.android.R;
import com.galmevan.android.GalmeVanApplication;
import com.galmevan.android.GalmeVanClient;
import com.galmevan.android.GalmeVanService;
import com.galmevan.android.data.CallLogItem;
import com.galmevan.android.data.ConversationItem;
import com.galmevan.android.phone.call.CallLogManagerFactory;
import com.galmevan.android.utils.BluetoothHeadsetUtils;
import com.galmevan.android.utils.Events;
import com.galmevan.android.utils.InviteUserTask;
import com.galmevan.android.utils.Preferences;
import com.galmevan.android.utils.RunnableTask;
import com.galmevan.android.utils.UI;
import com.galmevan.android.utils.Utils;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public class TwilioPhone implements MessageListener {

    private static final String TAG = "TwilioPhone";

    /**
     * Shared instance; getInstance replaces it, after unregistering the old one, when the caller's
     * application context differs from the stored one.
     */
    private static TwilioPhone INSTANCE;

    /**
     * Active calls and pending invites keyed by call sid. It is static, so it outlives a replaced
     * instance, and its going from empty to non-empty or back drives onCallStarted and
     * onCallFinished.
     */
    private static final Map<String, CallDetails> currentCalls = new ArrayMap<>();
    /**
     * Insertion-ordered history of at most ten call records; getCallDetails searches here, so a
     * record stays findable after it leaves currentCalls until it is evicted.
     */
    private static final LinkedHashSet<CallDetails> lastCalls = new LinkedHashSet<>();
    /**
     * Cache of client handle to phone number, filled by incoming-call lookups and read by
     * getNumberFromHandle.
     */
    private static final Map<String, String> cachedHandles = new ArrayMap<>();
    /**
     * Cache of phone number to client handle for outgoing app-to-app calls, filled from the
     * database or the backend handle lookup.
     */
    private static final Map<String, String> twilioHandles = new ArrayMap<>();

    /**
     * Recreated on each onCallStarted and stopped in onCallFinished, so it only watches headsets
     * while calls are tracked.
     */
    private BluetoothHelper bluetoothHelper;

    /**
     * Fallback for getCurrentCall when no tracked record holds a Call, such as a call that had no
     * sid when it was tracked; being weak, it can read null once nothing else holds the call.
     */
    private WeakReference<Call> currentCallWeakReference;
    /**
     * Backend token response: its "token" field is the access token passed to Twilio and "expires"
     * is a millisecond timestamp compared with System.currentTimeMillis. It is null until
     * createToken succeeds and again after reset.
     */
    private JSONObject token;
    /**
     * The access token and FCM token last confirmed by onRegistered; register skips a new
     * registration when both still match and the phone is initialized.
     */
    private String currentTwilioAccessToken;
    private String currentFcmToken;
    /**
     * Backoff state for createToken: time of the last attempt and the number of attempts since the
     * last success.
     */
    private long lastTwilioCheck = 0L;
    private int tokenRetry = 0;

    /**
     * Set true only by a successful registration callback and cleared by reset and the
     * unregistration callbacks; isDeviceOnline and isInitialized both return it.
     */
    private boolean initialized = false;

    private final AtomicReference<Context> contextReference = new AtomicReference<>();

    private Events events;
    private RegistrationListener registrationListener = new TwilioRegistrationListener();
    private AudioManager audioManager;
    /**
     * True while a Voice.register call awaits its callback; the registration listener clears it.
     */
    private AtomicBoolean pendingRegistration = new AtomicBoolean(false);

    /**
     * Token pairs requested while a registration was in flight, replayed one at a time by
     * checkPendingRegistrations.
     */
    private List<PendingTwilioRegistration> pendingTwilioRegistrations = new ArrayList<>();
    /**
     * Audio state taken in onCallStarted; the speaker flag is put back in onCallFinished.
     */
    private int savedAudioMode;
    private boolean savedSpeaker;

    private TwilioPhone(Context context) {
        // Only the application context is kept, so the long-lived instance does not hold an
        // Activity.
        contextReference.set(context.getApplicationContext());
        this.events = new Events(context);
        this.audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }


    /**
     * Drops the oldest entry before adding once the history holds ten. For example, with ten
     * records the iterator's first element, the earliest inserted, is removed and the new one
     * added, leaving ten; a null record is ignored.
     */
    private synchronized void addToLastCalls(CallDetails callDetails) {
        if (callDetails == null) {
            return;
        }
        final int maxSize = 10;
        if (lastCalls.size() >= maxSize) {
            Iterator itr = lastCalls.iterator();
            itr.next();
            itr.remove();
        }
        lastCalls.add(callDetails);
    }

    /**
     * Called from both registration callbacks after the in-flight flag has been cleared, so the
     * doRegister call made here starts a registration rather than queueing again.
     */
    private void checkPendingRegistrations() {
        if (pendingTwilioRegistrations.isEmpty()) {
            return;
        }
        // Entries already matching the registered tokens are dropped; the first differing entry is
        // removed and registered, and the rest stay queued for the next registration callback.
        Iterator<PendingTwilioRegistration> iterator = pendingTwilioRegistrations.iterator();
        while (iterator.hasNext()) {
            PendingTwilioRegistration registration = iterator.next();
            // Each entry leaves the queue before it is tested, so both skipped duplicates and the
            // entry being registered are gone afterwards.
            iterator.remove();
            if (TextUtils.equals(currentFcmToken, registration.fcmToken) && TextUtils.equals(currentTwilioAccessToken, registration.accessToken)) {
                continue;
            }
            doRegister(registration.accessToken, registration.fcmToken);
            return;
        }
    }

    /**
     * Fetches a backend token synchronously, so it must run off the main thread, as
     * CreateTokenTask does. It gives up early without an account, network, when the app is paused,
     * in Wi-Fi-only mode without Wi-Fi, or during the backoff wait; any exception is rethrown as
     * IllegalStateException for the caller to catch.
     */
    private synchronized void createToken() {

        Context context = getContext();
        try {
            Log.i(TAG, "Getting twilio token");

            if (!Utils.hasAccount(context)) {
                return;
            }

            if (!Utils.isNetworkAvailable(context)) {
                return;
            }

            if (Utils.isPaused(context)) {
                Log.w(TAG, "Unable to create token, app is paused");
                return;
            }

            // In Wi-Fi-only mode without Wi-Fi no token is fetched, and a registered phone is
            // unregistered so it stops receiving calls.
            if (Preferences.getBooleanSharedPreference(context, "wifi_only", false) && !Utils.isWifiConnected(context)) {
                if (isDeviceOnline()) {
                    disconnect();
                }
                return;
            }

            String accountToken = Utils.getAccountToken(context);
            if (accountToken == null) {
                return;
            }

            long now = System.currentTimeMillis();
            // After n failed attempts the next one waits min(n, 5) times 30 seconds from the last.
            // For example, with tokenRetry 2 the wait is 60000 ms, and with tokenRetry 7 it is
            // capped at 150000 ms; the first attempt, with tokenRetry 0, never waits.
            if (tokenRetry > 0 && now - lastTwilioCheck < Math.min(tokenRetry, 5) * 30000) {
                Log.i(TAG, "Waiting for token time - " + (now - lastTwilioCheck));
                return;
            }
            // The attempt is recorded before the request, so a failure or an exception leaves the
            // counter raised for the next backoff.
            lastTwilioCheck = now;
            tokenRetry++;
            JSONObject tokenResponse = GalmeVanClient.getInstance().retrieveTwilioToken(43200);
            if (GalmeVanClient.isOK(tokenResponse)) {
                // A successful response clears the backoff so the next refresh is not delayed.
                tokenRetry = 0;
                lastTwilioCheck = 0L;
                token = tokenResponse;
                return;
            }
            // A failed response goes to the client's generic response handler and leaves token
            // unchanged.
            GalmeVanClient.getInstance().handleResponse(tokenResponse);
        } catch (Exception e) {
            throw new IllegalStateException("Invalid session", e);
        } finally {
            // The finally block runs on every path, early returns included, so a check job is
            // always rescheduled on API 23 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                scheduleTokenJob();
            }
        }
    }

    private void doRegister(String twilioToken, String gcmToken) {
        // getAndSet makes only one registration run at a time; while one is in flight, later
        // requests are queued and replayed from checkPendingRegistrations when it ends.
        boolean pending = pendingRegistration.getAndSet(true);
        if (pending) {
            PendingTwilioRegistration r = new PendingTwilioRegistration();
            r.accessToken = twilioToken;
            r.fcmToken = gcmToken;
            // contains relies on PendingTwilioRegistration.equals, which matches only when both
            // tokens are non-empty, so a pair with an empty token is queued again on every
            // request.
            if (!pendingTwilioRegistrations.contains(r)) {
                pendingTwilioRegistrations.add(r);
            }
            return;
        }
        Log.d(TAG, "registering twilio");
        // The result arrives on TwilioRegistrationListener, which clears the in-flight flag and
        // drains the queue.
        Voice.register(twilioToken, Voice.RegistrationChannel.FCM, gcmToken, registrationListener);
    }

    /**
     * Turns a SIP address into a plus-prefixed number by dropping angle brackets and taking the
     * text between the first ':' and the first '@'. For example "<sip:15551234567@host>" gives
     * "15551234567" and then "+15551234567". An address without '@' makes substring throw before
     * assignment and returns null; an empty user part returns an empty string, because it is
     * assigned before charAt throws.
     */
    private String extractSipNumber(String address) {
        if (address == null) {
            return null;
        }
        String sipNumber = null;
        try {
            String stripped = address.replace("<", "");
            stripped = stripped.replace(">", "");
            sipNumber = stripped.substring(stripped.indexOf(":") + 1, stripped.indexOf("@"));
            if (sipNumber.charAt(0) != '+') {
                sipNumber = "+" + sipNumber;
            }
        } catch (Exception e) {
            Log.e(TAG, "extractSipNumber: Error parsing sip address " + address, e);
        }
        return sipNumber;
    }

    public static TwilioPhone getInstance(Context context) {
        // Rebuilds the instance when the application context changed, unregistering the old one
        // first; the static call maps and caches carry over.
        if (INSTANCE == null || context.getApplicationContext() != INSTANCE.contextReference.get()) {
            if (INSTANCE != null) {
                INSTANCE.disconnect();
            }
            INSTANCE = new TwilioPhone(context);
        }
        INSTANCE.contextReference.set(context.getApplicationContext());
        return INSTANCE;
    }

    /**
     * Reads currentCalls only, so it returns null once a call has been pruned, even if the record
     * is still in the history.
     */
    public static String getParentCallSid(String callSid) {
        if (Utils.isEmpty(callSid)) {
            return null;
        }
        CallDetails callDetails = currentCalls.get(callSid);
        return callDetails != null ? callDetails.getParentCallSid() : null;
    }

    /**
     * True only in MODE_IN_CALL, which is used by cellular calls; this class sets
     * MODE_IN_COMMUNICATION for its own calls, so those do not count here.
     */
    private boolean isCallActive(Context context) {
        AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        return audioManager != null && audioManager.getMode() == AudioManager.MODE_IN_CALL;
    }

    private boolean isCapabilityTokenValid() {
        if (token == null) {
            return false;
        }
        // optLong gives 0 for a missing field, so a response without "expires" counts as expired.
        long expires = token.optLong("expires");
        if (expires - System.currentTimeMillis() > 0) {
            Log.d(TAG, "Token expires @ " + new Date(expires));
            return true;
        }
        Log.w(TAG, "Token expired @ " + new Date(expires));
        return false;

    }

    /**
     * Scans up to 100 system call-log entries from the last 20 seconds and reports whether the
     * same address appears as a rejected call; a null address or an empty log gives false.
     */
    private boolean isRejectedCall(String address) {
        Context context = getContext();
        List<ConversationItem> calls = CallLogManagerFactory.getCallLogManager()
                .loadCallLog(context, "date > " + (System.currentTimeMillis() - 20000), null, false, 100);
        if (calls != null && calls.size() > 0 && address != null)
            for (CallLogItem item : (List<CallLogItem>) (List) calls) {
                if (address.equals(item.getAddress()) && item.getCallType() == CallLog.Calls.REJECTED_TYPE) {
                    return true;
                }
            }
        return false;
    }

    public static void removeHandle(String handle) {
        cachedHandles.clear(); // all handles, not only the given one
        // Removing through the values view deletes every number entry that maps to this handle
        // from the map itself.
        twilioHandles.values().removeAll(java.util.Collections.singleton(handle));
    }

    /**
     * Marks the phone offline and drops the token and queued registrations; the last registered
     * token pair and the in-flight flag are kept.
     */
    private void reset() {
        initialized = false;
        token = null;
        pendingTwilioRegistrations.clear();

    }

    /**
     * Schedules TwilioJobService, job id 0, to run when the token expires, or 60 seconds from now
     * when there is no token or it has already expired; any error is logged and swallowed. For
     * example, a token expiring in ten minutes gives a minimum latency of 600000 ms and a deadline
     * of 603000 ms.
     */
    private void scheduleTokenJob() {
        try {
            Context context = getContext();
            ComponentName componentName = new ComponentName(context, TwilioJobService.class);
            // A fixed job id means JobScheduler replaces any earlier job with the same id, so
            // repeated calls keep a single pending check.
            JobInfo.Builder builder = new JobInfo.Builder(0, componentName);

            long tokenExpiration = token == null ? 0 : token.optLong("expires");
            long current = System.currentTimeMillis();

            long timeFromNow = tokenExpiration - current;
            if (timeFromNow <= 0) {
                timeFromNow = 60 * 1000;
            }
            builder.setMinimumLatency(timeFromNow);
            builder.setOverrideDeadline(timeFromNow + 3000);

            //noinspection WrongConstant
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

            // getSystemService with a class argument needs API 23, which matches the version
            // checks made by every caller here.
            JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
            if (jobScheduler != null) {
                jobScheduler.schedule(builder.build());
            }


        } catch (Exception e) {
            events.logError("Token Job Scheduler", e);
            Log.w(TAG, "scheduleTokenJob: error scheduling job to check expired token", e);
        }
    }

    /**
     * Records the focus state in the "audio_focus" preference and then requests transient focus on
     * the voice-call stream or abandons it; both use a null listener, so the abandon matches the
     * request. Errors are logged, not thrown.
     */
    private void setAudioFocus(boolean setFocus) {
        try {
            if (audioManager != null) {
                Preferences.setSharedPreference(getContext(), "audio_focus", setFocus);
                if (setFocus) {
                    audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                } else {
                    audioManager.abandonAudioFocus(null);
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "setAudioFocus", e);
            events.logError("Twilio Set Focus", e);
        }
    }

    /**
     * Offers a regular phone call to an address that has no app account. Accepting dials it and
     * stores the checkbox in "auto_call", which later lets the lookup tasks dial directly without
     * this dialog; the invite button is added only for mobile numbers.
     */
    private static void showCallDialog(final Context context, final Activity activity, final String address) {
        if (activity == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(R.layout.call_alert, null);
        final CheckBox checkbox = (CheckBox) dialogView.findViewById(R.id.checkBox);
        TextView textView = (TextView) dialogView.findViewById(R.id.textNumber);
        textView.setText(address);

        AlertDialog.Builder listDialogBuilder = new AlertDialog.Builder(activity)
                .setView(dialogView)
                .setPositiveButton(R.string.call_number, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            Utils.callNumber(context, address);
                            Preferences.setSharedPreference(context, "auto_call", checkbox.isChecked());
                        } catch (Exception e) {
                            Log.e(TAG, "call number error", e);
                        }

                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

        if (Utils.isMobileNumber(address)) {
            listDialogBuilder.setNeutralButton(R.string.invite, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    InviteUserTask task = new InviteUserTask(address, activity, null);
                    Utils.startAsyncTask(activity, task);
                }
            });
        }
        listDialogBuilder.show();
    }

    /**
     * Asks the app's service to refresh its notification through an alarm 100 ms later; if the
     * failure comes from a DeadObjectException, the phone is unregistered.
     */
    private void updateNotification() {
        try {
            Context context = getContext();
            Intent intent = new Intent(context, GalmeVanService.class);
            intent.putExtra("notification", true);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Each kind of service alarm has its own request code, as extras do not count toward
            // intent matching and one would replace another.
            PendingIntent pendingIntent = PendingIntent.getService(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 100, pendingIntent);
        } catch (Throwable e) {
            events.logError("Twilio Service Error", e);
            if (e.getCause() instanceof DeadObjectException) {
                disconnect();
            }
        }
    }

    /**
     * Tracks a live call by sid and returns its record, or null when the call or its sid is null.
     * A record that already exists, such as one made from an accepted invite, has its invite
     * cleared and the call attached; a new record also enters the history. The first tracked call
     * starts the call audio setup.
     */
    public CallDetails addCall(Call call) {
        if (call == null) {
            return null;
        }
        if (call.getSid() == null) {
            return null;
        }
        if (currentCalls.isEmpty()) {
            onCallStarted();
        }
        Log.w(TAG, "#twilio_call added call: " + call.getSid());
        CallDetails details = currentCalls.get(call.getSid());
        if (details == null) {
            details = new CallDetails(call);
            addToLastCalls(details);
        } else {
            details.setCallInvite(null);
            details.setCall(call);
        }
        currentCalls.put(call.getSid(), details);
        // The call also becomes the weakly held current call, so getCurrentCall finds it even if
        // its record is pruned.
        setCurrentCall(call);
        return details;
    }

    /**
     * Tracks an incoming invite under its call sid, always with a fresh record marked incoming
     * that replaces any earlier record for that sid; the first tracked entry starts the call audio
     * setup.
     */
    public CallDetails addCallInvite(CallInvite callInvite) {
        if (callInvite == null) {
            return null;
        }
        if (currentCalls.isEmpty()) {
            onCallStarted();
        }
        Log.w(TAG, "#twilio_call added call invite: " + callInvite.getCallSid());
        CallDetails details = new CallDetails(callInvite);
        addToLastCalls(details);
        details.setOutgoing(false);
        currentCalls.put(callInvite.getCallSid(), details);
        return details;
    }

    /**
     * Starts a call to a regular phone number and returns true only when StartCallTask was
     * launched; the call itself is placed later in its onPostExecute. It returns false without a
     * microphone permission, which opens the main activity to request it, or in Wi-Fi-only mode
     * without Wi-Fi. It also returns false with no valid token, which starts a background token
     * fetch that the caller must wait for and retry, and when the phone is not registered.
     */
    public synchronized boolean call(String address) {
        Context context = getContext();

        if (address == null || address.isEmpty()) {
            return false;
        }

        if (!Utils.hasPermissionGranted(context, Manifest.permission.RECORD_AUDIO)) {
            Intent intent = new Intent(context, Utils.getMainActivityClass(context));
            intent.putExtra("record_audio_permission", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return false;
        }

        if (Preferences.getBooleanSharedPreference(context, "wifi_only", false) && !Utils.isWifiConnected(context)) {
            UI.showLongToast(context, R.string.wifi_not_enabled);
            return false;
        }

        if (token == null || needsNewToken()) {
            if (context != null) {
                Utils.startThread(new CreateTokenTask(this, context));
            }
            return false;
        }

        Log.i(TAG, "Calling " + address);

        Map<String, String> connectParams = new ArrayMap<>();
        connectParams.put("number", address);
        // A random call_id is sent with every call, so each attempt carries its own id.
        connectParams.put("call_id", UUID.randomUUID().toString());

        if (!isDeviceOnline()) {
            return false;
        }

        Utils.playStart(context.getApplicationContext());

        Utils.startAsyncTask(context, new StartCallTask(this, connectParams, address));
        return true;
    }

    /**
     * Prunes tracked records: a disconnected call is detached, then any record with neither a call
     * nor an invite is removed. If that empties the map, the call audio setup is undone.
     */
    public synchronized void checkCalls() {
        if (currentCalls.isEmpty()) {
            return;
        }
        for (String sid : currentCalls.keySet()) {
            CallDetails callDetails = currentCalls.get(sid);
            if (callDetails == null) {
                continue;
            }
            Call call = callDetails.getCall();
            // Disconnected calls are dropped; a record is removed once it has neither a call nor
            // a pending invite.
            if (call != null && call.getState() == Call.State.DISCONNECTED) {
                callDetails.setCall(null);
            }
            if (callDetails.getCall() == null && callDetails.getCallInvite() == null) {
                Log.w(TAG, "#twilio_call check removed call: " + sid);
                currentCalls.remove(sid);
            }
        }
        if (currentCalls.isEmpty()) {
            onCallFinished();
        }
    }

    /**
     * Periodic entry point: an uninitialized phone goes through init, which requests registration,
     * and a registered one only refreshes its token when needsNewToken says so.
     */
    public synchronized void checkToken(Context context) {
        Log.v(TAG, "Checking twilio token");
        if (!initialized) {
            init(context);
        } else if (needsNewToken()) {
            Utils.startThread(new CreateTokenTask(this, context));
        }
    }

    /**
     * Resolves a phone number to a client handle before an app-to-app call. It tries the in-memory
     * cache, then the database, which fills the cache, and then TwilioHandleTask, which calls
     * connect(handle, number) itself on success. Errors show a connection-failure toast.
     */
    public void connect(String number) {
        Context context = getContext();
        try {
            String handle = twilioHandles.get(number);
            if (handle == null) {
                handle = GalmeVanApplication.getInstance(context).getSqlLiteOpenHelper().getHandleByNumber(number);
                if (handle == null) {
                    TwilioHandleTask task = new TwilioHandleTask(this, number);
                    Utils.startAsyncTask(context, task);
                } else {
                    twilioHandles.put(number, handle);
                    connect(handle, number);
                }
            } else {
                connect(handle, number);
            }
        } catch (Exception e) {
            Log.e(TAG, "Yelo call error", e);
            UI.showShortToast(context, R.string.unable_to_connect);
        }
    }

    /**
     * Stops tracking the call by its sid; removing the last entry undoes the call audio setup.
     */
    public void deleteCall(Call call) {
        if (call != null && !currentCalls.isEmpty()) {
            Log.w(TAG, "#twilio_call removed call: " + call.getSid());
            currentCalls.remove(call.getSid());
            if (currentCalls.isEmpty()) {
                onCallFinished();
            }
        }
    }

    /**
     * Unregisters using the current access token and the registration id stored in preferences;
     * disconnect(token, id) does nothing when either is missing.
     */
    public void disconnect() {
        Context context = getContext();
        disconnect(getCapabilityToken(), Preferences.getSharedPreference(context, "registration_id"));
    }

    public Call getActiveCall() {
        return getCurrentCall();
    }

    /**
     * Searches the history rather than currentCalls, so a finished call among the last ten is
     * still found; checkCalls runs first to prune disconnected calls.
     */
    public CallDetails getCallDetails(String sid) {
        checkCalls();
        if (Utils.isEmpty(sid)) {
            return null;
        }
        for (CallDetails details : lastCalls) {
            if (sid.equals(details.getCallSid())) {
                return details;
            }
        }
        return null;
    }

    /**
     * Returns the earliest-inserted history record for the contact, since the history iterates in
     * insertion order.
     */
    public CallDetails getCallDetailsByContact(String contact) {
        checkCalls();
        if (Utils.isEmpty(contact)) {
            return null;
        }
        for (CallDetails details : lastCalls) {
            if (contact.equals(details.getContact())) {
                return details;
            }
        }
        return null;
    }

    public String getCapabilityToken() {
        return token != null ? token.optString("token", null) : null;
    }

    public Context getContext() {
        return contextReference.get();
    }

    /**
     * Returns the first tracked record that holds a Call, after pruning; when there is none it
     * falls back to the weak reference, which may hold a call that was never tracked because it
     * had no sid.
     */
    public Call getCurrentCall() {
        checkCalls();
        if (!currentCalls.isEmpty()) {
            for (CallDetails details : currentCalls.values()) {
                Call call = details.getCall();
                if (call != null) {
                    return call;
                }
            }
        }
        return currentCallWeakReference == null ? null : currentCallWeakReference.get();
    }

    public CallInvite getCurrentInvite() {
        checkCalls();
        if (!currentCalls.isEmpty()) {
            for (CallDetails details : currentCalls.values()) {
                CallInvite invite = details.getCallInvite();
                if (invite != null) {
                    return invite;
                }
            }
        }
        return null;
    }

    /**
     * Looks only in the in-memory cache, stripping a "client:" prefix first; for example
     * "client:alice" is looked up as "alice". An unknown handle gives null.
     */
    public String getNumberFromHandle(String handle) {
        if (handle.startsWith("client:")) {
            return cachedHandles.get(handle.substring(7));
        }
        return cachedHandles.get(handle);
    }

    public void handleDisconnect(String sid) {
        handleDisconnect(sid, null);
    }

    /**
     * Runs on a background task because it makes a blocking backend request for the call's status.
     * An invite is only tracked and shown when the backend reports it "queued"; the result also
     * supplies its rate and parent call sid. If the backend request fails, the invite goes ahead
     * with rate -1 and no parent.
     */
    public void handleIncomingCall(CallInvite callInvite) {
        checkCalls();

        final Context context = getContext();
        if (Preferences.getBooleanSharedPreference(context, "wifi_only", false) && !Utils.isWifiConnected(context)) {
            events.logEvent("Wifi Not Connected");
            Log.i(TAG, "Wifi Not Connected");
            return;
        }

        int rate = -1;
        String parentCallSid = null;
        JSONObject twilioCall = GalmeVanClient.getInstance().getTwilioCall(callInvite.getCallSid());
        if (GalmeVanClient.isOK(twilioCall)) {
            Log.i(TAG, "handleIncomingCall: checking call status:\n" + twilioCall.toString());
            JSONObject call = twilioCall.optJSONObject("call");
            String status = call == null ? null : call.optString("status");
            if (call != null) {
                rate = call.optInt("rate", -1);
            }
            // A response without a call object gives a null status, which also drops the invite
            // here.
            if (!"queued".equalsIgnoreCase(status)) {
                return;
            } else {
                parentCallSid = call == null ? null : call.optString("parentCallSid");
            }
        }

        CallDetails details = addCallInvite(callInvite);
        if (!Utils.isEmpty(parentCallSid)) {
            details.setParentCallSid(parentCallSid);
        }
        details.setRate(rate);
        String callerId = callInvite.getFrom();

        // A caller id starting with '%' is URL-decoded as UTF-8; for example "%2B15551234567"
        // becomes "+15551234567". A decoding failure keeps the raw value.
        if (callerId != null && callerId.charAt(0) == '%') {
            try {
                callerId = URLDecoder.decode(callerId, "UTF-8");
            } catch (Exception e) {
                Log.wtf(TAG, e);
            }
        }

        final String unknown = context.getString(R.string.unknown);
        String address = callerId;
        String handle;
        boolean internal = false;
        Log.i(TAG, "handle incoming: " + address);
        // Three caller-id shapes are handled: a plus-prefixed number, a SIP address and an
        // identity such as "client:alice", which marks the call internal and resolves the handle
        // to a number. A null caller id shows as unknown.
        if (address != null && address.length() > 0 && address.charAt(0) == '+') {
            details.setContact(address);
        } else if (address != null && address.contains("sip")) {
            address = extractSipNumber(address);
            details.setContact(address);
        } else if (address != null) {
            // For example "client:alice" splits into handle "alice"; an identity without ':'
            // leaves the handle null.
            final String[] callStrings = address.split(":");
            if (callStrings.length > 1) {
                internal = true;
                handle = callStrings[1];
            } else {
                handle = null;
            }
            // set once the number lookup itself has finished
            boolean lookedUp = false;
            try {
                address = cachedHandles.get(handle);
                if (address == null) {
                    address = GalmeVanApplication.getInstance(context).getSqlLiteOpenHelper().getNumberByHandle(handle);
                    lookedUp = true;
                    if (address == null || address.isEmpty()) {
                        // When neither cache nor database knows the handle, TwilioNumberTask
                        // resolves it and opens the incoming screen itself, so the active-call and
                        // rejected-call checks below are skipped for this invite.
                        TwilioNumberTask task = new TwilioNumberTask(this, callInvite, handle, parentCallSid);
                        Utils.startAsyncTask(context, task);
                        return;
                    }
                    cachedHandles.put(handle, address);
                    details.setContact(address);
                } else {
                    lookedUp = true;
                    details.setContact(address);
                }
            } catch (Exception e) {
                // A failure before the database lookup returns replaces the address with unknown;
                // a later failure keeps the address already found.
                if (!lookedUp) {
                    address = unknown;
                }
                Log.e(TAG, "Error fetching number from handle: " + handle, e);
            }
        } else {
            address = unknown;
        }

        Log.i(TAG, "Device received incoming connection from: " + callInvite.getCallSid());

        // While a cellular call is active the invite is neither rejected nor shown.
        if (isCallActive(context)) {
            events.logEvent("Ignore Active Call");
            return;
        }

        // On by default: an invite from an address that was rejected in the last 20 seconds is
        // rejected again and dropped from tracking.
        if (Preferences.getBooleanSharedPreference(context, "ignore_rejected", true)) {
            try {
                if (isRejectedCall(address)) {
                    events.logEvent("Last call rejected");
                    Log.i(TAG, "Ignoring call, probably rejected");
                    callInvite.reject(context);
                    deleteCall(callInvite.getCallSid());
                    return;
                }
            } catch (Exception e) {
                Log.w(TAG, "Error checking last messages", e);
            }
        }

        events.logEvent("Incoming Call", "internal", internal);

        // Without an open call screen, or when that screen has the parent call on hold, a separate
        // incoming-call activity is started; otherwise the open call screen shows the invite
        // itself.
        TwilioCallActivity activity = TwilioCallActivity.current.get();
        if (activity == null || activity.isOnHold(parentCallSid)) {
            final Context appContext = context.getApplicationContext();
            final Intent i = new Intent(appContext, TwilioIncomingCallActivity.class);
            i.putExtra("contact", address);
            i.putExtra("internal", internal);
            i.putExtra("invite", callInvite);
            i.putExtra("parent", parentCallSid);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(i);
        } else {
            activity.showIncomingCall(callInvite, address);
        }
    }

    public boolean hasActiveCalls() {
        checkCalls();
        return !currentCalls.isEmpty();
    }

    /**
     * Sets up the phone once per session. It does nothing when the app is paused, the microphone
     * permission is missing or the phone is already registered, and requests registration only
     * when an account token exists. Because initialized is set only by the registration callback,
     * repeated calls before that callback each request registration again; on an emulator, verbose
     * SDK logging is turned on first.
     */
    public synchronized void init(Context context) {
        if (Utils.isEmulator()) {
            Voice.setLogLevel(LogLevel.ALL);
            Voice.setModuleLogLevel(LogModule.CORE, LogLevel.ALL);
        }

        if (context == null) {
            Log.e(TAG, "init: Invalid context!!!");
            return;
        }

        if (Utils.isPaused(context)) {
            Log.w(TAG, "Unable to init, app is paused");
            return;
        }

        if (!Utils.hasPermissionGranted(context, Manifest.permission.RECORD_AUDIO)) {
            Log.e(TAG, "init: no permission to record audio");
            return;
        }

        if (initialized) {
            Log.w(TAG, "init: already initialized");
            return;
        }
        // The stored context is refreshed before registering, as register and requestRegistration
        // read it.
        contextReference.set(context.getApplicationContext());

        String userToken = Utils.getAccountToken(context);

        if (!Utils.isEmpty(userToken)) {
            requestRegistration();
        }
    }

    public boolean isDeviceOnline() {
        return initialized;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * True when the token is missing or expired, so callers should fetch a new one. In Wi-Fi-only
     * mode without Wi-Fi it returns false so no fetch starts, and a registered phone is
     * unregistered as a side effect.
     */
    public boolean needsNewToken() {
        Context context = getContext();
        if (Preferences.getBooleanSharedPreference(context, "wifi_only", false) && !Utils.isWifiConnected(context)) {
            if (isDeviceOnline()) {
                disconnect();
            }
            return false;
        }
        boolean capabilityTokenValid;
        try {
            capabilityTokenValid = isCapabilityTokenValid();
        } catch (Exception e) {
            capabilityTokenValid = false;
        }
        return !capabilityTokenValid;

    }

    /**
     * Runs when the last tracked call is removed: it stops headset monitoring, restores the
     * speaker state saved at start, returns audio to normal mode, stops Bluetooth SCO and gives up
     * audio focus.
     */
    protected void onCallFinished() {
        if (bluetoothHelper != null) {
            bluetoothHelper.stop();
        }
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(savedSpeaker);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.stopBluetoothSco();
            setAudioFocus(false);
        }
    }

    /**
     * SDK callback for a new invite; the work is handed to a background task because
     * handleIncomingCall makes a blocking backend request.
     */
    @Override
    public void onCallInvite(CallInvite callInvite) {
        IncomingCallTask task = new IncomingCallTask(this, getContext(), callInvite);
        Utils.startAsyncTask(getContext(), task);
    }

    /**
     * Runs only when a call or invite is added to an empty map: it saves the speaker state, forces
     * the earpiece, switches to communication mode with Bluetooth SCO and takes audio focus.
     */
    protected void onCallStarted() {
        bluetoothHelper = new BluetoothHelper(getContext());
        bluetoothHelper.start();

        if (audioManager != null) {
            savedAudioMode = audioManager.getMode();
            savedSpeaker = audioManager.isSpeakerphoneOn();
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.startBluetoothSco();
            setAudioFocus(true);
        }
    }

    /**
     * A cancelled invite goes through handleDisconnect, which removes it unless a connected call
     * is attached to the same sid.
     */
    @Override
    public void onCancelledCallInvite(CancelledCallInvite cancelledCallInvite) {
        handleDisconnect(cancelledCallInvite.getCallSid());
    }

    /**
     * Registers the device for incoming calls once the prerequisites hold, stopping at the first
     * missing one. With no account it does nothing, and with no valid access token it starts a
     * token fetch that re-requests registration. With no FCM token it asks for FCM registration
     * instead, and if the same token pair is already registered it skips.
     */
    public synchronized void register() {
        Context context = getContext();
        String accountToken = Utils.getAccountToken(context);
        if (accountToken == null) {
            return;
        }
        if (needsNewToken()) {
            Utils.startThread(new CreateTokenTask(this, context));
            return;
        }
        String twilioToken = getCapabilityToken();
        if (twilioToken == null) {
            Log.w(TAG, "init: no twilio token");
            return;
        }
        // An empty FCM token means none has been assigned yet; registration waits until one
        // exists.
        String gcmToken = FirebaseInstanceId.getInstance().getToken();
        if (Utils.isEmpty(gcmToken)) {
            Log.w(TAG, "init: no gcm token");
            Utils.registerGCM(context);
            return;
        }

        if (isInitialized() && gcmToken.equals(currentFcmToken) && twilioToken.equals(currentTwilioAccessToken)) {
            Log.i(TAG, "register: tokens are the same, skipping registration");
            return;
        }

        doRegister(twilioToken, gcmToken);
    }

    /**
     * Defers register to the app's service through an alarm 100 ms away, using request code 3 so
     * it does not replace the notification alarm on code 2. If scheduling throws, register runs
     * directly on the calling thread instead.
     */
    public void requestRegistration() {
        Context context = getContext();
        if (context == null) {
            Log.e(TAG, "requestRegistration: invalid context");
            return;
        }
        Log.d(TAG, "Requesting Twilio Registration");
        Log.d(TAG, "Twilio Registration through intent service");
        try {
            Intent intent = new Intent(context, GalmeVanService.class);
            intent.putExtra("register", true);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getService(context, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 100, pendingIntent);
        } catch (Exception e) {
            Log.e(TAG, "requestRegistration: ", e);
            events.logError("Request Registration", e);
            register();
        }
    }

    public void setCurrentCall(Call call) {
        // The old reference is cleared before replacement, so a stale call cannot be reached
        // through it.
        if (currentCallWeakReference != null) {
            currentCallWeakReference.clear();
        }
        currentCallWeakReference = new WeakReference<>(call);
    }

    /**
     * Handles a new FCM token. If it is empty, differs from the registered one, or there is no
     * access token, all registration state is dropped and registration is requested again.
     * Otherwise the current pair is unregistered, and TwilioUpdateTokenListener registers again
     * when that finishes; errors are logged.
     */
    public void updateToken(String gcmToken) {
        events.logEvent("Twilio Update token");
        Log.w(TAG, "Twilio update token");
        String twilioToken = getCapabilityToken();
        try {
            if (Utils.isEmpty(gcmToken) || !gcmToken.equals(currentFcmToken) || Utils.isEmpty(twilioToken)) {
                initialized = false;
                token = null;
                pendingTwilioRegistrations.clear();
                requestRegistration();
            } else {
                pendingTwilioRegistrations.clear();
                Voice.unregister(twilioToken, Voice.RegistrationChannel.FCM, gcmToken, new TwilioUpdateTokenListener());
            }
        } catch (Throwable e) {
            Log.e(TAG, "Twilio updateToken", e);
            events.logError("Twilio updateToken", e);
        }
    }


    /**
     * Finishes a call once the SDK reports it gone: records not found in the history and calls
     * still attached and not yet disconnected are left alone. After the record is removed, the
     * call screen is updated: it ends on the UI thread when it holds no call and is not on hold,
     * and it is ignored when its own call is on hold. When its call is neither connected nor
     * connecting, the screen is restarted with the disconnected flag.
     */
    private void handleDisconnect(String sid, CallInvite invite) {
        if (sid == null) {
            return;
        }
        CallDetails callDetails = getCallDetails(sid);
        if (callDetails == null) {
            return;
        }
        Call call = callDetails.getCall();
        if (call != null && !Call.State.DISCONNECTED.equals(call.getState())) {
            return;
        }

        deleteCall(sid);

        Activity activity = UI.getCurrentActivity();
        if (activity instanceof TwilioCallActivity) {
            final TwilioCallActivity callActivity = (TwilioCallActivity) activity;
            Call callInProgress = callActivity.getCall();
            if (callInProgress == null) {
                if (!callActivity.isOnHold()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callActivity.endCall();
                        }
                    });
                }
            } else {
                if (sid.equals(callInProgress.getSid()) && callActivity.isOnHold()) {
                    Log.w(TAG, "handleDisconnect: received when on hold, ignoring...");
                    return;
                }

                if (!Call.State.CONNECTED.equals(callInProgress.getState()) && !Call.State.CONNECTING.equals(callInProgress.getState())) {
                    // The record is still found here after deleteCall, because deletion only
                    // touches currentCalls and not the history.
                    if (getCallDetails(sid) != null) {
                        Intent intent = new Intent(activity, callActivity.getClass());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("disconnected", true);
                        intent.putExtra("call_id", sid);
                        activity.startActivity(intent);
                    }
                } else {
                    Log.w(TAG, "handleDisconnect: ignoring Twilio CANCELED message");
                }
            }
        }
    }

    /**
     * Background token refresh. It checks needsNewToken again when it runs, so tasks queued after
     * a refresh already succeeded do nothing. reset marks the phone offline before the fetch and
     * registration is requested afterwards; a failure resets again, and a job is scheduled if a
     * token is still needed.
     */
    private static class CreateTokenTask implements Runnable {
        private final TwilioPhone twilioPhone;
        private final AtomicReference<Context> context;

        @Override
        public void run() {
            if (twilioPhone.needsNewToken()) {
                try {
                    twilioPhone.reset();
                    twilioPhone.createToken();
                    twilioPhone.requestRegistration();
                } catch (Exception e) {
                    twilioPhone.reset();
                    Utils.events.logEvent("Token Task Error", e);
                    Log.e(TAG, "CreateTokenTask doInBackground: ", e);
                } finally {
                    if (twilioPhone.needsNewToken() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        twilioPhone.scheduleTokenJob();
                    }
                }
            }

        }

        private CreateTokenTask(TwilioPhone twilioPhone, Context context) {
            this.twilioPhone = twilioPhone;
            this.context = new AtomicReference<>(context);
        }
    }

    /**
     * Places a regular phone call: the credit check runs in the background and the connect runs on
     * the main thread. A credit of zero or less is only logged, and the phone must still be
     * registered when the task finishes.
     */
    private static class StartCallTask extends AsyncTask<Void, Void, Void> {
        private final TwilioPhone twilioPhone;
        private final Map<String, String> parameters;
        private final String number;
        private int credit = 0;

        private StartCallTask(TwilioPhone twilioPhone, Map<String, String> parameters, String number) {
            this.twilioPhone = twilioPhone;
            this.parameters = parameters;
            this.number = number;
        }

        @Override
        protected Void doInBackground(Void... params) {
            credit = GalmeVanClient.getInstance().checkCredit();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (credit <= 0) {
                Log.e(TAG, "User doesn't have enough credits: " + credit);
            }

            if (!twilioPhone.isInitialized()) {
                Log.w(TAG, "Failed to create new connection, device is null");
                return;
            }
            Call currentCall = twilioPhone.getCurrentCall();
            // Any current call is hung up first, so at most one call is live through this path.
            if (currentCall != null) {
                currentCall.disconnect();
            }

            final Context context = twilioPhone.getContext();

            try {
                ConnectOptions.Builder builder = new ConnectOptions.Builder(twilioPhone.getCapabilityToken());
                builder.params(parameters);

                OutgoingCallListener listener = new OutgoingCallListener(twilioPhone, number, false);
                Call outgoingCall = Voice.connect(context, builder.build(), listener);
                // Tracked while it dials, so the call screen finds it before it connects.
                listener.track(outgoingCall);
                // The call screen receives the new call's sid, which may still be null while
                // dialing; onConnected starts the screen again with the connected call.
                Intent i = new Intent(twilioPhone.getContext(), TwilioIncomingCallActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("outgoing_call", outgoingCall.getSid());
                i.putExtra("contact", number);
                i.putExtra("internal", false);
                twilioPhone.getContext().startActivity(i);
            } catch (Throwable e) {
                Log.w(TAG, "onPostExecute: start call", e);
                Utils.events.logError("Statt Call Task", e);
            }

        }
    }

    /**
     * Unregisters the token pair from Twilio when both are present; the outcome arrives on
     * TwilioUnregistrationListener, which marks the phone offline on success. Errors are logged,
     * not thrown.
     */
    public synchronized void disconnect(final String token, String registrationId) {
        events.logEvent("Twilio Disconnect");
        Log.w(TAG, "Twilio Disconnect");
        try {
            if (registrationId == null) {
                Log.w(TAG, "disconnect: no gcm token");
                return;
            }
            if (token == null) {
                Log.w(TAG, "disconnect: no twilio token");
                return;
            }

            Voice.unregister(token, Voice.RegistrationChannel.FCM, registrationId, new TwilioUnregistrationListener());
        } catch (Throwable e) {
            Log.e(TAG, "Twilio disconnect", e);
            events.logError("Twilio disconnect", e);
        }
    }

    /**
     * Removes the record for the sid only when one exists; removing the last one undoes the call
     * audio setup.
     */
    public void deleteCall(String callSid) {
        CallDetails callDetails = currentCalls.get(callSid);
        if (callDetails != null && !currentCalls.isEmpty()) {
            Log.w(TAG, "#twilio_call removed call by sid: " + callSid);
            currentCalls.remove(callSid);
            if (currentCalls.isEmpty()) {
                onCallFinished();
            }
        }
    }

    /**
     * Places an app-to-app call to a client handle, sending it as both "client" and "to", while
     * the number is kept only as the contact for the screen and the record. Unlike call(), it runs
     * on the calling thread without a credit check and marks the call internal. It returns false
     * and must be retried when the phone is not registered, in which case init is started, or when
     * the token is missing, in which case a fetch is started.
     */
    public synchronized boolean connect(String handle, final String number) {

        if (handle == null) {
            return false;
        }

        Context context = getContext();

        if (!initialized) {
            init(context);
            return false;
        }

        if (!Utils.hasPermissionGranted(context, Manifest.permission.RECORD_AUDIO)) {
            Intent intent = new Intent(context, Utils.getMainActivityClass(context));
            intent.putExtra("record_audio_permission", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return false;
        }

        if (Preferences.getBooleanSharedPreference(context, "wifi_only", false) && !Utils.isWifiConnected(context)) {
            UI.showLongToast(context, R.string.wifi_not_enabled);
            return false;
        }

        if (token == null || needsNewToken()) {
            Utils.startThread(new CreateTokenTask(this, context));
            return false;
        }

        Call currentCall = getCurrentCall();
        if (currentCall != null) {
            currentCall.disconnect();
        }

        Log.i(TAG, "Connecting to client " + handle);

        Map<String, String> connectParams = new ArrayMap<>();
        connectParams.put("client", handle);
        connectParams.put("to", handle);
        connectParams.put("call_id", UUID.randomUUID().toString());

        Utils.playStart(context.getApplicationContext());

        ConnectOptions.Builder builder = new ConnectOptions.Builder(getCapabilityToken());
        builder.params(connectParams);

        try {
            OutgoingCallListener listener = new OutgoingCallListener(this, number, true);
            Call call = Voice.connect(context, builder.build(), listener);
            listener.track(call);
            Intent i = new Intent(getContext(), TwilioIncomingCallActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("outgoing_call", call.getSid());
            i.putExtra("contact", number);
            i.putExtra("internal", false);
            getContext().startActivity(i);
            return true;
        } catch (Throwable e) {
            Log.w(TAG, "connect: error", e);
            Utils.events.logError("Connect error", e);
            return false;
        }
    }

    /**
     * Resolves the handle of an incoming internal call to a phone number in the background, then
     * stores the pair in the database and cache, updates the tracked record's contact and opens
     * the incoming-call screen. A null result, from a request failure, shows an unknown-error
     * toast.
     */
    private static class TwilioNumberTask extends AsyncTask<Object, Object, JSONObject> {
        private TwilioPhone twilioPhone;
        private final CallInvite callInvite;
        private final String handle;
        private final String parentCallSid;

        private TwilioNumberTask(TwilioPhone twilioPhone, CallInvite callInvite, String handle, String parentCallSid) {
            this.twilioPhone = twilioPhone;
            this.callInvite = callInvite;
            this.handle = handle;
            this.parentCallSid = parentCallSid;
        }

        @Override
        protected JSONObject doInBackground(Object... params) {
            JSONObject result = null;
            try {
                result = GalmeVanClient.getInstance().getNumberFromHandle(handle);
            } catch (Exception e) {
                Log.e(TAG, "doInBackground: twilio handle to number error", e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            final Context context = twilioPhone.getContext();
            if (result == null) {
                UI.showLongToast(context, R.string.unknown_error);
                return;
            }
            // optString returns null here for a missing field, so an absent number goes to the
            // error branch.
            String number = result.optString("number", null);
            if (number != null && number.length() > 0) {
                GalmeVanApplication.getInstance(context).getSqlLiteOpenHelper().insertUserToDatabase(number, handle);
                cachedHandles.put(handle, number);
                CallDetails details = twilioPhone.getCallDetails(callInvite.getCallSid());
                if (details != null) {
                    details.setContact(number);
                }

                final Intent i = new Intent(context.getApplicationContext(), TwilioIncomingCallActivity.class);
                i.putExtra("invite", callInvite);
                i.putExtra("contact", number);
                i.putExtra("parent", parentCallSid);
                i.putExtra("internal", true);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.getApplicationContext().startActivity(i);
            } else {
                String error = result.optString("error");
                if ("not_found".equalsIgnoreCase(result.optString("error_code"))) {
                    if (Preferences.getBooleanSharedPreference(context, "auto_call", false)) {
                        UI.showShortToast(context, String.format(context.getString(R.string.user_not_found_call_number), number));
                        Utils.callNumber(context, number);
                    } else {
                        Activity activity = UI.getCurrentActivity();
                        if (activity != null) {
                            showCallDialog(context, activity, number);
                        } else {
                            UI.showLongToast(context, R.string.user_not_found);
                        }
                    }
                } else {
                    Utils.playError(context);
                    UI.showShortToast(context, error);
                }
            }
        }
    }

    /**
     * Resolves a phone number to a client handle through the backend for an outgoing app-to-app
     * call. On success the pair is stored in the database and cache and connect(handle, number)
     * runs. A not-found result either dials the number as a regular call, when "auto_call" is set,
     * or offers the call dialog; any other error plays an error sound and shows the server's
     * message.
     */
    private static class TwilioHandleTask extends AsyncTask<Object, Object, JSONObject> {
        private TwilioPhone twilioPhone;
        private final String number;

        private TwilioHandleTask(TwilioPhone twilioPhone, String number) {
            this.twilioPhone = twilioPhone;
            this.number = number;
        }

        @Override
        protected JSONObject doInBackground(Object... params) {
            JSONObject result = null;
            try {
                Context context = twilioPhone.getContext();
                URL url = new URL("https://api.voiceapp.example/api/twilio/handle?number=" + URLEncoder.encode(number, "UTF-8") +
                        "&token=" + URLEncoder.encode(Utils.getAccountToken(context), "UTF-8"));
                result = GalmeVanClient.getInstance().getJSON(url);

            } catch (Exception e) {
                Log.e(TAG, "doInBackground: twilio handle error", e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            Context context = twilioPhone.getContext();
            if (result == null) {
                UI.showLongToast(context, R.string.unknown_error);
                return;
            }
            // optString returns an empty string for a missing field, so the length check decides
            // success.
            String handle = result.optString("handle");
            if (handle != null && handle.length() > 0) {
                GalmeVanApplication.getInstance(context).getSqlLiteOpenHelper().insertUserToDatabase(number, handle);
                twilioHandles.put(number, handle);
                twilioPhone.connect(handle, number);
            } else {
                String error = result.optString("error");
                if ("not_found".equalsIgnoreCase(result.optString("error_code"))) {
                    if (Preferences.getBooleanSharedPreference(context, "auto_call", false)) {
                        UI.showShortToast(context, String.format(context.getString(R.string.user_not_found_call_number), number));
                        Utils.callNumber(context, number);
                    } else {
                        Activity activity = UI.getCurrentActivity();
                        if (activity != null) {
                            showCallDialog(context, activity, number);
                        } else {
                            UI.showLongToast(context, R.string.user_not_found);
                        }
                    }
                } else {
                    Utils.playError(context);
                    UI.showShortToast(context, error);
                }
            }
        }
    }

    /**
     * Listens to a single outgoing call and copies its number and internal flag into the tracked
     * record whenever the call is tracked.
     */
    private static class OutgoingCallListener implements Call.Listener {
        private final TwilioPhone twilioPhone;
        private final String number;
        private final boolean internal;

        private OutgoingCallListener(TwilioPhone twilioPhone, String number, boolean internal) {
            this.twilioPhone = twilioPhone;
            this.number = number;
            this.internal = internal;
        }

        /**
         * The failure is logged as an event, the disconnected screen is shown, and the error
         * appears as a snackbar on the foreground activity or as a toast when there is none.
         */
        @Override
        public void onConnectFailure(final Call call, CallException callException) {
            twilioPhone.events.logEvent("Call Failed", "code", callException.getErrorCode(), "message", callException.getMessage());
            disconnectCall(call, callException);
            if (UI.getCurrentActivity() == null) {
                UI.showLongToast(twilioPhone.getContext(), R.string.call_error);
            } else {
                UI.showSnackLong(UI.getCurrentActivity(), twilioPhone.getContext().getString(R.string.call_error), null, null);
            }
        }

        private void track(Call call) {
            // addCall returns null when the sid is null; the call is then kept as the current call
            // until onConnected tracks it again.
            CallDetails details = twilioPhone.addCall(call);
            if (details == null) {
                twilioPhone.setCurrentCall(call);
                return;
            }
            // These values are set on every track, so tracking again after connect sets the same
            // contact and flags on the record.
            details.setContact(number);
            details.setInternal(internal);
            details.setOutgoing(true);
        }

        @Override
        public void onConnected(Call call) {
            // Tracking again here picks up a sid that was not yet assigned while dialing.
            track(call);
            Intent i = new Intent(twilioPhone.getContext(), TwilioIncomingCallActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("outgoing_call", call.getSid());
            i.putExtra("contact", number);
            i.putExtra("internal", internal);
            twilioPhone.getContext().startActivity(i);
        }

        @Override
        public void onDisconnected(Call call, CallException e) {
            if (e == null) {
                Log.e(TAG, "onDisconnected: call disconnected");
            } else {
                Log.e(TAG, "onDisconnected: call disconnect with error", e);
                twilioPhone.events.logEvent("Call Disconnected", "code", e.getErrorCode(), "message", e.getMessage());
            }
            disconnectCall(call, e);
        }

        @Override
        public void onRinging(Call call) {

        }

        /**
         * Opens the call screen in its disconnected state and hides the app's service. The call_id
         * extra is the sid of whatever getCurrentCall returns, which prunes disconnected calls
         * first; the contact comes from the history record of the given call.
         */
        private void disconnectCall(final Call call, CallException e) {
            final Call current = twilioPhone.getCurrentCall();
            String sid = current == null ? null : current.getSid();
            final Context context = twilioPhone.getContext();

            final Intent i = new Intent(context.getApplicationContext(), TwilioIncomingCallActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("disconnected", true);
            i.putExtra("call_id", sid);
            CallDetails callDetails = twilioPhone.getCallDetails(call.getSid());
            if (callDetails != null) {
                i.putExtra("contact", callDetails.getContact());
            }
            context.startActivity(i);

            Utils.hideGalmeVanService(context);
        }


    }


    /**
     * Wraps handleIncomingCall so the SDK callback thread does not make its backend request.
     */
    private static class IncomingCallTask extends RunnableTask {

        private final TwilioPhone twilioPhone;
        private final AtomicReference<Context> context;
        private final CallInvite incomingCall;

        @Override
        public void run() {
            twilioPhone.handleIncomingCall(incomingCall);
        }

        private IncomingCallTask(TwilioPhone twilioPhone, Context context, CallInvite incomingCall) {
            this.twilioPhone = twilioPhone;
            this.context = new AtomicReference<>(context);
            this.incomingCall = incomingCall;
        }
    }


    /**
     * Whether unregistering succeeds or fails, the phone is marked offline with no token and
     * register runs. That starts a token fetch, because needsNewToken is then true unless
     * Wi-Fi-only mode is blocking it.
     */
    private class TwilioUpdateTokenListener implements UnregistrationListener {
        @Override
        public void onUnregistered(String accessToken, String fcmToken) {
            Log.w(TAG, "Twilio onUnregistered");
            initialized = false;
            TwilioPhone.this.token = null;
            register();
        }

        @Override
        public void onError(RegistrationException error, String accessToken, String fcmToken) {
            Log.e(TAG, " TwilioUpdateTokenListener onError: unable to unregister", error);
            events.logError("TwilioUpdateTokenListener Unregister Twilio", error);
            initialized = false;
            TwilioPhone.this.token = null;
            register();
        }
    }

    /**
     * Success clears every piece of registration state and refreshes the notification; an error
     * only clears the in-flight flag and leaves the online state as it was.
     */
    private class TwilioUnregistrationListener implements UnregistrationListener {
        @Override
        public void onUnregistered(String accessToken, String gcmToken) {
            Log.w(TAG, "Twilio onUnregistered");
            initialized = false;
            token = null;
            currentFcmToken = null;
            currentTwilioAccessToken = null;
            pendingRegistration.set(false);
            updateNotification();
        }

        @Override
        public void onError(RegistrationException error, String accessToken, String gcmToken) {
            Log.e(TAG, "onError: unable to unregister", error);
            events.logError("Unregister Twilio", error);
            pendingRegistration.set(false);
        }
    }


    /**
     * Each headset or SCO change refreshes the Bluetooth button of the open call screen, if there
     * is one.
     */
    public class BluetoothHelper extends BluetoothHeadsetUtils {

        public BluetoothHelper(Context context) {
            super(context);
        }

        @Override
        public void onHeadsetConnected() {
            Log.i("BluetoothHelper", "onHeadsetConnected: ");
            TwilioCallActivity activity = TwilioCallActivity.current.get();
            if (activity != null) {
                activity.updateBluetoothButton();
            }
        }

        @Override
        public void onHeadsetDisconnected() {
            Log.i("BluetoothHelper", "onHeadsetDisconnected: ");
            TwilioCallActivity activity = TwilioCallActivity.current.get();
            if (activity != null) {
                activity.updateBluetoothButton();
            }
        }

        @Override
        public void onScoAudioConnected() {
            Log.i("BluetoothHelper", "onScoAudioConnected: ");
            TwilioCallActivity activity = TwilioCallActivity.current.get();
            if (activity != null) {
                activity.updateBluetoothButton();
            }
        }


        @Override
        public void onScoAudioDisconnected() {
            Log.i("BluetoothHelper", "onScoAudioDisconnected");
            TwilioCallActivity activity = TwilioCallActivity.current.get();
            if (activity != null) {
                activity.updateBluetoothButton();
            }
        }
    }

    /**
     * Completes a registration: success marks the phone online, records the token pair and replays
     * the queue, while failure resets the phone. Both clear the in-flight flag before checking the
     * queue.
     */
    private class TwilioRegistrationListener implements RegistrationListener {

        @Override
        public void onRegistered(String accessToken, String fcmToken) {
            Log.d(TAG, "Twilio SDK is ready");
            // The crash-report key is only set when the phone goes from offline to online, not on
            // each repeated registration.
            if (!initialized) {
                Crashlytics.setBool("twilio_online", true);
                initialized = true;
            }
            updateNotification();
            currentFcmToken = fcmToken;
            currentTwilioAccessToken = accessToken;
            // The flag is cleared before the queue is drained, so the doRegister call made there
            // registers instead of queueing again.
            pendingRegistration.set(false);
            checkPendingRegistrations();
        }

        @Override
        public void onError(RegistrationException error, String accessToken, String fcmToken) {
            events.logError("Twilio Registration", error);
            Crashlytics.setBool("twilio_online", false);
            Log.w(TAG, "Twilio registration error", error);
            // reset empties the pending queue, so the checkPendingRegistrations call after it
            // returns at once.
            reset();
            pendingRegistration.set(false);
            updateNotification();
            checkPendingRegistrations();
        }
    }

    /**
     * A token pair queued by doRegister; its equals, used by List.contains, matches only when both
     * tokens are non-empty, so a pair with an empty or null token equals nothing, not even itself.
     */
    private static class PendingTwilioRegistration {
        private String accessToken;
        private String fcmToken;

        @Override
        public boolean equals(Object o) {
            if (o == null || Utils.isEmpty(fcmToken) || Utils.isEmpty(accessToken)) {
                return false;
            }
            if (!(o instanceof PendingTwilioRegistration)) {
                return false;
            }
            PendingTwilioRegistration r = (PendingTwilioRegistration) o;
            return fcmToken.equals(r.fcmToken) && accessToken.equals(r.accessToken);
        }
    }

}
