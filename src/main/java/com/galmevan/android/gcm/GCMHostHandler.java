package com.galmevan.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.galmevan.android.GalmeVanClient;
import com.galmevan.android.GalmeVanIntentService;
import com.galmevan.android.data.ConversationItem;
import com.galmevan.android.phone.call.CallLogManagerFactory;
import com.galmevan.android.phone.location.LocationResult;
import com.galmevan.android.phone.location.SingleUpdateLocationManagerImpl;
import com.galmevan.android.phone.sms.SmsManagerFactory;
import com.galmevan.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push handling on the host, the phone that owns the number. Requests from the account's clients
 * carry an "action" and are answered over the channel (sendChannel); messages from the server
 * carry a "type" and go to the shared handlers. The host's own channel messages come back with a
 * type nothing here handles, and are ignored.
 */
public class GCMHostHandler extends GCMHandlerAbstract {

    private static final String TAG = "GCMHostHandler";

    /**
     * Most items read from the SMS store and the call log for one reply.
     */
    private static final int MAX_ITEMS = 100;

    /**
     * Time Wi-Fi gets to come up or go down before the status that shows it is sent.
     */
    private static final long WIFI_STATUS_DELAY = 10000;

    public GCMHostHandler(final Context context) {
        super(context);
    }

    /**
     * "notification" and "token" are handled before the account check, so they also work before
     * the first login. Everything else needs an account token.
     */
    @Override
    public void handleMessage(final Handler handler, final JSONObject message) throws JSONException {
        Log.i(TAG, "handling host message" + message);
        if (message == null) {
            events.logEvent("GCM Message Host no message");
            return;
        }

        final String action = message.optString("action");
        final String type = message.optString("type");

        try {
            if ("notification".equals(type)) {
                handleNotification(message);
                return;
            }

            if ("token".equals(type)) {
                handleToken(message);
                return;
            }

            if (Utils.getAccountToken(getContext()) == null) {
                events.logEvent("GCM Host Invalid Account");
                return;
            }

            if (!Utils.isEmpty(action)) {
                events.logEvent("GCM Message Host", "action", action);
                handleRequest(handler, action, message);
                return;
            }

            events.logEvent("GCM Message Host", "type", type);
            if ("reset".equals(type)) {
                Utils.reset(getContext());
            } else {
                handleSharedType(type, message);
            }
        } catch (Exception e) {
            Log.e(TAG, "error handling message", e);
            events.logError("Host Message Error", e);
        } finally {
            notifyListeners(handler, Utils.isEmpty(action) ? type : action, message, "Host Message Listener Error");
        }
    }

    /**
     * The requests clients send with GalmeVanClient.sendMessage. An unknown action is ignored.
     */
    private void handleRequest(final Handler handler, final String action, final JSONObject message) throws JSONException {
        if ("status".equals(action)) {
            GalmeVanClient.getInstance().sendDeviceStatus(message.optString("request_id", null),
                    message.optBoolean("wallpaper", false));
        } else if ("conversations".equals(action)) {
            sendConversations(message);
        } else if ("conversation".equals(action)) {
            sendConversation(message);
        } else if ("send_sms".equals(action)) {
            sendSms(message);
        } else if ("wifi".equals(action)) {
            enableWifi(message);
        } else if ("remote_access".equals(action)) {
            enableRemoteAccess(message);
        } else if ("location".equals(action)) {
            sendLocation(handler, message);
        }
    }

    /**
     * Asks for one fix on the main looper, which the location manager needs, and sends it as a
     * "location" message.
     */
    private void sendLocation(final Handler handler, final JSONObject message) {
        final LocationResult result = new LocationResult() {
            @Override
            public void onLocation(final Location location) {
                Utils.startThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final JSONObject reply = new JSONObject();
                            reply.put("type", "location");
                            reply.put("request_id", message.optString("request_id", null));
                            reply.put("status", "OK");
                            reply.put("location", new JSONObject().put("latitude", location.getLatitude())
                                    .put("longitude", location.getLongitude()));
                            GalmeVanClient.getInstance().sendChannel(reply);
                        } catch (JSONException e) {
                            Log.e(TAG, "Location reply error", e);
                        }
                    }
                });
            }
        };
        handler.post(new Runnable() {
            @Override
            public void run() {
                new SingleUpdateLocationManagerImpl().getLocation(getContext(), result);
            }
        });
    }

    /**
     * Replies with the latest SMS of each thread and the calls newer than "since"; 0 asks for
     * everything. The client sorts and merges the items.
     */
    private void sendConversations(final JSONObject message) throws JSONException {
        final long since = message.optLong("since", 0);

        final JSONArray conversations = new JSONArray();
        addItems(conversations, SmsManagerFactory.getSmsManager().loadConversationsSince(getContext(), since, MAX_ITEMS), since, null);
        addItems(conversations, CallLogManagerFactory.getCallLogManager().loadCallLog(getContext(), null, null, true, MAX_ITEMS), since, null);

        final JSONObject reply = new JSONObject();
        reply.put("type", "conversations");
        reply.put("request_id", message.optString("request_id", null));
        reply.put("since", since);
        reply.put("conversations", conversations);
        GalmeVanClient.getInstance().sendChannel(reply);
    }

    /**
     * Replies with the SMS and calls of one address newer than "since", in the form
     * ConversationActivity reads.
     */
    private void sendConversation(final JSONObject message) throws JSONException {
        final String address = message.optString("address", null);
        if (Utils.isEmpty(address)) {
            return;
        }
        final long since = message.optLong("since", 0);

        JSONArray conversation = SmsManagerFactory.getSmsManager().loadConversation(getContext(), address, null, since, false);
        if (conversation == null) {
            conversation = new JSONArray();
        }
        addItems(conversation, CallLogManagerFactory.getCallLogManager().loadCallLog(getContext(), null, null, false, MAX_ITEMS), since, address);

        final JSONObject reply = new JSONObject();
        reply.put("type", "conversation");
        reply.put("request_id", message.optString("request_id", null));
        reply.put("address", address);
        reply.put("since", since);
        reply.put("conversation", conversation);
        GalmeVanClient.getInstance().sendChannel(reply);
    }

    /**
     * Adds the items newer than since, and of the given address when there is one. The filters run
     * here so no values go into the call log query.
     */
    private static void addItems(final JSONArray array, final List<ConversationItem> items, final long since, final String address) {
        if (items == null) {
            return;
        }
        for (final ConversationItem item : items) {
            if (item == null) {
                continue;
            }
            if (since > 0 && (item.getDate() == null || item.getDate() <= since)) {
                continue;
            }
            if (address != null && !PhoneNumberUtils.compare(address, item.getAddress())) {
                continue;
            }
            final JSONObject json = item.toJSON();
            if (json != null) {
                array.put(json);
            }
        }
    }

    /**
     * Sends the text from this phone and tells the clients how it went with a "sent" sms message;
     * they show sms_sent or the error.
     */
    private void sendSms(final JSONObject message) throws JSONException {
        final String address = message.optString("address", null);
        final String text = message.optString("text", null);
        if (Utils.isEmpty(address) || Utils.isEmpty(text)) {
            return;
        }

        String error = null;
        try {
            // The manager of the default SMS subscription; getDefault() before API 22.
            final android.telephony.SmsManager smsManager = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1
                    ? android.telephony.SmsManager.getSmsManagerForSubscriptionId(android.telephony.SmsManager.getDefaultSmsSubscriptionId())
                    : android.telephony.SmsManager.getDefault();
            final ArrayList<String> parts = smsManager.divideMessage(text);
            smsManager.sendMultipartTextMessage(address, null, parts, null, null);
            events.logEvent("Host SMS Sent");
        } catch (Exception e) {
            Log.e(TAG, "Send SMS error", e);
            events.logError("Host SMS Error", e);
            error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        }

        final JSONObject reply = new JSONObject();
        reply.put("type", "sms");
        reply.put("request_id", message.optString("request_id", null));
        reply.put("address", address);
        reply.put("msg", text);
        reply.put("sent", true);
        reply.put("error", error);
        GalmeVanClient.getInstance().sendChannel(reply);
    }

    /**
     * Switches Wi-Fi through GalmeVanService, then sends the status so the client's switch shows
     * the new state. The wait holds only this message's worker thread, as Utils.resetWifi does.
     */
    private void enableWifi(final JSONObject message) {
        Utils.enableWifi(getContext(), message.optBoolean("enable", false));
        try {
            Thread.sleep(WIFI_STATUS_DELAY);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        GalmeVanClient.getInstance().sendDeviceStatus(message.optString("request_id", null), false);
    }

    /**
     * Turns remote access on or off through GalmeVanIntentService's "remote_access" extra; the
     * client asks for this after the server refused it with the remote_access error.
     */
    private void enableRemoteAccess(final JSONObject message) {
        final Intent intent = new Intent(getContext(), GalmeVanIntentService.class);
        intent.putExtra("remote_access", message.optBoolean("enable", false));
        getContext().startService(intent);
    }
}
