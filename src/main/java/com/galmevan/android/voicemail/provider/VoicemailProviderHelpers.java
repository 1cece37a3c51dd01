package com.galmevan.android.voicemail.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.VoicemailContract.Voicemails;

import com.galmevan.android.utils.CloseUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes {@link VoicemailProviderHelper}s backed by android.provider.VoicemailContract.
 */
public class VoicemailProviderHelpers {

    private static final String[] PROJECTION = {
            Voicemails._ID,
            Voicemails.NUMBER,
            Voicemails.DATE,
            Voicemails.DURATION,
            Voicemails.SOURCE_DATA,
            Voicemails.TRANSCRIPTION,
            Voicemails.IS_READ,
            Voicemails.HAS_CONTENT
    };

    /**
     * A helper that sees only the voicemails whose source package is this app. Writing needs the
     * ADD_VOICEMAIL permission.
     */
    public static VoicemailProviderHelper createPackageScopedVoicemailProvider(final Context context) {
        return new PackageScopedVoicemailProvider(context.getContentResolver(),
                Voicemails.buildSourceUri(context.getPackageName()));
    }

    private static class PackageScopedVoicemailProvider implements VoicemailProviderHelper {
        private final ContentResolver contentResolver;
        private final Uri baseUri;

        PackageScopedVoicemailProvider(final ContentResolver contentResolver, final Uri baseUri) {
            this.contentResolver = contentResolver;
            this.baseUri = baseUri;
        }

        @Override
        public Uri insert(final Voicemail voicemail) {
            ContentValues values = new ContentValues();
            values.put(Voicemails.NUMBER, voicemail.getNumber());
            values.put(Voicemails.DATE, voicemail.getTimestampMillis());
            values.put(Voicemails.DURATION, voicemail.getDuration());
            values.put(Voicemails.SOURCE_DATA, voicemail.getSourceData());
            values.put(Voicemails.TRANSCRIPTION, voicemail.getTranscription());
            values.put(Voicemails.IS_READ, voicemail.isRead() ? 1 : 0);
            values.put(Voicemails.HAS_CONTENT, voicemail.hasContent() ? 1 : 0);
            return contentResolver.insert(baseUri, values);
        }

        @Override
        public void setVoicemailContent(final Uri voicemailUri, final byte[] content, final String mimeType) throws IOException {
            OutputStream out = contentResolver.openOutputStream(voicemailUri);
            if (out == null) {
                throw new IOException("No output stream for " + voicemailUri);
            }
            try {
                out.write(content);
            } finally {
                CloseUtils.closeQuietly(out);
            }
            ContentValues values = new ContentValues();
            values.put(Voicemails.MIME_TYPE, mimeType);
            values.put(Voicemails.HAS_CONTENT, 1);
            contentResolver.update(voicemailUri, values, null, null);
        }

        @Override
        public Voicemail findVoicemailByUri(final Uri uri) {
            Cursor cursor = contentResolver.query(uri, PROJECTION, null, null, null);
            if (cursor == null) {
                return null;
            }
            try {
                return cursor.moveToFirst() ? getVoicemail(cursor) : null;
            } finally {
                cursor.close();
            }
        }

        @Override
        public List<Voicemail> getAllVoicemails(final String selection, final String sortColumn, final SortOrder sortOrder) {
            List<Voicemail> voicemails = new ArrayList<Voicemail>();
            String order = null;
            if (sortColumn != null) {
                order = sortColumn;
                if (sortOrder == SortOrder.ASCENDING) {
                    order += " ASC";
                } else if (sortOrder == SortOrder.DESCENDING) {
                    order += " DESC";
                }
            }
            Cursor cursor = contentResolver.query(baseUri, PROJECTION, selection, null, order);
            if (cursor == null) {
                return voicemails;
            }
            try {
                while (cursor.moveToNext()) {
                    voicemails.add(getVoicemail(cursor));
                }
            } finally {
                cursor.close();
            }
            return voicemails;
        }

        @Override
        public int deleteAll() {
            return contentResolver.delete(baseUri, null, null);
        }

        private Voicemail getVoicemail(final Cursor cursor) {
            long id = cursor.getLong(cursor.getColumnIndexOrThrow(Voicemails._ID));
            return new VoicemailImpl(
                    ContentUris.withAppendedId(baseUri, id),
                    cursor.getString(cursor.getColumnIndexOrThrow(Voicemails.NUMBER)),
                    cursor.getLong(cursor.getColumnIndexOrThrow(Voicemails.DATE)),
                    cursor.getLong(cursor.getColumnIndexOrThrow(Voicemails.DURATION)),
                    cursor.getString(cursor.getColumnIndexOrThrow(Voicemails.SOURCE_DATA)),
                    cursor.getString(cursor.getColumnIndexOrThrow(Voicemails.TRANSCRIPTION)),
                    cursor.getInt(cursor.getColumnIndexOrThrow(Voicemails.IS_READ)) == 1,
                    cursor.getInt(cursor.getColumnIndexOrThrow(Voicemails.HAS_CONTENT)) == 1);
        }
    }
}
