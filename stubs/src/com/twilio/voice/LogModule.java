/*
 * Stand-in for the Twilio Voice SDK log module (com.twilio.voice.LogModule), used because the real SDK
 * can't be had here. Only the module the app sets is listed; the stand-in ignores it.
 */
package com.twilio.voice;

public enum LogModule {
    CORE
}
