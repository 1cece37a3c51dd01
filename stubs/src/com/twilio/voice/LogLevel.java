/*
 * Stand-in for the Twilio Voice SDK log level (com.twilio.voice.LogLevel), used because the real SDK
 * can't be had here. Only the level the app sets is listed; the stand-in ignores it.
 */
package com.twilio.voice;

public enum LogLevel {
    ALL
}
