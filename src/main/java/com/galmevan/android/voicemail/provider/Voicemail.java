package com.galmevan.android.voicemail.provider;

import android.net.Uri;

/**
 * One entry of the system voicemail provider, as read from it or as built for insertion.
 */
public interface Voicemail {

    /**
     * The provider uri of the entry, or null when it was built for insertion.
     */
    Uri getUri();

    String getNumber();

    long getTimestampMillis();

    /**
     * Length in seconds.
     */
    long getDuration();

    /**
     * The source's own id for the entry; this app stores the server voicemail id here.
     */
    String getSourceData();

    String getTranscription();

    boolean isRead();

    boolean hasContent();
}
