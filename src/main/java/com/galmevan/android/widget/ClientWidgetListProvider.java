/*
 * Supplies the rows of the widget's list. A static list, shared by every factory instance, is
 * filled by populateListItem with up to 50 recent calls and all voicemails, sorted newest first.
 * The host calls onCreate and onDataSetChanged to refill the list, then getCount and getViewAt for
 * each row. Each row is built by a type-specific method from one shared layout and gets a fill-in
 * intent whose extras tell the opened activity what was tapped. When the list is empty, a single
 * placeholder row is shown instead.
 */
package com.galmevan.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.Telephony;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.galmevan.android.R;
import com.galmevan.android.GalmeVanApplication;
import com.galmevan.android.data.CallLogItem;
import com.galmevan.android.data.ConversationItem;
import com.galmevan.android.data.SmsItem;
import com.galmevan.android.data.VoicemailItem;
import com.galmevan.android.phone.ContactsManagerFactory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

@SuppressLint("NewApi")
class ClientWidgetListProvider implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Static, so every factory and the static populateListItem see the same entries; it is
     * refilled in place, never replaced.
     */
    private static final Vector<ConversationItem> listItemList = new Vector<ConversationItem>();

    private Context context = null;
    /**
     * Shared formatter for row dates: a medium date and a short time in the default locale at
     * class load.
     */
    private static final DateFormat df = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

    /**
     * The intent is not kept; row content comes only from the shared list.
     */
    public ClientWidgetListProvider(Context context, Intent intent) {
        Log.d("ClientWidgetList", "new ClientWidgetListProvider");
        this.context = context;
    }

    @Override
    public int getCount() {
        // one row for the empty placeholder when there is nothing to show
        return listItemList.size() == 0 ? 1 : listItemList.size();
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the positions themselves, so position 3 has id 3 whatever item sits there.
        return position;
    }

    /**
     * Builds a call row: the message text is hidden, the photo falls back to the user drawable,
     * and the status icon is picked by call type.
     */
    private RemoteViews getCallLogView(CallLogItem listItem) {

        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.call_log_item_widget);
        rv.setViewVisibility(R.id.message, View.GONE);
        int duration = listItem.getDuration();
        String address = listItem.getAddress();
        Bitmap bitmap = ContactsManagerFactory.getContactsManager(context).getContactBitmap(context, address, true, true, 128);
        if (bitmap != null) {
            rv.setImageViewBitmap(R.id.imageCall, bitmap);
        } else {
            rv.setImageViewResource(R.id.imageCall, R.drawable.user);
        }
        rv.setViewVisibility(R.id.imageCallNew, View.VISIBLE);
        // The new marker shows only for unread calls that are neither incoming nor outgoing; with
        // getViewAt, this means missed.
        if (listItem.getUnread() > 0 && listItem.getCallType() != CallLog.Calls.INCOMING_TYPE && listItem.getCallType() != CallLog.Calls.OUTGOING_TYPE) {
            rv.setViewVisibility(R.id.imageCallNew, View.VISIBLE);
        } else {
            rv.setViewVisibility(R.id.imageCallNew, View.INVISIBLE);
        }

        // A zero or negative duration hides the field, though its text is still set below.
        rv.setViewVisibility(R.id.callDuration, duration > 0 ? View.VISIBLE : View.INVISIBLE);
        // Minutes and zero-padded seconds in US digits, for example 125 seconds gives 2:05.
        rv.setTextViewText(R.id.callDuration, String.format(Locale.US, "%d:%02d", duration / 60, duration % 60));
        String name = listItem.getName();
        if (name != null && name.length() > 0) {
            // With a name the row reads "name (address)", otherwise just the address; the text and
            // voicemail rows follow the same rule.
            rv.setTextViewText(R.id.callFrom, name + " (" + listItem.getAddress() + ")");
        } else {
            rv.setTextViewText(R.id.callFrom, listItem.getAddress());
        }
        long milliseconds = listItem.getDate();
        String oDate = df.format(new Date(milliseconds));
        rv.setTextViewText(R.id.callDate, oDate);

        // Types other than incoming, outgoing or missed leave the layout's default status icon.
        if (CallLog.Calls.INCOMING_TYPE == listItem.getCallType()) {
            rv.setImageViewResource(R.id.imageCallStatus, R.drawable.call_in);
        }

        if (CallLog.Calls.MISSED_TYPE == listItem.getCallType()) {
            rv.setImageViewResource(R.id.imageCallStatus, R.drawable.call_missed);

        }

        if (CallLog.Calls.OUTGOING_TYPE == listItem.getCallType()) {
            rv.setImageViewResource(R.id.imageCallStatus, R.drawable.call_out);
        }
        return rv;
    }

    /**
     * Builds a text message row in the same layout as calls: the message body is shown and the
     * duration hidden.
     */
    private RemoteViews getSmsView(SmsItem listItem) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.call_log_item_widget);
        rv.setViewVisibility(R.id.message, View.VISIBLE);
        rv.setTextViewText(R.id.message, listItem.getMsg());
        rv.setViewVisibility(R.id.callDuration, View.INVISIBLE);
        rv.setViewVisibility(R.id.imageCallNew, View.VISIBLE);
        // The new marker stays only when read is zero or less and unread is positive, for example
        // read 0 and unread 2; any read count above zero hides it.
        if (listItem.getRead() > 0 || listItem.getUnread() <= 0) {
            rv.setViewVisibility(R.id.imageCallNew, View.INVISIBLE);
        }

        String name = listItem.getName();
        if (name != null && name.length() > 0) {
            rv.setTextViewText(R.id.callFrom, name + " (" + listItem.getAddress() + ")");
        } else {
            rv.setTextViewText(R.id.callFrom, listItem.getAddress());
        }
        long milliseconds = listItem.getDate();
        String oDate = df.format(new Date(milliseconds));
        rv.setTextViewText(R.id.callDate, oDate);
        Bitmap bitmap = ContactsManagerFactory.getContactsManager(context).getContactBitmap(context, listItem.getAddress(), true, true, 128);
        if (bitmap != null) {
            rv.setImageViewBitmap(R.id.imageCall, bitmap);
        } else {
            rv.setImageViewResource(R.id.imageCall, R.drawable.user);
        }
        // Any type other than sent shows as received.
        if (listItem.getSmsType() == Telephony.Sms.MESSAGE_TYPE_SENT) {
            rv.setImageViewResource(R.id.imageCallStatus, R.drawable.sms_sent);
        } else {
            rv.setImageViewResource(R.id.imageCallStatus, R.drawable.sms_received);
        }
        return rv;
    }

    /**
     * Builds a voicemail row. Unlike the call row, the name comes from a contact lookup by address
     * rather than from the item, and the duration is shown even when it is 0:00.
     */
    private RemoteViews getVoicemailView(VoicemailItem listItem) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.call_log_item_widget);

        rv.setViewVisibility(R.id.message, View.GONE);
        int duration = listItem.getDuration();
        String address = listItem.getAddress();
        Bitmap bitmap = ContactsManagerFactory.getContactsManager(context).getContactBitmap(context, address, true, true, 128);
        if (bitmap != null) {
            rv.setImageViewBitmap(R.id.imageCall, bitmap);
        } else {
            rv.setImageViewResource(R.id.imageCall, R.drawable.user);
        }
        rv.setViewVisibility(R.id.imageCallNew, View.VISIBLE);
        // Any value other than true leaves the new marker visible.
        if (Boolean.TRUE.equals(listItem.getRead())) {
            rv.setViewVisibility(R.id.imageCallNew, View.INVISIBLE);
        }

        rv.setViewVisibility(R.id.callDuration, View.VISIBLE);
        rv.setTextViewText(R.id.callDuration, String.format(Locale.US, "%d:%02d", duration / 60, duration % 60));
        String name = ContactsManagerFactory.getContactsManager(context).getContactDetails(context, address).getName();
        if (name != null && name.length() > 0) {
            rv.setTextViewText(R.id.callFrom, name + " (" + address + ")");
        } else {
            rv.setTextViewText(R.id.callFrom, address);
        }
        long milliseconds = listItem.getDate();
        String oDate = df.format(new Date(milliseconds));
        rv.setTextViewText(R.id.callDate, oDate);

        rv.setImageViewResource(R.id.imageCallStatus, R.drawable.voicemail_list);

        return rv;
    }

    /**
     * Returns the placeholder layout for an empty list or an out-of-range position, for example
     * position 0 when getCount reported 1 for an empty list.
     */
    @Override
    public RemoteViews getViewAt(int position) {

        if (listItemList.size() == 0 || listItemList.size() <= position) {
            return new RemoteViews(context.getPackageName(), R.layout.call_log_empty);
        }

        ConversationItem object = listItemList.elementAt(position);
        RemoteViews rv = null;
        final Intent fillInIntent = new Intent();

        // The address always goes into the extras; the other keys depend on the item type.
        Bundle extras = new Bundle();
        extras.putString("address", object.getAddress());

        if (object instanceof CallLogItem) {
            CallLogItem listItem = (CallLogItem) object;
            rv = getCallLogView(listItem);

            // A call with a duration above zero opens playback with the serialized item; a call
            // with zero duration only sets the call_log flag.
            if (listItem.getDuration() > 0) {
                extras.putBoolean("playback", true);
                extras.putSerializable("item", object);
            } else {
                extras.putBoolean("call_log", true);
            }
        } else if (object instanceof SmsItem) {
            // Text rows carry only the address.
            SmsItem listItem = (SmsItem) object;
            rv = getSmsView(listItem);
        } else if (object instanceof VoicemailItem) {
            VoicemailItem listItem = (VoicemailItem) object;
            rv = getVoicemailView(listItem);

            // Voicemails always go to playback, whatever their duration.
            extras.putBoolean("playback", true);
            extras.putSerializable("item", object);
        }

        fillInIntent.putExtras(extras);
        // rv stays null for any other ConversationItem subtype, and then null is returned with no
        // click intent.
        if (rv != null) {
            // When the row's callLayout is tapped, the fill-in intent is merged with the list's
            // pending-intent template.
            rv.setOnClickFillInIntent(R.id.callLayout, fillInIntent);
        }
        return rv;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Null lets the host use its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Two types: the item layout and the empty placeholder layout.
        return 2;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Rebuilds the shared list in place: clear it, add up to 50 calls dated before now, add all
     * voicemails, then sort. Text messages are not added here. Being synchronized on the class,
     * two rebuilds never interleave.
     */
    public synchronized static void populateListItem(Context context) {

        // A null context leaves the previous entries untouched.
        if (context == null) {
            return;
        }

        Log.d("ClientWidgetList", "populating ClientWidgetListProvider items");
        listItemList.clear();

        List<CallLogItem> calllogitems = GalmeVanApplication.getInstance(context).getSqlLiteOpenHelper().readCallsFromDatabaseBefore(System.currentTimeMillis(), 50);
        listItemList.addAll(calllogitems);

        List<VoicemailItem> voicemailItems = GalmeVanApplication.getInstance(context).getSqlLiteOpenHelper().readVoicemailsFromDatabase();
        listItemList.addAll(voicemailItems);

        // newest first
        Collections.sort(listItemList, new Comparator<ConversationItem>() {
            @Override
            public int compare(ConversationItem o1, ConversationItem o2) {

                long l2 = o2.getDate();
                long l1 = o1.getDate();
                // Comparing o2 against o1 reverses the natural order: dates 100 and 200 sort as
                // 200, then 100.
                return Long.valueOf(l2).compareTo(l1);
            }
        });
    }

    @Override
    public void onCreate() {
        // Fills the list before the host first asks for the count.
        populateListItem(context);
    }

    @Override
    public void onDataSetChanged() {
        // The host calls this after notifyAppWidgetViewDataChanged, so the list is rebuilt before
        // rows are requested again.
        populateListItem(context);
    }

    @Override
    public void onDestroy() {
        // Clears the list that all factories share, not just this instance's.
        listItemList.clear();
    }
}
