/* Stand-in for the video trimmer library (com.deep.videotrimmer), which no registry here serves:
 * the file path behind a file or media content URI. */
package com.deep.videotrimmer.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class FileUtils {

    private FileUtils() {
    }

    /**
     * Null when a content URI names no file path.
     */
    public static String getPath(Context context, Uri uri) {
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
