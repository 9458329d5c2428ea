package com.talsatra.common.utils.s3uploader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.URLUtil;

import com.talsatra.common.utils.Log;

import java.io.File;
import java.util.UUID;

/**
 * Paths, extensions and thumbnails of the files the app uploads or shows, besides the file
 * helpers of the utils FileUtils.
 */
public class FileUtils extends com.talsatra.common.utils.FileUtils {

    private static final String LOG_TAG = FileUtils.class.getSimpleName();

    private static final int THUMBNAIL_WIDTH = 512;
    private static final int THUMBNAIL_HEIGHT = 384;

    private FileUtils() {
    }

    /**
     * The extension with its dot, e.g. ".pdf"; "" when the last path segment has none, null for
     * null.
     */
    public static String getExtension(String uri) {
        if (uri == null) {
            return null;
        }
        int dot = uri.lastIndexOf('.');
        if (dot < 0 || dot < uri.lastIndexOf('/')) {
            return "";
        }
        return uri.substring(dot);
    }

    /**
     * True for http and https addresses.
     */
    public static boolean isUrl(String url) {
        return url != null && URLUtil.isNetworkUrl(url);
    }

    /**
     * True for a path or URI on this device, that is anything but an http or https address.
     */
    public static boolean isLocal(String url) {
        return url != null && !isUrl(url);
    }

    /**
     * The file path of uri. A content URI without a file path is copied into the cache folder and
     * the copy's path is returned; null when that fails.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                if (path != null && new File(path).canRead()) {
                    return path;
                }
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "getPath() no file path column for " + uri);
        }
        try {
            File copy = new File(getCacheFolder(), UUID.randomUUID() + getExtension(uri.getLastPathSegment()));
            copyFile(context, uri, copy);
            return copy.getPath();
        } catch (Exception e) {
            Log.e(LOG_TAG, "getPath() failed to copy " + uri, e);
            return null;
        }
    }

    /**
     * A down-sampled bitmap of the image at uri, or null when it can't be decoded.
     */
    public static Bitmap getThumbnail(Context context, Uri uri) {
        String path = getPath(context, uri);
        if (path == null) {
            return null;
        }
        try {
            return BitmapUtil.decodeFile(new File(path), THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
        } catch (Exception e) {
            Log.e(LOG_TAG, "getThumbnail() failed for " + uri, e);
            return null;
        }
    }
}
