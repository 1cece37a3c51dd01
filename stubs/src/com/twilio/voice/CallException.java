/*
 * Stand-in for the Twilio Voice SDK call error (com.twilio.voice.CallException), used because the real
 * SDK can't be had here.
 */
package com.twilio.voice;

public class CallException extends Exception {

    private final int errorCode;

    public CallException(final int errorCode, final String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
