/*
 * Holds one voicemail as a VoiceItem. It is filled only through setters and has no JSON form,
 * because toJSON returns null. Its address is its from value and its name is always null. Unread
 * is always null and setUnread ignores its input, so read state lives only in the read flag and
 * readDate. Equality rests on voicemailId, which setYeloId sets and getYeloId returns.
 */
package com.galmevan.android.data;

import org.json.JSONObject;

public class VoicemailItem implements VoiceItem {
    private String account;
    private Long date;
    private Integer duration;
    private boolean expanded;
    private String from;
    /**
     * id is a primitive long, so getId boxes it and never returns null. date stays null until
     * setDate is called.
     */
    private long id;

    private boolean read;
    private long readDate;
    private String recording;
    private boolean selected;
    private String text;
    private String to;
    private String voicemailId;

    /**
     * Equal only when the other object is a VoicemailItem with the same non-null voicemailId. With
     * a null voicemailId the item is not equal even to itself.
     */
    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof VoicemailItem)) {
            return false;
        }

        if (voicemailId == null) {
            return false;
        }

        return voicemailId.equals(((VoicemailItem) o).voicemailId);
    }

    @Override
    public String getAddress() {
        return getFrom();
    }

    @Override
    public Long getDate() {
        return date;
    }

    @Override
    public Integer getDuration() {
        return duration;
    }

    public String getFrom() {
        return from;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return null;
    }

    public boolean getRead() {
        return read;
    }

    public long getReadDate() {
        return readDate;
    }

    @Override
    public String getRecording() {
        return recording;
    }

    @Override
    public String getType() {
        return "voicemail";
    }

    public String getText() {
        return text;
    }

    public String getTo() {
        return to;
    }

    @Override
    public Integer getUnread() {
        return null;
    }

    @Override
    public String getYeloId() {
        return voicemailId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setAccount(final String account) {
        this.account = account;
    }

    /**
     * The primitive argument is boxed into the Long field, so after this call getDate can't return
     * null.
     */
    public void setDate(final long date) {
        this.date = date;
    }

    public void setDuration(final int duration) {
        this.duration = duration;
    }

    public void setExpanded(final boolean expanded) {
        this.expanded = expanded;
    }

    public void setFrom(final String from) {
        this.from = from;
    }

    public void setId(final long id) {
        this.id = id;
    }

    public void setRead(final boolean read) {
        this.read = read;
    }

    public void setReadDate(final long readDate) {
        this.readDate = readDate;
    }

    public void setRecording(final String recording) {
        this.recording = recording;
    }

    public void setSelected(final boolean selected) {
        this.selected = selected;
    }

    public void setText(final String text) {
        this.text = text;
    }

    public void setTo(final String to) {
        this.to = to;
    }

    /**
     * Deliberately ignores its input, keeping getUnread null for voicemails.
     */
    @Override
    public void setUnread(final Integer unread) {
    }

    public void setYeloId(final String voicemailId) {
        this.voicemailId = voicemailId;
    }

    /**
     * Code that writes mixed conversation items to JSON must handle this null result.
     */
    @Override
    public JSONObject toJSON() {
        return null;
    }
}
