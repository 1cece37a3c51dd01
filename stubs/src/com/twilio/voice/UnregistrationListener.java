/*
 * Stand-in for the Twilio Voice SDK unregistration callback (com.twilio.voice.UnregistrationListener),
 * used because the real SDK can't be had here.
 */
package com.twilio.voice;

public interface UnregistrationListener {
    void onUnregistered(String accessToken, String fcmToken);

    void onError(RegistrationException registrationException, String accessToken, String fcmToken);
}
