package com.galmevan.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.support.v7.widget.SwitchCompat;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.galmevan.android.BackendRule;
import com.galmevan.android.Device;
import com.galmevan.android.GalmeVanService;
import com.galmevan.android.R;
import com.galmevan.android.utils.Preferences;
import com.galmevan.android.utils.Utils;
import com.galmevan.backend.Backend;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The forwarding wizard of a host on a US network with a verified number.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ForwardingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final BackendRule server = new BackendRule();
    private Backend backend;
    private Backend.Account account;
    private org.robolectric.android.controller.ActivityController<GalmeVanMainActivity> main;

    @Before
    public void signIn() throws Exception {
        backend = server.get();
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setSimOperator("310260");
        shadowOf(phone).setSimCountryIso("us");
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        ConnectivityManager networks = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(networks).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        main = Device.signIn("fay", true);
        account = backend.accountForSignIn("fay");
        backend.addVerifiedNumber(account, "+14155550150");
        Device.loginAgain(main, backend);
        Device.waitFor(() -> !com.galmevan.android.GalmeVanApplication.getInstance(app).getSqlLiteOpenHelper()
                .readNumbersFromDatabase().isEmpty());
        Preferences.setSharedPreference(app, "phone_number", "+14155550150");
    }


    /**
     * The number of the next call the app places, or puts in the dialer for the user to place.
     */
    private String dialed() throws Exception {
        Intent[] dial = new Intent[1];
        Device.waitFor(() -> (dial[0] = shadowOf(app).getNextStartedActivity()) != null
                && (Intent.ACTION_CALL.equals(dial[0].getAction()) || Intent.ACTION_DIAL.equals(dial[0].getAction())));
        return Uri.decode(dial[0].getData().toString());
    }

    private void confirmShownDialog() throws Exception {
        Device.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper(); // the button's click runs on the looper
    }

    @Test
    public void theWizardFindsTheVoicemailNumberAndForwardsByDialingTheCarriersCode() throws Exception {
        Activity wizard = Robolectric.buildActivity(WizardEnableActivity.class).setup().get();
        TextView number = (TextView) wizard.findViewById(R.id.voicemailNumberText);
        Device.waitFor(() -> number.getText().toString().contains("9"));
        assertEquals("*004*12015550129#,", ((TextView) wizard.findViewById(R.id.textGSMCode)).getText().toString());

        shadowOf(app).clearNextStartedActivities();
        ((SwitchCompat) wizard.findViewById(R.id.toggleButtonGSM)).performClick();
        assertTrue(dialed().startsWith("tel:*004*12015550129#,"));

        // The phone confirms the forwarding; the user says it worked and the backend is told.
        confirmShownDialog();
        Device.waitFor(() -> account.voicemail);
        assertTrue(Preferences.getBooleanSharedPreference(app, "voicemail", false));
        Device.loginAgain(main, backend);
        assertTrue(Preferences.getBooleanSharedPreference(app, "call_forwarding", false));

        // Reopened, the wizard shows the number that calls go to without asking the network again.
        int lookups = java.util.Collections.frequency(backend.paths(), "/api/lookup/carrier/310260");
        Activity again = Robolectric.buildActivity(WizardEnableActivity.class).setup().get();
        assertTrue(((TextView) again.findViewById(R.id.voicemailNumberText)).getText().toString().contains("9"));
        assertEquals(lookups, java.util.Collections.frequency(backend.paths(), "/api/lookup/carrier/310260"));

        // Turned off, it dials the carrier's code and keeps the code saved for the custom mode.
        Preferences.setSharedPreference(app, "call_forwarding_deactivation", "#99#");
        shadowOf(app).clearNextStartedActivities();
        ((SwitchCompat) again.findViewById(R.id.toggleButtonGSM)).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialed().startsWith("tel:##004#"));
        assertEquals("#99#", Preferences.getSharedPreference(app, "call_forwarding_deactivation"));

        // The custom mode dials the codes that the user types.
        confirmShownDialog();
        Device.waitFor(() -> !account.voicemail);
        ((SwitchCompat) again.findViewById(R.id.toggleButtonCustom)).performClick();
        ((TextView) ShadowAlertDialog.getLatestDialog().findViewById(R.id.edittext)).setText("*21*");
        confirmShownDialog();
        assertTrue(dialed().startsWith("tel:*21*12015550129#,"));
        confirmShownDialog();
        Device.waitFor(() -> account.voicemail);
        ((SwitchCompat) again.findViewById(R.id.toggleButtonCustom)).performClick();
        ((TextView) ShadowAlertDialog.getLatestDialog().findViewById(R.id.edittext)).setText("#21#");
        confirmShownDialog();
        confirmShownDialog();
        assertTrue(dialed().startsWith("tel:#21#"));
        confirmShownDialog();
        Device.waitFor(() -> !account.voicemail);
    }

    @Test
    public void callsForwardedToAPhoneNumberStopWhenTheirTimeIsUp() throws Exception {
        app.startService(new Intent(app, com.galmevan.android.GalmeVanIntentService.class)
                .putExtra("call_forwarding", true).putExtra("phone_number", "(415) 555-0177"));
        Device.runServices();
        assertEquals("+14155550177", account.forwardTo);
        assertTrue(Preferences.getBooleanSharedPreference(app, "call_forwarding", false));

        app.startService(new Intent(app, com.galmevan.android.GalmeVanIntentService.class).putExtra("call_forwarding_timeout", true));
        Device.runServices();
        assertEquals(null, account.forwardTo);
        assertFalse(Preferences.getBooleanSharedPreference(app, "call_forwarding", true));
    }

    @Test
    public void theStatusNotificationShowsTheConnectionAndVoicemailAndFollowsItsSetting() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.FOREGROUND_SERVICE);
        Preferences.setSharedPreference(app, "voicemail", true);
        org.robolectric.android.controller.ServiceController<GalmeVanService> service = Robolectric.buildService(
                GalmeVanService.class, new Intent(app, GalmeVanService.class).putExtra("notification", true)).create().startCommand(0, 1);
        android.app.Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Disconnected, voicemail active", shown.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());

        // Turned off in the settings: the notification goes.
        Activity settings = Robolectric.buildActivity(GalmeVanPreferencesActivity.class).setup().get();
        android.preference.PreferenceFragment fragment = (android.preference.PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content);
        ((android.preference.CheckBoxPreference) fragment.findPreference("show_notification")).setChecked(false);
        android.app.AlarmManager alarms = (android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent command = shadowOf(alarm.operation).getSavedIntent();
            if (command.hasExtra("notification")) {
                service.withIntent(command).startCommand(0, 2);
            }
        }
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    private Intent battery(int level) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
    }

    @Test
    public void anEmptyBatteryForwardsTheCallsAndUnlockingThePhoneStopsIt() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Chosen in the wizard before: forward all calls to this voicemail number.
        Preferences.setSharedPreference(app, "voicemail_number", "+12015550129");
        Preferences.setSharedPreference(app, "call_forwarding_mode", "gsm");
        app.sendBroadcast(battery(50));
        shadowOf(app).clearNextStartedActivities();
        app.sendBroadcast(battery(1));
        assertTrue(dialed().startsWith("tel:*004*12015550129#,"));
        assertTrue(Preferences.getBooleanSharedPreference(app, "auto_forward_enabled", false));

        // The owner is back: unlocking the phone turns the forwarding off again.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertTrue(dialed().startsWith("tel:##004#"));
        assertFalse(Preferences.getBooleanSharedPreference(app, "auto_forward_enabled", true));
    }

    @Test
    public void withoutPhoneServiceForwardingWaits() throws Exception {
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        ServiceState noService = new ServiceState();
        noService.setState(ServiceState.STATE_OUT_OF_SERVICE);
        shadowOf(phone).setServiceState(noService);
        assertFalse(Utils.enableVoicemail(app, "+12015550129", false));
        assertEquals(app.getString(R.string.no_operator), ShadowToast.getTextOfLatestToast());

        ServiceState service = new ServiceState();
        service.setState(ServiceState.STATE_IN_SERVICE);
        shadowOf(phone).setServiceState(service);
        assertTrue(Utils.enableVoicemail(app, "+12015550129", false));
    }

    @Test
    public void theOverviewSwitchTurnsForwardingOnAndOff() throws Exception {
        Preferences.setSharedPreference(app, "voicemail_number", "+12015550129");
        Preferences.setSharedPreference(app, "call_forwarding_mode", "gsm");
        shadowOf(app).clearNextStartedActivities();
        main.get().findViewById(R.id.toggleButtonCallForwarding).performClick();
        assertTrue(dialed().startsWith("tel:*004*12015550129#,"));
        confirmShownDialog();
        Device.waitFor(() -> account.voicemail);

        // Turning it off asks first.
        main.get().findViewById(R.id.toggleButtonCallForwarding).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialed().startsWith("tel:##004#"));
        confirmShownDialog();
        Device.waitFor(() -> !account.voicemail);
    }
}
