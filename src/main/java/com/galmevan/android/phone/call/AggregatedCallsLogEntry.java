/*
 * Groups several call log items into one entry that stands in for all of them wherever a
 * CallLogItem is expected. Address, name, call type, sid, yelo id and internal flag come from the
 * item given to the constructor. The reported date is the newest call in the group. addCall keeps
 * mostRecent and leastRecent in step with the list.
 */
package com.galmevan.android.phone.call;

import com.galmevan.android.data.CallLogItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AggregatedCallsLogEntry extends CallLogItem {

    /**
     * Every call in the group in insertion order, including the constructor's item; the list
     * itself is handed out by getCalls.
     */
    private final List<CallLogItem> calls;

    /**
     * First item of the group; every identity getter delegates to it.
     */
    private final CallLogItem callLogItem;

    private Long mostRecent;

    private Long leastRecent;

    /**
     * The zero initial values are overwritten at once, because addCall sees a list of size one and
     * copies that call's date into both bounds.
     */
    public AggregatedCallsLogEntry(CallLogItem callLogItem) {
        calls = new ArrayList<CallLogItem>();
        leastRecent = mostRecent = 0L;
        this.callLogItem = callLogItem;
        addCall(callLogItem);
    }

    /**
     * The first call seeds both bounds; each later call triggers a rescan of the whole list. For
     * example, dates 100, 50 and 200 leave mostRecent 200 and leastRecent 50.
     */
    public void addCall(CallLogItem call) {
        calls.add(call);

        if (calls.size() == 1) {
            mostRecent = leastRecent = call.getDate();
        } else {
            for(CallLogItem i : calls) {
                if (i.getDate() > mostRecent) {
                    mostRecent = i.getDate();
                }

                if (i.getDate() < leastRecent) {
                    leastRecent = i.getDate();
                }
            }
        }
    }

    /**
     * Two entries are equal when they hold the same number of calls and every call here is found
     * in the other by the items' own equals, in any order.
     */
    public boolean equals(Object o) {

        if(!(o instanceof AggregatedCallsLogEntry)) return false;

        AggregatedCallsLogEntry other = (AggregatedCallsLogEntry) o;

        if (calls.size() != other.calls.size()) {
            return false;
        }

        for (CallLogItem i : calls) {
            if (!other.calls.contains(i)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public String getAddress() {
        return callLogItem.getAddress();
    }

    @Override
    public int getCallType() {
        return callLogItem.getCallType();
    }

    public List<CallLogItem> getCalls() {
        return calls;
    }

    public int getCount() {
        return calls.size();
    }

    /**
     * Reports the newest call, so sorting by date places the group at its latest activity.
     */
    @Override
    public Long getDate() {
        return mostRecent;
    }

    @Override
    public Long getId() {
        return 0L;
    }

    @Override
    public Integer getUnread() {
        return 0;
    }

    public Long getLeastRecent() {
        return leastRecent;
    }

    @Override
    public String getName() {
        return callLogItem.getName();
    }

    @Override
    public String getSid() {
        return callLogItem.getSid();
    }

    @Override
    public String getType() {
        return "call";
    }

    @Override
    public Integer getDuration() {
        return 0;
    }

    @Override
    public String getYeloId() {
        return callLogItem.getYeloId();
    }

    @Override
    public boolean isInternal() {
        return callLogItem.isInternal();
    }

    @Override
    public JSONObject toJSON() {
        throw new RuntimeException();
    }

    @Override
    public String getRecording() {
        return null;
    }

    @Override
    public int hashCode() {
        return calls.hashCode();
    }
}
