/*
 * Classifies file names by extension and resolves MIME types and extensions from URLs and Uris.
 * Each is* check lowercases its input with Locale.ENGLISH and tests only the suffix, so
 * "PHOTO.JPG" counts as an image and a null name throws. MIME lookups go through MimeTypeMap.
 * getExtensionFromUri tries the resolver's MIME type for content Uris, then the path for file
 * Uris, and finally the display name read by queryName.
 */
package com.talsatra.common.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;
import java.util.Objects;

/**
 *
 * This class is a util class for dealing with file extensions/mime types
 */

public class ExtUtil {

    private ExtUtil() {
        // enforces utility class
    }

    public static boolean isVideo(String strFile) {
        // Locale.ENGLISH keeps lowercasing the same on devices with locales such as Turkish, where
        // "I" would otherwise become a dotless i and ".AVI" would fail to match.
        strFile = strFile.toLowerCase(Locale.ENGLISH);
        // Only the final suffix decides the result, so "clip.mp4.txt" is not treated as video.
        boolean video = strFile.endsWith(".mp4")
                || strFile.endsWith(".avi") || strFile.endsWith(".wmv")
                || strFile.endsWith(".rmvb") || strFile.endsWith(".mpg")
                || strFile.endsWith(".mpeg") || strFile.endsWith(".3gp");
        return video;
    }

    public static boolean isImage(String strFile) {
        strFile = strFile.toLowerCase(Locale.ENGLISH);
        boolean image = strFile.endsWith(".jpg") || strFile.endsWith(".jpeg")
                || strFile.endsWith(".png") || strFile.endsWith(".gif")
                || strFile.endsWith(".bmp");
        return image;
    }

    public static boolean isAudio(String strFile) {
        strFile = strFile.toLowerCase(Locale.ENGLISH);
        boolean audio = strFile.endsWith(".mp3") || strFile.endsWith(".wav")
                || strFile.endsWith(".wma") || strFile.endsWith(".amr")
                || strFile.endsWith(".ogg") || strFile.endsWith(".m4a");
        return audio;
    }

    public static boolean isPpt(String strFile) {
        strFile = strFile.toLowerCase(Locale.ENGLISH);
        // ".pptx" does not end with ".ppt", which is why both suffixes are tested; the Word and
        // Excel checks follow the same rule.
        return strFile.endsWith(".ppt") || strFile.endsWith(".pptx");
    }
    
    public static boolean isWord(String strFile) {
        strFile = strFile.toLowerCase(Locale.ENGLISH);
        return strFile.endsWith(".doc") || strFile.endsWith(".docx");
    }
    
    public static boolean isExcel(String strFile) {
        strFile = strFile.toLowerCase(Locale.ENGLISH);
        return strFile.endsWith(".xls") || strFile.endsWith(".xlsx");

    }

    public static boolean isCsv(String strFile) {
        strFile = strFile.toLowerCase(Locale.ENGLISH);
        return strFile.endsWith(".csv");
    }

    public static boolean isApk(String strFile) {
        strFile = strFile.toLowerCase(Locale.ENGLISH);
        return strFile.endsWith(".apk");
    }

    public static boolean isPdf(String strFile) {
        strFile = strFile.toLowerCase(Locale.ENGLISH);
        return strFile.endsWith(".pdf");
    }

    public static boolean isTxt(String strFile) {
        strFile = strFile.toLowerCase(Locale.ENGLISH);
        return strFile.endsWith(".txt");
    }

    public static boolean isChm(String strFile) {
        strFile = strFile.toLowerCase(Locale.ENGLISH);
        return strFile.endsWith(".chm");
    }

    /**
     * MimeTypeMap drops any query or fragment, so "a/b.pdf?x=1" yields "pdf". When the looked-up
     * type is null or empty, theDefault is returned in its place. The result stays null only if
     * the extension lookup itself returns null.
     */
    public static String getMimeTypeFromUrl(String strFile, String theDefault) {
        String type = null;
        final String extension = MimeTypeMap.getFileExtensionFromUrl(strFile);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
            if (TextUtils.isEmpty(type)) {
                type = theDefault;
            }
        }
        return type;
    }

    public static String getMimeTypeFromUrl(String strFile) {
        // With a null default, an unknown type comes back as null.
        return getMimeTypeFromUrl(strFile, null);
    }

    public static String getFileExtensionFromUrl(String strFile) {
        return MimeTypeMap.getFileExtensionFromUrl(strFile);
    }

    public static String getExtensionFromUri(Context ctx, Uri uri) {
        String ext = "";
        // Objects.equals tolerates a null scheme; a Uri without a scheme skips both branches and
        // falls through to the display-name lookup.
        if (Objects.equals(uri.getScheme(), ContentResolver.SCHEME_CONTENT)) {
            // The extension is derived from the MIME type the resolver reports, so "image/png"
            // gives "png".
            ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(ctx.getContentResolver().getType(uri));
        } else if (Objects.equals(uri.getScheme(), ContentResolver.SCHEME_FILE)) {
            // The path is rebuilt as a file Uri string, which percent-encodes characters such as
            // spaces, before MimeTypeMap extracts the extension.
            ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());
        }
        if (ext == null || ext.isEmpty()) {
            try {
                // The split pattern escapes the dot and the last piece is kept with its case, so
                // "report.final.PDF" gives "PDF". A name without a dot comes back whole.
                String[] name = queryName(ctx.getContentResolver(), uri).split("\\.");
                ext = name[name.length - 1];
            } catch (Exception e) {
                ext = "";
            }
        }
        return ext;
    }

    /**
     * Reads DISPLAY_NAME from the first row of a query over all columns. The finally block closes
     * the cursor even if reading throws, and the exception still reaches the caller's catch.
     */
    private static String queryName(ContentResolver resolver, Uri uri) {
        Cursor returnCursor = resolver.query(uri, null, null, null, null);
        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        try {
            returnCursor.moveToFirst();
            return returnCursor.getString(nameIndex);
        } finally {
            returnCursor.close();
        }
    }
}
