/*
 * Stand-in for the Twilio Voice SDK registration error (com.twilio.voice.RegistrationException), used
 * because the real SDK can't be had here. The stand-in's registration never fails.
 */
package com.twilio.voice;

public class RegistrationException extends Exception {

    public RegistrationException(final String message) {
        super(message);
    }
}
