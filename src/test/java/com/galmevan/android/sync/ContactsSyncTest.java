package com.galmevan.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.widget.SwitchCompat;

import com.galmevan.android.BackendRule;
import com.galmevan.android.Device;
import com.galmevan.android.R;
import com.galmevan.android.ui.GalmeVanMainActivity;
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

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The overview's contacts switch and the contacts sync of the app's account.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ContactsSyncTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final BackendRule server = new BackendRule();
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = server.get();
    }


    /**
     * The phone's address book: two people, one of them an app user; it keeps what the sync writes.
     */
    public static class AddressBook extends Device.Store {
        static final List<ContentValues> written = new ArrayList<>();
        static int deletes;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"+14155550177", "Ann"});
            cursor.addRow(new Object[]{"+14155550188", "Bob"});
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            written.add(values);
            return Uri.withAppendedPath(uri, String.valueOf(written.size()));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            deletes++;
            return 0;
        }


    }

    @Test
    public void theSwitchTurnsTheSyncOnAndTheSyncMarksTheAppUsers() throws Exception {
        AddressBook.written.clear();
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        // Ann uses the app on her own phone, with her verified number.
        HttpURLConnection signUp = (HttpURLConnection) new URL(backend.url() + "/api/account/create").openConnection();
        signUp.setDoOutput(true);
        signUp.getOutputStream().write("type=3&access_token=ann&application=app&client_id=ann-phone&host=true".getBytes("UTF-8"));
        assertEquals(200, signUp.getResponseCode());
        backend.addVerifiedNumber(backend.accountForSignIn("ann"), "+14155550177");
        ActivityController<GalmeVanMainActivity> main = Device.signIn("syd", true);

        ((SwitchCompat) main.get().findViewById(R.id.toggleButtonSyncContacts)).performClick();
        Account account = GalmeVanAuthenticatorService.getAccount(app);
        assertTrue(Arrays.asList(AccountManager.get(app).getAccounts()).contains(account));
        assertEquals(1, android.content.ContentResolver.getIsSyncable(account, ContactsContract.AUTHORITY));

        // The system's sync manager runs the sync.
        SyncResult result = new SyncResult();
        new ContactsSyncAdapter(app).onPerformSync(account, new Bundle(), ContactsContract.AUTHORITY,
                app.getContentResolver().acquireContentProviderClient(ContactsContract.AUTHORITY), result);
        assertEquals(1, result.stats.numInserts);
        boolean marked = false;
        for (ContentValues row : AddressBook.written) {
            marked |= ContactsSyncAdapter.MIME_TYPE.equals(row.getAsString(ContactsContract.Data.MIMETYPE))
                    && "+14155550177".equals(row.getAsString(ContactsContract.Data.DATA1));
        }
        assertTrue(marked);

        int deletes = AddressBook.deletes;
        ((SwitchCompat) main.get().findViewById(R.id.toggleButtonSyncContacts)).performClick();
        assertEquals(0, android.content.ContentResolver.getIsSyncable(account, ContactsContract.AUTHORITY));
        assertTrue(AddressBook.deletes > deletes);
    }
}
