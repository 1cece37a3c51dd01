/*
 * Writes calls to the system call log and reads them back, and tells registered listeners after
 * each insert. A missed call inserted with notify set also raises a notification with call-back
 * actions, bumps a missed call counter and updates the badge. Reads run newest first, stop at the
 * requested count and can keep only the latest call per number. Callers reach it through the
 * factory's single lazily created instance.
 */
package com.galmevan.android.phone.call;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.CallLog;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.galmevan.android.R;
import com.galmevan.android.GalmeVanService;
import com.galmevan.android.data.CallLogItem;
import com.galmevan.android.data.ConversationItem;
import com.galmevan.android.phone.ContactDetails;
import com.galmevan.android.phone.ContactsManagerFactory;
import com.galmevan.android.utils.CallUtils;
import com.galmevan.android.utils.Notifications;
import com.galmevan.android.utils.Preferences;
import com.galmevan.android.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class CallLogManagerImpl implements CallLogManager {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static CallLogManager INSTANCE;

    public static CallLogManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CallLogManagerImpl();
        }
        
        return INSTANCE;
    }

    /**
     * Registered listeners; addCallLogListener keeps out duplicates.
     */
    private final List<CallLogListener> listeners;

    public CallLogManagerImpl() {
        listeners = new Vector<CallLogListener>();
    }

    /**
     * Shows a missed call notification with actions to call back by phone or via Yelo.
     */
    private void showMissedCallNotification(Context context, String address, long date, ContactDetails contactDetails) {
        Intent contentIntent = new Intent(context, Utils.getMainActivityClass(context));
        contentIntent.putExtra("contact", address);
        // Range is 50000 to 50999 because hashCode % 1000 lies in -999..999 before abs. A hash
        // remainder of -123 gives 50123. The same address always maps to the same id, so a new
        // missed call from that number reuses its notification slot.
        int id = 50000 + (Math.abs(address.hashCode() % 1000));

        Intent yelo = new Intent(context, GalmeVanService.class);
        yelo.putExtra("yelo_call", true);
        yelo.putExtra("notification_id", id);
        yelo.putExtra("yelo_number", address);

        Intent phone = new Intent(context, GalmeVanService.class);
        phone.putExtra("number_call", true);
        phone.putExtra("number", address);
        phone.putExtra("notification_id", id);

        String name = contactDetails.getName() + " (" + Utils.getPrettyNumber(context, address) + ")";

        // When the contact name is just the number itself, only the number is shown instead of
        // repeating it in brackets.
        if (contactDetails.getName().equals(address)) {
            name = address;
        }

        NotificationCompat.Builder builder = Notifications.getNotificationBuilder(context, context.getString(R.string.new_missed_call), name, contentIntent);

        // Each action gets its own request code. PendingIntent matching ignores extras, so both
        // service intents under one code would share a PendingIntent, and FLAG_UPDATE_CURRENT
        // would overwrite the first one's extras.
        PendingIntent phonePending = PendingIntent.getService(context, Utils.getNewIntentId(), phone, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent yeloPending = PendingIntent.getService(context, Utils.getNewIntentId(), yelo, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.addAction(R.drawable.ic_notification_call, context.getString(R.string.call_number), phonePending);
        builder.addAction(R.drawable.ic_notification_yelo, context.getString(R.string.call_phonnix), yeloPending);


        builder.setWhen(date);
        builder.setAutoCancel(true);

        // The large icon is looked up only when a background bitmap exists, so a contact with no
        // background picture also gets no large icon.
        Bitmap backgroundBitmap = ContactsManagerFactory.getContactsManager(context).getContactBitmap(context, address, false, false, 0);

        if (backgroundBitmap != null) {
            NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();
            wearableExtender.setHintHideIcon(false);
            wearableExtender.setBackground(backgroundBitmap);
            builder.extend(wearableExtender);

            Bitmap bitmap = ContactsManagerFactory.getContactsManager(context).getContactBitmap(context, address, true, false, 0);

            if (bitmap != null) {
                builder.setLargeIcon(bitmap);
            }
        }

        builder.setCategory("call");

        Notification notification = builder.build();
        Notifications.showNotification(context, notification, id);

        // The counter is raised before the badge refresh, so the badge can reflect this call.
        Preferences.incLongSharedPreference(context, "missed_calls_count");

        Utils.updateBadge(context);
    }

    @Override
    public void addCallLog(Context context, String address, int duration, String typeIn, long date, boolean notify, String yeloId) {

        // Converts the incoming type text into a CallLog.Calls type constant used for the row and
        // for the missed call checks below.
        int type = CallUtils.getType(typeIn);
        ContactDetails contactDetails = ContactsManagerFactory.getContactsManager(context).getContactDetails(context, address);

        try {
            ContentValues values = new ContentValues();
            values.put(CallLog.Calls.NUMBER, address);
            values.put(CallLog.Calls.DATE, date);
            values.put(CallLog.Calls.DURATION, duration);
            values.put(CallLog.Calls.TYPE, type);
            // Only missed calls are flagged as new.
            values.put(CallLog.Calls.NEW, type == CallLog.Calls.MISSED_TYPE ? 1 : 0);
            // A number with no contact details is stored without a cached name.
            values.put(CallLog.Calls.CACHED_NAME, contactDetails == null ? null : contactDetails.getName());
            context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);

            // Listeners hear about the insert before any notification is built, and only when the
            // insert did not throw.
            notifyListeners();

            // Requires both a missed call and the notify flag; other call types never notify.
            if(type == CallLog.Calls.MISSED_TYPE && notify) {
                showMissedCallNotification(context, address, date, contactDetails);
            }

        } catch (Exception e) {
            Log.e("CallLog", "Error inserting call log", e);
            Utils.events.logError("Insert Call", e);
        }
    }

    @Override
    public void addCallLogListener(CallLogListener listener) {
        // Adding the same listener twice has no effect, so it is notified once per change.
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
    }

    /**
     * Default projection. A caller's own projection must also contain every column read in
     * loadCallLog, or that row fails and loading stops.
     */
    private static final String[] columns = new String[] { CallLog.Calls.NUMBER, CallLog.Calls._ID, CallLog.Calls.DATE, CallLog.Calls.CACHED_NAME, CallLog.Calls.DURATION, CallLog.Calls.TYPE, CallLog.Calls.IS_READ, CallLog.Calls.NEW };

    @Override
    public List<ConversationItem> loadCallLog(Context context, String selection, String[] loadColumns, boolean grouped, int count) {

        // The loop stops once count items are collected, so a count of zero or less returns an
        // empty list.
        List<ConversationItem> callLogItems = new ArrayList<>();

        // grouped keeps only the latest call of each number.
        Set<String> numbers = new HashSet<>();
        // Rows arrive newest first, which is why grouping keeps each number's latest call. For
        // rows A at 10:05, B at 9:30 and A at 9:00, grouped loading returns A at 10:05 and B.
        try (Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                loadColumns == null ? columns : loadColumns, selection, null, CallLog.Calls.DATE + " DESC")) {
            // A null cursor yields an empty list.
            while (cursor != null && cursor.moveToNext() && callLogItems.size() < count) {
                CallLogItem item = new CallLogItem();
                item.setAddress(cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER)));
                item.setId(cursor.getLong(cursor.getColumnIndex(CallLog.Calls._ID)));
                item.setDate(cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE)));
                item.setName(cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME)));
                item.setDuration(cursor.getInt(cursor.getColumnIndex(CallLog.Calls.DURATION)));
                item.setCallType(cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE)));
                item.setNew(cursor.getInt(cursor.getColumnIndex(CallLog.Calls.NEW)) != 0);
                // Unread is 1 exactly when the provider marks the row not read.
                item.setUnread(cursor.getInt(cursor.getColumnIndex(CallLog.Calls.IS_READ)) == 0 ? 1 : 0);
                // String.valueOf turns a null number into "null", so calls without a number count
                // as one group.
                if (!grouped || numbers.add(String.valueOf(item.getAddress()))) {
                    callLogItems.add(item);
                }
            }
        } catch (Exception e) {
            Log.e("CallLog", "Error loading call log", e);
        }

        return callLogItems;
    }

    /**
     * Each listener is called in its own try, so one failing listener does not stop the others.
     */
    public void notifyListeners() {
        for(CallLogListener listener : listeners) {
            try {
                listener.onCallLogChanged();
            } catch (Exception e) {
                Log.e("CallLog", "Error notifying listeners", e);
            }
        }
    }

    @Override
    public void removeCallLogListener(CallLogListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }
}
