package com.galmevan.android.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.security.MessageDigest;

/**
 * Identifies the build by its signing certificate.
 */
public class SignatureUtils {

    /**
     * Returns the SHA-256 digest of the app's first signing certificate as lower-case hex, or null
     * when it cannot be read.
     */
    @SuppressWarnings("deprecation")
    public static String getAppSignature(final Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            if (signatures == null || signatures.length == 0) {
                return null;
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return SimpleMD5.toHex(digest.digest(signatures[0].toByteArray()));
        } catch (Exception e) {
            Log.e("SignatureUtils", "getAppSignature: ", e);
            return null;
        }
    }
}
