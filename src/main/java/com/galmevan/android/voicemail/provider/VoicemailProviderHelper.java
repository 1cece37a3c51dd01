package com.galmevan.android.voicemail.provider;

import android.net.Uri;

import java.io.IOException;
import java.util.List;

/**
 * Reads and writes the voicemails of one source in the system voicemail provider.
 */
public interface VoicemailProviderHelper {

    enum SortOrder {
        ASCENDING, DESCENDING
    }

    /**
     * Adds the voicemail and returns its provider uri.
     */
    Uri insert(Voicemail voicemail);

    /**
     * Stores the audio of the voicemail at the uri and marks it as having content.
     */
    void setVoicemailContent(Uri voicemailUri, byte[] content, String mimeType) throws IOException;

    /**
     * The voicemail at the uri, or null when there is none.
     */
    Voicemail findVoicemailByUri(Uri uri);

    /**
     * All voicemails of the source.
     *
     * @param selection  an SQL where clause over the provider columns, or null for all
     * @param sortColumn the column to sort by, or null for the provider's order
     */
    List<Voicemail> getAllVoicemails(String selection, String sortColumn, SortOrder sortOrder);

    /**
     * Deletes all voicemails of the source and returns how many were deleted.
     */
    int deleteAll();
}
