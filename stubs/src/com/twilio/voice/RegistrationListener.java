/*
 * Stand-in for the Twilio Voice SDK registration callback (com.twilio.voice.RegistrationListener),
 * used because the real SDK can't be had here.
 */
package com.twilio.voice;

public interface RegistrationListener {
    void onRegistered(String accessToken, String fcmToken);

    void onError(RegistrationException registrationException, String accessToken, String fcmToken);
}
