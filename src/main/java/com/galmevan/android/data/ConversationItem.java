/*
 * Shared, serializable contract that lets SMS, call, voicemail and greeting items be handled
 * together. Each item reports its kind as a string and can write itself to JSON.
 */
package com.galmevan.android.data;

import java.io.Serializable;

import org.json.JSONObject;

public interface ConversationItem extends Serializable {
    public String getAddress();

    public Long getDate();

    public Long getId();

    public String getName();

    // kind of item, e.g. "sms" or "call"
    public String getType();

    public Integer getUnread();

    public void setUnread(Integer unread);

    public JSONObject toJSON();
}
