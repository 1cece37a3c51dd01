/*
 * Stand-in for the Twilio Voice SDK incoming call invite (com.twilio.voice.CallInvite), used because
 * the real SDK can't be had here. Voice.handleMessage makes one from push data; it is Parcelable
 * because the app puts it in intents.
 */
package com.twilio.voice;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class CallInvite implements Parcelable {

    private static final String TAG = "CallInvite";

    private final String callSid;
    private final String from;
    private final String to;

    CallInvite(final String callSid, final String from, final String to) {
        this.callSid = callSid;
        this.from = from;
        this.to = to;
    }

    public String getCallSid() {
        return callSid;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    /**
     * Answers the invite: the returned call has the invite's sid and reports connected to the
     * listener on the main looper.
     */
    public Call accept(final Context context, final Call.Listener listener) {
        Call call = new Call(callSid, listener);
        call.answer();
        return call;
    }

    public void reject(final Context context) {
        Log.d(TAG, "reject " + callSid);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(callSid);
        dest.writeString(from);
        dest.writeString(to);
    }

    public static final Creator<CallInvite> CREATOR = new Creator<CallInvite>() {
        @Override
        public CallInvite createFromParcel(final Parcel in) {
            return new CallInvite(in.readString(), in.readString(), in.readString());
        }

        @Override
        public CallInvite[] newArray(final int size) {
            return new CallInvite[size];
        }
    };
}
