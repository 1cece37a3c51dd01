/*
 * Contract for writing calls to the call log, loading them back (optionally one per number, capped
 * by count) and registering change listeners.
 */
package com.galmevan.android.phone.call;

import android.content.Context;

import com.galmevan.android.data.ConversationItem;

import java.util.List;

public interface CallLogManager {

    public void addCallLog(Context context, String number, int duration, String type, long date, boolean notify, String name);

    public void addCallLogListener(CallLogListener listener);

    public List<ConversationItem> loadCallLog(Context context, String selection, String[] columns, boolean grouped, int count);

    public void removeCallLogListener(CallLogListener listener);
}
