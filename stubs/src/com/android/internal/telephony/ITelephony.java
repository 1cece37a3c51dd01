/*
 * Compile-only stand-in for the hidden framework interface com.android.internal.telephony.ITelephony,
 * used because the android-all jar's ITelephony no longer declares endCall, which Utils.hangupCall calls
 * on releases before API 28. The build deletes this class after compiling, so the framework's own
 * ITelephony is used at run time.
 */
package com.android.internal.telephony;

public interface ITelephony {
    boolean endCall();
}
