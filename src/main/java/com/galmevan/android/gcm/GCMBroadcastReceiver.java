/*
 * Receives Firebase messages and token refreshes for the app. Each message is first offered to the
 * Twilio Voice SDK, and only data it does not claim goes on. That data gets any attached
 * notification shown and its "message" entry parsed as a JSON object. Parsing happens on the
 * Firebase callback thread, while the type-specific work runs on a new thread through the handler
 * that GCMHandlerManagerFactory supplies, with a main-thread Handler passed along for listener
 * callbacks. Errors at either stage are logged and reported through Events instead of being
 * thrown.
 */
package com.galmevan.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.twilio.voice.Voice;
import com.galmevan.android.twilio.TwilioPhone;
import com.galmevan.android.ui.GalmeVanMainActivity;
import com.galmevan.android.utils.Events;
import com.galmevan.android.utils.FileUtils;
import com.galmevan.android.utils.Notifications;
import com.galmevan.android.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public class GCMBroadcastReceiver extends FirebaseMessagingService {


    /**
     * Wall-clock time in milliseconds of the last message that got past the Twilio check. It stays
     * 0 until then and is static, so all service instances share it.
     */
    public static Long LAST_MESSAGE = 0L;

    /**
     * Created with no Looper argument, so it binds to the thread that constructs the service,
     * which for an Android service is the main thread. Handlers use it to post listener callbacks
     * there.
     */
    private final Handler mMainThreadHandler = new Handler();
    private RegistrationUpdater registrationUpdater = new RegistrationUpdater();

    /**
     * Static counter behind the ids of notification payloads; only its value modulo 10 is used.
     */
    private static int firebaseNotificationId = 0;

    // Keep reference to analytics
    private Events events;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Created on the first message and kept for later messages on this service instance.
        if(events == null) {
            events = new Events(getApplicationContext());
        }

        String messageData = null;
        try {
            // The data map is copied into a Bundle so the "message" entry can be read with
            // getString further down.
            Bundle extras = new Bundle();
            for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                extras.putString(entry.getKey(), entry.getValue());
            }

            // Message payload may carry tokens, log only the keys
            Log.d("GCMIntentService",  "onMessageReceived: GCM data received, keys: " + remoteMessage.getData().keySet());
            Context context = this;

            //Check if is a Twilio message
            boolean isTwilioMessage = Voice.handleMessage(remoteMessage.getData(), TwilioPhone.getInstance(getApplication()));
            if(isTwilioMessage){
                return;
            }


            //Show the notification payload, if any
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            if(notification != null){
                String title = notification.getTitle();
                String text = notification.getBody();

                Intent i = new Intent(this, GalmeVanMainActivity.class);
                // Ids cycle through 5000 to 5009 because the counter is read, incremented and
                // reduced modulo 10. For example, the twelfth payload (counter 11) gets id 5001.
                Notifications.showNotification(5000 +(firebaseNotificationId++ %10), this, title, text, i, true);
            }



            // Fetched before the message check, so the shared manager picks up this service's
            // context even when the message turns out to be empty.
            GCMHandlerManager handlerManager = GCMHandlerManagerFactory.getHandlerManager(context);
            LAST_MESSAGE = System.currentTimeMillis();

            String message = extras.getString("message");
            // A missing or empty "message" entry ends processing after an analytics event. Any
            // notification payload has already been shown by this point.
            if(message == null || message.isEmpty()) {
                // Keep analytics of messag errors
                events.logEvent("GCM No Message");

                // No message, there's nothing to do here
                Log.w("GCMIntentService",  "GCM no message data!!");
                return;
            }
            // The text is encoded to UTF-8 bytes, read back through FileUtils.getStreamData and
            // decoded again, so messageData holds the same characters as message.
            InputStream stream = new ByteArrayInputStream(message.getBytes("UTF-8"));

            byte[] messageBytes = FileUtils .getStreamData(stream);
            messageData = new String(messageBytes, "UTF-8");
            Log.i("GCMIntentService",  "Incoming GCM message, length: " + messageData.length());

            // nextValue returns whatever JSON value starts the text. The cast throws
            // ClassCastException for an array or a bare value, and the outer catch handles that
            // like a parse error.
            final JSONObject response = (JSONObject) new JSONTokener(messageData).nextValue();

            // Handler selection and message handling run off the callback thread. Their exceptions
            // are caught inside the runnable because the outer try has already been left by the
            // time it runs.
            Utils.startThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        GCMHandler handler = handlerManager.getHandler();
                        handler.handleMessage(mMainThreadHandler, response);
                    }
                    catch (Exception ex) {
                        // Keep analytics of handling errors
                        events.logError("GCM Handle Message Error", ex);

                        // Log error on handling message
                        Log.e("GCMIntentService", "Handler message error", ex);
                    }
                }
            });

        }
        catch (Exception ex) {
            // Keep analytics of messag errors
            events.logError("GCM Error", ex);

            // Log error on handling message
            Log.e("GCMIntentService", "On message error", ex);
        }
    }

    /**
     * Called by Firebase when the registration token changes; the new token is passed to
     * RegistrationUpdater with this service as context.
     */
    public void onNewToken(String token){
        super.onNewToken(token);
        Log.d("GCMIntentService",  "onNewToken " + token);
        registrationUpdater.updateRegistrationToken(this, token);
    }
}
