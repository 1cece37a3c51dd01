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
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import android.app.Notification;
import android.widget.RatingBar;

import com.ramotion.circlemenu.CircleMenuView;
import com.galmevan.android.GalmeVanApplication;

import com.galmevan.android.BackendRule;
import com.galmevan.android.Device;
import com.galmevan.android.GalmeVanClient;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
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
    private ActivityController<GalmeVanMainActivity> main;
    private org.robolectric.android.controller.ServiceController<GalmeVanService> service;

    @Before
    public void signIn() throws Exception {
        backend = server.get();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The phone's default ringtone.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        main = Device.signIn("tim", false);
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
        ShadowAlarmManager.ScheduledAlarm alarm;
        while ((alarm = shadowOf(alarms).getNextScheduledAlarm()) != null) {
            alarms.cancel(alarm.operation);
            command(shadowOf(alarm.operation).getSavedIntent());
        }
        return service == null ? null : service.get();
    }

    /** The app's service, created once as the system does, handles a command. */
    private void command(Intent intent) {
        if (service == null) {
            service = Robolectric.buildService(GalmeVanService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, 1);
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
    public void aCallAsksForTheMicrophoneWithoutItAndIsRefusedOffWiFiWhenCallsAreWiFiOnly() throws Exception {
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
    
        // Calls over Wi-Fi only, away from Wi-Fi.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        com.galmevan.android.utils.Preferences.setSharedPreference(app, "wifi_only", true);
        shadowOf((android.net.wifi.WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(null);
        assertFalse(TwilioPhone.getInstance(app).call("+14155550100"));
        assertEquals(app.getString(R.string.wifi_not_enabled), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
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
        // Ringing, the call is still in progress.
        com.twilio.voice.Call outgoing = phone.getCurrentCall();
        while (outgoing.getState() == com.twilio.voice.Call.State.CONNECTING) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(phone.hasActiveCalls());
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
        // The screen offers no hold for the app's own call, but the calling service knows the call.
        String sid = call.getCallId();
        assertTrue(GalmeVanClient.isOK(GalmeVanClient.getInstance().holdCall(sid)));
        assertTrue(GalmeVanClient.isOK(GalmeVanClient.getInstance().resumeCall(sid)));
        assertTrue(GalmeVanClient.isOK(GalmeVanClient.getInstance().hangupCall(sid, null)));

        // Hung up: the screen closes, and the other devices hear that this call ended.
        call.findViewById(R.id.buttonHangup).performClick();
        assertTrue(call.isFinishing());
        assertFalse(phone.hasActiveCalls());
        controller.pause().stop().destroy();
        Device.waitFor(() -> {
            for (Map<String, String> push : backend.takePushes(laptop)) {
                if (String.valueOf(push.get("message")).contains("idle") && push.get("message").contains(sid)) {
                    return true;
                }
            }
            return false;
        });
    }

    /** The push service brings the account's waiting pushes to the app. */
    private void deliverPushes(Backend.Account account) {
        for (Backend.Device device : account.devices.values()) {
            Device.deliverPushes(backend, device);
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
        // The calling service ends the app's leg of the held call; the screen stays.
        deliverPushes(account);
        Device.waitFor(() -> call.getCall().getState() == com.twilio.voice.Call.State.DISCONNECTED);
        assertFalse(call.isFinishing());
        shadowOf(app).clearNextStartedActivities();
        call.findViewById(R.id.buttonHold).performClick();
        Device.waitFor(() -> {
            deliverPushes(account);
            return shadowOf(app).peekNextStartedActivity() != null;
        });
        controller.newIntent(nextCallScreen("invite"));
        Device.waitFor(() -> !call.isOnHold() && call.getCall().getState() == com.twilio.voice.Call.State.CONNECTED);

        // Hung up with a reason, which the calling service gives the caller and ends the leg with;
        // then rated: the rating reaches the server.
        String leg = call.getCallId();
        hangUpWithReason(call, 4);
        Device.waitFor(() -> "meeting".equals(backend.voiceCall(parent).optString("hangup_mode")));
        Device.waitFor(() -> {
            deliverPushes(account);
            return call.getCall().getState() == com.twilio.voice.Call.State.DISCONNECTED;
        });
        Device.waitFor(() -> call.findViewById(R.id.ratingBar).isShown());
        ((RatingBar) call.findViewById(R.id.ratingBar)).setRating(4);
        call.findViewById(R.id.sendFeedBackButton).performClick();
        Device.waitFor(() -> backend.voiceCall(leg).optInt("score") == 4);
        Device.waitFor(call::isFinishing);
        assertFalse(phone.hasActiveCalls());
    }

    /** Hangs up with a button of the screen's circle of reasons; its animation ends before the reason goes. */
    private void hangUpWithReason(TwilioIncomingCallActivity call, int button) {
        CircleMenuView reasons = call.findViewById(R.id.hangup_circle_menu);
        reasons.open(false);
        List<View> buttons = new ArrayList<>();
        for (int i = 0; i < reasons.getChildCount(); i++) {
            if (reasons.getChildAt(i) instanceof android.support.design.widget.FloatingActionButton) {
                buttons.add(reasons.getChildAt(i));
            }
        }
        buttons.get(button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void aRingingCallIsTurnedDownWithAReasonOrEndsWhenTheCallerHangsUp() throws Exception {
        Backend.Account account = backend.accountForSignIn("tim");
        registered();
        // The second reason, "text me", goes to the caller through the server.
        ActivityController<TwilioIncomingCallActivity> turnedDown = ring(account, "+442071838750");
        TwilioIncomingCallActivity call = turnedDown.get();
        String parent = backend.voiceCall(call.getCallId()).getString("parentCallSid");
        hangUpWithReason(call, 2);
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

    /** The app's service handles the call that the app asked it to place. */
    private void placeStartedCall() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (GalmeVanService.class.getName().equals(started.getComponent().getClassName())) {
                command(started);
            }
        }
    }

    @Test
    public void theDialerCallsAnAppUserByTheirHandleAndOffersACallOrAnInviteForOthers() throws Exception {
        Backend.Account ann = backend.addAccount("ann");
        backend.addVerifiedNumber(ann, "+14155550123");
        backend.addVerifiedNumber(backend.accountForSignIn("tim"), "+14155550100");
        registered();
        Device.loginAgain(main, backend); // the session logs in with the app's service running
        PhoneActivity dialer = Robolectric.buildActivity(PhoneActivity.class,
                new Intent(app, PhoneActivity.class).putExtra("number", "+14155550123")).setup().get();
        shadowOf(app).clearNextStartedActivities();
        dialer.findViewById(R.id.buttonAppCall).performClick();
        placeStartedCall();
        assertEquals("+14155550123", nextCallScreen("outgoing_call").getStringExtra("contact"));

        // Ann leaves: the push invalidates her handle, so the next call asks the server, which no
        // longer knows the number, and the user may call it by phone or invite it.
        ann.numbers.clear();
        Device.push("{type:'invalid_handle', handle:'" + ann.id + "'}");
        Device.waitFor(() -> GalmeVanApplication.getInstance(app).getSqlLiteOpenHelper().getHandleByNumber("+14155550123") == null);
        dialer.findViewById(R.id.buttonAppCall).performClick();
        placeStartedCall();
        Device.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null
                && Device.texts(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView()).contains("+14155550123"));
        assertEquals(2, java.util.Collections.frequency(backend.paths(), "/api/twilio/handle"));

        // With an empty number, the call button picks a contact first.
        ((TextView) dialer.findViewById(R.id.phoneText)).setText("");
        dialer.findViewById(R.id.buttonCall).performClick();
        assertEquals(4, shadowOf(dialer).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void aCallAwayFromItsScreenFloatsABubbleThatBringsTheScreenBack() throws Exception {
        TwilioPhone phone = registered();
        shadowOf(app).clearNextStartedActivities();
        phone.call("+442071838750");
        ActivityController<TwilioIncomingCallActivity> screen = Robolectric.buildActivity(TwilioIncomingCallActivity.class,
                nextCallScreen("outgoing_call")).setup();
        Device.waitFor(() -> phone.getCurrentCall().getState() == com.twilio.voice.Call.State.CONNECTED);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).clearStartedServices();
        screen.pause();
        AssistantWidgetService bubbles = Robolectric.buildService(AssistantWidgetService.class).create().get();
        bubbles.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        WindowManager windows = (WindowManager) bubbles.getSystemService(Context.WINDOW_SERVICE);
        List<View> shown = ((ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(windows)).getViews();
        View bubble = shown.get(shown.size() - 1);
        bubble.clearAnimation(); // Robolectric can't run a view animation on a window's root view
        assertEquals("+442071838750", bubble.getTag());

        // A tap on the bubble reopens the call screen, and back there, the bubble goes.
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertTrue(nextCallScreen("restore") != null);
        screen.resume();
        bubbles.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        assertFalse(((ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(windows)).getViews().contains(bubble));
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
