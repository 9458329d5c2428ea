/*
 * Static helpers for stream copying, MD5 hex hashing and small conversions; transferTo uses
 * closeQuietly to close both streams when a copy fails.
 */
package com.renvevex.libballyhooj.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {


    /**
     * Null is ignored and an IOException from close is swallowed.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static String convertToMD5(String input) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input can hash differently
            // across platforms.
            digest.update(input.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            // Masking with 0xFF maps each signed byte to 0 to 255, and %02x writes two lowercase
            // hex digits, so -1 becomes ff and MD5's 16 bytes give 32 characters.
            for (byte aMessageDigest : messageDigest) hexString.append(String.format("%02x", 0xFF & aMessageDigest));
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable.
        return "";
    }

    public static void transferTo(InputStream is, OutputStream os) throws IOException {
        try {

            // Transfer bytes from in to out
            byte[] buf = new byte[10 * 1024];
            int len;
            // Reads up to 10 KiB per pass until read returns -1; on success neither stream is
            // closed.
            while ((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
            }
        } catch (Exception e) {
            // streams are only closed when the transfer fails, and the failure goes on to the caller
            closeQuietly(is);
            closeQuietly(os);
            throw e;
        }
    }

    public static String getSanitizedUrl(String url) {

        return url == null ? "" : url;
    }

    public static float[] getFloatArrayFromObjectArray(Object[] objects) {
        float array[] = new float[objects.length];
        // Each element must be a Number; for example Integer 3 becomes 3.0f, and any other type
        // throws ClassCastException.
        for (int i = 0; i < objects.length; i++) array[i] = ((Number) objects[i]).floatValue();
        return array;
    }
}
