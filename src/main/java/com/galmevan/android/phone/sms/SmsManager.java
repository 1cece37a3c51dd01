/*
 * Interface for reading and deleting stored text messages: conversation summaries before or after
 * a time, one conversation's messages as JSON for a phone number, and deleting a number's
 * messages.
 */
package com.galmevan.android.phone.sms;

import android.content.Context;

import com.galmevan.android.data.ConversationItem;

import java.util.List;

import org.json.JSONArray;

public interface SmsManager {

    public List<ConversationItem> loadConversationsBefore(Context context, long time, int max);

    public List<ConversationItem> loadConversationsSince(Context context, long time, int max);

    public boolean deleteConversation(Context context, String number);

    public JSONArray loadConversation(Context context, String number, String[] fields, long since, boolean outgoingOnly);

}
