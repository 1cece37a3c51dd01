package com.galmevan.android.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.telephony.TelephonyManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.galmevan.android.BackendRule;
import com.galmevan.android.Device;
import com.galmevan.android.R;
import com.galmevan.android.data.GreetingItem;
import com.galmevan.android.data.NumberItem;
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
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The numbers page of a host: verifying, choosing the caller ID, deleting, editing and buying
 * numbers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class NumbersTest {

    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final BackendRule server = new BackendRule();
    private Backend backend;
    private ActivityController<GalmeVanMainActivity> main;
    private Backend.Account account;

    @Before
    public void signIn() throws Exception {
        backend = server.get();
        main = Device.signIn("lea", true);
        account = backend.accountForSignIn("lea");
    }


    private AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private String pageTexts() {
        return Device.texts(main.get().findViewById(R.id.pager));
    }

    private void openNumbersPage() throws Exception {
        main.newIntent(new Intent(app, GalmeVanMainActivity.class).putExtra("numbers", true));
    }

    /**
     * The newest dialog that holds the view.
     */
    private AlertDialog dialogWith(int id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) {
                return (AlertDialog) shown.get(i);
            }
        }
        return null;
    }

    /**
     * Types the number in the page's verify dialog and sends it.
     */
    private void verify(String number) {
        AlertDialog entry = dialogWith(R.id.editVerifyNumber);
        ((EditText) entry.findViewById(R.id.editVerifyNumber)).setText(number);
        entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aNumberIsVerifiedByACallFromTheOverviewRow() throws Exception {
        // A number that can't be read is refused without asking the server.
        Activity screen = Robolectric.buildActivity(NumberVerificationActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.editVerifyNumber)).setText("+999 1234567");
        screen.findViewById(R.id.verifyImage).performClick();
        Device.waitFor(() -> app.getString(R.string.invalid_number).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(backend.paths().contains("/api/twilio/verify"));

        // Turning forwarding on without a verified number offers the numbers page's verification.
        Preferences.setSharedPreference(app, "voicemail_number", "+14155550100");
        main.get().findViewById(R.id.toggleButtonCallForwarding).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        main.newIntent(shadowOf(app).getNextStartedActivity());
        main.pause().resume();
        assertTrue(main.get().getCurrentFragment() instanceof NumbersFragment);
        verify("12");
        Device.waitFor(() -> app.getString(R.string.invalid_number).equals(ShadowToast.getTextOfLatestToast()));

        main.get().findViewById(R.id.verifyNumberLayout).performClick();
        main.newIntent(shadowOf(app).getNextStartedActivity());
        main.pause().resume();
        AlertDialog entry = dialogWith(R.id.editVerifyNumber);
        verify("+1 415 555 0150");
        Device.waitFor(() -> dialog() != entry);
        Matcher code = Pattern.compile("code (\\d+)").matcher(Device.texts(dialog().getWindow().getDecorView()));
        assertTrue(code.find());

        // The phone rings; its owner types the code.
        assertFalse(backend.answerVerificationCall(account, "+14155550150", "000000"));
        assertTrue(backend.answerVerificationCall(account, "+14155550150", code.group(1)));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.waitFor(() -> pageTexts().contains("+1 415-555-0150"));
    }

    @Test
    public void aMobileNumberIsVerifiedBySms() throws Exception {
        openNumbersPage();
        Device.waitFor(() -> main.get().findViewById(R.id.verifyBySms) != null);
        main.get().findViewById(R.id.verifyBySms).performClick();
        AlertDialog entry = dialogWith(R.id.editVerifyNumber);
        verify("+44 7400 123456");
        Device.waitFor(() -> dialog() != entry);
        AlertDialog codeEntry = dialog();
        assertTrue(Device.texts(codeEntry.getWindow().getDecorView()).contains(app.getString(R.string.verification_sms, "+447400123456")));
        ((EditText) Device.findByClass(codeEntry.getWindow().getDecorView(), EditText.class))
                .setText(backend.smsCode(account, "+447400123456"));
        codeEntry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.waitFor(() -> pageTexts().contains("+44 7400 123456") && pageTexts().contains("Mobile (GB)"));
        assertTrue(account.numbers.containsKey("+447400123456"));
    }

    @Test
    public void theCallerIdIsChosenAndOnlyOtherNumbersAreDeleted() throws Exception {
        backend.addVerifiedNumber(account, "+14155550101");
        backend.addVerifiedNumber(account, "+14155550102");
        openNumbersPage();
        Device.pullToRefresh(main.get().getCurrentFragment().getView().findViewById(R.id.swipeRefreshLayout));
        Device.waitFor(() -> pageTexts().contains("+1 415-555-0102"));
        RecyclerView list = (RecyclerView) main.get().getCurrentFragment().getView().findViewById(R.id.listView);

        // The settings list the caller IDs that the page left in the session, before their own
        // request is answered.
        synchronized (backend) {
            Activity settings = Robolectric.buildActivity(GalmeVanPreferencesActivity.class).setup().get();
            assertArrayEquals(new CharSequence[]{"+14155550101", "+14155550102"}, ((ListPreference) ((PreferenceFragment)
                    settings.getFragmentManager().findFragmentById(android.R.id.content)).findPreference("default_number")).getEntryValues());
        }

        // The first number is the caller ID and can't be deleted.
        list.getChildAt(0).findViewById(R.id.numberDelete).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.waitFor(() -> app.getString(R.string.number_caller_id).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(account.numbers.containsKey("+14155550101"));

        list.getChildAt(1).findViewById(R.id.numberDefault).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.waitFor(() -> "+14155550102".equals(account.number));

        Device.waitFor(() -> list.getChildAt(0).findViewById(R.id.numberDelete) != null
                && list.getChildAt(0).findViewById(R.id.numberDefault).getVisibility() == View.VISIBLE);
        list.getChildAt(0).findViewById(R.id.numberDelete).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.waitFor(() -> !account.numbers.containsKey("+14155550101"));
        Device.waitFor(() -> !pageTexts().contains("+1 415-555-0101"));
    }

    @Test
    public void aNumberGetsATitleAGreetingLanguageAndAutoRenew() throws Exception {
        backend.addVerifiedNumber(account, "+14155550101");
        account.numbers.get("+14155550101").put("voip", true);
        openNumbersPage();
        Device.pullToRefresh(main.get().getCurrentFragment().getView().findViewById(R.id.swipeRefreshLayout));
        RecyclerView list = (RecyclerView) main.get().getCurrentFragment().getView().findViewById(R.id.listView);
        Device.waitFor(() -> pageTexts().contains("+1 415-555-0101"));
        list.getChildAt(0).findViewById(R.id.numberEdit).performClick();
        Intent edit = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        Activity screen = Robolectric.buildActivity(EditNumberActivity.class, edit).setup().get();
        ((EditText) Device.findByClass(screen.findViewById(android.R.id.content), EditText.class)).setText("Office");
        ((Spinner) screen.findViewById(R.id.languageSpinner)).setSelection(1);
        screen.findViewById(R.id.autoUpdateButton).performClick();
        screen.findViewById(R.id.saveNumber).performClick();
        Device.waitFor(() -> screen.isFinishing());
        assertEquals("Office", account.numbers.get("+14155550101").getString("title"));
        assertEquals("af-ZA", account.numbers.get("+14155550101").getString("language"));
        assertTrue(account.numbers.get("+14155550101").getBoolean("auto_update"));
    }

    @Test
    public void buyingANumberNeedsCreditsAndInSomeCountriesAnAddress() throws Exception {
        openNumbersPage();
        Device.waitFor(() -> pageTexts().contains(app.getString(R.string.buy_number)));
        RecyclerView page = (RecyclerView) main.get().getCurrentFragment().getView().findViewById(R.id.listView);
        page.getChildAt(page.getChildCount() - 1).performClick();
        Intent buy = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        // The phone's SIM is from the US, so the shop opens on US numbers.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        Activity shop = Robolectric.buildActivity(SelectNumberActivity.class, buy).setup().get();
        RecyclerView list = (RecyclerView) shop.findViewById(R.id.listView);
        SwipeRefreshLayout loading = (SwipeRefreshLayout) shop.findViewById(R.id.swipeRefreshLayout);
        Device.waitFor(() -> Device.texts(list).contains("+1 ") && !loading.isRefreshing());
        list.getChildAt(0).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.waitFor(() -> shop.findViewById(android.support.design.R.id.snackbar_text) != null);
        assertEquals(app.getString(R.string.insuficient_credits), Device.texts(shop.findViewById(android.support.design.R.id.snackbar_text)).trim());
        shop.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(CreditsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        account.credit = 300;
        Device.waitFor(() -> Device.texts(list).contains("+1 ") && !loading.isRefreshing());
        list.getChildAt(0).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.waitFor(() -> shop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(shop).getResultCode());
        assertEquals(200, account.credit);
        // The page shows the bought number with the month it is paid for.
        shadowOf(main.get()).receiveResult(buy, Activity.RESULT_OK, null);
        Device.waitFor(() -> pageTexts().contains("Yelo (US)"));
        Matcher days = Pattern.compile("Renews automatically in (\\d+) days").matcher(pageTexts());
        assertTrue(days.find() && Integer.parseInt(days.group(1)) >= 28 && Integer.parseInt(days.group(1)) <= 31);

        // A Belgian number needs a document, which the app can't send.
        Activity belgian = Robolectric.buildActivity(SelectNumberActivity.class, new Intent().putExtra("country", "BE")).setup().get();
        RecyclerView belgianList = (RecyclerView) belgian.findViewById(R.id.listView);
        Device.waitFor(() -> Device.texts(belgianList).contains("+32"));
        belgianList.getChildAt(0).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.waitFor(() -> Device.texts(dialog().getWindow().getDecorView()).contains(app.getString(R.string.document_required_dlg)));

        // A German number needs the address first.
        Activity german = Robolectric.buildActivity(SelectNumberActivity.class, new Intent().putExtra("country", "DE")).setup().get();
        RecyclerView germanList = (RecyclerView) german.findViewById(R.id.listView);
        Device.waitFor(() -> Device.texts(germanList).contains("100 Credits / MONTH"));
        germanList.getChildAt(0).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.waitFor(() -> dialog().findViewById(android.R.id.button1) != null && Device.texts(dialog().getWindow().getDecorView())
                .contains(app.getString(R.string.address_required_dlg)));
        shadowOf(app).clearNextStartedActivities();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent addressIntent = shadowOf(german).getNextStartedActivityForResult().intent;
        Activity address = Robolectric.buildActivity(AddressActivity.class, addressIntent).setup().get();
        ((EditText) address.findViewById(R.id.addressName)).setText("Lea Park");
        ((EditText) address.findViewById(R.id.addressStreet)).setText("Hauptstrasse 1");
        ((EditText) address.findViewById(R.id.addressCity)).setText("Berlin");
        ((EditText) address.findViewById(R.id.addressPostalCode)).setText("10115");
        address.findViewById(R.id.saveAddress).performClick();
        Device.waitFor(() -> address.isFinishing());
        assertEquals("Lea Park", account.address.getString("name"));
        assertEquals("Hauptstrasse 1", account.address.getString("street"));

        shadowOf(german).receiveResult(addressIntent, Activity.RESULT_OK, null);
        Device.waitFor(() -> german.findViewById(android.support.design.R.id.snackbar_action) != null);
        german.findViewById(android.support.design.R.id.snackbar_action).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.waitFor(() -> german.isFinishing());
        assertEquals(100, account.credit);
        assertNotNull(account.address);
    }

    /**
     * The microphone hands over its samples at the pace of speech.
     */
    private static void speak() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    @Test
    public void theVerificationScreenRecordsAGreetingForAVerifiedNumberInOneScreen() throws Exception {
        backend.addVerifiedNumber(account, "+14155550101");
        speak();
        Activity screen = Robolectric.buildActivity(NumberVerificationActivity.class).setup().get();
        Device.waitFor(() -> screen.findViewById(R.id.recordGreeting) != null);
        screen.findViewById(R.id.recordGreeting).performClick();
        Activity record = Robolectric.buildActivity(RecordActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();

        recordASecond(record);

        // The upload asks which verified number the greeting is for.
        record.findViewById(R.id.uploadRecordingLayout).performClick();
        Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Device.waitFor(() -> account.greetings.containsKey("+14155550101"));
        assertEquals("RIFF", new String(account.greetings.get("+14155550101"), 0, 4, "US-ASCII"));
    }

    /**
     * The recorder's first tap asks for the microphone; once it is allowed, a tap records and the
     * next stops after a second.
     */
    private void recordASecond(Activity recorder) throws Exception {
        recorder.findViewById(R.id.startRecordLayout).performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(recorder).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        recorder.findViewById(R.id.startRecordLayout).performClick();
        TextView status = (TextView) recorder.findViewById(R.id.textViewRecordStatus);
        Device.waitFor(() -> "1 secs".equals(status.getText().toString()));
        recorder.findViewById(R.id.startRecordLayout).performClick();
    }

    @Test
    public void aGreetingIsRecordedOrPickedUploadedForANumberAndPlayedBack() throws Exception {
        backend.addVerifiedNumber(account, "+14155550101");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        speak();
        openNumbersPage();
        Device.pullToRefresh(main.get().getCurrentFragment().getView().findViewById(R.id.swipeRefreshLayout));
        Device.waitFor(() -> pageTexts().contains("+1 415-555-0101"));
        RecyclerView numbers = (RecyclerView) main.get().getCurrentFragment().getView().findViewById(R.id.listView);
        numbers.getChildAt(0).findViewById(R.id.recordGreeting).performClick();
        Activity wizard = Robolectric.buildActivity(RecordWizardActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ViewPager steps = (ViewPager) wizard.findViewById(R.id.pager);

        recordASecond(wizard);
        Device.waitFor(() -> wizard.findViewById(R.id.recordingSurface).getVisibility() == View.GONE);
        assertEquals(1, steps.getCurrentItem());
        assertTrue(((TextView) wizard.findViewById(R.id.recordingTime)).getText().toString().matches("0:0[1-9]"));
        wizard.findViewById(R.id.nextButton).performClick();
        ((ViewGroup) wizard.findViewById(R.id.numbersLayout)).getChildAt(0).performClick();
        assertEquals(3, steps.getCurrentItem());
        wizard.findViewById(R.id.uploadRecordingLayout).performClick();
        Device.waitFor(() -> account.greetings.containsKey("+14155550101"));
        assertEquals("RIFF", new String(account.greetings.get("+14155550101"), 0, 4, "US-ASCII"));
        assertEquals("audio/wav", account.numbers.get("+14155550101").getString("greeting"));

        // A stock greeting replaces it.
        Device.waitFor(() -> steps.getCurrentItem() == 0);
        wizard.findViewById(R.id.selectGreetingLayout).performClick();
        Intent pick = shadowOf(wizard).getNextStartedActivityForResult().intent;
        Activity greetings = Robolectric.buildActivity(GreetingsActivity.class, pick).setup().get();
        RecyclerView list = (RecyclerView) greetings.findViewById(R.id.listView);
        list.getChildAt(0).performClick();
        shadowOf(wizard).receiveResult(pick, shadowOf(greetings).getResultCode(), shadowOf(greetings).getResultIntent());
        Device.waitFor(() -> steps.getCurrentItem() == 1);

        wizard.findViewById(R.id.nextButton).performClick();
        wizard.findViewById(R.id.nextButton).performClick();
        assertEquals(3, steps.getCurrentItem());
        wizard.findViewById(R.id.uploadRecordingLayout).performClick();
        Device.waitFor(() -> app.getString(R.string.voicemail_uploaded).equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(Backend.tone(), account.greetings.get("+14155550101"));

        // The page plays the number's greeting, and a new one is recorded from there.
        Device.pullToRefresh(main.get().getCurrentFragment().getView().findViewById(R.id.swipeRefreshLayout));
        Device.waitFor(() -> numbers.getChildAt(0).findViewById(R.id.playGreetingIcon).getVisibility() == View.VISIBLE);
        numbers.getChildAt(0).findViewById(R.id.playGreetingIcon).performClick();
        Activity playback = Robolectric.buildActivity(PlaybackGreetingActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Device.waitFor(() -> "0:01".equals(((TextView) playback.findViewById(R.id.textDuration)).getText().toString()));
        assertTrue(backend.paths().contains("/api/voicemail/greeting"));
        playback.findViewById(R.id.recordMenuButton).performClick();
        Intent record = shadowOf(app).getNextStartedActivity();
        assertEquals(RecordWizardActivity.class.getName(), record.getComponent().getClassName());
        assertEquals("+14155550101", record.getStringExtra("number"));
    }
}
