/*
 * Stand-in for Firebase Cloud Messaging's service base class
 * (com.google.firebase.messaging.FirebaseMessagingService), used because Firebase and its push service
 * can't be had here. Nothing delivers pushes by itself: a message reaches the app only when something
 * (a test, or a run standing in for the push service) calls onMessageReceived with a RemoteMessage.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Called with each push message handed to the service. */
    public void onMessageReceived(final RemoteMessage remoteMessage) {
    }

    /** Called when the push token changes. */
    public void onNewToken(final String token) {
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
