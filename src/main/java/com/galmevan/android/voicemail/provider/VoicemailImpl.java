package com.galmevan.android.voicemail.provider;

import android.net.Uri;

/**
 * Immutable {@link Voicemail}; new entries are made with {@link #createForInsertion}.
 */
public class VoicemailImpl implements Voicemail {
    private final Uri uri;
    private final String number;
    private final long timestamp;
    private final long duration;
    private final String sourceData;
    private final String transcription;
    private final boolean read;
    private final boolean hasContent;

    VoicemailImpl(final Uri uri, final String number, final long timestamp, final long duration, final String sourceData,
                  final String transcription, final boolean read, final boolean hasContent) {
        this.uri = uri;
        this.number = number;
        this.timestamp = timestamp;
        this.duration = duration;
        this.sourceData = sourceData;
        this.transcription = transcription;
        this.read = read;
        this.hasContent = hasContent;
    }

    /**
     * Starts a voicemail to insert, received at the given time from the given number.
     */
    public static Builder createForInsertion(final long timestamp, final String number) {
        return new Builder(timestamp, number);
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public long getTimestampMillis() {
        return timestamp;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public String getSourceData() {
        return sourceData;
    }

    @Override
    public String getTranscription() {
        return transcription;
    }

    @Override
    public boolean isRead() {
        return read;
    }

    @Override
    public boolean hasContent() {
        return hasContent;
    }

    @Override
    public String toString() {
        return "Voicemail[uri=" + uri + ", number=" + number + ", timestamp=" + timestamp + ", duration=" + duration
                + ", sourceData=" + sourceData + ", read=" + read + ", hasContent=" + hasContent + "]";
    }

    public static class Builder {
        private final long timestamp;
        private final String number;
        private long duration;
        private String sourceData;
        private String transcription;
        private boolean read;
        private boolean hasContent;

        private Builder(final long timestamp, final String number) {
            this.timestamp = timestamp;
            this.number = number;
        }

        /**
         * @param duration length in seconds
         */
        public Builder setDuration(final long duration) {
            this.duration = duration;
            return this;
        }

        public Builder setSourceData(final String sourceData) {
            this.sourceData = sourceData;
            return this;
        }

        public Builder setTranscription(final String transcription) {
            this.transcription = transcription;
            return this;
        }

        public Builder setIsRead(final boolean read) {
            this.read = read;
            return this;
        }

        public Builder setHasContent(final boolean hasContent) {
            this.hasContent = hasContent;
            return this;
        }

        public VoicemailImpl build() {
            return new VoicemailImpl(null, number, timestamp, duration, sourceData, transcription, read, hasContent);
        }
    }
}
