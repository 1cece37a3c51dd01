/*
 * Plays the default notification and ringtone sounds through MediaPlayer. The ringtone is kept in
 * one static player, so a new playRingtone call or stopRingtone can stop and release it. Each
 * ringtone start also launches a background task that waits 30 seconds and then calls
 * stopRingtone. Errors are logged and reported through Utils.events rather than thrown.
 */
package com.galmevan.android.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

public class Sound {

    /**
     * The one shared ringtone player; it is null before the first ringtone, after stopRingtone, or
     * when MediaPlayer.create could not build a player.
     */
    private static MediaPlayer ringtone = null;

    public static void playNotification(final Context context) {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // A new player is built for each notification, using the application context from
            // Utils; MediaPlayer.create returns null when it cannot prepare the sound, and then
            // nothing plays.
            MediaPlayer mp = MediaPlayer.create(Utils.getApplicationContext(context), notification);
            if ( mp != null ) {
                mp.setLooping(false);
                mp.start();
            }

        } catch (Exception e) {
            Log.e("SOUND", "Play notification Error", e);
            Utils.events.logError("Play Notification Error", e);
        }
    }

    public static void playRingtone(final Context context) {
        try {
            // Stops and releases any ringtone still playing before the field is replaced, so two
            // ringtones never play at once.
            if ( ringtone != null ) {
                ringtone.stop();
                ringtone.release();
            }
            Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

            ringtone = MediaPlayer.create(Utils.getApplicationContext(context), ringtoneUri);
            if (ringtone != null) {
                ringtone.setLooping(false);
                ringtone.start();

                // Caps playback length: the started task sleeps 30000 ms, which is 30 seconds, and
                // then stops the shared ringtone.
                Utils.startThread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // An interrupt only ends the wait early; the ringtone is still stopped
                            // afterwards.
                            Thread.sleep(30000);
                        } catch (InterruptedException e) {
                            // ignore
                        }

                        stopRingtone();
                    }
                });
            }
        } catch (Exception e) {
            Log.e("SOUND", "Play Ringtone Error", e);
            Utils.events.logError("Play Ringtone Error", e);
        }
    }

    public static void stopRingtone() {
        try {
            if ( ringtone != null ) {
                ringtone.stop();
                ringtone.release();
            }
        } catch (Exception e) {
            Utils.events.logError("Stop Ringtone Error", e);
            Log.e("SOUND", "Stop Ringtone Error", e);
        }

        // Cleared outside the try, so even when stop or release throws, the field no longer points
        // at that player and later calls skip it.
        ringtone = null;
    }
}
