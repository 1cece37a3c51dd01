/*
 * Creates, enables, disables and removes the app's contacts sync account. createSyncAccount adds
 * the account from GalmeVanAuthenticatorService with the account id as user data, and enables sync
 * only when the account is newly added and the sync_contacts preference is on; the public
 * enableSyncAccount reaches the same private routine. Creating and enabling do nothing unless
 * Utils.isPrivateMode is true. Disabling and deleting both clear synced contact rows and a cached
 * file through deleteAllContactFields; disabling keeps the account but marks it not syncable,
 * while deleting also removes it. Failures inside the try blocks are logged and reported rather
 * than thrown.
 */
package com.galmevan.android.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;

import com.galmevan.android.utils.Events;
import com.galmevan.android.utils.FileUtils;
import com.galmevan.android.utils.Preferences;
import com.galmevan.android.utils.Utils;

import java.util.ArrayList;

public class SyncUtils {

    public static void createSyncAccount(final Context context) {
        // Logged before the private-mode check, so it is recorded even when nothing is created.
        Utils.events.logEvent("Create Sync");
        Log.i("SyncUtils", "Creating sync account");
        try {
            if (!Utils.isPrivateMode(context)) return;

            final Account account = GalmeVanAuthenticatorService.getAccount(context);
            final AccountManager accountManager = (AccountManager) (context.getApplicationContext()).getSystemService(Context.ACCOUNT_SERVICE);

            final Bundle userData = new Bundle();
            userData.putString("account_id", Utils.getAccountId(context));
            // addAccountExplicitly returns false when the account already exists, so an existing
            // account is not re-enabled here; the public enableSyncAccount handles that.
            boolean accountCreated = accountManager.addAccountExplicitly(account, null, userData);

            if (accountCreated) {
                if (Preferences.getBooleanSharedPreference(context, "sync_contacts", false)) {
                    enableSyncAccount(context, account);
                }
            }
        } catch (Throwable t) {
            Log.e("SyncUtils", "Create sync error", t);
            Utils.events.logError("Create Sync", t);
        }
    }

    /**
     * No private-mode check, so sync can be turned off in any mode.
     */
    public static void disableSyncAccount(final Context context) {
        try {
            Preferences.deleteSharedPreference(context, "contacts_last_update");
            final Account account = GalmeVanAuthenticatorService.getAccount(context);
            Log.i("SyncUtils", "Disabling account " + account);
            // Syncable 0 stops the contacts authority from syncing this account while leaving the
            // account in place.
            ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 0);

            deleteAllContactFields(context, account);

        } catch (Throwable t) {
            Log.e("SyncUtils", "Disable sync error", t);
            new Events(context).logError("Disable Sync Error", t);
        }
    }

    public static void enableSyncAccount(final Context context) {
        try {
            if (!Utils.isPrivateMode(context)) return;

            enableSyncAccount(context, GalmeVanAuthenticatorService.getAccount(context));
        } catch (Throwable t) {
            Log.e("SyncUtils", "Enable sync error", t);
            new Events(context).logError("Enable Sync Error", t);
        }
    }

    public static void deleteSyncAccount(final Context context) {
        Log.i("SyncUtils", "Deleting account");
        // The account is looked up outside any try block, so a failure there reaches the caller,
        // unlike the two-argument form.
        deleteSyncAccount(context, GalmeVanAuthenticatorService.getAccount(context));
    }

    public static void deleteSyncAccount(final Context context, final Account account) {
        Log.i("SyncUtils", "Deleting account");
        try {
            // Contact rows are cleared before the account removal is requested.
            deleteAllContactFields(context, account);

            final AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
            // removeAccount completes asynchronously; with a null handler the callback runs on the
            // main thread and only reads the result to print any failure.
            accountManager.removeAccount(account, new AccountManagerCallback<Boolean>() {

                @Override
                public void run(AccountManagerFuture<Boolean> result) {
                    try {
                        result.getResult().booleanValue();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, null);
        } catch (Throwable t) {
            Log.e("SyncUtils", "Delete sync error", t);
            new Events(context).logError("Delete Sync", t);
        }
    }

    private static void enableSyncAccount(final Context context, final Account account) {
        Log.i("SyncUtils", "Enabling account " + account);
        try {
            // Cleared before the private-mode check, so it is removed even when enabling stops
            // early.
            Preferences.deleteSharedPreference(context, "contacts_last_update");

            if (!Utils.isPrivateMode(context)) return;

            // Syncable 1 plus automatic sync lets the system run the contacts sync for this
            // account.
            ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
            ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);

            //every 24 hours
            final Bundle userData = new Bundle();
            userData.putString("account_id", Utils.getAccountId(context));
            // addPeriodicSync takes seconds: 60 * 60 * 24 = 86400. A periodic sync with the same
            // account, authority and extras has its frequency updated instead of being added
            // again, so calling this repeatedly keeps one schedule.
            long syncFrequency = 60 * 60 * 24; // seconds (24 hours)
            ContentResolver.addPeriodicSync(account, ContactsContract.AUTHORITY, userData, syncFrequency);

        } catch (Throwable t) {
            Log.e("SyncUtils", "Enable sync error", t);
            new Events(context).logError("Enable(acc) Sync Error", t);
        }
    }

    private static void deleteAllContactFields(final Context context, final Account account) {

        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // Selects by mimetype only, so matching data rows are deleted whatever account owns them.
        ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).withSelection(ContactsContract.Data.MIMETYPE + " = ?", new String[]{"vnd.android.cursor.item/yelo"}).build());

        //deletes all contacts for this account
        ops.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI).withSelection(ContactsContract.RawContacts.ACCOUNT_NAME + " = ? and " + ContactsContract.RawContacts.ACCOUNT_TYPE + " = ?", new String[]{account.name, account.type}).build());

        ContentProviderResult[] results;
        try {
            // Both deletes go in one batch; a failure is logged at debug level and the cached file
            // is still removed below.
            results = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            for (ContentProviderResult r : results) {
                Log.d("SyncUtils", "delete result : " + r);
            }
        } catch (Exception e) {
            Log.d("SyncUtils", "An exception occurred when deleting all Contacts", e);
        }

        try {
            // Runs whatever the batch outcome, with its own catch so a missing or locked file
            // cannot stop the caller.
            FileUtils.deleteFile(context, "sync_contacts");
        } catch (Throwable t) {
            Log.w("SyncUtils", "Error deleting cached yelo contacts.", t);
        }
    }
}
