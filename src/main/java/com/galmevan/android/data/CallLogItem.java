/*
 * Holds one call-log entry as a VoiceItem and converts it from JSON and back. fromJSON reads each
 * key with the opt getters, so a missing key gives a default value instead of an error, and it
 * turns the type string into an int through CallUtils.getType. toJSON writes a fixed set of keys
 * and turns the int type back into a string through the other CallUtils.getType overload. Equality
 * rests on the string callId, which setYeloId sets, not on sid or the numeric id.
 */
package com.galmevan.android.data;

import android.util.Log;

import com.galmevan.android.utils.CallUtils;

import org.json.JSONObject;

public class CallLogItem implements VoiceItem {
    private String address;
    private boolean bNew;
    private String callId;
    private double credits;
    private Long date;
    private Integer duration;
    private Long id;
    private boolean internal;

    private String name;
    private String recording;
    private boolean selected;
    private String sid;
    private int type;
    private int unread;

    /**
     * The opt getters return defaults (empty string, 0, false) for absent keys instead of
     * throwing. The JSON "id" goes into callId through setYeloId, and "call_id" goes into sid. The
     * numeric id, credits, recording, internal and selected are not set here.
     */
    public static CallLogItem fromJSON(final JSONObject jcl) {
        final CallLogItem item = new CallLogItem();

        try {
            item.setAddress(jcl.optString("address"));
            item.setName(jcl.optString("name"));

            item.setDuration(jcl.optInt("duration"));
            item.setDate(jcl.optLong("date"));
            item.setCallType(CallUtils.getType(jcl.optString("type")));

            item.setYeloId(jcl.optString("id"));
            item.setSid(jcl.optString("call_id"));
            item.setUnread(jcl.optInt("unread"));
            item.setNew(jcl.optBoolean("new"));
        } catch (final Exception e) {
            Log.w("CallLog", "json error", e);
        }

        return item;
    }

    /**
     * Equal only when the other object is a CallLogItem whose callId matches this one's non-null
     * callId. An item with a null callId is not equal even to itself.
     */
    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof CallLogItem)) {
            return false;
        }

        if (callId == null) {
            return false;
        }

        return callId.equals(((CallLogItem) o).callId);
    }

    public String getAddress() {
        return address;
    }

    public int getCallType() {
        return type;
    }

    public double getCredits() {
        return credits;
    }

    public Long getDate() {
        return date;
    }

    public Integer getDuration() {
        return duration;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRecording() {
        return recording;
    }

    public String getSid() {
        return sid;
    }

    @Override
    public String getType() {
        return "call";
    }

    public Integer getUnread() {
        return unread;
    }

    /**
     * Returns callId, the string stored by setYeloId. It is separate from both sid and the numeric
     * id.
     */
    public String getYeloId() {
        return callId;
    }

    public boolean isInternal() {
        return internal;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setAddress(final String address) {
        this.address = address;
    }

    public void setCallType(final int type) {
        this.type = type;
    }

    public void setCredits(final double credits) {
        this.credits = credits;
    }

    public void setDate(final Long date) {
        this.date = date;
    }

    public void setDuration(final Integer duration) {
        this.duration = duration;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public void setInternal(final boolean bInternal) {
        internal = bInternal;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setNew(final boolean bNew) {
        this.bNew = bNew;
    }

    public void setRecording(final String recording) {
        this.recording = recording;
    }

    public void setSelected(final boolean selected) {
        this.selected = selected;
    }

    public void setSid(final String sid) {
        this.sid = sid;
    }

    public void setUnread(final Integer unread) {
        this.unread = unread;
    }

    public void setYeloId(final String callId) {
        this.callId = callId;
    }

    /**
     * toJSON writes the numeric id under "id", while fromJSON stores "id" in callId. When name is
     * null, the address is written as "name" instead. Putting a null value removes the key, so a
     * null duration, date or id leaves that key out.
     */
    @Override
    public JSONObject toJSON() {
        final JSONObject jcl = new JSONObject();

        try {
            jcl.put("call", true);
            jcl.put("address", address);
            jcl.put("name", name == null ? address : name);
            jcl.put("duration", duration);
            jcl.put("date", date);
            jcl.put("type", CallUtils.getType(type));
            jcl.put("id", id);
            jcl.put("unread", unread);
            jcl.put("new", bNew);
        } catch (final Exception e) {
            Log.w("CallLog", "json error", e);
        }

        return jcl;
    }

    @Override
    public String toString() {
        // Null fields print as "null". The type prints as its int code, not as the string that
        // toJSON writes.
        return address + " (" + name + ") " + type + " " + duration + " secs";
    }
}
