package com.galmevan.android;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.galmevan.android.phone.GalmeVanStateListener;
import com.galmevan.android.sql.YeloSQLLiteOpenHelper;
import com.galmevan.android.sync.SyncUtils;
import com.galmevan.android.utils.Cache;
import com.galmevan.android.utils.Events;
import com.galmevan.android.utils.Utils;

import org.json.JSONObject;

/**
 * The application: holds the one database helper and the events logger, and sets up the static
 * helpers before anything else touches them.
 */
public class GalmeVanApplication extends Application {

    private YeloSQLLiteOpenHelper sqlLiteOpenHelper;
    private Events events;

    public static GalmeVanApplication getInstance(final Context context) {
        return (GalmeVanApplication) context.getApplicationContext();
    }

    /**
     * The overview's switch writes "sync_contacts"; the app's sync account follows it.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener syncContactsListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(final SharedPreferences preferences, final String key) {
                    if (!"sync_contacts".equals(key)) {
                        return;
                    }
                    if (preferences.getBoolean(key, false)) {
                        SyncUtils.createSyncAccount(GalmeVanApplication.this);
                        SyncUtils.enableSyncAccount(GalmeVanApplication.this);
                    } else {
                        SyncUtils.disableSyncAccount(GalmeVanApplication.this);
                    }
                }
            };

    @Override
    public void onCreate() {
        super.onCreate();
        events = new Events(this);
        sqlLiteOpenHelper = new YeloSQLLiteOpenHelper(this);

        // Utils.init must run first: GalmeVanClient copies Utils.events when its class loads.
        Utils.init(this);
        Cache.init(this);
        GalmeVanClient.setContext(this);

        // These broadcasts reach only receivers registered at run time.
        registerReceiver(new BatteryLifeBroadcastReceiver(), new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        registerReceiver(new ScreenReceiver(), new IntentFilter(Intent.ACTION_USER_PRESENT));
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(syncContactsListener);
        try {
            ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(new GalmeVanStateListener(this),
                    PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_CALL_FORWARDING_INDICATOR
                            | PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
        } catch (final SecurityException e) {
            // Until the phone permission is granted, the forwarding indicator can't be followed.
            Log.w("GalmeVanApplication", "Phone state not followed", e);
        }
    }

    public YeloSQLLiteOpenHelper getSqlLiteOpenHelper() {
        return sqlLiteOpenHelper;
    }

    public Events getEvents() {
        return events;
    }

    /**
     * Call state goes to the account's other devices over the channel as a "call" message; the
     * twilio flag tells them it is an app call.
     */
    public void sendCall(final String contact, final String callSid, final boolean incoming, final boolean internal) {
        sendCallState(callSid, "ringing", contact, incoming, internal, true);
    }

    public void sendAnswer(final String callSid) {
        sendCallState(callSid, "offhook", null, true, false, true);
    }

    public void sendHangup(final String callSid) {
        sendCallState(callSid, "idle", null, true, false, true);
    }

    /**
     * A call of the host's phone goes to the clients as a "call" message without the twilio flag.
     */
    public void sendPhoneCall(final String state, final String number) {
        sendCallState(null, state, number, true, false, false);
    }

    private void sendCallState(final String callSid, final String state, final String contact,
                               final boolean incoming, final boolean internal, final boolean twilio) {
        Utils.startThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONObject json = new JSONObject();
                    json.put("type", "call");
                    json.put("twilio", twilio);
                    json.put("state", state);
                    json.put("call_id", callSid);
                    json.put("address", contact);
                    json.put("incoming", incoming);
                    json.put("internal", internal);
                    GalmeVanClient.getInstance().sendChannel(json);
                } catch (final Exception e) {
                    Log.e("GalmeVanApplication", "Call state " + state + " not sent", e);
                }
            }
        });
    }
}
