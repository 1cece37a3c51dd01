/*
 * Receives telephony callbacks and records or forwards them. A call-forwarding change may trigger
 * forwarding removal and keeps a stored preference in sync. In host mode, call states are sent on
 * to clients. Service and data-connection states are kept in fields.
 */
package com.galmevan.android.phone;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.galmevan.android.GalmeVanApplication;
import com.galmevan.android.utils.Preferences;
import com.galmevan.android.utils.Utils;

public class GalmeVanStateListener extends PhoneStateListener {

    private final Context context;
    /**
     * Holds the last reported service state and is shared by every listener; it is null until the
     * first callback.
     */
    public static ServiceState CURRENT_SERVICE_STATE;
    private int CURRENT_CALL_STATE = -1;
    /**
     * Static and starting at -1, so the first data-connection report is recorded without being
     * logged.
     */
    private static int LAST_STATE = -1;

    public GalmeVanStateListener(Context context) {
        super();
        this.context = context;
    }

    @Override
    public void onCallForwardingIndicatorChanged(boolean cfi) {
        Log.i("GalmeVanStateListener", "onCallForwardingIndicatorChanged: " + cfi);
        try {
            if (cfi) {
                // Forwarding removal is requested only when forwarding turned on and the
                // remove_call_forward preference is set.
                if (Preferences.getBooleanSharedPreference(context, "remove_call_forward", false)) {
                    Utils.removeCallForwarding(context, true);
                }
            }
            // The stored flag is written only when it differs from cfi.
            if (cfi == Preferences.getBooleanSharedPreference(context, "call_forwarding", false))
                return;
            Preferences.setSharedPreference(context, "call_forwarding", Boolean.valueOf(cfi));
        } catch (Exception e) {
            Log.w("GalmeVanStateListener", "onCallForwardingIndicatorChanged", e);
        }
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        Log.i("GalmeVanStateListener", "onCallStateChanged " + getCallStateName(state));
        CURRENT_CALL_STATE = state;
        // The host hands its phone's calls on to its clients.
        if (Utils.isHostMode(context)) {
            // Sends the state label with the incoming number; for example, CALL_STATE_RINGING goes
            // out as "RINGING".
            GalmeVanApplication.getInstance(context).sendPhoneCall(getCallStateName(state), incomingNumber);
        }
    }

    @Override
    public void onDataConnectionStateChanged(int state
    ) {
        int last = LAST_STATE;
        LAST_STATE = state;
        // Logs only real transitions: 0 then 2 logs 2, while a repeated 2 or the very first report
        // logs nothing.
        if (last >= 0 && last != state)
            Log.i("GalmeVanStateListener", "onDataConnectionStateChanged " + state);
    }

    @Override
    public void onServiceStateChanged(ServiceState state) {
        Log.i("GalmeVanStateListener", "onServiceStateChanged: " + state);
        CURRENT_SERVICE_STATE = state;
    }

    /**
     * Maps the three TelephonyManager call states to labels; any other value gives "UNKNOWN".
     */
    String getCallStateName(int state) {
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                return "IDLE";
            case TelephonyManager.CALL_STATE_RINGING:
                return "RINGING";
            case TelephonyManager.CALL_STATE_OFFHOOK:
                return "OFFHOOK";
            default:
                return "UNKNOWN";
        }
    }
}
