package com.galmevan.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.provider.CallLog;
import android.widget.EditText;

import com.galmevan.android.BackendRule;
import com.galmevan.android.Device;
import com.galmevan.android.R;
import com.galmevan.android.gcm.GCMBroadcastReceiver;
import com.galmevan.backend.Backend;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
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
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Map;

/**
 * The push channel between the host phone and a client: the host answers requests from its own
 * messages and call log, the client shows what the host sends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ChannelTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final BackendRule server = new BackendRule();
    private Backend backend;
    private Backend.Account account;

    @Before
    public void startBackend() throws Exception {
        backend = server.get();
    }


    /**
     * The phone's message store and call log, as the system keeps them: a few messages of two
     * threads (the first one long, when asked) and one missed call.
     */
    public static class PhoneStore extends Device.Store {
        static int messages = 2;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            long now = System.currentTimeMillis();
            for (int i = 0; i < (uri.getAuthority().equals("sms") ? messages : 1); i++) {
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    switch (projection[c]) {
                        case "address": case CallLog.Calls.NUMBER: row[c] = "+1415555010" + (i % 10); break;
                        case "date": row[c] = now - 60000 * (i + 1); break;
                        case "body": row[c] = i == 0 && messages > 2 ? new String(new char[4000]).replace('\0', 'x') : "Hello " + i; break;
                        case "type": row[c] = uri.getAuthority().equals("sms") ? 1 : CallLog.Calls.MISSED_TYPE; break;
                        case "thread_id": row[c] = i; break;
                        case "_id": row[c] = i + 1; break;
                        case "duration": row[c] = 0; break;
                        default: row[c] = 0;
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }




    }

    /**
     * The next message that reached the device, fetching it as the app would when the push only
     * names it.
     */
    private JSONObject nextMessage(Backend.Device device) throws Exception {
        JSONObject[] next = new JSONObject[1];
        Device.waitFor(() -> {
            for (Map<String, String> push : backend.takePushes(device)) {
                next[0] = new JSONObject(push.get("message"));
            }
            return next[0] != null;
        });
        return next[0];
    }

    @Test
    public void theHostAnswersItsClientsFromItsMessagesCallsAndState() throws Exception {
        Robolectric.setupContentProvider(PhoneStore.class, "sms");
        Robolectric.setupContentProvider(PhoneStore.class, CallLog.AUTHORITY);
        PhoneStore.messages = 2;
        ActivityController<GalmeVanMainActivity> main = Device.signIn("hal", true);
        account = backend.accountForSignIn("hal");
        Backend.Device laptop = backend.addDevice(account, "laptop", false);

        Device.push("{action:'conversations', request_id:'conversations', since:0}");
        JSONObject reply = nextMessage(laptop);
        assertEquals("conversations", reply.getString("type"));
        String items = reply.getJSONArray("conversations").toString();
        assertTrue(items.contains("Hello 0") && items.contains("Hello 1") && items.contains("\"call\":true"));

        Device.push("{action:'send_sms', address:'+14155550100', text:'On my way'}");
        reply = nextMessage(laptop);
        assertEquals("sms", reply.getString("type"));
        assertTrue(reply.getBoolean("sent"));
        assertFalse(reply.has("error"));
        assertEquals("On my way", reply.getString("msg"));
        android.telephony.SmsManager sms = android.telephony.SmsManager.getSmsManagerForSubscriptionId(
                android.telephony.SmsManager.getDefaultSmsSubscriptionId());
        assertEquals("+14155550100", shadowOf(sms).getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals("On my way", String.join("", shadowOf(sms).getLastSentMultipartTextMessageParams().getParts()));

        Device.push("{action:'status', request_id:'status'}");
        reply = nextMessage(laptop);
        assertEquals("status", reply.getString("type"));
        assertTrue(reply.has("device_id"));

        // The phone rings: the clients hear of it.
        shadowOf((android.telephony.TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(android.telephony.TelephonyManager.CALL_STATE_RINGING, "+14155550111");
        reply = nextMessage(laptop);
        assertEquals("call", reply.getString("type"));
        assertEquals("RINGING", reply.getString("state"));
        assertEquals("+14155550111", reply.getString("address"));
        assertFalse(reply.getBoolean("twilio"));

        // Where is the phone: one fix, sent on.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Device.push("{action:'location', request_id:'location'}");
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(52.52);
        here.setLongitude(13.40);
        String[] sent = new String[1];
        Device.waitFor(() -> {
            shadowOf(locations).simulateLocation(here);
            for (Map<String, String> message : backend.takePushes(laptop)) {
                sent[0] = message.get("message");
            }
            return sent[0] != null;
        });
        reply = new JSONObject(sent[0]);
        assertEquals("location", reply.getString("type"));
        assertEquals(52.52, reply.getJSONObject("location").getDouble("latitude"), 0.001);

        // The client turns the host's Wi-Fi off: the host's service does it.
        android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        Device.push("{action:'wifi', enable:false}");
        Intent command = null;
        for (long end = System.currentTimeMillis() + 10000; command == null || !command.hasExtra("wifi"); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
            command = shadowOf(app).getNextStartedService();
        }
        Robolectric.buildService(com.galmevan.android.GalmeVanService.class, command).create().startCommand(0, 1);
        assertFalse(wifi.isWifiEnabled());

        // Too large for a push: the push names a key, and the laptop's thread screen fetches the
        // reply by it (this app plays the laptop now).
        PhoneStore.messages = 3;
        Device.push("{action:'conversation', address:'+14155550100', since:0}");
        reply = nextMessage(laptop);
        assertEquals("retrieve", reply.getString("type"));
        com.galmevan.android.utils.Preferences.setSharedPreference(app, "host_mode", false);
        Device.loginAgain(main, backend);
        Activity thread = Robolectric.buildActivity(ConversationActivity.class,
                new Intent().putExtra("address", "+14155550100")).setup().get();
        Device.push(reply.toString());
        Device.waitFor(() -> Device.texts(thread.findViewById(R.id.listView)).contains("xxxxxxxxxx"));
    }

    @Test
    public void theClientShowsTheHostsThreadSendsThroughItAndHearsItsCalls() throws Exception {
        account = backend.addAccount("cal");
        backend.addVerifiedNumber(account, "+14155550199");
        Device.signIn("cal", false);
        Backend.Device host = backend.addDevice(account, "phone", true);

        Activity thread = Robolectric.buildActivity(ConversationActivity.class,
                new Intent().putExtra("address", "+14155550100")).setup().get();
        JSONObject request = nextMessage(host);
        assertEquals("conversation", request.getString("action"));
        assertEquals("+14155550100", request.getString("address"));

        JSONArray conversation = new JSONArray().put(new JSONObject().put("sms", true).put("address", "+14155550100")
                .put("msg", "See you at noon").put("date", System.currentTimeMillis()).put("type", 1))
                .put(new JSONObject().put("call", true).put("address", "+14155550100").put("type", "incoming")
                        .put("duration", 125).put("date", System.currentTimeMillis() - 60000));
        Device.push(new JSONObject().put("type", "conversation").put("address", "+14155550100").put("since", 0)
                .put("conversation", conversation).toString());
        RecyclerView rows = (RecyclerView) thread.findViewById(R.id.listView);
        Device.waitFor(() -> Device.texts(rows).contains("See you at noon") && Device.texts(rows).contains("2:05"));

        // Hide calls, from the newest row's menu: the call leaves the thread, the message stays.
        assertTrue(rows.getChildAt(0).showContextMenu());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        Device.waitFor(() -> !Device.texts(rows).contains("2:05"));
        assertTrue(Device.texts(rows).contains("See you at noon"));

        shadowOf(thread).clickMenuItem(R.id.action_sms);
        AlertDialog sms = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) Device.findByClass(sms.getWindow().getDecorView(), EditText.class)).setText("Yes");
        sms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        request = nextMessage(host);
        assertEquals("send_sms", request.getString("action"));
        assertEquals("Yes", request.getString("text"));
        Device.push(new JSONObject().put("type", "sms").put("address", "+14155550100").put("msg", "Yes").put("sent", true).toString());
        Device.waitFor(() -> app.getString(R.string.sms_sent).equals(ShadowToast.getTextOfLatestToast()));

        // Calling back, through the account's number and app to app.
        shadowOf(thread).clickMenuItem(R.id.action_call);
        assertEquals("+14155550100", startedService("number_call").getStringExtra("number"));
        shadowOf(thread).clickMenuItem(R.id.action_phonnix);
        assertEquals("+14155550100", startedService("yelo_call").getStringExtra("yelo_number"));

        // The host's inbox since the last item, with a call it missed.
        JSONArray inbox = new JSONArray().put(new JSONObject().put("call", true).put("address", "+14155550122")
                .put("type", "missed").put("date", System.currentTimeMillis()).put("unread", 1));
        Device.push(new JSONObject().put("type", "conversations").put("since", System.currentTimeMillis() - 1000).put("conversations", inbox).toString());
        Device.waitFor(() -> com.galmevan.android.utils.Preferences.getLongSharedPreference(app, "missed_calls_count", 0) == 1L);

        // The host's phone rings.
        Device.push("{type:'call', address:'+14155550111', state:'RINGING', twilio:false}");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Device.waitFor(() -> shadowOf(notifications).getAllNotifications().stream().anyMatch(shown ->
                app.getString(R.string.new_call, "+14155550111").equals(shadowOf(shown).getContentText())));
    }

    /**
     * The next service the app started with the extra set, skipping the others.
     */
    private Intent startedService(String extra) {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null && !started.getBooleanExtra(extra, false)) {
            continue;
        }
        return started;
    }

    @Test
    public void pushesReachTheirHandlers() throws Exception {
        Device.signIn("pam", false);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Robolectric.buildService(GCMBroadcastReceiver.class).create().get().onMessageReceived(new RemoteMessage(
                Collections.<String, String>emptyMap(), new RemoteMessage.Notification("News", "A new feature")));
        assertNotNull(shadowOf(notifications).getNotification(5000));
        Device.push("{type:'notification', title:'Offer', message:'Half-price calls today', notification_id:7}");
        Device.waitFor(() -> shadowOf(notifications).getNotification(3007) != null);
        assertEquals("Half-price calls today", shadowOf(shadowOf(notifications).getNotification(3007)).getContentText());

        Device.push("{type:'credit', credit:42, subscription:0}");
        Device.waitFor(() -> com.galmevan.android.utils.Preferences.getLongSharedPreference(app, "credit", 0) == 42L);

        Device.push("{type:'pause', timeout:" + (System.currentTimeMillis() + 60000) + "}");
        Device.waitFor(() -> com.galmevan.android.utils.Utils.isPaused(app));
        Device.push("{type:'continue'}");
        Device.waitFor(() -> !com.galmevan.android.utils.Utils.isPaused(app));

        shadowOf(app).clearNextStartedActivities();
        Device.push("{type:'token', access_token:'web-token', refresh_token:'web-refresh'}");
        Intent[] started = new Intent[1];
        Device.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(LoginWizardActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("web-token", started[0].getStringExtra("access_token"));

        Device.push("{type:'status', error:'invalid_version'}");
        Device.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(started[0].getAction()));
        assertEquals("market://details?id=" + app.getPackageName(), started[0].getDataString());
        assertTrue((started[0].getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void remoteAccessTurnsThisDeviceIntoTheHostUntilItsTimeIsOver() throws Exception {
        Device.signIn("ray", false);
        android.app.AlarmManager alarms = (android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        com.galmevan.android.utils.Preferences.setSharedPreference(app, "remote_access_timeout", "2");
        com.galmevan.android.utils.Preferences.setSharedPreference(app, "remote_access", true);
        app.startService(new Intent(app, com.galmevan.android.GalmeVanIntentService.class).putExtra("remote_access", true));
        Device.runServices();
        assertTrue(com.galmevan.android.utils.Utils.isHostMode(app));
        assertTrue(backend.accountForSignIn("ray").devices.values().iterator().next().host);

        // As the host it follows a client's request for remote access: a new time limit starts.
        int limits = shadowOf(alarms).getScheduledAlarms().size();
        Device.push("{action:'remote_access', enable:true}");
        Device.waitFor(() -> shadowOf(alarms).getScheduledAlarms().size() == limits + 1);

        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm timeout = shadowOf(alarms).getNextScheduledAlarm();
        assertTrue(timeout.triggerAtTime > System.currentTimeMillis() + 7000000L);
        timeout.operation.send();
        Device.runServices();
        assertTrue(!com.galmevan.android.utils.Preferences.getBooleanSharedPreference(app, "remote_access", true));
        assertEquals(com.galmevan.android.GalmeVanService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
