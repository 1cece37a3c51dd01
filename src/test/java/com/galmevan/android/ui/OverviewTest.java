package com.galmevan.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.galmevan.android.BackendRule;
import com.galmevan.android.Device;
import com.galmevan.android.R;
import com.galmevan.android.utils.Preferences;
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
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The overview page of a host: credits, the switches and the shortcut rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class OverviewTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final BackendRule server = new BackendRule();
    private Backend backend;
    private ActivityController<GalmeVanMainActivity> main;
    private Backend.Account account;

    @Before
    public void signIn() throws Exception {
        backend = server.get();
        main = Device.signIn("ivy", true);
        account = backend.accountForSignIn("ivy");
    }


    private SwitchCompat toggle(int id) {
        return (SwitchCompat) main.get().findViewById(id);
    }

    private Intent clickRow(int id) {
        main.get().findViewById(id).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void theOverviewShowsTheCreditsAndItsSwitchesChangeTheSettings() throws Exception {
        account.credit = 30;
        Device.loginAgain(main, backend);
        assertEquals("You have 30 credits", ((TextView) main.get().findViewById(R.id.creditText)).getText().toString());

        toggle(R.id.toggleButtonSMSToEmail).performClick();
        toggle(R.id.toggleButtonCallToEmail).performClick();
        toggle(R.id.toggleButtonSyncContacts).performClick();
        assertFalse(Preferences.getBooleanSharedPreference(app, "sms_notifications", true));
        assertFalse(Preferences.getBooleanSharedPreference(app, "call_notifications", true));
        assertTrue(Preferences.getBooleanSharedPreference(app, "sync_contacts", false));
        assertFalse(toggle(R.id.toggleButtonSMSToEmail).isChecked());

        assertTrue(toggle(R.id.toggleButtonFacebook).isChecked());
        toggle(R.id.toggleButtonFacebook).performClick();
        Device.waitFor(() -> !account.settings.getBoolean("facebook_notifications"));

        // Recording asks first; on OK the account records the calls.
        toggle(R.id.toggleButtonCallRecording).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.waitFor(() -> account.settings.getBoolean("call_recording"));
        assertTrue(toggle(R.id.toggleButtonCallRecording).isChecked());
    }

    @Test
    public void aRefusedSettingPutsTheSwitchBack() throws Exception {
        Preferences.setSharedPreference(app, "account_token", "unknown");
        toggle(R.id.toggleButtonFacebook).performClick();
        Device.waitFor(() -> toggle(R.id.toggleButtonFacebook).isChecked()
                && main.get().findViewById(android.support.design.R.id.snackbar_text) != null);
        assertTrue(account.settings.getBoolean("facebook_notifications"));
        assertEquals("Unknown session", ((TextView) main.get().findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
    }

    /**
     * The contacts app's part: the phone number the user picks.
     */
    public static class PickedContact extends Device.Store {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            cursor.addRow(new Object[]{"+1 415 555 0123"});
            return cursor;
        }




    }

    @Test
    public void theShortcutRowsOpenWhatTheyName() throws Exception {
        assertEquals(GalmeVanPreferencesActivity.class.getName(), clickRow(R.id.settingsLayout).getComponent().getClassName());
        assertEquals(RecordWizardActivity.class.getName(), clickRow(R.id.voicemailRecordLayout).getComponent().getClassName());
        assertEquals("market://details?id=" + app.getPackageName(), clickRow(R.id.rateUsLayout).getDataString());
        assertEquals("com.google.zxing.client.android.SCAN", clickRow(R.id.qrCodeLayout).getAction());

        // The FAB opens the dialer.
        main.newIntent(clickRow(R.id.fab));
        Intent dialer = shadowOf(app).getNextStartedActivity();
        assertEquals(PhoneActivity.class.getName(), dialer.getComponent().getClassName());
        Robolectric.buildActivity(PhoneActivity.class, dialer.putExtra("number", "+14155550100")).setup();

        main.newIntent(clickRow(R.id.creditLayout));
        assertEquals(CreditsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        main.newIntent(clickRow(R.id.verifyNumberLayout));
        assertTrue(Preferences.getBooleanSharedPreference(app, "verify_number", false));

        // Invite: the picked contact's number goes to the backend.
        main.newIntent(clickRow(R.id.inviteLayout));
        Intent pick = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Robolectric.setupContentProvider(PickedContact.class, ContactsContract.AUTHORITY);
        shadowOf(main.get()).receiveResult(pick, android.app.Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
        Device.waitFor(() -> account.invited.contains("+14155550123"));
    }
}
