package com.galmevan.android.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.galmevan.android.BackendRule;
import com.galmevan.android.Device;
import com.galmevan.android.R;
import com.galmevan.android.utils.Notifications;
import com.galmevan.android.utils.Preferences;
import com.galmevan.android.voicemail.VoicemailReceiver;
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
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The voicemail page of a client, playback, the test voicemail, pushes and the system voicemail
 * provider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class VoicemailTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final BackendRule server = new BackendRule();
    private Backend backend;
    private ActivityController<GalmeVanMainActivity> main;
    private Backend.Account account;
    private Backend.Device device;

    @Before
    public void signIn() throws Exception {
        backend = server.get();
        // The launcher takes the count for the app icon's badge.
        ComponentName launcher = new ComponentName("com.android.launcher3", "com.android.launcher3.BadgeReceiver");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(launcher, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
        main = Device.signIn("vic", false);
        account = backend.accountForSignIn("vic");
        device = account.devices.values().iterator().next();
    }


    private String page() {
        return Device.texts(main.get().getCurrentFragment().getView().findViewById(R.id.listView));
    }

    private RecyclerView list() {
        return (RecyclerView) main.get().getCurrentFragment().getView().findViewById(R.id.listView);
    }

    private View row(String text) {
        for (int i = 0; i < list().getChildCount(); i++) {
            if (Device.texts(list().getChildAt(i)).contains(text)) {
                return list().getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The count on the app icon, as the launcher was last told it.
     */
    private int badge() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).hasExtra("badge_count")) {
                return sent.get(i).getIntExtra("badge_count", -1);
            }
        }
        return -1;
    }

    private Notification notification(String from) {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(notifications).getNotification(Notifications.getVoicemailNotificationId(from));
    }

    private void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private void openFromNotification() throws Exception {
        main.newIntent(new Intent(app, GalmeVanMainActivity.class).putExtra("voicemail", true));
    }

    @Test
    public void aVoicemailPushNotifiesAndThePageShowsTheVoicemailsNewestFirst() throws Exception {
        Backend.Voicemail first = backend.leaveVoicemail(account, "+14155550100", null, 12, Backend.tone());
        Thread.sleep(5);
        Backend.Voicemail second = backend.leaveVoicemail(account, "+14155550101", "About tomorrow", 75, Backend.tone());
        Device.deliverPushes(backend, device);
        Device.waitFor(() -> notification("+14155550101") != null);
        // The pushes fetched the voicemails: the count and the badge follow.
        assertEquals(2L, (long) Preferences.getLongSharedPreference(app, "new_voicemail", 0));
        assertEquals(2, badge());

        openFromNotification();
        Device.waitFor(() -> page().contains("About tomorrow") && page().contains("12s"));
        assertTrue(page().indexOf("About tomorrow") < page().indexOf("12s"));
        assertTrue(page().contains("75s"));
        assertEquals(View.VISIBLE, row("About tomorrow").findViewById(R.id.imageVoicemailNew).getVisibility());
        Device.waitFor(() -> notification("+14155550101") == null && notification("+14155550100") == null);

        // The transcription arrives later: the row and the notification show it.
        backend.transcribe(account, first, "Call me back");
        Device.deliverPushes(backend, device);
        Device.waitFor(() -> page().contains("Call me back") && notification("+14155550100") != null);
        assertEquals("Call me back", notification("+14155550100").extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        // A new voicemail shows at the top of the open page.
        Backend.Voicemail third = backend.leaveVoicemail(account, "+14155550102", "Third", 3, Backend.tone());
        Device.deliverPushes(backend, device);
        Device.waitFor(() -> page().contains("Third"));
        assertTrue(page().indexOf("Third") < page().indexOf("About tomorrow"));

        // A refresh asks only for what is newer than the newest shown, and keeps the transcription.
        backend.leaveVoicemail(account, "+14155550103", "Fourth", 4, Backend.tone());
        Device.pullToRefresh(main.get().getCurrentFragment().getView().findViewById(R.id.swipeRefreshLayout));
        Device.waitFor(() -> page().contains("Fourth"));
        assertEquals(third.date, account.voicemailsSince);
        assertTrue(page().contains("Call me back"));
        assertEquals(4L, (long) Preferences.getLongSharedPreference(app, "new_voicemail", 0));

        Menu menu = ((Toolbar) main.get().findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (app.getString(R.string.mark_all_as_read).equals(menu.getItem(i).getTitle().toString())) {
                ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
            }
        }
        Device.waitFor(() -> Preferences.getLongSharedPreference(app, "new_voicemail", 1) == 0L && badge() == 0);
        for (Backend.Voicemail voicemail : account.voicemails) {
            assertTrue(voicemail.read);
        }
    }

    @Test
    public void playingAVoicemailMarksItReadAndReadPushesUpdateTheList() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(14000, 0));
        Backend.Voicemail first = backend.leaveVoicemail(account, "+14155550100", "Call me back", 12, Backend.tone());
        Backend.Voicemail second = backend.leaveVoicemail(account, "+14155550101", "Second", 5, Backend.tone());
        backend.leaveVoicemail(account, "+14155550102", "Third", 3, Backend.tone());
        openFromNotification();
        Device.waitFor(() -> page().contains("Call me back"));
        row("Call me back").findViewById(R.id.voicemailPlay).performClick();
        Intent play = shadowOf(app).getNextStartedActivity();
        while (!PlaybackActivity.class.getName().equals(play.getComponent().getClassName())) {
            play = shadowOf(app).getNextStartedActivity();
        }
        Activity playback = Robolectric.buildActivity(PlaybackActivity.class, play).setup().get();
        // The player's length of the fetched audio replaces the listed 0:12.
        Device.waitFor(() -> "0:14".equals(((TextView) playback.findViewById(R.id.textDuration)).getText().toString()));
        assertTrue(backend.paths().contains("/voicemails/" + first.id + ".mp3"));
        Device.waitFor(() -> first.read);
        Device.waitFor(() -> Preferences.getLongSharedPreference(app, "new_voicemail", 0) == 2L);

        // Read elsewhere, one and then all: the pushes mark them read here too.
        backend.readVoicemail(account, second);
        Device.deliverPushes(backend, device);
        Device.waitFor(() -> Preferences.getLongSharedPreference(app, "new_voicemail", 0) == 1L);
        Device.waitFor(() -> row("Second").findViewById(R.id.imageVoicemailNew).getVisibility() != View.VISIBLE);
        backend.readAllVoicemails(account);
        Device.deliverPushes(backend, device);
        Device.waitFor(() -> Preferences.getLongSharedPreference(app, "new_voicemail", 0) == 0L);
        Device.waitFor(() -> row("Third").findViewById(R.id.imageVoicemailNew).getVisibility() != View.VISIBLE);
    }

    @Test
    public void voicemailsAreDeletedAndARefusedDeleteIsReported() throws Exception {
        backend.leaveVoicemail(account, "+14155550100", "One", 2, Backend.tone());
        backend.leaveVoicemail(account, "+14155550101", "Two", 2, Backend.tone());
        backend.leaveVoicemail(account, "+14155550102", "Three", 2, Backend.tone());
        // The launcher's voicemail shortcut, which the login made, opens the page.
        for (ShortcutInfo shortcut : app.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            if ("voicemails".equals(shortcut.getId())) {
                main.newIntent(shortcut.getIntent());
            }
        }
        Device.waitFor(() -> page().contains("Three") && page().contains("One"));

        row("One").findViewById(R.id.voicemailDelete).performClick();
        confirm();
        Device.waitFor(() -> account.voicemails.size() == 2 && !page().contains("One"));

        row("Two").findViewById(R.id.imageContainer).performLongClick();
        row("Three").findViewById(R.id.imageContainer).performLongClick();
        main.get().findViewById(R.id.fab).performClick();
        confirm();
        Device.waitFor(() -> account.voicemails.isEmpty() && !page().contains("Two"));

        // Gone on the server already: the app is told the delete failed and keeps it.
        Backend.Voicemail gone = backend.leaveVoicemail(account, "+14155550103", "Four", 2, Backend.tone());
        openFromNotification();
        Device.waitFor(() -> page().contains("Four"));
        account.voicemails.remove(gone);
        row("Four").findViewById(R.id.voicemailDelete).performClick();
        confirm();
        Device.waitFor(() -> !app.getString(R.string.voicemail_deleted).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
                && org.robolectric.shadows.ShadowToast.getLatestToast() != null);
        assertTrue(page().contains("Four"));
    }

    @Test
    public void aRowSharesCallsBackOpensTheHistoryAndPlaysFromItsMenu() throws Exception {
        Preferences.setSharedPreference(app, "phone_number", "+14155550150");
        Backend.Voicemail left = backend.leaveVoicemail(account, "+14155550100", "Call me back", 12, Backend.tone());
        openFromNotification();
        Device.waitFor(() -> page().contains("Call me back"));
        Device.runServices();
        shadowOf(app).clearNextStartedActivities();
        View row = row("Call me back");

        row.findViewById(R.id.voicemailShare).performClick();
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(backend.url() + "/voicemails/" + left.id + ".mp3", share.getStringExtra(Intent.EXTRA_TEXT));
        row.findViewById(R.id.voicemailCall).performClick();
        assertEquals("+14155550100", shadowOf(app).getNextStartedService().getStringExtra("number"));
        row.findViewById(R.id.voicemailPhonnix).performClick();
        assertEquals("+14155550100", shadowOf(app).getNextStartedService().getStringExtra("yelo_number"));
        row.findViewById(R.id.imageContainer).performClick();
        Intent history = shadowOf(app).getNextStartedActivity();
        assertEquals(ContactCallLogActivity.class.getName(), history.getComponent().getClassName());
        assertEquals("+14155550100", history.getStringExtra("address"));

        // The row's menu: use the number, then play.
        assertTrue(row.showContextMenu());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        Intent use = shadowOf(app).getNextStartedActivity();
        assertTrue(use.getBooleanExtra("phone", false));
        assertEquals("+14155550100", use.getStringExtra("address"));
        assertTrue(row.showContextMenu());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(PlaybackActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Deleted in the history, it leaves the page that the user comes back to.
        main.pause().stop();
        ActivityController<ContactCallLogActivity> contact = Robolectric.buildActivity(ContactCallLogActivity.class, history).setup();
        RecyclerView calls = (RecyclerView) contact.get().findViewById(R.id.listView);
        Device.waitFor(() -> Device.texts(calls).contains("Call me back"));
        for (int i = 0; i < calls.getChildCount(); i++) {
            if (Device.texts(calls.getChildAt(i)).contains("Call me back")) {
                calls.getChildAt(i).findViewById(R.id.voicemailDelete).performClick();
            }
        }
        Device.waitFor(() -> account.voicemails.isEmpty());
        contact.pause().stop().destroy();
        main.restart().resume();
        Device.waitFor(() -> page().contains(app.getString(R.string.no_voicemails)));
        assertTrue(account.voicemails.isEmpty());
    }

    @Test
    public void aTestVoicemailFromTheWizardOrTheNumbersPageAppears() throws Exception {
        backend.addVerifiedNumber(account, "+14155550150");
        backend.addVerifiedNumber(account, "+14155550151");
        // The forwarding wizard fetches the numbers, as none are stored yet; the pages' loads of
        // the sign-in, which store the numbers too, are over.
        Device.waitFor(() -> backend.idleFor(300));
        Activity wizard = Robolectric.buildActivity(WizardEnableActivity.class).setup().get();
        wizard.findViewById(R.id.buttonTest).performClick();
        Device.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null
                && ShadowAlertDialog.getLatestDialog().findViewById(R.id.testNumber) != null);
        // It is left for the number picked, which is not the caller ID.
        ((android.widget.Spinner) ShadowAlertDialog.getLatestDialog().findViewById(R.id.testNumber)).setSelection(1);
        confirm();
        Device.waitFor(() -> account.voicemails.size() == 1);
        assertEquals("+14155550151", account.voicemails.get(0).to);

        main.newIntent(new Intent(app, GalmeVanMainActivity.class).putExtra("numbers", true));
        ((NumbersFragment) main.get().getCurrentFragment()).onReload();
        Device.waitFor(() -> Device.texts(main.get().getCurrentFragment().getView()).contains("+1 415-555-0150"));
        RecyclerView numbers = (RecyclerView) main.get().getCurrentFragment().getView().findViewById(R.id.listView);
        numbers.getChildAt(0).findViewById(R.id.testIcon).performClick();
        confirm();
        Device.waitFor(() -> account.voicemails.size() == 2);
        assertEquals(Backend.TEST_CALLER, account.voicemails.get(0).from);
        Device.deliverPushes(backend, device);
        openFromNotification();
        Device.waitFor(() -> page().contains("This is a test voicemail."));
    }

    /**
     * The system's voicemail store, as the phone's dialer keeps it.
     */
    public static class SystemVoicemails extends Device.Store {
        static final List<ContentValues> rows = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "number", "date", "duration", "source_data",
                    "is_read", "has_content", "transcription", "source_package", "_data", "mime_type"});
            for (int i = 0; i < rows.size(); i++) {
                ContentValues row = rows.get(i);
                cursor.addRow(new Object[]{i + 1, row.get("number"), row.get("date"), row.get("duration"),
                        row.get("source_data"), row.get("is_read"), row.get("has_content"), row.get("transcription"),
                        row.get("source_package"), null, row.get("mime_type")});
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return Uri.parse("content://com.android.voicemail/voicemail/" + rows.size());
        }

        @Override
        public String getType(Uri uri) {
            return "vnd.android.cursor.item/voicemail";
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            if (values.containsKey("mime_type")) {
                rows.get(Integer.parseInt(uri.getLastPathSegment()) - 1).putAll(values);
            }
            return 1;
        }
    }

    @Test
    public void newVoicemailsGoToTheSystemVoicemailsWithTheirAudioOnlyWithThePermission() throws Exception {
        SystemVoicemails.rows.clear();
        Robolectric.setupContentProvider(SystemVoicemails.class, "com.android.voicemail");
        backend.leaveVoicemail(account, "+14155550100", "Call me back", 12, Backend.tone());
        openFromNotification();
        Device.waitFor(() -> page().contains("Call me back"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(23));
        assertTrue(SystemVoicemails.rows.isEmpty());

        shadowOf(app).grantPermissions("com.android.voicemail.permission.ADD_VOICEMAIL");
        Uri inserted = Uri.parse("content://com.android.voicemail/voicemail/1");
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(inserted, audio);
        openFromNotification();
        Device.waitFor(() -> SystemVoicemails.rows.size() == 1 && SystemVoicemails.rows.get(0).containsKey("mime_type"));
        assertEquals("+14155550100", SystemVoicemails.rows.get(0).get("number"));
        assertArrayEquals(Backend.tone(), audio.toByteArray());

        // The dialer asks for the audio again.
        ByteArrayOutputStream fetched = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(inserted, fetched);
        new VoicemailReceiver().onReceive(app, new Intent("android.intent.action.FETCH_VOICEMAIL", inserted));
        assertArrayEquals(Backend.tone(), fetched.toByteArray());
    }
}
