package com.galmevan.android.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.galmevan.android.R;

/**
 * Builds and shows the app's notifications, all on one channel. The Intent given to a builder
 * becomes the content PendingIntent, so tapping the notification starts that activity.
 */
public class Notifications {

    private static final String CHANNEL_ID = "galmevan";

    /** Voicemail notification ids lie in 60000 to 69999. */
    private static final int VOICEMAIL_NOTIFICATION_INDEX = 60000;

    private static NotificationManager getManager(final Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Creates the app's channel on API 26+; creating an existing channel again does nothing.
     */
    private static void createChannel(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            getManager(context).createNotificationChannel(channel);
        }
    }

    /**
     * A builder with the app name as title and the given text.
     */
    public static NotificationCompat.Builder getNotificationBuilder(final Context context, final String text, final Intent intent) {
        return getNotificationBuilder(context, null, text, intent);
    }

    /**
     * A builder with the given title (the app name when null) and text (none when null).
     */
    public static NotificationCompat.Builder getNotificationBuilder(final Context context, final String title, final String text, final Intent intent) {
        createChannel(context);
        PendingIntent contentIntent = PendingIntent.getActivity(context, Utils.getNewIntentId(), intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_yelo)
                .setContentTitle(title != null ? title : context.getString(R.string.app_name))
                .setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis());
        if (text != null) {
            builder.setContentText(text);
        }
        return builder;
    }

    public static Notification getNotification(final Context context, final int resText, final Intent intent) {
        return getNotificationBuilder(context, context.getString(resText), intent).build();
    }

    /**
     * Shows the notification under the id, replacing one already shown with that id.
     */
    public static void showNotification(final Context context, final Notification notification, final int id) {
        createChannel(context);
        getManager(context).notify(id, notification);
    }

    /**
     * As {@link #showNotification(Context, Notification, int)}; with autoCancel the notification
     * goes away when tapped.
     */
    public static void showNotification(final Context context, final Notification notification, final int id, final boolean autoCancel) {
        if (autoCancel) {
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
        }
        showNotification(context, notification, id);
    }

    public static void showNotification(final int id, final Context context, final int resText, final Intent intent) {
        showNotification(context, getNotification(context, resText, intent), id);
    }

    public static void showNotification(final int id, final Context context, final String text, final Intent intent, final boolean autoCancel) {
        showNotification(id, context, null, text, intent, autoCancel, false);
    }

    public static void showNotification(final int id, final Context context, final String title, final String text, final Intent intent, final boolean autoCancel) {
        showNotification(id, context, title, text, intent, autoCancel, false);
    }

    /**
     * With bigText the whole text is shown when the notification is expanded.
     */
    public static void showNotification(final int id, final Context context, final String title, final String text, final Intent intent,
                                        final boolean autoCancel, final boolean bigText) {
        NotificationCompat.Builder builder = getNotificationBuilder(context, title, text, intent);
        builder.setAutoCancel(autoCancel);
        if (bigText && text != null) {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        }
        showNotification(context, builder.build(), id);
    }

    public static void cancel(final int id, final Context context) {
        getManager(context).cancel(id);
    }

    public static void clearNotification(final Context context, final int id) {
        cancel(id, context);
    }

    /**
     * One id per caller number, so a new voicemail from the same number replaces the previous
     * notice.
     */
    public static int getVoicemailNotificationId(final String phoneNumber) {
        return VOICEMAIL_NOTIFICATION_INDEX + (phoneNumber.hashCode() & 0x7fffffff) % 10000;
    }
}
