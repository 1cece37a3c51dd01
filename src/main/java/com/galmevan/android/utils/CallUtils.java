/*
 * Converts between the platform call-log type constants and lowercase labels. Rejected and blocked
 * calls share the label "blocked", so on API N and later a rejected call comes back as
 * BLOCKED_TYPE. Any unrecognised label, including null, maps to OUTGOING_TYPE.
 */
package com.galmevan.android.utils;

import android.os.Build;
import android.provider.CallLog;

public class CallUtils {
    public static String getType(int type) {
        switch (type) {
            case CallLog.Calls.MISSED_TYPE:
                return "missed";
            case CallLog.Calls.INCOMING_TYPE:
                return "incoming";
            case CallLog.Calls.REJECTED_TYPE:
            case CallLog.Calls.BLOCKED_TYPE:
                return "blocked";
            case CallLog.Calls.OUTGOING_TYPE:
                return "outgoing";
            default:
                return "unknown";
        }
    }

    public static int getType(String type) {
        if ("incoming".equalsIgnoreCase(type)) {
            return CallLog.Calls.INCOMING_TYPE;
        } else if ("blocked".equalsIgnoreCase(type)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) return CallLog.Calls.BLOCKED_TYPE;
            return CallLog.Calls.REJECTED_TYPE;
        } else if ("missed".equalsIgnoreCase(type)) {
            return CallLog.Calls.MISSED_TYPE;
        } else {
            return CallLog.Calls.OUTGOING_TYPE;
        }
    }
}
