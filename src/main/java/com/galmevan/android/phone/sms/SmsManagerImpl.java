package com.galmevan.android.phone.sms;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.galmevan.android.data.ConversationItem;
import com.galmevan.android.data.SmsItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class SmsManagerImpl implements SmsManager {

    /**
     * Projection for the conversation queries; toSmsItem reads each of these by name except
     * person, so a column it reads must stay listed here.
     */
    private static final String[] columns = new String[]{"address", "person", "date", "body", "type", "_id", "thread_id", "read", "status", "protocol"};

    private static final Uri SMS = Uri.parse("content://sms");

    /**
     * Package-private, so code outside this package gets the instance from SmsManagerFactory.
     */
    SmsManagerImpl() {
    }

    /**
     * The message of the cursor's current row.
     */
    private static SmsItem toSmsItem(final Cursor cursor) {
        final SmsItem item = new SmsItem();
        item.setAddress(cursor.getString(cursor.getColumnIndex("address")));
        item.setDate(cursor.getLong(cursor.getColumnIndex("date")));
        item.setMsg(cursor.getString(cursor.getColumnIndex("body")));
        item.setSmsType(cursor.getInt(cursor.getColumnIndex("type")));
        item.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        item.setThreadId(cursor.getLong(cursor.getColumnIndex("thread_id")));
        item.setRead(cursor.getInt(cursor.getColumnIndex("read")));
        item.setStatus(cursor.getString(cursor.getColumnIndex("status")));
        item.setProtocol(cursor.getString(cursor.getColumnIndex("protocol")));
        // The sent flag is derived from the stored type rather than read from a column.
        item.setSent(item.getSmsType() == Telephony.Sms.MESSAGE_TYPE_SENT);
        // Unread is the inverse of read: read 0 gives 1, any other value gives 0, so
        // loadConversations can sum it per thread.
        item.setUnread(item.getRead() == 0 ? 1 : 0);
        return item;
    }

    /**
     * The where text is raw SQL. The max argument caps threads, not messages: once max threads are
     * held, rows of new threads are skipped but still scanned, and max 0 yields an empty list. For
     * rows A unread, B, A unread with max 1, the result is one A item with unread 2. The list
     * follows HashMap order, not date order.
     */
    private List<ConversationItem> loadConversations(final Context context, final String where, final int max) {
        Map<String, ConversationItem> threadMessages = new HashMap<String, ConversationItem>();

        // Newest first, so the first message of a thread is its latest; the later ones only add
        // to its unread count.
        try (Cursor cursor = context.getContentResolver().query(SMS, columns, where, null, "date DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                final SmsItem item = toSmsItem(cursor);
                final String thread = cursor.getString(cursor.getColumnIndex("thread_id"));
                // The map is typed by ConversationItem, so the stored SmsItem is cast back to
                // update its count.
                final SmsItem latest = (SmsItem) threadMessages.get(thread);
                if (latest == null) {
                    if (threadMessages.size() < max) {
                        threadMessages.put(thread, item);
                    }
                } else {
                    latest.setUnread(latest.getUnread() + item.getUnread());
                }
            }
        } catch (final Exception e) {
            // An error mid-scan keeps the threads already collected.
            Log.e("SmsManager", "Error loading conversations", e);
        }

        return new ArrayList<ConversationItem>(threadMessages.values());
    }

    @Override
    public List<ConversationItem> loadConversationsBefore(final Context context, final long time, final int max) {
        // The time is inlined as a number, e.g. "date < 1000"; both bounds are strict, so a
        // message at exactly that time is in neither result.
        return loadConversations(context, "date < " + time, max);
    }

    @Override
    public List<ConversationItem> loadConversationsSince(final Context context, final long time, final int max) {
        return loadConversations(context, "date > " + time, max);
    }

    @Override
    public boolean deleteConversation(final Context context, final String number) {
        try {
            // The number is compared in Java, as the store keeps each address as it arrived.
            int deleted = 0;
            // No selection, so every stored message is read; each match is then deleted on its own
            // by _id.
            try (Cursor cursor = context.getContentResolver().query(SMS, new String[]{"_id", "address"}, null, null, null)) {
                while (cursor != null && cursor.moveToNext()) {
                    if (PhoneNumberUtils.compare(number, cursor.getString(1))) {
                        deleted += context.getContentResolver().delete(SMS, "_id = ?", new String[]{String.valueOf(cursor.getLong(0))});
                    }
                }
            }
            // True if at least one row went; an exception after partial deletion still returns
            // false.
            return deleted > 0;
        } catch (final Exception e) {
            Log.e("SmsManager", "Error deleting conversation", e);
            return false;
        }
    }

    @Override
    public JSONArray loadConversation(final Context context, final String number, final String[] fields, final long date, final boolean outgoingOnly) {
        JSONArray messages = new JSONArray();

        // The number is compared in Java, as the store keeps each address as it arrived.
        try (Cursor cursor = context.getContentResolver().query(SMS, columns, "date > ?", new String[]{String.valueOf(date)},
                "date DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                final SmsItem item = toSmsItem(cursor);
                // The date bound is applied in SQL, the address and sent-only filters here; output
                // stays newest first.
                if (PhoneNumberUtils.compare(number, item.getAddress()) && (!outgoingOnly || item.getSmsType() == Telephony.Sms.MESSAGE_TYPE_SENT)) {
                    messages.put(item.toJSON());
                }
            }
        } catch (final Exception e) {
            Log.e("SmsManager", "Error loading conversation", e);
        }

        return messages;
    }

}
