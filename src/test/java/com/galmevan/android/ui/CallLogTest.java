package com.galmevan.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galmevan.android.BackendRule;
import com.galmevan.android.Device;
import com.galmevan.android.GalmeVanApplication;
import com.galmevan.android.R;
import com.galmevan.android.data.VoiceItem;
import com.galmevan.android.phone.call.CallLogManagerFactory;
import com.galmevan.android.phone.call.CallLogManagerImpl;
import com.galmevan.android.sql.YeloSQLLiteOpenHelper;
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
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Calendar;

/**
 * The call log page, a contact's history, playing a recording and the blocked numbers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class CallLogTest {

    private static final long HOUR = 3600000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final long now = noon();
    @Rule
    public final BackendRule server = new BackendRule();
    private Backend backend;
    private ActivityController<GalmeVanMainActivity> main;
    private Backend.Account account;

    @Before
    public void signInWithCalls() throws Exception {
        backend = server.get();
        main = Device.signIn("max", false);
        account = backend.accountForSignIn("max");
        Device.waitFor(() -> backend.idleFor(300)); // the sign-in's loads, which find no calls, are done
        backend.addCall(account, "+14155550100", "incoming", now - HOUR, 65, false, Backend.tone());
        backend.addCall(account, "+14155550101", "missed", now - 50 * HOUR, 0, false, null);
        backend.addCall(account, "+14155550102", "outgoing", now - 2 * HOUR, 125, true, null);
        main.newIntent(new Intent(app, GalmeVanMainActivity.class).putExtra("fab", true).putExtra("reset", true));
    }


    /** Noon of today, or of yesterday before noon: the calls an hour or two earlier fall on its day. */
    private static long noon() {
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        return noon.getTimeInMillis() > System.currentTimeMillis() ? noon.getTimeInMillis() - 24 * HOUR : noon.getTimeInMillis();
    }

    private YeloSQLLiteOpenHelper database() {
        return GalmeVanApplication.getInstance(app).getSqlLiteOpenHelper();
    }

    private String page() {
        return Device.texts(main.get().getCurrentFragment().getView().findViewById(R.id.listView));
    }

    /** The main screen logs in again, which loads the account's calls, and shows them. */
    private RecyclerView list() throws Exception {
        Device.loginAgain(main, backend);
        ((NoSlideViewPager) main.get().findViewById(R.id.pager)).setCurrentItem(1);
        Device.waitFor(() -> page().contains("+1 415-555-0101"));
        return (RecyclerView) main.get().getCurrentFragment().getView().findViewById(R.id.listView);
    }

    private View row(RecyclerView list, String number) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Device.texts(list.getChildAt(i)).contains(number)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** What the app starts when the view is clicked: an activity, else a service. */
    private Intent clicked(View view) {
        shadowOf(app).clearNextStartedActivities();
        shadowOf(app).clearStartedServices();
        view.performClick();
        Intent activity = shadowOf(app).getNextStartedActivity();
        return activity != null ? activity : shadowOf(app).getNextStartedService();
    }

    private void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void theCallsShowNewestFirstByDayAndARefreshBringsNewOnesToCallBackTextOrCopy() throws Exception {
        Calendar yearBefore = Calendar.getInstance();
        yearBefore.setTimeInMillis(now - 50 * HOUR);
        int day = yearBefore.get(Calendar.DAY_OF_YEAR);
        yearBefore.add(Calendar.YEAR, -1);
        yearBefore.set(Calendar.DAY_OF_YEAR, day);
        backend.addCall(account, "+14155550103", "missed", yearBefore.getTimeInMillis(), 0, false, null);
        RecyclerView list = list();
        Device.waitFor(() -> page().contains("+1 415-555-0103"));
        String texts = page();
        assertTrue(texts.indexOf("+1 415-555-0100") < texts.indexOf("+1 415-555-0102"));
        assertTrue(texts.indexOf("+1 415-555-0102") < texts.indexOf("+1 415-555-0101"));
        assertTrue(texts.contains("Incoming") && texts.contains("Missed") && texts.contains("Outgoing"));
        // One header a day, also for the call on the same day of the year before.
        assertEquals(3, texts.split("20\\d\\d\\n").length - 1);

        backend.addCall(account, "+447911123456", "incoming", now, 30, false, null);
        Device.pullToRefresh(main.get().getCurrentFragment().getView().findViewById(R.id.swipeRefreshLayout));
        Device.waitFor(() -> page().contains("+44 7911 123456")
                && page().indexOf("+44 7911 123456") < page().indexOf("+1 415-555-0100"));

        // A phone call is returned by phone, an app call in the app; a mobile number gets a text.
        Preferences.setSharedPreference(app, "phone_number", "+14155550199");
        assertEquals("+14155550100", clicked(row(list, "+1 415-555-0100").findViewById(R.id.imageCallBack)).getStringExtra("number"));
        assertEquals("+14155550102", clicked(row(list, "+1 415-555-0102").findViewById(R.id.imageCallBack)).getStringExtra("yelo_number"));
        row(list, "+44 7911 123456").findViewById(R.id.smsNumber).performClick();
        assertTrue(Device.texts(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView()).contains("+447911123456"));
        row(list, "+1 415-555-0101").performLongClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView().performItemClick(null, 0, 0); // Copy number
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("+14155550101", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // A refresh from the menu that can't reach the server keeps the calls shown and stored.
        backend.stop();
        row(list, "+1 415-555-0101").performLongClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView().performItemClick(null, 1, 0); // Refresh
        Device.waitFor(() -> main.get().findViewById(android.support.design.R.id.snackbar_text) != null);
        assertEquals(app.getString(R.string.unable_to_connect),
                ((TextView) main.get().findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        assertEquals(5, database().readCallsFromDatabaseSince(0L, 1000).size());
        assertTrue(page().contains("+1 415-555-0101"));
    }

    @Test
    public void theSearchFindsLocalCallsByNumberOrByTheNameFromTheServerAlsoOffline() throws Exception {
        backend.callerNames.put("+14155550100", "Grace Hopper");
        list();
        Device.waitFor(() -> database().readCallsFromDatabaseSince("+14155550102", 0L, 50).size() == 1);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MenuItem item = ((Toolbar) main.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        SearchView search = (SearchView) item.getActionView();
        search.setQuery("0102", false);
        Device.waitFor(() -> !page().contains("+1 415-555-0100"));
        assertTrue(page().contains("+1 415-555-0102"));
        search.setQuery("grace", false);
        Device.waitFor(() -> page().contains("+1 415-555-0100") && !page().contains("+1 415-555-0102"));
    }

    @Test
    public void olderCallsArePagedInAndOneCallOrTheSelectedOnesAreDeletedWithTheCallsMergedInThem() throws Exception {
        for (int i = 0; i < 500; i++) {
            backend.addCall(account, "+14155550101", "missed", now - 51 * HOUR - i * 60000L, 0, false, null);
        }
        // One load, pulled (a login's two loads may each add the calls that a row merges).
        ((NoSlideViewPager) main.get().findViewById(R.id.pager)).setCurrentItem(1);
        Device.pullToRefresh(main.get().getCurrentFragment().getView().findViewById(R.id.swipeRefreshLayout));
        RecyclerView list = (RecyclerView) main.get().getCurrentFragment().getView().findViewById(R.id.listView);
        // The first 500 calls come at once, the older ones at the end of the list, merged into its last row.
        Device.waitFor(() -> page().contains("+1 415-555-0101 (501)"));
        View first = row(list, "+1 415-555-0100");
        first.performClick();
        assertEquals(View.VISIBLE, first.findViewWithTag("menu").getVisibility());
        first.findViewById(R.id.deleteCall).performClick();
        confirm();
        Device.waitFor(() -> account.calls.size() == 502);
        Device.waitFor(() -> !page().contains("+1 415-555-0100"));

        row(list, "+1 415-555-0101").findViewById(R.id.imageContainer).performLongClick();
        row(list, "+1 415-555-0102").findViewById(R.id.imageContainer).performLongClick();
        main.get().findViewById(R.id.fab).performClick();
        confirm();
        Device.waitFor(() -> account.calls.isEmpty() && database().readCallsFromDatabaseSince(0L, 1000).isEmpty());
    }

    @Test
    public void aContactsHistoryOpensFromItsCallWithStatsCallsAndVoicemailsAndItsMenuCallsOrBlocksTheNumber() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        backend.addCall(account, "+14155550100", "outgoing", now - 3 * HOUR, 60, false, null);
        backend.leaveVoicemail(account, "+14155550100", "Call me back", 12, Backend.tone());
        RecyclerView list = list();
        Device.waitFor(() -> database().readCallsFromDatabaseSince("+14155550100", 0L, 50).size() == 2
                && database().readVoicemailsFromDatabase("+14155550100").size() == 1);
        Intent open = clicked(row(list, "+1 415-555-0100").findViewById(R.id.imageContainer));
        Activity contact = Robolectric.buildActivity(ContactCallLogActivity.class, open).setup().get();
        assertEquals("Ada Lovelace", ((android.support.design.widget.CollapsingToolbarLayout) contact.findViewById(R.id.collapsing_toolbar)).getTitle());
        Device.waitFor(() -> ((TextView) contact.findViewById(R.id.callsText)).getText().toString().startsWith("2"));
        assertEquals("1\n12s", ((TextView) contact.findViewById(R.id.voicemailsText)).getText().toString());
        RecyclerView calls = (RecyclerView) contact.findViewById(R.id.listView);
        Device.waitFor(() -> Device.texts(calls).contains("Outgoing") && Device.texts(calls).contains("Call me back"));
        assertFalse(Device.texts(calls).contains("+1 415-555-0101"));

        // A new call shows when the call log changes; the voicemail stays one row.
        backend.addCall(account, "+14155550100", "missed", now - HOUR / 2, 0, false, null);
        Device.pullToRefresh(main.get().getCurrentFragment().getView().findViewById(R.id.swipeRefreshLayout));
        Device.waitFor(() -> database().readCallsFromDatabaseSince("+14155550100", 0L, 50).size() == 3);
        ((CallLogManagerImpl) CallLogManagerFactory.getCallLogManager()).notifyListeners();
        Device.waitFor(() -> Device.texts(calls).contains("Missed"));
        assertEquals(4, calls.getAdapter().getItemCount());

        Preferences.setSharedPreference(app, "phone_number", "+14155550199");
        assertEquals("+14155550100", clicked(contact.findViewById(R.id.callNumberActionButton)).getStringExtra("number"));
        assertEquals("+14155550100", clicked(contact.findViewById(R.id.callUserActionButton)).getStringExtra("yelo_number"));
        assertEquals("+14155550100", clicked(contact.findViewById(R.id.phoneActionButton)).getStringExtra("address"));
        assertEquals("content://com.android.contacts/contacts/7", clicked(contact.findViewById(R.id.fab)).getDataString());
        assertEquals(Intent.ACTION_INSERT, clicked(Robolectric.buildActivity(ContactCallLogActivity.class,
                new Intent().putExtra("address", "+14155550101")).setup().get().findViewById(R.id.fab)).getAction());
        contact.findViewById(R.id.backgroundImage).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("+14155550100", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        View block = contact.findViewById(R.id.blockActionButton);
        assertEquals(View.GONE, block.getVisibility());
        contact.findViewById(R.id.fab).performLongClick();
        assertEquals(View.VISIBLE, block.getVisibility());
        Intent blockIntent = clicked(block);
        assertEquals("+14155550100", blockIntent.getStringExtra("block"));
        Activity blocked = Robolectric.buildActivity(BlockedNumbersActivity.class, blockIntent).setup().get();
        Device.waitFor(() -> account.blocked.contains("+14155550100"));
        Device.pullToRefresh(blocked.findViewById(R.id.swipeRefreshLayout));
        Device.waitFor(() -> Device.texts(blocked.findViewById(R.id.listView)).contains("+14155550100"));
    }

    @Test
    public void aRecordingOpensFromItsCallIsFetchedPlayedSoughtAndSharedAndCallsBackOrOpensTheContact() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(42000, 0));
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = shadow);
        RecyclerView list = list();
        String recording = "/recordings/" + account.calls.get(0).id + ".mp3";
        Intent open = clicked(row(list, "+1 415-555-0100").findViewById(R.id.playCall));
        assertEquals(backend.url() + recording, ((VoiceItem) open.getSerializableExtra("item")).getRecording());
        Activity playback = Robolectric.buildActivity(PlaybackActivity.class, open).setup().get();
        Device.waitFor(() -> "0:42".equals(((TextView) playback.findViewById(R.id.textDuration)).getText().toString()));
        assertTrue(backend.paths().contains(recording));

        SeekBar bar = (SeekBar) playback.findViewById(R.id.mediaProgressBar);
        // The user drags the bar; the player reports the seek done, as its thread's looper does not run here.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 20000, true);
        player[0].invokeSeekCompleteListener();
        Device.waitFor(() -> bar.getProgress() >= 20000);
        playback.findViewById(R.id.buttonSound).performClick();
        assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
        Intent share = clicked(playback.findViewById(R.id.shareActionButton));
        assertEquals(backend.url() + recording, share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        Preferences.setSharedPreference(app, "phone_number", "+14155550199");
        assertEquals("+14155550100", clicked(playback.findViewById(R.id.callNumberActionButton)).getStringExtra("number"));
        assertEquals("+14155550100", clicked(playback.findViewById(R.id.imageContact)).getStringExtra("address"));
    }

    @Test
    public void numbersAreUnblockedWithUndoARefusedUnblockIsRetriedAndAPickedContactIsBlocked() throws Exception {
        account.blocked.add("+14155550111");
        account.blocked.add("+14155550112");
        Activity blocked = Robolectric.buildActivity(BlockedNumbersActivity.class).setup().get();
        RecyclerView list = (RecyclerView) blocked.findViewById(R.id.listView);
        Device.waitFor(() -> Device.texts(list).contains("+14155550112"));

        row(list, "+14155550111").findViewById(R.id.numberImage).performClick();
        blocked.findViewById(R.id.unblockFab).performClick();
        Device.waitFor(() -> !account.blocked.contains("+14155550111"));
        Device.waitFor(() -> !Device.texts(list).contains("+14155550111"));
        Device.waitFor(() -> blocked.findViewById(android.support.design.R.id.snackbar_action) != null);
        blocked.findViewById(android.support.design.R.id.snackbar_action).performClick();
        Device.waitFor(() -> account.blocked.contains("+14155550111"));

        // Unblocked elsewhere meanwhile: the server refuses, the number stays and retry is offered.
        account.blocked.remove("+14155550112");
        row(list, "+14155550112").findViewById(R.id.numberImage).performClick();
        blocked.findViewById(R.id.unblockFab).performClick();
        Device.waitFor(() -> blocked.getString(R.string.retry).equals(
                ((TextView) blocked.findViewById(android.support.design.R.id.snackbar_action)).getText().toString()));
        assertTrue(Device.texts(list).contains("+14155550112"));
        account.blocked.add("+14155550112");
        blocked.findViewById(android.support.design.R.id.snackbar_action).performClick();
        Device.waitFor(() -> !account.blocked.contains("+14155550112") && !Device.texts(list).contains("+14155550112"));

        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        Intent pick = clicked(blocked.findViewById(R.id.fab));
        shadowOf(blocked).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "7")));
        Device.waitFor(() -> account.blocked.contains("+14155550100") && Device.texts(list).contains("+14155550100"));
    }

    /** The address book, which knows one of the callers and hands out their number when picked. */
    public static class AddressBook extends Device.Store {
        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup._ID, ContactsContract.CommonDataKinds.Phone.NUMBER});
            if (uri.toString().contains("phone_lookup") && "+14155550100".equals(uri.getLastPathSegment())
                    || uri.toString().endsWith("phones/7")) {
                cursor.addRow(new Object[]{"Ada Lovelace", "7", "+1 415-555-0100"});
            }
            return cursor;
        }
    }

    @Test
    public void theDialerShowsTheRecentContactsAndOneOpensItsNumber() throws Exception {
        list();
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        Activity dialer = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        View recent = dialer.findViewById(R.id.recentContactsLayout);
        Device.waitFor(() -> Device.texts(recent).equals("Ada Lovelace\n"));
        shadowOf(app).clearNextStartedActivities();
        ((android.view.ViewGroup) recent).getChildAt(0).performClick();
        assertEquals("+14155550100", shadowOf(app).getNextStartedActivity().getStringExtra("address"));
    }
}
