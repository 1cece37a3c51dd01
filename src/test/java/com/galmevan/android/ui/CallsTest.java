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
import android.view.View;
import android.widget.TextView;

import java.util.Map;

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

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
