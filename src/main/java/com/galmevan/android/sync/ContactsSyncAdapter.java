package com.galmevan.android.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;

import com.galmevan.android.GalmeVanClient;
import com.galmevan.android.R;
import com.galmevan.android.utils.FileUtils;
import com.galmevan.android.utils.Preferences;
import com.galmevan.android.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Syncs the app's contacts: the phone numbers of the address book go to the server, and each one
 * that belongs to an app user gets a contact of the app's account, with a row of MIME type
 * "vnd.android.cursor.item/yelo" that calls it through the app. The rows of the last sync are
 * replaced; the list is also kept in the file "sync_contacts".
 */
public class ContactsSyncAdapter extends AbstractThreadedSyncAdapter {

    static final String MIME_TYPE = "vnd.android.cursor.item/yelo";

    public ContactsSyncAdapter(final Context context) {
        super(context, true);
    }

    @Override
    public void onPerformSync(final Account account, final Bundle extras, final String authority,
                              final ContentProviderClient provider, final SyncResult syncResult) {
        if (Utils.getAccountToken(getContext()) == null
                || !Preferences.getBooleanSharedPreference(getContext(), "sync_contacts", false)) {
            return;
        }
        try {
            final JSONArray numbers = new JSONArray();
            try (Cursor cursor = provider.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME},
                    null, null, null)) {
                while (cursor != null && cursor.moveToNext()) {
                    final String number = Utils.getInternationalNumber(getContext(), cursor.getString(0));
                    if (number != null) {
                        numbers.put(new JSONObject().put("number", number).put("name", cursor.getString(1)));
                    }
                }
            }
            final JSONObject answer = GalmeVanClient.getInstance().uploadContacts(numbers);
            if (!GalmeVanClient.isOK(answer)) {
                syncResult.stats.numIoExceptions++;
                return;
            }
            final JSONArray users = answer.optJSONArray("contacts");

            final ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            ops.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                    .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build())
                    .withSelection(ContactsContract.RawContacts.ACCOUNT_NAME + " = ? and " + ContactsContract.RawContacts.ACCOUNT_TYPE + " = ?",
                            new String[]{account.name, account.type}).build());
            for (int i = 0; users != null && i < users.length(); i++) {
                final JSONObject user = users.getJSONObject(i);
                final int rawContact = ops.size();
                ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type).build());
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContact)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, user.optString("name")).build());
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContact)
                        .withValue(ContactsContract.Data.MIMETYPE, MIME_TYPE)
                        .withValue(ContactsContract.Data.DATA1, user.getString("number"))
                        .withValue(ContactsContract.Data.DATA2, getContext().getString(R.string.app_name))
                        .withValue(ContactsContract.Data.DATA3, getContext().getString(R.string.call_phonnix)).build());
            }
            provider.applyBatch(ops);
            syncResult.stats.numInserts += users == null ? 0 : users.length();
            FileUtils.serializeObject(getContext(), users == null ? "[]" : users.toString(), "sync_contacts");
            Preferences.setSharedPreference(getContext(), "contacts_last_update", System.currentTimeMillis());
        } catch (Exception e) {
            Log.e("ContactsSyncAdapter", "Contacts sync error", e);
            syncResult.stats.numParseExceptions++;
        }
    }
}
