/*
 * Stand-in for the Twilio Voice SDK cancelled invite (com.twilio.voice.CancelledCallInvite), used
 * because the real SDK can't be had here. Voice.handleMessage makes one from push data.
 */
package com.twilio.voice;

public class CancelledCallInvite {

    private final String callSid;

    CancelledCallInvite(final String callSid) {
        this.callSid = callSid;
    }

    public String getCallSid() {
        return callSid;
    }
}
