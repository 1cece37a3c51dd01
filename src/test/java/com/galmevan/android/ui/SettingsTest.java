package com.galmevan.android.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galmevan.android.BackendRule;
import com.galmevan.android.Device;
import com.galmevan.android.R;
import com.galmevan.android.utils.Preferences;
import com.galmevan.backend.Backend;

import me.philio.pinentry.PinEntryView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screens of a host and of a client, and the PIN screens they open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final BackendRule server = new BackendRule();
    private Backend backend;
    private Backend.Account account;

    @Before
    public void startBackend() {
        backend = server.get();
    }

    private void signIn(boolean host) throws Exception {
        Device.signIn("kim", host);
        account = backend.accountForSignIn("kim");
    }

    private PreferenceFragment openSettings() {
        Activity settings = Robolectric.buildActivity(GalmeVanPreferencesActivity.class).setup().get();
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }


    @Test
    public void theCallerIdIsChosenFromTheVerifiedNumbers() throws Exception {
        signIn(true);
        backend.addVerifiedNumber(account, "+14155550101");
        backend.addVerifiedNumber(account, "+14155550102");
        PreferenceFragment fragment = openSettings();
        ListPreference callerId = (ListPreference) fragment.findPreference("default_number");
        Device.waitFor(() -> callerId.getEntryValues().length == 2);
        assertArrayEquals(new CharSequence[]{"+14155550101", "+14155550102"}, callerId.getEntryValues());

        callerId.setValue("+14155550102");
        Device.waitFor(() -> "+14155550102".equals(account.number));
        Device.waitFor(() -> "Caller ID updated".equals(ShadowToast.getTextOfLatestToast()));

        // A number the account has not verified is refused, and the user is told so.
        callerId.setValue("+14155550199");
        Device.waitFor(() -> "Verify this number first".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("+14155550102", account.number);

        Preference cache = fragment.findPreference("cache");
        cache.getOnPreferenceClickListener().onPreferenceClick(cache);
        assertEquals(app.getString(R.string.deleted), ShadowToast.getTextOfLatestToast());
        Preference pin = fragment.findPreference("pin");
        pin.getOnPreferenceClickListener().onPreferenceClick(pin);
        assertEquals(PinUpdateActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aClientsSettingsSendItsEmailSwitchesToTheAccount() throws Exception {
        signIn(false);
        PreferenceFragment fragment = openSettings();
        assertNull(fragment.findPreference("call_forwarding_mode"));
        ((CheckBoxPreference) fragment.findPreference("voicemail_notifications")).setChecked(false);
        Device.waitFor(() -> !account.settings.optBoolean("voicemail_emails", true));
        ((CheckBoxPreference) fragment.findPreference("call_activity_notifications")).setChecked(false);
        Device.waitFor(() -> !account.settings.optBoolean("call_activity_emails", true));
    }

    private Activity enterPin(String pin, String oldPin) throws Exception {
        Activity screen = Robolectric.buildActivity(PinUpdateActivity.class).setup().get();
        ((EditText) ((PinEntryView) screen.findViewById(R.id.pin_text)).getChildAt(4)).setText(pin);
        if (oldPin != null) {
            ((EditText) ((PinEntryView) screen.findViewById(R.id.old_pin_text)).getChildAt(4)).setText(oldPin);
        }
        shadowOf(screen).clickMenuItem(R.id.action_login);
        return screen;
    }

    @Test
    public void aPinIsSetAndAWrongOldPinLeadsToTheReset() throws Exception {
        signIn(true);
        enterPin("12", null);
        assertEquals(app.getString(R.string.invalid_pin), ShadowToast.getTextOfLatestToast());

        Activity first = enterPin("1234", null);
        Device.waitFor(() -> first.isFinishing());
        assertEquals("1234", account.pin);
        assertTrue(Preferences.getBooleanSharedPreference(app, "has_pin", false));

        // This device forgot that a PIN is set: the server asks for the old one.
        Preferences.setSharedPreference(app, "has_pin", false);
        Activity second = enterPin("5678", null);
        Device.waitFor(() -> second.findViewById(android.support.design.R.id.snackbar_text) != null);
        assertEquals(View.VISIBLE, second.findViewById(R.id.old_pin_layout).getVisibility());
        assertEquals(app.getString(R.string.pin_not_match),
                ((TextView) second.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        second.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(PinResetActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1234", account.pin);

        Activity reset = Robolectric.buildActivity(PinResetActivity.class).setup().get();
        reset.findViewById(R.id.pinResetButton).performClick();
        assertEquals(app.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
        ((EditText) reset.findViewById(R.id.email_address)).setText("kim@example.org");
        reset.findViewById(R.id.pinResetButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.waitFor(() -> reset.isFinishing());
        assertNull(account.pin);
    }
}
