package com.galmevan.android.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.galmevan.android.R;

/**
 * Hosts the authenticator for the app's one device account, which SyncUtils adds to hold the
 * synced contacts. The account carries no credentials, so the authenticator offers nothing:
 * it cannot be added from the system settings and has no tokens.
 */
public class GalmeVanAuthenticatorService extends Service {

    /**
     * Account type; the accountType of the authenticator XML must be the same.
     */
    public static final String ACCOUNT_TYPE = "com.galmevan.android";

    private Authenticator authenticator;

    /**
     * The app's account, named after the app.
     */
    public static Account getAccount(final Context context) {
        return new Account(context.getString(R.string.app_name), ACCOUNT_TYPE);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return authenticator.getIBinder();
    }

    private static class Authenticator extends AbstractAccountAuthenticator {

        Authenticator(final Context context) {
            super(context);
        }

        @Override
        public Bundle editProperties(final AccountAuthenticatorResponse response, final String accountType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle addAccount(final AccountAuthenticatorResponse response, final String accountType,
                                 final String authTokenType, final String[] requiredFeatures, final Bundle options) {
            return null;
        }

        @Override
        public Bundle confirmCredentials(final AccountAuthenticatorResponse response, final Account account,
                                         final Bundle options) {
            return null;
        }

        @Override
        public Bundle getAuthToken(final AccountAuthenticatorResponse response, final Account account,
                                   final String authTokenType, final Bundle options) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getAuthTokenLabel(final String authTokenType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle updateCredentials(final AccountAuthenticatorResponse response, final Account account,
                                        final String authTokenType, final Bundle options) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle hasFeatures(final AccountAuthenticatorResponse response, final Account account,
                                  final String[] features) {
            throw new UnsupportedOperationException();
        }
    }
}
