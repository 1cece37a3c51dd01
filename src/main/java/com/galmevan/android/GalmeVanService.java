package com.galmevan.android;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.twilio.voice.CallInvite;
import com.galmevan.android.phone.ContactsManagerFactory;
import com.galmevan.android.twilio.TwilioIncomingCallActivity;
import com.galmevan.android.twilio.TwilioPhone;
import com.galmevan.android.utils.Image;
import com.galmevan.android.utils.Notifications;
import com.galmevan.android.utils.Preferences;
import com.galmevan.android.utils.UI;
import com.galmevan.android.utils.Utils;

/**
 * Foreground service that acts on extras in each start intent. Several extras can be set in one
 * intent, and they are handled in the order below.
 */
public class GalmeVanService extends Service {

    /**
     * Set by showNotification() from the phone's online state, so it is only as current as the
     * last notification refresh.
     */
    public static boolean ONLINE;

    private final Handler handler = new Handler();

    private WifiManager.WifiLock wifiLock;

    public GalmeVanService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            // The presence of the key decides whether wifi is changed; its value decides the
            // direction, and a missing value means disable.
            if (intent.hasExtra("wifi")) {
                enableWifi(intent.getBooleanExtra("wifi", false));
            }
            if (intent.hasExtra("notification")) {
                showNotification();
            }
            if (intent.hasExtra("notification_cancel")) {
                cancelNotification();
            }
            if (intent.hasExtra("notification_in")) {
                String name = intent.getStringExtra("name");
                String number = intent.getStringExtra("number");
                boolean addAnswer = intent.getBooleanExtra("answer", false);
                showIncomingCallNotification(number, name, addAnswer);
            }
            if (intent.hasExtra("notification_out")) {
                String name = intent.getStringExtra("name");
                String number = intent.getStringExtra("number");
                boolean addAnswer = intent.getBooleanExtra("answer", false);
                showOutgoingCallNotification(number, name);
            }
            if (intent.hasExtra("register")) {
                TwilioPhone twilio = TwilioPhone.getInstance(getApplicationContext());
                twilio.register();
            }
            String updateDevice = intent.getStringExtra("update_device");
            if (!Utils.isEmpty(updateDevice)) {
                TwilioPhone twilio = TwilioPhone.getInstance(getApplicationContext());
                twilio.updateToken(updateDevice);
            }
            if (intent.hasExtra("disconnect")) {
                // With no registration id in the intent, the stored one is used instead.
                String reg = intent.getStringExtra("reg");
                if (reg == null) {
                    reg = Preferences.getSharedPreference(this, "registration_id");
                }
                TwilioPhone twilio = TwilioPhone.getInstance(this);
                twilio.disconnect(twilio.getCapabilityToken(), reg);
            }
            if (intent.hasExtra("incoming_call")) {
                TwilioPhone twilio = TwilioPhone.getInstance(this);
                CallInvite invite = intent.getParcelableExtra("incoming_call");
                twilio.handleIncomingCall(invite);
            }
            Boolean yelo = intent.getBooleanExtra("yelo_call", false);
            Boolean number = intent.getBooleanExtra("number_call", false);
            // If both yelo_call and number_call are set, only yelo_call is acted on.
            if (yelo) {
                Notifications.cancel(intent.getIntExtra("notification_id", 0), this);
                // Also clears the fixed notification id 50000 as well as the id passed in the
                // intent.
                Notifications.clearNotification(this, 50000);
                String phone = intent.getStringExtra("yelo_number");
                if ((phone != null) && (phone.length() > 0)) {
                    TwilioPhone twilio = TwilioPhone.getInstance(this);
                    twilio.connect(phone);
                }
            } else if (number) {
                Notifications.cancel(intent.getIntExtra("notification_id", 0), this);
                Notifications.clearNotification(this, 50000);
                String phone = intent.getStringExtra("number");
                if ((phone != null) && (phone.length() > 0)) {
                    TwilioPhone twilio = TwilioPhone.getInstance(getApplication());
                    twilio.call(phone);
                }
            }
            if (intent.hasExtra("call_notification")) {
                int id = intent.getIntExtra("call_notification", -1);
                // A missing value gives -1, and ids of zero or below are ignored.
                if (id > 0) {
                    Notifications.clearNotification(this, id);
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Removes the foreground notification; the service itself keeps running.
     */
    void cancelNotification() {
        stopForeground(true);
    }

    /**
     * Wakes the screen for up to 20 seconds, toggles wifi together with a wifi lock, and then
     * schedules a 15-second recovery check.
     */
    private void enableWifi(final boolean enable) {
        try {
            Utils.events.logEvent("Enable Wifi Host");

            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            if (powerManager == null) {
                return;
            }
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP, "PhonnixWakeLock");
            // The timeout releases the wake lock by itself; there is no explicit release.
            wakeLock.acquire(20000);

            final WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifi == null) {
                return;
            }
            if (wifiLock == null) {
                wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "PhonnixWifiLock");
            }
            WifiManager.WifiLock wl = wifiLock;
            if (enable && !wl.isHeld()) {
                wl.acquire();
            } else if (!enable && wl.isHeld()) {
                wl.release();
            }
            wifi.setWifiEnabled(enable);
            // Turn wifi back on if it was disabled and mobile data is not connected after 15 seconds
            Utils.startThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        Thread.sleep(15000);
                        ConnectivityManager connectionService = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                        if (connectionService == null) {
                            return;
                        }
                        NetworkInfo mobileInfo = connectionService.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                        // After a disable, wifi is turned back on if mobile data is still not
                        // connected 15 seconds later, so the device does not stay offline.
                        if (!enable && (mobileInfo == null || !mobileInfo.isConnected())) {
                            wifi.setWifiEnabled(true);
                        }
                    } catch (Exception e) {
                        Log.e("GalmeVanService", "Error reseting wifi", e);
                    }
                }
            });
        } catch (Exception e) {
            Log.e("GalmeVanService", "Error enabling wifi", e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Each time the service is created, the session_login flag is reset to false.
        Preferences.setSharedPreference(this, "session_login", false);
        showNotification();
    }

    @Override
    public void onDestroy() {
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi == null) {
            return;
        }
        // The lock acquired in enableWifi is released here if it is still held.
        WifiManager.WifiLock wl = wifiLock;
        if (wl != null && wl.isHeld()) {
            wl.release();
        }
        cancelNotification();
        super.onDestroy();
    }

    void showIncomingCallNotification(String number, String name, boolean addAnswer) {
        // From Android P onward, startForeground needs FOREGROUND_SERVICE, so the notification is
        // skipped when that permission is missing.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) &&
                !Utils.hasPermissionGranted(this, Manifest.permission.FOREGROUND_SERVICE)) {
            Log.w("GalmeVanService", "handleNotification: missing permission FOREGROUND_SERVICE");
            return;
        }
        Intent incomingCallIntent = new Intent(this, TwilioIncomingCallActivity.class);
        // The display name is used when present, and the number otherwise.
        NotificationCompat.Builder builder = Notifications.getNotificationBuilder(this, String.format(this.getString(R.string.incoming_call_notification), (name == null) ? number : name), incomingCallIntent);
        builder.setCategory(Notification.CATEGORY_CALL);

        Intent hangupIntent = new Intent(this, TwilioIncomingCallActivity.class);
        hangupIntent.putExtra("hangup", true);
        PendingIntent hangupPendingIntent = PendingIntent.getActivity(this, Utils.getNewIntentId(), hangupIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.ic_notification_hangup, getString(R.string.hangup), hangupPendingIntent);

        // The large icon is only looked up when the background photo exists.
        Bitmap contactPhoto = ContactsManagerFactory.getContactsManager(this).getContactBitmap(this, number, false, false, 0);
        if (contactPhoto != null) {
            NotificationCompat.WearableExtender extender = new NotificationCompat.WearableExtender();
            extender.setHintHideIcon(false);
            extender.setBackground(contactPhoto);
            builder.extend(extender);

            Bitmap bitmap = ContactsManagerFactory.getContactsManager(this).getContactBitmap(this, number, true, false, 0);
            if (bitmap != null) {
                builder.setLargeIcon(Image.getRoundedShape(bitmap));
            }
        }

        if (addAnswer) {
            Intent answerIntent = new Intent(this, TwilioIncomingCallActivity.class);
            answerIntent.putExtra("answer", true);
            PendingIntent answerPendingIntent = PendingIntent.getActivity(this, Utils.getNewIntentId(), answerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.ic_call_voicemail, getString(R.string.answer), answerPendingIntent);
        }

        builder.setWhen(System.currentTimeMillis());
        builder.setPriority(Notification.PRIORITY_MAX);
        // Id 13 is shared by the incoming and outgoing call notifications, so each replaces the
        // other.
        Notifications.clearNotification(this, 13);

        startForeground(13, builder.build());
    }

    private void showOutgoingCallNotification(String number, String name) {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) &&
                !Utils.hasPermissionGranted(this, Manifest.permission.FOREGROUND_SERVICE)) {
            Log.w("GalmeVanService", "handleNotification: missing permission FOREGROUND_SERVICE");
            return;
        }
        Intent incomingCallIntent = new Intent(this, TwilioIncomingCallActivity.class);
        NotificationCompat.Builder builder = Notifications.getNotificationBuilder(this, String.format(this.getString(R.string.calling_notification), Utils.isEmpty(name) ? number : name), incomingCallIntent);

        Intent hangupIntent = new Intent(this, TwilioIncomingCallActivity.class);
        hangupIntent.putExtra("hangup", true);

        Bitmap contactPhoto = ContactsManagerFactory.getContactsManager(this).getContactBitmap(this, number, false, false, 0);
        if (contactPhoto != null) {
            NotificationCompat.WearableExtender extender = new NotificationCompat.WearableExtender();
            extender.setHintHideIcon(false);
            extender.setBackground(contactPhoto);
            builder.extend(extender);

            Bitmap bitmap = ContactsManagerFactory.getContactsManager(this).getContactBitmap(this, number, true, false, 0);
            if (bitmap != null) {
                builder.setLargeIcon(Image.getRoundedShape(bitmap));
            }
        }

        PendingIntent hangupPendingIntent = PendingIntent.getActivity(this, Utils.getNewIntentId(), hangupIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.ic_notification_hangup, getString(R.string.hangup), hangupPendingIntent);

        builder.setWhen(System.currentTimeMillis());
        builder.setPriority(Notification.PRIORITY_MAX);
        Notifications.clearNotification(this, 13);

        startForeground(13, builder.build());
    }

    /**
     * Shows the status notification (id 1), or drops foreground state when the user has turned it
     * off.
     */
    public void showNotification() {
        try {
            boolean show = Preferences.getBooleanSharedPreference(this, "show_notification", true);
            if (!show) {
                cancelNotification();
                return;
            }
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) &&
                    !Utils.hasPermissionGranted(this, Manifest.permission.FOREGROUND_SERVICE)) {
                Log.w("GalmeVanService", "handleNotification: missing permission FOREGROUND_SERVICE");
                return;
            }
            ONLINE = TwilioPhone.getInstance(this).isDeviceOnline();
            // Voicemail counts as active when it was enabled by hand or turned on automatically by
            // the battery receiver.
            boolean voicemail = Preferences.getBooleanSharedPreference(this, "voicemail", false)||
                    Preferences.getBooleanSharedPreference(this, "auto_forward_enabled", false);

            Intent mainIntent = new Intent(this, Utils.getMainActivityClass(this));
            int errorMessage = ONLINE ? R.string.yelo_connected : R.string.yelo_disconnected;
            String errorString = getString(errorMessage);
            if (Utils.isHostMode(this)) {
                errorString += ", " + getString(voicemail ? R.string.voicemail_active : R.string.voicemail_not_active);
            }

            NotificationCompat.Builder builder = Notifications.getNotificationBuilder(this, errorString, mainIntent);

            Intent intVoicemail = new Intent(this, Utils.getMainActivityClass(this));
            intVoicemail.putExtra("voicemail", true);
            // The result is discarded, so no action is added to the notification.
            PendingIntent.getActivity(this, Utils.getNewIntentId(), intVoicemail, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent callHistoryIntent = new Intent(this, Utils.getMainActivityClass(this));
            callHistoryIntent.putExtra("phone", true);
            PendingIntent.getActivity(this, Utils.getNewIntentId(), callHistoryIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification = builder.build();
            Notifications.clearNotification(this, 1);
            startForeground(1, notification);
        } catch (Exception e) {
            Log.e("GalmeVanService", "Notification error", e);
            Utils.events.logError("Notification Error", e);
            // If the notification fails, a toast is posted on the handler's thread so the user
            // still sees that the service is running.
            try{
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        UI.showLongToast(GalmeVanService.this, R.string.service_running);
                    }
                });
            } catch (Exception ex) {
                Utils.events.logError("yelo Service Notification Error", e);
            }
        }
    }
}
