/*
 * A ConversationItem that also has a duration, a recording and a yelo id.
 */
package com.galmevan.android.data;

public interface VoiceItem extends ConversationItem {
    public Integer getDuration();

    public String getRecording();

    public String getYeloId();
}
