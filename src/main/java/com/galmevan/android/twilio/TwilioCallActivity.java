/*
 * Runs the screen for a single voice call session, incoming or outgoing, built on the Twilio Voice
 * SDK. Launch and later intents go through onNewIntent, which routes an invite, an outgoing call
 * sid or the disconnected, hangup and answer flags into handleIncomingCall, handleOutgoingCall,
 * endCall, hangup and answer. These methods share mutable state: call, incomingCallInvite,
 * contact, parentCallSid and the answered, connected, onHold and internal flags, while the
 * TwilioPhone singleton keeps the per-call records looked up by sid. Server requests for hold,
 * resume, hangup modes, rates, lookups and feedback run in AsyncTasks that hold weak or soft
 * references and do nothing once the activity is finishing. A single Timer drives the
 * once-a-minute call check, the per-second duration counter and the feedback timeout, and endCall
 * either switches to a call or invite that is still pending or shows feedback and finishes.
 */
package com.galmevan.android.twilio;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.design.widget.NavigationView;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.ebanx.swipebtn.OnActiveListener;
import com.ebanx.swipebtn.SwipeButton;
import com.ramotion.circlemenu.CircleMenuView;
import com.twilio.voice.Call;
import com.twilio.voice.CallException;
import com.twilio.voice.CallInvite;
import com.galmevan.android.R;
import com.galmevan.android.ui.AssistantWidgetService;
import com.galmevan.android.GalmeVanApplication;
import com.galmevan.android.GalmeVanClient;
import com.galmevan.android.GalmeVanService;
import com.galmevan.android.phone.ContactDetails;
import com.galmevan.android.phone.ContactsManager;
import com.galmevan.android.phone.ContactsManagerFactory;
import com.galmevan.android.ui.BoldTitleSpinnerAdapter;
import com.galmevan.android.utils.AnimationUtils;
import com.galmevan.android.utils.Events;
import com.galmevan.android.utils.Image;
import com.galmevan.android.utils.Notifications;
import com.galmevan.android.utils.Preferences;
import com.galmevan.android.utils.UI;
import com.galmevan.android.utils.Utils;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Registers itself as the proximity sensor listener in onResume and unregisters in onPause, so
 * sensor callbacks only arrive while the screen is in the foreground.
 */
public abstract class TwilioCallActivity extends AppCompatActivity implements SensorEventListener {

    /**
     * Request code matched in onRequestPermissionsResult, which calls answer again once the
     * microphone prompt is granted.
     */
    private static final int MIC_PERMISSION_REQUEST_CODE = 1;
    private static final String TAG = "TwilioCallActivity";
    /**
     * Static weak reference to the instance last resumed. onResume replaces it, and onPause and
     * onDestroy clear it, so holding it never keeps a destroyed screen in memory.
     */
    public static WeakReference<TwilioCallActivity> current = new WeakReference<>(null);
    /**
     * Keyed by invite call sid and filled by ShowIncomingCallRunnable. The overlay views are taken
     * off screen by their contact tag in removeNewIncomingCall, not through this map, and the map
     * is only emptied in onDestroy.
     */
    protected final Map<String, View> newIncomingCallLayouts = new ArrayMap<>();
    /**
     * True once the current incoming call counts as answered. setupIncomingCall uses it to choose
     * between the ringing layout and the in-call layout, and shouldShowFeedback reads it together
     * with connected.
     */
    protected boolean answered;
    protected AudioManager audioManager;
    protected View buttonHangup;
    protected SwipeButton buttonAnswer;
    /**
     * The live SDK call. getCallId only falls back to it when there is no pending invite.
     */
    protected Call call;
    protected String contact;
    protected Animation contactImageAnimation;
    protected View contactImageLayout;
    protected String contactName;
    protected ContactsManager contactsManager;
    protected CountDownTimer countDownTimer;
    /**
     * Pending invite that has been neither accepted nor rejected. It is set to null after a
     * successful accept, a reject or any connect callback.
     */
    protected CallInvite incomingCallInvite;
    /**
     * True when the contact is an app handle rather than a '+' phone number. When true, no rate
     * lookup is started.
     */
    protected boolean internal;
    /**
     * Set only from the hold server result in HoldCallTask and cleared in onConnected. While it is
     * true, disconnects and connect failures do not end the screen, and invites are matched by
     * parent sid.
     */
    protected boolean onHold;
    protected TextView rateTextView;
    protected Ringtone ringtone;
    protected TextView textCall;
    protected TextView textDetails;
    protected TextView textName;
    protected Events events;
    /**
     * Highlighted and plain backgrounds shared by the mute, speaker, hold and bluetooth buttons to
     * show their on/off state.
     */
    private Drawable bgOff;
    private Drawable bgOn;
    private TextView dialPadInputText;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ProgressBar progressBar;
    /**
     * Sid of the parent leg. handleIncomingCall compares new invites against it while the call is
     * on hold, and HangupCallTask uses it as the target when it has no call id.
     */
    private String parentCallSid;
    /**
     * Chooses where getRate reads the rate from: the call record for incoming calls, a server
     * query for outgoing ones.
     */
    private boolean incoming;
    /**
     * The pending auto-finish task after feedback is shown. It is null when none is pending, and
     * it is reset to null when the user touches the rating bar.
     */
    private FeedbackTimerTask feedbackTask;
    /**
     * One timer thread runs CheckCallTask, DurationTimerTask and FeedbackTimerTask, so all three
     * stop when onDestroy cancels it.
     */
    private Timer timer;
    private SensorManager mSensorManager;
    private Sensor mProximity;
    /**
     * Partial wake lock taken in onCreate with a one-hour timeout and released in onDestroy.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Screen-off lock driven by the proximity sensor in onSensorChanged. onDestroy releases it if
     * it is still held.
     */
    private PowerManager.WakeLock mProximityWakeLock;
    private ImageView buttonBluetooth;
    private ImageView buttonMute;
    private ImageView buttonHold;
    private ImageView buttonSound;
    private TwilioPhone twilioPhone;
    private TextView durationTextView;
    private TimerTask durationTimerTask;
    /**
     * Seconds elapsed, incremented on the timer thread and formatted as m:ss on the UI thread.
     */
    protected int duration = 0;
    private View feedbackLayout;
    private RatingBar feedbackRatingBar;
    private Spinner feedbackSpinner;
    private TextView feedbackText;
    private View navigationHeader;
    /**
     * Single listener shared by the twelve dial pad keys. Each key's view tag is the digit it
     * sends.
     */
    private final ButtonClick buttonClick = new ButtonClick();
    private CircleMenuView hangupMenu;
    /**
     * Set true at the start of every hangup(mode) call.
     */
    protected boolean rejected = false;
    /**
     * True after onConnected, or after endCall switches to a call that is still active. answer
     * only accepts an invite while this is false or the call is on hold.
     */
    protected boolean connected = false;

    /**
     * Entry point for an answer intent that also carries the speaker extra. The speaker is
     * switched on even when answer returns early to ask for the microphone permission.
     */
    private void answerAndSetSpeakerOn() {
        answer();
        audioManager.setSpeakerphoneOn(true);
        updateSoundButton();
    }

    /**
     * Takes over an invite delivered by intent. A null invite or a finishing activity leads to a
     * reject and finish. If twilioPhone has no record for the sid, the method returns quietly and
     * the invite stays stored.
     */
    private void handleIncomingCall(CallInvite callInvite) {

        this.incomingCallInvite = callInvite;

        if (this.incomingCallInvite != null && !isFinishing()) {
            CallDetails callDetails = twilioPhone.getCallDetails(incomingCallInvite.getCallSid());

            if (callDetails == null) return;

            // While on hold, an invite whose parent sid equals the stored one is accepted straight
            // away. Example: stored parent "P1" and an invite with parent "P1" is answered, while
            // an invite with parent "P2" is ignored without ringing.
            if (onHold) {
                if (parentCallSid != null && parentCallSid.equals(callDetails.getParentCallSid()))
                    answer();
                return;
            }

            // These fields must be reset before setupIncomingCall, which reads answered to show
            // the ringing layout and uses internal to decide whether to load the rate.
            parentCallSid = callDetails.getParentCallSid();
            incoming = true;
            internal = callDetails.isInternal();
            textCall.setText(R.string.incoming_call);
            answered = false;

            if (incomingCallInvite == null)
                return;

            // The contact from the record is shown first. setupIncomingCall then runs
            // assignContact on callInvite.getFrom(), which overwrites this.contact.
            String number = callDetails.getContact();
            if (number != null) {
                this.contact = number;
                setupContact(number);
            }
            setupIncomingCall(callInvite.getFrom());
        } else {
            // Rejecting lets the caller side stop ringing. Clearing the field keeps getCallId from
            // returning a sid that is no longer valid.
            if (incomingCallInvite != null) {
                incomingCallInvite.reject(this);
                incomingCallInvite = null;
            }

            finish();
        }
    }

    /**
     * Sets up the screen for a call dialled elsewhere, given its sid. An unknown sid goes to
     * endCall, which switches to another pending call or finishes. The Call object is taken from
     * twilioPhone's current call, not looked up by this sid.
     */
    private void handleOutgoingCall(String callSid) {

        CallDetails callDetails = twilioPhone.getCallDetails(callSid);

        if (callDetails == null) {
            endCall();
        } else {
            incoming = false;
            call = twilioPhone.getCurrentCall();

            contact = callDetails.getContact();
            internal = callDetails.isInternal();

            setupOutgoingCall(contact);
        }
    }

    /**
     * Removes the first overlay in the call window whose tag equals the contact string, which is
     * the tag ShowIncomingCallRunnable sets. Nothing happens if no view matches.
     */
    private void removeNewIncomingCall(String contact) {
        RelativeLayout layout = this.findViewById(R.id.twilio_call_window);
        View view = layout.findViewWithTag(contact);
        if (view != null)
            layout.removeView(view);
    }

    /**
     * assignContact runs first, so for an app handle the number resolved by twilioPhone, not the
     * handle itself, goes to the notification service and the rate lookup.
     */
    private void setupOutgoingCall(final String contact) {
        assignContact(contact);

        buttonAnswer.setVisibility(View.GONE);
        hangupMenu.setVisibility(View.GONE);
        AnimationUtils.applyFadeInAnimation(buttonHangup, 800);
        textCall.setText(R.string.calling);

        this.findViewById(R.id.bottomKeyboardIcons).setVisibility(View.VISIBLE);

        Intent intent = new Intent(this, GalmeVanService.class);
        intent.putExtra("notification_out", true);
        intent.putExtra("number", this.contact);
        intent.putExtra("name", this.contactName);
        Utils.startGalmeVanService(this, intent);

        // Points the hardware volume keys at the voice call stream for the rest of the call.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        // The rate is loaded only for phone numbers, as in setupIncomingCall; app calls have none.
        if (!internal) {
            Utils.startAsyncTask(this, new LoadNumberRateTask(this, rateTextView));
        }

        // Counting starts when the call is set up, not when the remote side connects, so ringing
        // time is included.
        startDurationTimer();
    }

    /**
     * Builds the feedback panel. The nine spinner entries are added in a fixed order that must
     * match the position switch in the send handler: position 0 ("none") sends no issue, and
     * positions 1 to 8 map to the issue strings.
     */
    private void showFeedback(Activity activity, String callId) {
        feedbackText = this.findViewById(R.id.feedbacktext);
        feedbackText.setVisibility(View.INVISIBLE);
        feedbackSpinner = this.findViewById(R.id.spinner);
        feedbackSpinner.setVisibility(View.GONE);

        List<Map<String, String>> data = new ArrayList<>();

        Map<String, String> none = new ArrayMap<>(2);
        none.put("text", activity.getString(R.string.feedback_none));
        none.put("subText", activity.getString(R.string.feedback_none_desc));
        data.add(none);

        Map<String, String> audio_quality = new ArrayMap<>(2);
        audio_quality.put("text", activity.getString(R.string.feedback_audio_quality));
        audio_quality.put("subText", activity.getString(R.string.feedback_audio_quality_desc));
        data.add(audio_quality);

        Map<String, String> dropped_call = new ArrayMap<>(2);
        dropped_call.put("text", activity.getString(R.string.feedback_dropped_call));
        dropped_call.put("subText", activity.getString(R.string.feedback_dropped_call_desc));
        data.add(dropped_call);

        Map<String, String> dial_delay = new ArrayMap<>(2);
        dial_delay.put("text", activity.getString(R.string.feedback_dial_delay));
        dial_delay.put("subText", activity.getString(R.string.feedback_dial_delay_desc));
        data.add(dial_delay);

        Map<String, String> digits = new ArrayMap<>(2);
        digits.put("text", activity.getString(R.string.feedback_digits));
        digits.put("subText", activity.getString(R.string.feedback_digits_desc));
        data.add(digits);

        Map<String, String> latency = new ArrayMap<>(2);
        latency.put("text", activity.getString(R.string.feedback_latency));
        latency.put("subText", activity.getString(R.string.feedback_latency_desc));
        data.add(latency);

        Map<String, String> oneWay = new ArrayMap<>(2);
        oneWay.put("text", activity.getString(R.string.feedback_one_way));
        oneWay.put("subText", activity.getString(R.string.feedback_one_way_desc));
        data.add(oneWay);

        Map<String, String> incorrectCallerId = new ArrayMap<>(2);
        incorrectCallerId.put("text", activity.getString(R.string.feedback_incorrect_caller_id));
        incorrectCallerId.put("subText", activity.getString(R.string.feedback_incorrect_caller_id_desc));
        data.add(incorrectCallerId);

        Map<String, String> unsolicited = new ArrayMap<>(2);
        unsolicited.put("text", activity.getString(R.string.feedback_unsolicited_call));
        unsolicited.put("subText", activity.getString(R.string.feedback_unsolicited_call_desc));
        data.add(unsolicited);

        // BoldTitleSpinnerAdapter receives the list of text/subText maps, and the drop-down rows
        // use the two-line platform layout.
        SimpleAdapter dataAdapter = new BoldTitleSpinnerAdapter(activity, data);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_list_item_2);
        feedbackSpinner.setAdapter(dataAdapter);
        feedbackRatingBar = this.findViewById(R.id.ratingBar);
        AnimationUtils.applyFadeInAnimation(feedbackRatingBar, 1000);

        feedbackRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

                // Only a change made by the user cancels the four-second auto-finish, so the panel
                // stays open once the user starts rating.
                if (fromUser) {
                    if (feedbackTask != null) {
                        feedbackTask.cancel();
                        feedbackTask = null;
                    }

                    feedbackText.setVisibility(View.VISIBLE);
                    // The float rating is truncated, so 4.5 becomes 4 and still shows the spinner.
                    // Only a full 5 hides it and shows the perfect-call text.
                    Integer rate = Float.valueOf(rating).intValue();
                    if (rate == 5) {
                        feedbackSpinner.setVisibility(View.GONE);
                        feedbackText.setText(R.string.perfect_call);
                    } else {
                        feedbackSpinner.setVisibility(View.VISIBLE);
                        feedbackText.setText(R.string.what_went_wrong);
                    }
                }
            }
        });

        this.findViewById(R.id.sendFeedBackButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A rating of 0 means the user never rated, so the screen simply finishes without
                // sending anything.
                Float rating = feedbackRatingBar.getRating();
                if (rating == 0) {
                    finish();
                } else {
                    String issue = null;
                    // An issue is only attached below 5 stars. Example: rating 3 with spinner
                    // position 2 sends "dropped-call", and position 0 leaves issue null.
                    if (rating < 5) {
                        switch (feedbackSpinner.getSelectedItemPosition()) {
                            case 1:
                                issue = "imperfect-audio";
                                break;
                            case 2:
                                issue = "dropped-call";
                                break;
                            case 3:
                                issue = "post-dial-delay";
                                break;
                            case 4:
                                issue = "digits-not-captured";
                                break;
                            case 5:
                                issue = "audio-latency";
                                break;
                            case 6:
                                issue = "one-way-audio";
                                break;
                            case 7:
                                issue = "incorrect-caller-id";
                                break;
                            case 8:
                                issue = "unsolicited-call";
                                break;
                        }
                    }

                    // SendFeedbackTask finishes the activity when it completes, so this handler
                    // does not call finish itself.
                    Utils.startAsyncTask(TwilioCallActivity.this, new SendFeedbackTask(TwilioCallActivity.this, callId, rating.intValue(), issue));
                }
            }
        });

        this.findViewById(R.id.cancelFeedBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling logs an event and closes the screen without sending any rating.
                events.logEvent("Cancel Feedback");
                finish();
            }
        });

        feedbackLayout.setVisibility(View.VISIBLE);
        events.logEvent("Show Feedback");
    }

    /**
     * Reads the state back from AudioManager instead of a local flag, so the button also matches
     * changes made outside this screen.
     */
    private void updateMuteButton() {
        if (audioManager.isMicrophoneMute())
            buttonMute.setBackground(bgOn);
        else
            buttonMute.setBackground(bgOff);
    }

    /**
     * Reads the speakerphone state back from AudioManager, the same way as the mute button.
     */
    private void updateSoundButton() {
        if (audioManager.isSpeakerphoneOn())
            buttonSound.setBackground(bgOn);
        else
            buttonSound.setBackground(bgOff);
    }

    /**
     * Accepts the pending invite. On Android M and later without RECORD_AUDIO, it asks for the
     * permission and returns, and onRequestPermissionsResult calls it again. If the call is
     * already connected and not on hold, nothing is accepted.
     */
    public void answer() {
        boolean permissionGranted = true;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Utils.hasPermissionGranted(TwilioCallActivity.this, Manifest.permission.RECORD_AUDIO)) {
                permissionGranted = false;
                this.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MIC_PERMISSION_REQUEST_CODE);
                return;
            }
        } finally {
            // permissionGranted is only false on the path that already returned after asking for
            // the permission, so this return only repeats that exit.
            if (!permissionGranted)
                return;
        }

        try {
            AnimationUtils.applyFadeInAnimation(findViewById(R.id.bottomKeyboardIcons), 500, true);

            // Stops the wobble animation that setupIncomingCall started on the contact image while
            // ringing.
            contactImageLayout.setAnimation(null);
            // Accepting is allowed while not yet connected, or while on hold, which is how
            // handleIncomingCall answers an invite that has a matching parent sid.
            if (!connected || onHold) {
                if (countDownTimer != null)
                    countDownTimer.cancel();

                stopRingtone();

                // With no pending invite there is nothing to accept, so control goes to endCall,
                // which switches to another call or closes the screen.
                if (incomingCallInvite != null) {
                    events.logEvent("Answer");
                    Utils.vibrate(getApplicationContext(), 200);
                    Utils.playPhonnix(getApplicationContext());
                    // The listener keeps only a soft reference to this activity. The returned call
                    // is stored in twilioPhone and the invite is cleared only if accept returns
                    // non-null.
                    call = incomingCallInvite.accept(TwilioCallActivity.this, new IncomingConnectionListener(this));
                    if (call != null) {
                        incomingCallInvite = null;
                        twilioPhone.addCall(call);
                    }

                    // Tells the service to show the incoming notification with the answer flag
                    // false, because answering is already done.
                    showIncomingCallNotification(false);
                    findViewById(R.id.muteIconLayout).setVisibility(View.VISIBLE);
                    findViewById(R.id.soundIconLayout).setVisibility(View.VISIBLE);
                    findViewById(R.id.keyboardIconLayout).setVisibility(View.VISIBLE);

                    if (buttonAnswer.getVisibility() == View.VISIBLE) {
                        buttonAnswer.setVisibility(View.GONE);
                    }
                    AnimationUtils.applyFadeInAnimation(buttonHangup, 1000, true);
                    hangupMenu.close(true);
                    AnimationUtils.applyFadeOutAnimation(hangupMenu, 500, true);

                    // getCallId now returns the accepted call's sid. If accept returned null, the
                    // invite is still set and its sid is reported instead.
                    GalmeVanApplication.getInstance(TwilioCallActivity.this).sendAnswer(getCallId());

                    // No-op if the duration timer is already running
                    startDurationTimer();
                } else
                    endCall();
            }
        } catch (Exception e) {
            // Any failure while answering is logged and reported, and the screen stays on the
            // current call.
            Log.e(TAG, "answer: ", e);
            events.logError("Answer", e);
        }
    }

    /**
     * Normalises a caller string into contact and internal. Examples: "" gives "unknown" with
     * internal false; "+15550100" is kept as is with internal false; "someHandle" gives internal
     * true and contact set to twilioPhone.getNumberFromHandle("someHandle").
     */
    protected void assignContact(String contact) {
        Log.i(TAG, "assignContact: " + contact);
        if (Utils.isEmpty(contact)) {
            this.contact = "unknown";
            internal = false;
        } else if (contact.charAt(0) == '+') {
            internal = false;
            this.contact = contact;
        } else {
            internal = true;
            this.contact = twilioPhone.getNumberFromHandle(contact);
        }

        Log.i(TAG, "current contact : " + this.contact);
    }

    /**
     * Closes out the current call. If another invite or call is still active, the screen switches
     * to it and returns without closing. Otherwise the feedback prompt is shown
     * or the activity finishes.
     */
    public void endCall() {
        twilioPhone.checkCalls();

        // Only when twilioPhone still reports active calls does the screen switch instead of
        // closing. A pending invite is preferred over a call that is already established.
        if (twilioPhone.hasActiveCalls()) {
            Log.i(TAG, "endCall: sill has active calls");

            CallInvite invite = twilioPhone.getCurrentInvite();
            if (invite != null) {
                CallDetails callDetails = twilioPhone.getCallDetails(invite.getCallSid());

                // The invite is still ringing, so connected and answered are cleared, which makes
                // setupIncomingCall show the ringing layout and start the ringtone and countdown.
                connected = false;
                answered = false;
                incomingCallInvite = invite;
                internal = callDetails.isInternal();
                parentCallSid = callDetails.getParentCallSid();
                this.contact = callDetails.getContact();

                setupIncomingCall(invite.getFrom());
                // The invite now has the main screen, so its small overlay for the same contact is
                // removed.
                removeNewIncomingCall(callDetails.getContact());
                return;
            }

            // Like the invite branch this returns, so the end sound and feedback/finish logic
            // below do not run after switching to the remaining call.
            Call activeCall = twilioPhone.getCurrentCall();
            if (activeCall != null) {
                CallDetails callDetails = twilioPhone.getCallDetails(activeCall.getSid());

                // The remaining call is already established, so both flags are set.
                // setupIncomingCall then shows the in-call layout, and a later endCall can offer
                // feedback.
                connected = true;
                answered = true;
                parentCallSid = TwilioPhone.getParentCallSid(activeCall.getSid());
                call = activeCall;
                this.contact = callDetails.getContact();

                if (callDetails.isOutgoing())
                    setupOutgoingCall(callDetails.getContact());
                else
                    setupIncomingCall(callDetails.getContact());
                return;
            }
        }

        // From here on no call remains to switch to: the end sound plays, then feedback is shown
        // or the screen finishes.
        Utils.playEnd(getApplicationContext());

        // The feedback preference defaults to true. shouldShowFeedback also requires that the call
        // was answered or connected and still has an id.
        if (Preferences.getBooleanSharedPreference(this, "feedback", true) && shouldShowFeedback()) {
            // A second endCall, for example from both CheckCallTask and a disconnect callback,
            // does not build the panel twice while an auto-finish is already pending.
            if (feedbackTask == null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            showFeedback(TwilioCallActivity.this, getCallId());
                            feedbackTask = new FeedbackTimerTask();
                            // The panel closes by itself after 4000 ms unless the user touches the
                            // rating bar, which cancels this task.
                            timer.schedule(feedbackTask, 4000);
                        } catch (Throwable t) {
                            // If building the panel fails for any reason, the screen is closed
                            // instead.
                            Log.e(TAG, "error showing feedback: ", t);
                            events.logError("Feedback Error", t);
                            finish();
                        }
                    }
                });
            }
        } else {
            finish();
        }

        // Runs on both the feedback and finish paths, after the UI work has been queued.
        Utils.hideGalmeVanService(getApplicationContext());
    }

    public Call getCall() {
        return call;
    }

    /**
     * A pending invite takes priority over the live call. Example: a call on hold with a new
     * invite ringing returns the invite's sid, and returns null when neither exists.
     */
    public final String getCallId() {
        if (incomingCallInvite != null)
            return incomingCallInvite.getCallSid();
        else if (call != null)
            return call.getSid();
        else
            return null;
    }

    /**
     * Called on a background thread by LoadNumberRateTask. Only '+' numbers have a rate: incoming
     * calls read it from the call record, outgoing calls ask the server, and anything else returns
     * -1, which keeps the rate label hidden.
     */
    protected Integer getRate() {
        if (contact != null && !contact.isEmpty() && contact.charAt(0) == '+') {
            if (incoming) {
                CallDetails callDetails = twilioPhone.getCallDetails(getCallId());
                return callDetails != null ? callDetails.getRate() : -1;
            } else
                return GalmeVanClient.getInstance().getNumberRate(contact);
        } else
            return -1;
    }

    /**
     * With no mode, the call ends locally unless it is on hold, which still goes through the
     * server.
     */
    public void hangup() {
        hangup(null);
    }

    /**
     * Checks the SDK's own call state, unlike the connected field. The dial pad, digit sending and
     * CheckCallTask all rely on this check.
     */
    protected boolean isConnected() {
        return call != null && Call.State.CONNECTED.equals(call.getState());
    }

    /**
     * True only for the parent sid of the current call while it is on hold. Any other sid returns
     * false.
     */
    public boolean isOnHold(String sid) {
        if (parentCallSid != null && parentCallSid.equals(sid))
            return isOnHold();
        else
            return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        UI.setCurrentActivity(this);

        // On Android O and later, asks for dark status and navigation bar icons to suit the light
        // call layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        events = new Events(this);
        // requestWindowFeature must run before setContentView, which comes later in this method.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        // Phones are locked to portrait. Tablets may rotate.
        if (!Utils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The sensor service and proximity sensor lookup are guarded. mProximity stays null on
        // devices without the sensor, and only mSensorManager is null-checked before registering.
        try {
            mSensorManager = (SensorManager) getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
            mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        } catch (Exception sensorError) {
            Log.e(TAG, "Sensor Error", sensorError);
            events.logError("Sensor Error", sensorError);
        }

        bgOn = this.getResources().getDrawable(R.drawable.yelo_bg);
        bgOff = this.getResources().getDrawable(R.drawable.white_bg);

        twilioPhone = TwilioPhone.getInstance(this);
        contactsManager = ContactsManagerFactory.getContactsManager(this);

        // Lets the call screen appear over the lock screen and turn the display on when it is
        // launched for a call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        setContentView(R.layout.twilio);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        contactImageLayout = this.findViewById(R.id.imageContactLayout);
        feedbackLayout = this.findViewById(R.id.feedbackLayout);
        durationTextView = this.findViewById(R.id.callDurationText);
        durationTextView.setVisibility(View.INVISIBLE);
        drawerLayout = this.findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.navigation);
        // The header must be inflated before the extras block, because setupContact looks up
        // header views through navigationHeader.
        navigationHeader = navigationView.inflateHeaderView(R.layout.twilio_header);

        TextView subSriptiontext = navigationHeader.findViewById(R.id.userSubscriptionTextHeader);
        TextView creditsText = navigationHeader.findViewById(R.id.userDetailsTextHeader);

        // Credit balances are stored as longs and narrowed to int before being formatted into the
        // drawer header text.
        int credits = Preferences.getLongSharedPreference(this, "credit", 0L).intValue();
        int subscriptionCredits = Preferences.getLongSharedPreference(this, "subscription_credits", 0L).intValue();

        String creditsString = String.format(getResources().getString(R.string.pre_paid_credits), credits);
        String subscriptionStr = String.format(getResources().getString(R.string.subscription_credits), subscriptionCredits);
        if (Utils.hasSubscription(this))
            subSriptiontext.setText(subscriptionStr);
        else
            subSriptiontext.setVisibility(View.GONE);

        creditsText.setText(creditsString);

        rateTextView = this.findViewById(R.id.numberRateText);
        rateTextView.setVisibility(View.GONE);
        progressBar = this.findViewById(R.id.progressBar);

        textCall = this.findViewById(R.id.textCall);
        textName = this.findViewById(R.id.textName);
        textDetails = this.findViewById(R.id.textDetails);
        textDetails.setVisibility(View.GONE);

        // When the launch intent carries a contact, it is shown immediately, before onNewIntent
        // processes any invite.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            try {
                internal = extras.getBoolean("internal", false);
                this.contact = extras.getString("contact");
                setupContact(contact);
            } catch (Exception e) {
                Log.e(TAG, "unexpected error", e);
            }
        }


        buttonHangup = this.findViewById(R.id.buttonHangup);
        buttonAnswer = this.findViewById(R.id.buttonAnswer);

        buttonHold = this.findViewById(R.id.buttonHold);
        buttonMute = this.findViewById(R.id.buttonMute);
        buttonSound = this.findViewById(R.id.buttonSound);
        buttonBluetooth = this.findViewById(R.id.buttonBluetooth);

        // The dial pad drawer only opens or closes while the SDK call is CONNECTED. Taps at other
        // times just vibrate.
        View dialButton = this.findViewById(R.id.buttonDialpad);
        dialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.vibrate(getApplicationContext(), 200);
                AnimationUtils.applyFadeInAnimation(view);
                if (isConnected()) {
                    if (drawerLayout.isDrawerOpen(GravityCompat.END))
                        drawerLayout.closeDrawer(GravityCompat.END);
                    else
                        drawerLayout.openDrawer(GravityCompat.END);
                }
            }
        });

        this.buttonBluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleBluetooth();
            }
        });

        this.buttonHangup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnimationUtils.applyFadeInAnimation(view);
                TwilioCallActivity.this.hangup();
            }
        });

        // A completed swipe resumes a call that is on hold instead of accepting a new invite.
        this.buttonAnswer.setOnActiveListener(new OnActiveListener() {
            @Override
            public void onActive() {
                if (onHold)
                    toggleHold();
                else
                    answer();
            }
        });

        this.buttonSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.vibrate(getApplicationContext(), 200);
                AnimationUtils.applyFadeInAnimation(view);
                // The new state is read back after it is set, so the toast and button show what
                // AudioManager actually applied.
                audioManager.setSpeakerphoneOn(!audioManager.isSpeakerphoneOn());
                if (audioManager.isSpeakerphoneOn()) {
                    UI.showShortToast(TwilioCallActivity.this, R.string.speakers_on);
                } else {
                    UI.showShortToast(TwilioCallActivity.this, R.string.speakers_off);
                }

                updateSoundButton();
            }
        });

        this.buttonHold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleHold();
            }
        });

        this.buttonMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.vibrate(getApplicationContext(), 200);
                AnimationUtils.applyFadeInAnimation(view);
                audioManager.setMicrophoneMute(!audioManager.isMicrophoneMute());
                if (audioManager.isMicrophoneMute()) {
                    UI.showShortToast(TwilioCallActivity.this, R.string.mute_on);
                } else {
                    UI.showShortToast(TwilioCallActivity.this, R.string.mute_off);
                }

                updateMuteButton();
            }
        });


        // A second header layout holds the twelve dial pad keys and its own input field and close
        // button.
        View navHeader = navigationView.inflateHeaderView(R.layout.twilio_buttons);
        navHeader.findViewById(R.id.button1).setOnClickListener(buttonClick);
        navHeader.findViewById(R.id.button2).setOnClickListener(buttonClick);
        navHeader.findViewById(R.id.button3).setOnClickListener(buttonClick);
        navHeader.findViewById(R.id.button4).setOnClickListener(buttonClick);
        navHeader.findViewById(R.id.button5).setOnClickListener(buttonClick);
        navHeader.findViewById(R.id.button6).setOnClickListener(buttonClick);
        navHeader.findViewById(R.id.button7).setOnClickListener(buttonClick);
        navHeader.findViewById(R.id.button8).setOnClickListener(buttonClick);
        navHeader.findViewById(R.id.button9).setOnClickListener(buttonClick);
        navHeader.findViewById(R.id.button0).setOnClickListener(buttonClick);
        navHeader.findViewById(R.id.buttonStar).setOnClickListener(buttonClick);
        navHeader.findViewById(R.id.buttonHash).setOnClickListener(buttonClick);

        dialPadInputText = navHeader.findViewById(R.id.textDialpadInput);
        dialPadInputText.setText("");

        ImageView buttonClose = navHeader.findViewById(R.id.buttonClose);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.closeDrawer(GravityCompat.END);
            }
        });

        // The circle menu offers the hangup modes used while ringing. HangupMenuEventListener maps
        // its button index to a mode.
        hangupMenu = findViewById(R.id.hangup_circle_menu);
        hangupMenu.setEventListener(new HangupMenuEventListener());

        // CheckCallTask first runs 60 s after creation and then every 60 s until the timer is
        // cancelled.
        this.timer = new Timer();
        this.timer.schedule(new CheckCallTask(), 60 * 1000, 60 * 1000);

        // getCallId is still null at this point, so the hold and hangup-menu updates hide both
        // controls until a call is set up.
        updateSoundButton();
        updateMuteButton();
        updateHoldButton();
        updateHangupButtons();

        PowerManager powerManager = (PowerManager) this.getSystemService(POWER_SERVICE);
        // Keeps the CPU running during the call. The 60 * 60 * 1000 ms timeout releases the lock
        // after at most one hour even if onDestroy never releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GalmeVan::OnGoingCall");
        wakeLock.acquire(60 * 60 * 1000);
        mProximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "GalmeVan::Sensor");

        // The launch intent goes through the same routing as later intents.
        onNewIntent(getIntent());

        // If the intent carried no invite and no outgoing call, the invite twilioPhone reports as
        // current is picked up and rung.
        if (this.incomingCallInvite == null && this.call == null) {
            CallInvite invite = twilioPhone.getCurrentInvite();
            if (invite != null) {
                CallDetails callDetails = twilioPhone.getCallDetails(invite.getCallSid());
                if (callDetails != null) {
                    incomingCallInvite = invite;
                    internal = callDetails.isInternal();
                    answered = false;
                    parentCallSid = callDetails.getParentCallSid();
                    setupIncomingCall(callDetails.getContact());
                }
            }
        }

        // With no invite, an existing call in any state other than DISCONNECTED is shown as
        // outgoing or as an answered incoming call.
        if (this.incomingCallInvite == null) {
            Call activeCall = twilioPhone.getCurrentCall();
            if (activeCall != null && !Call.State.DISCONNECTED.equals(activeCall.getState())) {
                CallDetails callDetails = twilioPhone.getCallDetails(activeCall.getSid());
                if (callDetails != null) {
                    this.call = activeCall;
                    internal = callDetails.isInternal();
                    parentCallSid = callDetails.getParentCallSid();

                    if (callDetails.isOutgoing()) {
                        setupOutgoingCall(callDetails.getContact());
                    } else {
                        answered = true;
                        // For an answered incoming call, the parent sid from
                        // TwilioPhone.getParentCallSid overrides the one from the record.
                        this.parentCallSid = TwilioPhone.getParentCallSid(activeCall.getSid());
                        setupIncomingCall(callDetails.getContact());
                    }
                }
            }
        }

        // Nothing to show: getCallId is null, so shouldShowFeedback fails and endCall finishes,
        // unless twilioPhone still reports active calls.
        if (this.incomingCallInvite == null && this.call == null) {
            endCall();
        }
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();

            // Overlay views go away with the activity, so their map entries are dropped.
            newIncomingCallLayouts.clear();
            Notifications.cancel(13, this);
            // sendHangup must run before call and incomingCallInvite are cleared, or getCallId
            // would return null.
            GalmeVanApplication.getInstance(getApplicationContext()).sendHangup(getCallId());
            call = null;
            incomingCallInvite = null;

            this.stopRingtone();
            if (countDownTimer != null)
                countDownTimer.cancel();

            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }

            if (mProximityWakeLock != null && mProximityWakeLock.isHeld())
                mProximityWakeLock.release();
            current.clear();
            if (timer != null) {
                timer.cancel();
            }
        } catch (Exception e) {
            events.logError("Twilio Destroy", e);
        } finally {
            // Runs even if cleanup throws. The volume keys are given back to the default stream
            // only when no call remains.
            if (!twilioPhone.hasActiveCalls())
                setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
        }
    }

    /**
     * Any key press stops the answer countdown and the ringtone. Back is always consumed and only
     * closes the dial pad drawer when it is open.
     */
    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        if (countDownTimer != null)
            countDownTimer.cancel();

        if (ringtone != null && ringtone.isPlaying())
            ringtone.stop();

        switch (keycode) {
            case KeyEvent.KEYCODE_BACK:
                if (drawerLayout.isDrawerOpen(GravityCompat.END))
                    drawerLayout.closeDrawer(GravityCompat.END);
                return true;
        }

        return super.onKeyDown(keycode, e);
    }

    /**
     * Handles the launch intent and every later intent. A single intent may carry an invite
     * together with flags, for example an invite with answer=true is taken over and answered in
     * the same pass.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent.getExtras() != null) {
            Log.w(TAG, "onNewIntent: bundle data:\n" + intent.getExtras().toString());
        }

        try {
            // The invite is handled first, so the disconnected, hangup and answer flags below act
            // on it.
            if (intent.hasExtra("invite")) {
                CallInvite callInvite = intent.getParcelableExtra("invite");
                this.incomingCallInvite = callInvite;
                handleIncomingCall(callInvite);
            }

            // An outgoing call sid excludes the flag handling below.
            if (intent.hasExtra("outgoing_call")) {
                handleOutgoingCall(intent.getStringExtra("outgoing_call"));
            } else {
                if (intent.getBooleanExtra("disconnected", false)) {
                    String callId = intent.getStringExtra("call_id");


                    // When the intent gives no contact, the record for the call id supplies one so
                    // the matching overlay can be removed.
                    String contact = intent.getStringExtra("contact");
                    if (contact == null) {
                        CallDetails callDetails = twilioPhone.getCallDetails(callId);
                        if (callDetails != null)
                            contact = callDetails.getContact();
                    }

                    if (!Utils.isEmpty(contact))
                        removeNewIncomingCall(contact);

                    // Only ends the screen when it has no current id, or when the disconnected id
                    // is the current one. A disconnect for an overlay invite only removes that
                    // overlay.
                    if (getCallId() == null || (callId != null && callId.equals(getCallId())))
                        endCall();
                }

                if (intent.getBooleanExtra("hangup", false)) {
                    hangup();
                }

                if (intent.getBooleanExtra("answer", false)) {
                    if (intent.getBooleanExtra("speaker", false))
                        answerAndSetSpeakerOn();
                    else
                        answer();
                }
            }
        } catch (Throwable t) {
            // Any failure while routing an intent hangs up the current call.
            Log.e(TAG, "Incoming onNewIntent: ", t);
            events.logError("New Intent", t);
            hangup();
        }
    }

    @Override
    public void onPause() {
        // Stops proximity updates, the countdown vibration and the ringtone while the screen is
        // away.
        super.onPause();
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        if (countDownTimer != null)
            countDownTimer.cancel();

        stopRingtone();
        UI.setCurrentActivity(null);
        current.clear();
        // While a call goes on away from this screen, its bubble floats over other apps.
        if (!isFinishing() && twilioPhone.hasActiveCalls()) {
            showBubble(true);
        }
    }

    /**
     * Starts the widget service with the show flag and the contact. Nothing is sent when no
     * contact is known.
     */
    private void showBubble(boolean show) {
        if (!Utils.isEmpty(contact)) {
            startService(new Intent(this, AssistantWidgetService.class).putExtra("show", show).putExtra("contact", contact));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == MIC_PERMISSION_REQUEST_CODE) {
            // Only an explicit denial hangs up. An empty result, as when the prompt is dismissed,
            // calls answer again, which asks again if the permission is still missing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                events.logEvent("Audio Permission denied");
                this.hangup();
            } else {
                this.answer();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // While ringing (an invite but no call), the circle menu is shown and opens after a 500 ms
        // delay.
        if (call == null && incomingCallInvite != null) {
            hangupMenu.setVisibility(View.VISIBLE);
            hangupMenu.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hangupMenu.open(true);
                }
            }, 500);
        } else {
            AnimationUtils.applyFadeInAnimation(findViewById(R.id.bottomKeyboardIcons), 500);
        }

        // Swaps the static reference to this instance and hides the floating bubble, since the
        // screen is visible again.
        current.clear();
        current = new WeakReference<>(this);
        UI.setCurrentActivity(this);
        showBubble(false);
        // Fastest delay, so covering the sensor dims the screen with as little lag as possible.
        if (mSensorManager != null) {
            mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the connected flag under the key "connected".
        outState.putBoolean("connected", connected);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

        // Only an exact 0 reading counts as near. Any other value, for example 5.0, releases the
        // proximity lock and sets full brightness.
        float distance = sensorEvent.values[0];
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The keep-screen-on flag is added on every reading, so the window never sleeps by timeout
        // while the sensor is active.
        params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        if (distance == 0) {
            params.screenBrightness = 0;
            if (!mProximityWakeLock.isHeld())
                mProximityWakeLock.acquire();
        } else {
            if (mProximityWakeLock.isHeld())
                mProximityWakeLock.release();

            params.screenBrightness = 1F;
        }
        getWindow().setAttributes(params);
    }

    /**
     * Digits are dropped unless the SDK call is CONNECTED, so taps during ringing or hold send
     * nothing.
     */
    protected final void sendDigits(String digits) {
        if (call != null && call.getState() == Call.State.CONNECTED) {
            call.sendDigits(digits);
        }
    }

    /**
     * Fills the name, number, image and drawer header for a number. An empty number shows the
     * localized unknown string, and "voicemail" gets the launcher icon with no lookup.
     */
    protected void setupContact(String number) {
        if (Utils.isEmpty(number))
            number = getString(R.string.unknown);

        ImageView imageContactHeader = navigationHeader.findViewById(R.id.userImageHeader);
        ImageView imageContactLayout = this.findViewById(R.id.imageContact);
        ImageView imageContactBlurLayout = this.findViewById(R.id.imageContactFull);
        TextView textNameHeader = navigationHeader.findViewById(R.id.contactNameTextHeader);

        textNameHeader.setText(number);
        textName.setText(Utils.getPrettyNumber(this, number));
        textDetails.setVisibility(View.GONE);

        TextView textView = this.findViewById(R.id.contactInitials);

        if ("voicemail".equals(number)) {
            imageContactLayout.setImageBitmap(Image.getResourceBitmap(getResources(), R.mipmap.ic_launcher));
            imageContactBlurLayout.setVisibility(View.GONE);
            textDetails.setVisibility(View.GONE);
        } else {
            ContactsManager contactsManager = ContactsManagerFactory.getContactsManager(this);

            ContactDetails contactDetails = contactsManager.getContactDetails(this, number, false);
            // For a known contact, the name goes in the large field and the formatted number moves
            // to the details line. For an unknown one, LookupNumberTask may later fill the details
            // line.
            if (contactDetails != null) {
                textNameHeader.setText(contactDetails.getName() + " (" + number + ")");
                textDetails.setText(textName.getText());
                textName.setText(contactDetails.getName());
                textDetails.setVisibility(View.VISIBLE);
            } else {
                textDetails.setVisibility(View.GONE);
                Utils.startAsyncTask(this, new LookupNumberTask(this, number));
            }

            // The first bitmap is used for the blur and the header. The main image is fetched
            // again with other arguments and a size of 150 dp converted to pixels.
            Bitmap bm = contactsManager.getContactBitmap(this, number, false, false, 0);
            if (bm != null) {
                imageContactLayout.setImageBitmap(contactsManager.getContactBitmap(this, number, true, true, Image.convertDiptoPix(this, 150)));
                imageContactBlurLayout.setImageBitmap(Image.Blur.fastblur(this, bm, 5));
                imageContactBlurLayout.setVisibility(View.GONE);
                imageContactHeader.setImageBitmap(bm);
                AnimationUtils.applyFadeInAnimation(imageContactLayout, 1000);
            } else {
                // Without a photo, a blurred background image is shown behind a placeholder with
                // the contact's initials.
                imageContactBlurLayout.setImageBitmap(Image.Blur.fastblur(this, Image.getBackGroundImage(this), 5));
                imageContactBlurLayout.setVisibility(View.VISIBLE);
                imageContactLayout.setImageBitmap(Image.getBitmapFromXmlResource(this, R.drawable.contact_bg));
                textView.setText(UI.getInitials(this, number));
                textView.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Puts the screen into ringing or in-call mode for an incoming call, based on answered. The
     * handle goes through assignContact, so contact and internal change here before the name
     * lookup.
     */
    void setupIncomingCall(String handle) {
        Log.i(TAG, "setupIncomingCall: " + handle);
        assignContact(handle);

        String detailsString = null;
        if (contact != null && contact.length() > 0) {
            Log.i(TAG, "Incoming call from " + contact);

            ContactDetails contactDetails = contactsManager.getContactDetails(this, contact);
            if (contactDetails != null) {
                detailsString = contactDetails.getName();
            }
        }


        // With no name found, contactName takes the localized unknown text, and that text is what
        // the notification service receives.
        if (detailsString == null || detailsString.isEmpty()) {
            textName.setText(R.string.unknown);
            this.contactName = textName.getText().toString();
        } else {
            contactName = detailsString;
            // A name that equals the number is not a real name, so the formatted number is shown
            // and a server lookup is started.
            if (detailsString.equals(contact)) {
                textName.setText(Utils.getPrettyNumber(contact, null));
                Utils.startAsyncTask(this, new LookupNumberTask(this, contact));
            } else {
                textName.setText(detailsString);
            }
        }

        // The service receives true for its answer extra while ringing and false once answered.
        showIncomingCallNotification(!answered);

        if (!answered) {
            startRingtone();
            // Replaces countDownTimer with a new one tied to the current invite. toggleHold,
            // answer, onKeyDown and onPause cancel it.
            countDownTimer = new AnswerCountDownTimer(incomingCallInvite);
            countDownTimer.start();
            buttonAnswer.setVisibility(View.VISIBLE);
            // A swipe button left active from an earlier answer is reset so it can be swiped
            // again.
            if (buttonAnswer.isActive()) {
                buttonAnswer.toggleState();
            }
            buttonHangup.setVisibility(View.GONE);
            contactImageAnimation = android.view.animation.AnimationUtils.loadAnimation(getApplicationContext(), R.anim.wobble);
            contactImageLayout.startAnimation(contactImageAnimation);
            hangupMenu.setVisibility(View.VISIBLE);
            this.findViewById(R.id.bottomKeyboardIcons).setVisibility(View.INVISIBLE);
        } else {
            this.findViewById(R.id.bottomKeyboardIcons).setVisibility(View.VISIBLE);
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            hangupMenu.setVisibility(View.GONE);
            buttonHangup.setVisibility(View.VISIBLE);
            buttonAnswer.setVisibility(View.GONE);
        }

        // Reports the call with the current id, after the contact and internal flag have been
        // resolved.
        GalmeVanApplication.getInstance(this).sendCall(contact, getCallId(), true, internal);

        if (!internal)
            Utils.startAsyncTask(this, new LoadNumberRateTask(this, rateTextView));

        // Runs after assignContact, so the image and header show the resolved contact, not the raw
        // handle.
        setupContact(contact);
        updateHoldButton();
        updateHangupButtons();
    }

    /**
     * Example: a ringing call that is rejected has answered and connected both false, so no
     * feedback is shown.
     */
    protected boolean shouldShowFeedback() {
        return (answered || connected) && getCallId() != null;
    }

    /**
     * Runs ShowIncomingCallRunnable on the UI thread, so callers off the main thread can use it.
     */
    public void showIncomingCall(CallInvite callInvite, String contact) {
        runOnUiThread(new ShowIncomingCallRunnable(contact, callInvite));
    }

    void showIncomingCallNotification(boolean autoAnswer) {
        Intent intent = new Intent(this, GalmeVanService.class);
        intent.putExtra("notification_in", true);
        intent.putExtra("number", this.contact);
        intent.putExtra("name", this.contactName);
        intent.putExtra("answer", autoAnswer);
        Utils.startGalmeVanService(this, intent);
    }

    /**
     * Synchronized, and the task field is never reset in this class, so only one counter runs per
     * activity, even across switched calls.
     */
    protected synchronized void startDurationTimer() {
        if (durationTimerTask == null && timer != null) {
            durationTimerTask = new DurationTimerTask();
            durationTextView.setVisibility(View.VISIBLE);
            timer.schedule(durationTimerTask, 1000, 1000);
        }
    }

    void startRingtone() {
        // Stops any earlier ringtone so two never play at once, then moves volume keys and audio
        // mode to ringing.
        stopRingtone();
        setVolumeControlStream(AudioManager.STREAM_RING);
        audioManager.setMode(AudioManager.MODE_RINGTONE);
        Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        ringtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
        ringtone.play();
    }

    protected void stopRingtone() {
        // Audio is only moved to voice-call mode while twilioPhone reports calls. Otherwise the
        // mode is left unchanged.
        if (twilioPhone.hasActiveCalls()) {
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
        if (ringtone != null && ringtone.isPlaying())
            ringtone.stop();
    }

    public void toggleBluetooth() {
        try {
            // Flips the SCO flag. Failures are only logged, and the button is refreshed in every
            // case.
            audioManager.setBluetoothScoOn(!audioManager.isBluetoothScoOn());
        } catch (Exception e) {
            Log.w(TAG, "toggleBluetooth: sco elsepart startBluetoothSCO ", e);
        } finally {
            updateBluetoothButton();
        }
    }

    protected void toggleHold() {
        // Hold silences ringing, shows the plain hangup button and asks the server. onHold changes
        // only when HoldCallTask gets the server result.
        if (!onHold) {
            stopRingtone();

            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }

            buttonHangup.setVisibility(View.VISIBLE);
            buttonAnswer.setVisibility(View.GONE);
            hangupMenu.close(true);
            AnimationUtils.applyFadeOutAnimation(hangupMenu, 500, true);
            events.logEvent("Hold Call");
            Utils.startAsyncTask(this, new HoldCallTask(this));
        } else {
            // Resume only asks the server. onHold stays true until onConnected clears it.
            events.logEvent("Resume Call");
            Utils.startAsyncTask(this, new ResumeCallTask(this));
        }
    }

    /**
     * Posts to the UI thread, so it can be called from any thread.
     */
    public void updateBluetoothButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (audioManager.isBluetoothScoOn())
                    buttonBluetooth.setBackground(bgOn);
                else
                    buttonBluetooth.setBackground(bgOff);
            }
        });
    }

    /**
     * Hides the circle menu for outgoing or unknown calls. It never shows the menu;
     * setupIncomingCall and onResume do that.
     */
    protected void updateHangupButtons() {
        CallDetails callDetails = twilioPhone.getCallDetails(getCallId());

        if (callDetails == null || callDetails.isOutgoing())
            hangupMenu.setVisibility(View.GONE);
    }

    /**
     * Hold is offered only for incoming calls with a known record. The background reflects onHold.
     */
    protected void updateHoldButton() {
        CallDetails callDetails = twilioPhone.getCallDetails(getCallId());

        if (callDetails == null || callDetails.isOutgoing()) {
            findViewById(R.id.holdIconLayout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.holdIconLayout).setVisibility(View.VISIBLE);

            if (onHold)
                buttonHold.setBackground(bgOn);
            else
                buttonHold.setBackground(bgOff);
        }
    }

    /**
     * Hangs up through the server when on hold or when a mode is given, and HangupCallTask then
     * runs endCall. Otherwise it disconnects the call, or rejects the invite, and calls endCall at
     * once. Example: circle menu index 3 passes "meeting", which takes the server path.
     */
    public void hangup(final String mode) {
        rejected = true;
        if (onHold || !Utils.isEmpty(mode)) {
            Log.w(TAG, "hanging up call on hold via API, mode " + mode);
            Utils.startAsyncTask(this, new HangupCallTask(this, mode));
        } else {

            if (call != null) {
                events.logEvent("Hangup");
                // The record is removed from twilioPhone before disconnecting, so endCall's
                // active-call check below no longer counts this call.
                twilioPhone.deleteCall(call);
                call.disconnect();
            } else if (incomingCallInvite != null) {
                events.logEvent("Reject");
                twilioPhone.deleteCall(incomingCallInvite.getCallSid());
                incomingCallInvite.reject(this);
                incomingCallInvite = null;
            }

            Utils.vibrate(getApplicationContext(), 200);
            Utils.playError(getApplicationContext());

            endCall();

        }
    }

    public boolean isOnHold() {
        return onHold;
    }

    /**
     * Runs once a minute on the timer thread. It only acts while the SDK call is not CONNECTED,
     * and ends the screen when the call looks stale.
     */
    private class CheckCallTask extends TimerTask {

        /**
         * Returns true when the screen should end. Example: server error, no call, or no parent
         * sid all give true; a parent whose status is "IN_PROGRESS" gives false, which keeps an
         * unconnected incoming call, such as one on hold, alive.
         */
        private boolean checkIncomingCall(String callId) {

            Log.i(TAG, "getting twilio call");
            JSONObject twilioCallResult = GalmeVanClient.getInstance().getTwilioCall(callId);

            if (!GalmeVanClient.isOK(twilioCallResult)) {
                return true;
            }

            JSONObject result = twilioCallResult.optJSONObject("call");
            if (result == null) {
                Log.i(TAG, "twilio call not found");
                return true;
            }

            String parentCallSid = result.optString("parentCallSid");
            if (Utils.isEmpty(parentCallSid)) {
                Log.i(TAG, "parent twilio call not found");
                return true;
            }

            Log.i(TAG, "getting  parent twilio call " + parentCallSid);

            twilioCallResult = GalmeVanClient.getInstance().getTwilioCall(parentCallSid);
            result = twilioCallResult.optJSONObject("call");

            if (!GalmeVanClient.isOK(twilioCallResult)) {
                Log.i(TAG, "parent twilio call not found " + parentCallSid);
                return true;
            }

            // Any parent status other than "IN_PROGRESS", including an empty one, ends the call.
            String status = result.optString("status");
            if (!"IN_PROGRESS".equals(status))
                return true;
            else {
                Log.i(TAG, "parent twilio call still in progress");
                return false;
            }
        }

        @Override
        public void run() {

            // Skips the check once the screen is closing.
            if (isFinishing())
                return;

            boolean end = false;

            try {
                // An outgoing or unknown call that is still not connected after a check period is
                // ended. Incoming calls are checked against the server instead.
                if (!isConnected()) {
                    String callId = getCallId();
                    CallDetails callDetails = twilioPhone.getCallDetails(callId);
                    if (callDetails == null || callDetails.isOutgoing()) {
                        end = true;
                    } else {
                        // With no id there is nothing to query, so the call is ended.
                        end = Utils.isEmpty(callId) || checkIncomingCall(callId);
                    }
                }
            } catch (Exception ex) {
                // A network or parsing failure also ends the call.
                Log.e(TAG, "Timer task error", ex);
                end = true;
            } finally {
                // endCall touches views, so it is posted to the UI thread.
                if (end) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            endCall();
                        }
                    });
                }
            }
        }
    }

    /**
     * Adds one second on the timer thread and redraws on the UI thread. Example: 125 shows "2:05"
     * and 3725 shows "62:05", since hours are not split out. Locale.US keeps the digits ASCII.
     */
    private class DurationTimerTask extends TimerTask {

        @Override
        public void run() {
            duration++;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    AnimationUtils.applyFadeInAnimation(durationTextView, 300);
                    durationTextView.setText(String.format(Locale.US, "%d:%02d", duration / 60, duration % 60));
                }
            });
        }
    }

    /**
     * Vibrates for about 30 s while an invite rings. CountDownTimer calls onTick once right at
     * start, and that first tick is skipped, so the 1 s vibrations start on the 3 s ticks after
     * it. onFinish only logs and does not end the call.
     */
    protected class AnswerCountDownTimer extends CountDownTimer {

        int tickCount = 0;
        private final CallInvite callInvite;

        public AnswerCountDownTimer(CallInvite callInvite) {
            super(30 * 1000, 3 * 1000);
            this.callInvite = callInvite;
        }

        @Override
        public void onFinish() {
            Log.w(TAG, "Answer countdown timer finished");
        }

        @Override
        public void onTick(long l) {
            try {
                if ((tickCount++) == 0)
                    return;

                // Stops vibrating when the timer was created without an invite.
                if (this.callInvite == null) {
                    cancel();
                } else {
                    Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(1000);
                }
            } catch (Exception e) {
                Log.w(TAG, "AnswerCountDownTimer onTick", e);
                // Any error while vibrating stops the timer.
                cancel();
            }
        }

    }

    /**
     * Receives the SDK callbacks for an accepted invite. It holds the activity through a
     * SoftReference and ignores callbacks once that reference is cleared.
     */
    protected static class IncomingConnectionListener implements Call.Listener {

        private final SoftReference<TwilioCallActivity> activity;

        protected IncomingConnectionListener(TwilioCallActivity callActivity) {
            this.activity = new SoftReference<>(callActivity);
        }

        @Override
        public void onConnectFailure(Call call, CallException e) {
            Log.e(TAG, "onConnectFailure: ", e);
            TwilioCallActivity activity = this.activity.get();

            if (activity == null)
                return;

            CallDetails callDetails = activity.twilioPhone.getCallDetails(call.getSid());
            if (callDetails != null)
                activity.removeNewIncomingCall(callDetails.getContact());

            activity.twilioPhone.deleteCall(call);

            if (!activity.onHold)
                activity.endCall();

            activity.incomingCallInvite = null;
        }

        @Override
        public void onConnected(Call call) {

            TwilioCallActivity activity = this.activity.get();

            if (activity != null) {
                if (activity.onHold)
                    UI.showLongToast(activity, R.string.call_is_active);

                activity.connected = true;
                activity.answered = true;
                activity.onHold = false;
                activity.incomingCallInvite = null;
                TwilioPhone.getInstance(activity.getApplicationContext()).addCall(call);
                activity.updateHoldButton();
                activity.updateHangupButtons();
            }
        }

        @Override
        public void onDisconnected(Call call, CallException e) {
            TwilioCallActivity activity = this.activity.get();

            if (activity != null) {
                CallDetails callDetails = activity.twilioPhone.getCallDetails(call.getSid());
                if (callDetails != null)
                    activity.removeNewIncomingCall(callDetails.getContact());

                activity.incomingCallInvite = null;
                activity.twilioPhone.deleteCall(call);

                if (activity.onHold) {
                    Log.w(TAG, "onDisconnected: received when on hold, ignoring...");
                    return;
                }
                activity.endCall();
            }
        }

        @Override
        public void onRinging(Call call) {

        }
    }

    /**
     * Hangs up through the server, with an optional mode. The call id is fixed when the task is
     * created; a null id makes the server request use parentCallSid instead.
     */
    protected static class HangupCallTask extends AsyncTask<Void, Void, JSONObject> {

        private final WeakReference<TwilioCallActivity> twilioCallActivity;
        private final String mode;
        private final String callId;

        public HangupCallTask(TwilioCallActivity twilioCallActivity, String mode) {
            this(twilioCallActivity, mode, twilioCallActivity.getCallId());
        }

        public HangupCallTask(TwilioCallActivity twilioCallActivity, String mode, String callId) {
            this.twilioCallActivity = new WeakReference<>(twilioCallActivity);
            this.mode = mode;
            this.callId = callId;
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            TwilioCallActivity twilioCallActivity = this.twilioCallActivity.get();
            if (twilioCallActivity == null || twilioCallActivity.isFinishing())
                return null;

            return GalmeVanClient.getInstance().hangupCall(callId == null ? twilioCallActivity.parentCallSid : callId, mode);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            TwilioCallActivity twilioCallActivity = this.twilioCallActivity.get();
            // On a successful server reply with a mode, shows the matching notice. Modes not in
            // the switch show nothing.
            if (twilioCallActivity != null && !twilioCallActivity.isFinishing()) {
                if (!Utils.isEmpty(mode)) {
                    twilioCallActivity.events.logEvent("Hangup Mode", "mode", mode);
                    if (GalmeVanClient.isOK(jsonObject)) {
                        switch (this.mode) {
                            case "working":
                                UI.showLongToast(twilioCallActivity, R.string.hangup_working);
                                break;
                            case "exercise":
                                UI.showLongToast(twilioCallActivity, R.string.hangup_exercising);
                                break;
                            case "meeting":
                                UI.showLongToast(twilioCallActivity, R.string.hangup_meeting);
                                break;
                            case "eating":
                                UI.showLongToast(twilioCallActivity, R.string.hangup_eating);
                                break;
                            case "call_back":
                                UI.showLongToast(twilioCallActivity, R.string.hangup_call_back);
                                break;
                            case "text_me":
                                UI.showLongToast(twilioCallActivity, R.string.hangup_text_me);
                                break;
                            default:
                                break;
                        }
                    }
                }
                // Ends the screen only for the current call. Hanging up an overlay invite with its
                // own sid leaves the main call running.
                if (callId == null || callId.equals(twilioCallActivity.getCallId())) {
                    twilioCallActivity.endCall();
                }

                Log.w(TAG, "HangupCallTask: result: " + jsonObject);
            }
        }
    }

    /**
     * Circle menu button index to hangup mode: 0 "call_back", 1 "text_me", 2 plain hangup, 3
     * "meeting", 4 "eating". Other indexes do nothing.
     */
    private class HangupMenuEventListener extends CircleMenuView.EventListener {

        @Override
        public void onButtonClickAnimationEnd(CircleMenuView view, int buttonIndex) {
            switch (buttonIndex) {
                case 0:
                    hangup("call_back");
                    break;
                case 1:
                    hangup("text_me");
                    break;
                case 2:
                    hangup(null);
                    break;
                case 3:
                    hangup("meeting");
                    break;
                case 4:
                    hangup("eating");
                    break;
            }
        }
    }

    /**
     * Asks the server to hold the current call. onHold becomes the success of the reply, so a
     * failed request leaves it false and shows an error notice.
     */
    protected static class HoldCallTask extends AsyncTask<Void, Void, JSONObject> {

        private WeakReference<TwilioCallActivity> twilioCallActivity;

        public HoldCallTask(TwilioCallActivity twilioCallActivity) {
            this.twilioCallActivity = new WeakReference<>(twilioCallActivity);
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {

            TwilioCallActivity twilioCallActivity = this.twilioCallActivity.get();
            if (twilioCallActivity == null || twilioCallActivity.isFinishing())
                return null;

            return GalmeVanClient.getInstance().holdCall(this.twilioCallActivity.get().getCallId());
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            TwilioCallActivity twilioCallActivity = this.twilioCallActivity.get();
            if (twilioCallActivity != null && !twilioCallActivity.isFinishing()) {
                twilioCallActivity.onHold = GalmeVanClient.isOK(jsonObject);
                twilioCallActivity.updateHoldButton();

                if (twilioCallActivity.onHold) {
                    UI.showLongToast(twilioCallActivity, R.string.call_is_on_hold);
                } else {
                    UI.showLongToast(twilioCallActivity, R.string.hold_call_error);
                }

                Log.w(TAG, "HoldCallTask: result: " + jsonObject);
            }
        }
    }

    /**
     * Asks the server to resume the call. It only reports a failure; onHold is cleared later by
     * onConnected.
     */
    protected static class ResumeCallTask extends AsyncTask<Void, Void, JSONObject> {

        private WeakReference<TwilioCallActivity> twilioCallActivity;

        public ResumeCallTask(TwilioCallActivity twilioCallActivity) {
            this.twilioCallActivity = new WeakReference<>(twilioCallActivity);
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {

            TwilioCallActivity twilioCallActivity = this.twilioCallActivity.get();
            if (twilioCallActivity == null || twilioCallActivity.isFinishing())
                return null;

            return GalmeVanClient.getInstance().resumeCall(this.twilioCallActivity.get().getCallId());

        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            TwilioCallActivity twilioCallActivity = this.twilioCallActivity.get();
            if (twilioCallActivity != null && !twilioCallActivity.isFinishing()) {
                if (!GalmeVanClient.isOK(jsonObject))
                    UI.showLongToast(twilioCallActivity, R.string.resume_call_error);

                Log.w(TAG, "ResumeCallTask: result: " + jsonObject);
            }
        }
    }

    /**
     * Hides the rate label, fetches getRate in the background and shows it only when it is
     * positive. Example: 3 shows "3 credits / min", while -1 or null keeps the label hidden.
     */
    protected static class LoadNumberRateTask extends AsyncTask<Void, Void, Integer> {

        private WeakReference<TwilioCallActivity> twilioCallActivity;

        public LoadNumberRateTask(TwilioCallActivity twilioCallActivity, TextView rateTextView) {
            this.twilioCallActivity = new WeakReference<>(twilioCallActivity);
        }

        @Override
        protected void onPreExecute() {
            TwilioCallActivity twilioCallActivity = this.twilioCallActivity.get();
            if (twilioCallActivity == null || twilioCallActivity.isFinishing())
                return;

            twilioCallActivity.rateTextView.setVisibility(View.GONE);
        }

        @Override
        protected Integer doInBackground(Void... voids) {

            TwilioCallActivity twilioCallActivity = this.twilioCallActivity.get();
            if (twilioCallActivity == null || twilioCallActivity.isFinishing())
                return null;

            return twilioCallActivity.getRate();
        }

        @Override
        protected void onPostExecute(Integer rate) {
            TwilioCallActivity twilioCallActivity = this.twilioCallActivity.get();
            if (twilioCallActivity == null || twilioCallActivity.isFinishing())
                return;

            if (rate != null && rate > 0) {
                twilioCallActivity.rateTextView.setVisibility(View.VISIBLE);
                twilioCallActivity.rateTextView.setText(rate + " credits / min");
            } else {
                twilioCallActivity.rateTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the server for a display name for the number and writes it into the given text view,
     * which defaults to textDetails. An empty or null result leaves the view unchanged.
     */
    protected static class LookupNumberTask extends AsyncTask<Void, Void, String> {
        private WeakReference<TwilioCallActivity> twilioCallActivity;
        private final String number;
        private final TextView textView;

        public LookupNumberTask(TwilioCallActivity twilioCallActivity, String number) {
            this(twilioCallActivity, number, twilioCallActivity.textDetails);
        }

        public LookupNumberTask(TwilioCallActivity twilioCallActivity, String number, TextView textView) {
            this.twilioCallActivity = new WeakReference<>(twilioCallActivity);
            this.number = number;
            this.textView = textView;
        }

        @Override
        protected String doInBackground(Void... voids) {
            TwilioCallActivity twilioCallActivity = this.twilioCallActivity.get();
            if (twilioCallActivity == null || twilioCallActivity.isFinishing())
                return null;

            return GalmeVanClient.getInstance().lookupNumber(number);
        }

        @Override
        protected void onPostExecute(String displayName) {

            TwilioCallActivity twilioCallActivity = this.twilioCallActivity.get();
            if (twilioCallActivity == null || twilioCallActivity.isFinishing())
                return;

            if (!Utils.isEmpty(displayName)) {
                textView.setText(displayName);
                this.textView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * While the SDK call is connected, sends the key's tag as a DTMF digit and appends it to the
     * input line. Otherwise the tap just closes the drawer.
     */
    private class ButtonClick implements View.OnClickListener {

        @Override
        public void onClick(final View view) {

            Utils.vibrate(getApplicationContext(), 200);
            AnimationUtils.applyFadeInAnimation(view);
            if (isConnected()) {
                String digit = view.getTag().toString();
                sendDigits(digit);
                dialPadInputText.setText(dialPadInputText.getText() + digit);
            } else {
                drawerLayout.closeDrawer(GravityCompat.END);
            }
            AnimationUtils.applyFadeOutAnimation(view, 300);
        }
    }

    /**
     * Finishes the activity only if it is still the pending feedbackTask. The rating listener
     * resets that field to null, so a task that fires anyway does nothing.
     */
    private class FeedbackTimerTask extends TimerTask {

        @Override
        public void run() {
            if (feedbackTask == this) {
                try {
                    finish();
                } catch (Throwable t) {
                    Log.e(TAG, "Feedback timer task error", t);
                    events.logError("Feedback timer", t);
                }
            }
        }
    }

    /**
     * Shows the progress bar, sends the rating and optional issue in the background, and then
     * finishes the screen whether or not sending worked. A success notice is shown only when the
     * server reply is OK.
     */
    private static class SendFeedbackTask extends AsyncTask<Void, Void, Boolean> {
        private final Integer rating;
        private final String issue;
        private final String callId;
        private WeakReference<TwilioCallActivity> activity;

        public SendFeedbackTask(TwilioCallActivity activity, String callId, Integer rating, String issue) {
            this.rating = rating;
            this.issue = issue;
            this.callId = callId;
            this.activity = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            TwilioCallActivity twilioCallActivity = this.activity.get();
            if (twilioCallActivity == null || twilioCallActivity.isFinishing())
                return;

            twilioCallActivity.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            TwilioCallActivity twilioCallActivity = this.activity.get();
            if (twilioCallActivity == null || twilioCallActivity.isFinishing())
                return false;

            try {
                twilioCallActivity.events.logEvent("Send Feedback", "rating", rating, "issue", issue);
                JSONObject json = GalmeVanClient.getInstance().sendCallFeedback(callId, rating, issue);
                return GalmeVanClient.isOK(json);
            } catch (Exception e) {
                Log.w(TAG, "Error sending feedback", e);
                twilioCallActivity.events.logError("Feedback Error", e);
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            TwilioCallActivity twilioCallActivity = this.activity.get();
            if (twilioCallActivity == null || twilioCallActivity.isFinishing())
                return;

            twilioCallActivity.finish();
            if (success) {
                UI.showShortToast(twilioCallActivity.getApplicationContext(), R.string.feedback_success);
            } else {
                twilioCallActivity.events.logEvent("Feedback Failed");
            }
        }
    }

    /**
     * Hangs up one overlay invite through the server with its own sid and the chosen mode, then
     * hides that overlay. The main call is not affected.
     */
    private class NewIncomingCallHangupClickListener implements View.OnClickListener {

        private final String mode;
        private final CallInvite callInvite;
        private View incominCallLayout;

        private NewIncomingCallHangupClickListener(CallInvite callInvite, View incomingCallLayout, String mode) {
            this.callInvite = callInvite;
            this.incominCallLayout = incomingCallLayout;
            this.mode = mode;
        }

        @Override
        public void onClick(View view) {
            Utils.startAsyncTask(TwilioCallActivity.this, new HangupCallTask(TwilioCallActivity.this, mode, this.callInvite.getCallSid()));
            incominCallLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the small overlay for a second incoming call. It is tagged with the contact so
     * removeNewIncomingCall can find it, and gets three buttons for text_me, call_back and plain
     * hangup.
     */
    private class ShowIncomingCallRunnable implements Runnable {

        private final String contact;
        private final CallInvite callInvite;
        private View incominCallLayout;

        public ShowIncomingCallRunnable(String contact, CallInvite callInvite) {
            this.contact = contact;
            this.callInvite = callInvite;
        }

        @Override
        public void run() {
            RelativeLayout parent = TwilioCallActivity.this.findViewById(R.id.twilio_call_window);

            this.incominCallLayout = getLayoutInflater().inflate(R.layout.new_incoming_call, parent, false);
            this.incominCallLayout.setTag(this.contact);

            TextView textView = this.incominCallLayout.findViewById(R.id.answerContactName);
            ImageView imageContactLayout = this.incominCallLayout.findViewById(R.id.answerImage);
            TextView textDetails = this.incominCallLayout.findViewById(R.id.answerContacDetails);

            ContactsManager contactsManager = ContactsManagerFactory.getContactsManager(TwilioCallActivity.this);
            TextView textViewInitials = this.incominCallLayout.findViewWithTag("initials");
            ContactDetails contactDetails = contactsManager.getContactDetails(TwilioCallActivity.this, this.contact, false);
            // Unknown callers show the formatted number, a placeholder image and initials, and a
            // server lookup fills the details line later.
            if (contactDetails == null) {
                textView.setText(Utils.getPrettyNumber(TwilioCallActivity.this, this.contact));
                imageContactLayout.setImageBitmap(Image.getBitmapFromXmlResource(TwilioCallActivity.this, R.drawable.contact_bg));
                textViewInitials.setText(UI.getInitials(TwilioCallActivity.this, contactDetails));
                textViewInitials.setVisibility(View.VISIBLE);
                Utils.startAsyncTask(TwilioCallActivity.this, new LookupNumberTask(TwilioCallActivity.this, this.contact, textDetails));
            } else {
                Bitmap bm = contactsManager.getContactBitmap(TwilioCallActivity.this, this.contact, true, true, 0);
                if (bm != null) {
                    imageContactLayout.setImageBitmap(bm);
                } else {
                    imageContactLayout.setImageBitmap(Image.getBitmapFromXmlResource(TwilioCallActivity.this, R.drawable.contact_bg));
                    textViewInitials.setText(UI.getInitials(TwilioCallActivity.this, contactDetails));
                    textViewInitials.setVisibility(View.VISIBLE);
                }
                textView.setText(contactDetails.getName());
                textDetails.setText(Utils.getPrettyNumber(TwilioCallActivity.this, this.contact));
            }

            this.incominCallLayout.findViewById(R.id.textMeIncoming).setOnClickListener(new NewIncomingCallHangupClickListener(this.callInvite, this.incominCallLayout, "text_me"));
            this.incominCallLayout.findViewById(R.id.callBackIncoming).setOnClickListener(new NewIncomingCallHangupClickListener(this.callInvite, this.incominCallLayout, "call_back"));
            this.incominCallLayout.findViewById(R.id.hangupIncoming).setOnClickListener(new NewIncomingCallHangupClickListener(this.callInvite, this.incominCallLayout, null));

            parent.addView(this.incominCallLayout);
            // Registered by invite sid, while on-screen removal goes by the contact tag set above.
            newIncomingCallLayouts.put(this.callInvite.getCallSid(), this.incominCallLayout);

            // A short vibration and start sound announce the overlay, since it does not use the
            // ringtone.
            Utils.vibrate(TwilioCallActivity.this, 200);
            Utils.playStart(TwilioCallActivity.this);
        }
    }
}
