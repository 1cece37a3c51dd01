/*
 * Stand-in for the Twilio Voice SDK push callback (com.twilio.voice.MessageListener), used because the
 * real SDK can't be had here. Voice.handleMessage calls it.
 */
package com.twilio.voice;

public interface MessageListener {
    void onCallInvite(CallInvite callInvite);

    void onCancelledCallInvite(CancelledCallInvite cancelledCallInvite);
}
