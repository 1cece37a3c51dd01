package com.galmevan.android.phone.sms;

import android.content.Context;

import com.galmevan.android.data.ConversationItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * The constructor is package-private, so code outside this package gets the instance through
 * SmsManagerFactory.
 */
public class SmsManagerImpl implements SmsManager {

    private static final String[] columns = new String[]{"address", "person", "date", "body", "type", "_id", "thread_id", "read", "status", "protocol"};

    SmsManagerImpl() {
    }

    /**
     * Results come from the values of a map, so they have no set order.
     */
    private List<ConversationItem> loadConversations(final Context context, final String where, final int max) {
        Map<String, ConversationItem> threadMessages = new HashMap<String, ConversationItem>();

        return new ArrayList<ConversationItem>(threadMessages.values());
    }

    @Override
    public List<ConversationItem> loadConversationsBefore(final Context context, final long time, final int max) {
        // Builds the filter from the number itself: a time of 1000 gives "date < 1000". The
        // comparison is strict, so a message at exactly that time is left out.
        return loadConversations(context, "date < " + time, max);
    }

    @Override
    public List<ConversationItem> loadConversationsSince(final Context context, final long time, final int max) {
        // Also strict, so a message at exactly that time is in neither the "before" nor the
        // "since" result.
        return loadConversations(context, "date > " + time, max);
    }

    @Override
    public boolean deleteConversation(final Context context, final String number) {
        return false;
    }

    @Override
    public JSONArray loadConversation(final Context context, final String number, final String[] fields, final long date, final boolean outgoingOnly) {
        JSONArray messages = new JSONArray();

        return messages;
    }

}
