package com.galmevan.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import android.app.Notification;
import android.widget.RatingBar;

import com.google.firebase.messaging.RemoteMessage;
import com.ramotion.circlemenu.CircleMenuView;
import com.galmevan.android.GalmeVanApplication;
import com.galmevan.android.gcm.GCMBroadcastReceiver;

import com.galmevan.android.BackendRule;
import com.galmevan.android.Device;
import com.galmevan.android.GalmeVanService;
import com.galmevan.android.R;
import com.galmevan.android.twilio.TwilioIncomingCallActivity;
import com.galmevan.android.twilio.TwilioPhone;
import com.galmevan.backend.Backend;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * App calls: the device registers with the calling service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class CallsTest {

    @Rule
    public final BackendRule server = new BackendRule();
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;

    @Before
    public void signIn() throws Exception {
        backend = server.get();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The phone's default ringtone.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        Device.signIn("tim", false);
    }

    private Intent battery(int level) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
    }

    /**
     * The system fires the app's pending alarms into its service, as their time comes; the service
     * that handled the last one.
     */
    private GalmeVanService fireAlarms() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        GalmeVanService service = null;
        ShadowAlarmManager.ScheduledAlarm alarm;
        while ((alarm = shadowOf(alarms).getNextScheduledAlarm()) != null) {
            alarms.cancel(alarm.operation);
            service = Robolectric.buildService(GalmeVanService.class, shadowOf(alarm.operation).getSavedIntent()).create()
                    .startCommand(0, 1).get();
        }
        return service;
    }

    /**
     * The device comes online with the calling service, as the app brings it there.
     */
    private TwilioPhone registered() throws Exception {
        TwilioPhone phone = TwilioPhone.getInstance(app);
        // The battery broadcasts, which come all the time, find the device offline.
        app.sendBroadcast(battery(80));
        app.sendBroadcast(battery(81));
        Device.waitFor(() -> {
            fireAlarms();
            return phone.isDeviceOnline();
        });
        return phone;
    }

    /** The next call screen that the app opens, with the extra that names its call. */
    private Intent nextCallScreen(String extra) throws Exception {
        Intent[] screen = new Intent[1];
        Device.waitFor(() -> (screen[0] = shadowOf(app).getNextStartedActivity()) != null && screen[0].hasExtra(extra));
        return screen[0];
    }

    @Test
    public void theDeviceRegistersForCallsAndRenewsBeforeTheTokenExpires() throws Exception {
        TwilioPhone phone = registered();
        assertTrue(backend.paths().contains("/api/twilio/token"));

        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo renewal = jobs.getAllPendingJobs().get(0);
        assertTrue(renewal.getMinLatencyMillis() > 40L * 3600 * 1000);
    }

    @Test
    public void withoutTheMicrophoneACallAsksForIt() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        assertFalse(TwilioPhone.getInstance(app).call("+14155550100"));
        Intent ask = shadowOf(app).getNextStartedActivity();
        while (!ask.getBooleanExtra("record_audio_permission", false)) {
            ask = shadowOf(app).getNextStartedActivity();
        }
        org.robolectric.android.controller.ActivityController<com.galmevan.android.ui.GalmeVanMainActivity> main =
                Robolectric.buildActivity(com.galmevan.android.ui.GalmeVanMainActivity.class, ask).setup();
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(main.get()).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void aCallToAPhoneNumberKeepsItsScreenWhileDiallingAndItsControlsWorkOnceConnected() throws Exception {
        Backend.Device laptop = backend.addDevice(backend.accountForSignIn("tim"), "laptop", false);
        TwilioPhone phone = registered();
        shadowOf(app).clearNextStartedActivities();
        assertTrue(phone.call("+442071838750"));
        // The screen opens while the call dials, before it rings.
        Intent dialling = null;
        for (long end = System.currentTimeMillis() + 10000; dialling == null || !dialling.hasExtra("outgoing_call"); Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).runOneTask();
            dialling = shadowOf(app).getNextStartedActivity();
        }
        ActivityController<TwilioIncomingCallActivity> controller = Robolectric.buildActivity(TwilioIncomingCallActivity.class, dialling).setup();
        TwilioIncomingCallActivity call = controller.get();
        assertFalse(call.isFinishing());
        assertEquals(app.getString(R.string.calling), text(call, R.id.textCall));

        // Connected: the rate to a British fixed line, the duration, mute, speaker and the dial pad.
        Device.waitFor(() -> "2 credits / min".equals(text(call, R.id.numberRateText)));
        Device.waitFor(() -> call.getCall().getState() == com.twilio.voice.Call.State.CONNECTED);
        assertEquals(View.VISIBLE, call.findViewById(R.id.callDurationText).getVisibility());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        call.findViewById(R.id.buttonMute).performClick();
        call.findViewById(R.id.buttonSound).performClick();
        assertTrue(audio.isMicrophoneMute() && audio.isSpeakerphoneOn());
        call.findViewById(R.id.buttonDialpad).performClick();
        android.support.design.widget.NavigationView pad = call.findViewById(R.id.navigation);
        pad.getHeaderView(1).findViewWithTag("4").performClick();
        pad.getHeaderView(1).findViewWithTag("2").performClick();
        assertTrue(Device.texts(pad).contains("42"));

        // Hung up: the screen closes, and the other devices hear that this call ended.
        String sid = call.getCallId();
        call.findViewById(R.id.buttonHangup).performClick();
        assertTrue(call.isFinishing());
        assertFalse(phone.hasActiveCalls());
        controller.pause().stop().destroy();
        Device.waitFor(() -> {
            for (Map<String, String> push : backend.takePushes(laptop)) {
                if (push.get("message").contains("idle") && push.get("message").contains(sid)) {
                    return true;
                }
            }
            return false;
        });
    }

    /** The push service brings the account's waiting pushes to the app. */
    private void deliverPushes(Backend.Account account) {
        for (Backend.Device device : account.devices.values()) {
            for (Map<String, String> push : backend.takePushes(device)) {
                Robolectric.buildService(GCMBroadcastReceiver.class).create().get().onMessageReceived(new RemoteMessage(push));
            }
        }
    }

    /** A call for the app rings it; the screen it opens for the invite. */
    private ActivityController<TwilioIncomingCallActivity> ring(Backend.Account account, String from) throws Exception {
        shadowOf(app).clearNextStartedActivities();
        backend.ringApp(account, from);
        deliverPushes(account);
        return Robolectric.buildActivity(TwilioIncomingCallActivity.class, nextCallScreen("invite")).setup();
    }

    @Test
    public void anIncomingCallRingsIsAnsweredFromItsNotificationHeldResumedAndRated() throws Exception {

        shadowOf(app).grantPermissions(Manifest.permission.FOREGROUND_SERVICE);
        Backend.Account account = backend.accountForSignIn("tim");
        backend.callerNames.put("+442071838750", "Downing Street");
        TwilioPhone phone = registered();
        ActivityController<TwilioIncomingCallActivity> controller = ring(account, "+442071838750");
        TwilioIncomingCallActivity call = controller.get();
        assertEquals(app.getString(R.string.incoming_call), text(call, R.id.textCall));
        Device.waitFor(() -> Device.texts(call.getWindow().getDecorView()).contains("Downing Street"));

        // The call notification answers it.
        Notification ringing = shadowOf(fireAlarms()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.answer), ringing.actions[1].title.toString());
        controller.newIntent(shadowOf(ringing.actions[1].actionIntent).getSavedIntent());
        Device.waitFor(() -> call.getCall() != null && call.getCall().getState() == com.twilio.voice.Call.State.CONNECTED);
        String parent = backend.voiceCall(call.getCallId()).getString("parentCallSid");

        // Held on the server, and resumed: the calling service rings back, and the screen takes it.
        call.findViewById(R.id.buttonHold).performClick();
        Device.waitFor(call::isOnHold);
        assertTrue(backend.voiceCall(parent).getBoolean("hold"));
        call.getCall().disconnect(); // the calling service ends the app's leg of the held call
        shadowOf(app).clearNextStartedActivities();
        call.findViewById(R.id.buttonHold).performClick();
        Device.waitFor(() -> {
            deliverPushes(account);
            return shadowOf(app).peekNextStartedActivity() != null;
        });
        controller.newIntent(nextCallScreen("invite"));
        Device.waitFor(() -> !call.isOnHold() && call.getCall().getState() == com.twilio.voice.Call.State.CONNECTED);

        // Hung up, then rated: the rating reaches the server.
        String leg = call.getCallId();
        call.findViewById(R.id.buttonHangup).performClick();
        ((RatingBar) call.findViewById(R.id.ratingBar)).setRating(4);
        call.findViewById(R.id.sendFeedBackButton).performClick();
        Device.waitFor(() -> backend.voiceCall(leg).optInt("score") == 4);
        Device.waitFor(call::isFinishing);
        assertFalse(phone.hasActiveCalls());
    }

    @Test
    public void aRingingCallIsTurnedDownWithAReasonOrEndsWhenTheCallerHangsUp() throws Exception {
        Backend.Account account = backend.accountForSignIn("tim");
        registered();
        // The second reason, "text me", goes to the caller through the server.
        ActivityController<TwilioIncomingCallActivity> turnedDown = ring(account, "+442071838750");
        TwilioIncomingCallActivity call = turnedDown.get();
        String parent = backend.voiceCall(call.getCallId()).getString("parentCallSid");
        CircleMenuView reasons = call.findViewById(R.id.hangup_circle_menu);
        reasons.open(false);
        List<View> buttons = new ArrayList<>();
        for (int i = 0; i < reasons.getChildCount(); i++) {
            if (reasons.getChildAt(i) instanceof android.support.design.widget.FloatingActionButton) {
                buttons.add(reasons.getChildAt(i));
            }
        }
        buttons.get(2).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Device.waitFor(() -> "text_me".equals(backend.voiceCall(parent).optString("hangup_mode")));
        Device.waitFor(() -> {
            deliverPushes(account);
            return call.isFinishing();
        });
        turnedDown.pause().stop().destroy();

        // The caller gives up while it rings: the screen ends.
        TwilioIncomingCallActivity cancelled = ring(account, "+33142685300").get();
        backend.hangUpCaller(cancelled.getCallId());
        deliverPushes(account);
        Device.waitFor(cancelled::isFinishing);
    }

    @Test
    public void anAppUserWhoCallsIsNamedByTheNumberThatTheAppKnowsForTheirHandle() throws Exception {
        Backend.Account account = backend.accountForSignIn("tim");
        GalmeVanApplication.getInstance(app).getSqlLiteOpenHelper().insertUserToDatabase("+14155550123", "account-9");
        registered();
        TwilioIncomingCallActivity call = ring(account, "client:account-9").get();
        Device.waitFor(() -> Device.texts(call.getWindow().getDecorView()).contains("415"));
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
