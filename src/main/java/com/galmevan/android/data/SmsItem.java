/*
 * Holds one SMS message as a ConversationItem and converts it from JSON and back. fromJSON reads
 * each key with the opt getters, so a missing key gives a default value instead of an error.
 * toJSON writes the same keys back, plus a "sms" marker and "read". The read and unread values are
 * kept apart: read is an int that only setRead changes and fromJSON never sets, while unread is a
 * boxed Integer that fromJSON always fills.
 */
package com.galmevan.android.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class SmsItem implements Serializable, ConversationItem {
    private String address;
    private Long date;
    private Long id;
    private String msg;
    private String name;
    private String protocol;
    private int read;
    private boolean sent;

    private String status;
    private Long threadId;
    private int type;
    private Integer unread;

    public static SmsItem fromJSON(final JSONObject jsm) {
        final SmsItem item = new SmsItem();

        // The id has its own try, so an exception here can't stop the other fields from loading.
        // optLong gives 0 for a missing key, so id becomes 0 rather than null.
        try {
            item.setId(jsm.optLong("id"));
        } catch (final Exception e) {
            // no id
        }

        try {
            item.setMsg(jsm.optString("msg"));
            item.setAddress(jsm.optString("address"));
            item.setName(jsm.optString("name"));
            item.setDate(jsm.optLong("date"));

            item.setSmsType(jsm.optInt("type"));
            item.setThreadId(jsm.optLong("thread"));
            item.setUnread(jsm.optInt("unread"));

            item.setSent(jsm.optBoolean("sent"));
            item.setProtocol(jsm.optString("protocol"));
            item.setStatus(jsm.optString("status"));
        } catch (final Exception e) {
            Log.w("CallLog", "json error", e);
        }

        return item;
    }

    /**
     * Private, and used only by toJSON to write "sent".
     */
    private boolean isSent() {
        return sent;
    }

    public String getAddress() {
        return address;
    }

    public Long getDate() {
        return date;
    }

    public Long getId() {
        return id;
    }

    public String getMsg() {
        return msg;
    }

    public String getName() {
        return name;
    }

    public int getRead() {
        return read;
    }

    /**
     * The numeric message type from JSON "type". It is unrelated to getType, which always returns
     * "sms".
     */
    public int getSmsType() {
        return type;
    }

    @Override
    public String getType() {
        return "sms";
    }

    public Integer getUnread() {
        return unread;
    }

    public void setAddress(final String address) {
        this.address = address;
    }

    public void setDate(final Long date) {
        this.date = date;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public void setMsg(final String msg) {
        this.msg = msg;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setProtocol(final String protocol) {
        this.protocol = protocol;
    }

    public void setRead(final int read) {
        this.read = read;
    }

    public void setSent(final boolean sent) {
        this.sent = sent;
    }

    public void setSmsType(final int type) {
        this.type = type;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

    public void setThreadId(final Long threadId) {
        this.threadId = threadId;
    }

    public void setUnread(final Integer unread) {
        this.unread = unread;
    }

    /**
     * Putting a null value removes the key, so a null name, date, id, threadId or unread leaves
     * that key out. The int fields type and read always appear.
     */
    public JSONObject toJSON() {
        final JSONObject jsm = new JSONObject();

        try {
            jsm.put("sms", true);

            jsm.put("address", address);
            jsm.put("name", name);
            jsm.put("date", date);
            jsm.put("msg", msg);

            jsm.put("type", type);
            jsm.put("id", id);
            jsm.put("thread", threadId);
            jsm.put("read", read);

            jsm.put("status", status);
            jsm.put("protocol", protocol);
            jsm.put("sent", isSent());
            jsm.put("unread", getUnread());
        } catch (final Exception e) {
            Log.w("SMS Entry", "json error", e);
        }

        return jsm;
    }
}
