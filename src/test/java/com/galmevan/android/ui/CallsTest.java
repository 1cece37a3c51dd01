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
import android.os.BatteryManager;

import com.galmevan.android.BackendRule;
import com.galmevan.android.Device;
import com.galmevan.android.GalmeVanService;
import com.galmevan.android.twilio.TwilioPhone;
import com.galmevan.backend.Backend;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
     * The device comes online with the calling service, as the app brings it there.
     */
    private TwilioPhone registered() throws Exception {
        TwilioPhone phone = TwilioPhone.getInstance(app);
        // The battery broadcasts, which come all the time, find the device offline.
        app.sendBroadcast(battery(80));
        app.sendBroadcast(battery(81));
        // The system fires the registration alarms into the app's service.
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Device.waitFor(() -> {
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
            if (alarm != null) {
                alarms.cancel(alarm.operation);
                Intent started = shadowOf(alarm.operation).getSavedIntent();
                if (started.hasExtra("register")) {
                    Robolectric.buildService(GalmeVanService.class, started).create().startCommand(0, 1);
                }
            }
            return phone.isDeviceOnline();
        });
        return phone;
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
    public void aCallToAPhoneNumberOpensTheCallScreenWhichConnects() throws Exception {
        TwilioPhone phone = registered();
        shadowOf(app).clearNextStartedActivities();
        assertTrue(phone.call("+14155550100"));
        Intent[] screen = new Intent[1];
        Device.waitFor(() -> (screen[0] = shadowOf(app).getNextStartedActivity()) != null && screen[0].hasExtra("outgoing_call"));
        android.app.Activity call = Robolectric.buildActivity(com.galmevan.android.twilio.TwilioIncomingCallActivity.class, screen[0])
                .setup().get();
        Device.waitFor(() -> Device.texts(call.getWindow().getDecorView()).contains("415"));
        assertTrue(phone.hasActiveCalls());
    }
}
