package com.galmevan.android.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

/**
 * Started by Utils.registerGCM: fetches the push token and hands it to RegistrationUpdater, which
 * stores it or sends it to the server.
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Log.i("RegistrationIntent", "Updating push registration");
        new RegistrationUpdater().update(this);
    }
}
