/*
 * Reads and writes files in the app cache directory, with names scoped per account. Each name is
 * prefixed with the stored "account_id", so files from different accounts do not collide. The
 * helpers cover raw byte writes, reading a stream fully into memory, and Java serialization round
 * trips. Serialization failures are logged and return null, while writeStreamData and
 * getStreamData throw IOException.
 */
package com.galmevan.android.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class FileUtils {
    /**
     * Example: account id "42" and name "calls" give "42_calls". A null context or a missing or
     * empty id leaves the name unchanged.
     */
    private static String getFileName(Context context, String name) {
        if (context == null) return name;
        String accountId = Preferences.getSharedPreference(context, "account_id");
        if (accountId != null && accountId.length() > 0) return accountId + "_" + name;
        return name;
    }

    public static boolean deleteFile(Context context, String name) {
        // Returns File.delete's result, which is false when the file does not exist.
        return new File(context.getCacheDir(), getFileName(context, name)).delete();
    }

    public static File writeStreamData(Context context, byte[] data, String name) throws IOException {
        File file = new File(context.getCacheDir(), getFileName(context, name));
        // Overwrites any existing file of the same scoped name.
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(data);
        fos.close();
        return file;
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns 0 or -1. It closes the input stream
     * itself, so the caller gives up that stream, and a null stream returns null.
     */
    public static byte[] getStreamData(InputStream is) throws IOException {
        if (is == null) return null;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int size;
            while ((size = is.read(buffer)) > 0) {
                data.write(buffer, 0, size);
            }
            return data.toByteArray();
        } finally {
            CloseUtils.closeQuietly(is);
            CloseUtils.closeQuietly(data);
        }
    }

    public static Serializable deserializeObject(Context context, String file) {
        try {
            File data = new File(context.getCacheDir(), getFileName(context, file));
            // A missing file returns null just as a failed read does, so callers cannot tell the
            // two apart.
            if (!data.exists()) {
                Log.e("FILE", data.getAbsolutePath() + " doesn't exist");
                return null;
            }
            FileInputStream fileIn = new FileInputStream(data);
            BufferedInputStream bufferIn = new BufferedInputStream(fileIn);
            ObjectInputStream objectIn = new ObjectInputStream(bufferIn);
            try {
                // A stored object that is not Serializable throws ClassCastException, which the
                // outer catch turns into null.
                return (Serializable) objectIn.readObject();
            } finally {
                CloseUtils.closeQuietly(objectIn);
                CloseUtils.closeQuietly(fileIn);
                CloseUtils.closeQuietly(bufferIn);
            }
        } catch (Exception e) {
            Log.e("File", "Cannot perform input.", e);
            return null;
        }
    }

    public static File serializeObject(Context context, Object src, String file) {
        try {
            File out = new File(context.getCacheDir(), getFileName(context, file));
            FileOutputStream fileOut = new FileOutputStream(out);
            BufferedOutputStream buffer = new BufferedOutputStream(fileOut);
            // A src that is not Serializable throws NotSerializableException, an IOException, so
            // the method logs it and returns null.
            ObjectOutput objectOut = new ObjectOutputStream(buffer);
            try {
                objectOut.writeObject(src);
            } finally {
                // Closing the object stream flushes the buffer and closes the whole chain down to
                // the file.
                objectOut.close();
            }
            return out;
        } catch (IOException e) {
            Log.e("File", "Cannot perform output.", e);
            return null;
        }
    }
}
