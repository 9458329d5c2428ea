/*
 * Opens document links either inside a WebView through the Google Docs viewer or in an external
 * app found by resolving a PDF intent. isGoogleDocUrl recognises links that the WebView path
 * produces.
 */
package com.talsatra.common.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.talsatra.common.utils.s3uploader.FileUtils;

import java.util.List;

public final class DocumentUtils {
    public static final String TAG = "DocumentUtils";

    private static final String HTML_MIME_TYPE = "text/html";
    public static final String PDF_MIME_TYPE = "application/pdf";
    public static final String MS_WORD_MIME_TYPE = "application/msword";
    public static final String WORD_DOCX_MIME_TYPE = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    public static final String PPT_MIME_TYPE = "application/vnd.ms-powerpoint";
    public static final String PPTX_MIME_TYPE = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
    public static final String EXCEL_MIME_TYPE = "application/vnd.ms-excel";
    public static final String EXCEL_X_MIME_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    public static final String DOC_TYPE = "application/octet-stream";
    /**
     * docUrl is appended URL-encoded, so any '&' in it stays part of the url viewer
     * parameter.
     */
    public static final String GOOGLE_DOCS_PDF_READER_PREFIX = "https://docs.google.com/gview?embedded=true&url=";
    private static final String GOOGLE_DRIVE_PDF_READER_PREFIX = "http://drive.google.com/viewer?url=";

    private DocumentUtils() {
    }

    public static void openDocumentThroughGoogleDocs(WebView webView, String docUrl) {
        // Uri.encode escapes the reserved characters of the document link, so "a?b=1&c=2" becomes
        // "a%3Fb%3D1%26c%3D2" and stays one viewer parameter.
        webView.loadUrl(GOOGLE_DOCS_PDF_READER_PREFIX + Uri.encode(docUrl));
    }

    /**
     * Returns false for a null or empty url, and true only for links that start with the Docs
     * viewer prefix. Links using the Drive viewer prefix therefore return false.
     */
    public static boolean isGoogleDocUrl(String url) {
        // Check for null pointer exception
        return !TextUtils.isEmpty(url) && url.startsWith(GOOGLE_DOCS_PDF_READER_PREFIX);
    }

    public static boolean openDocumentUrl(String url, Context context) {
        // Whether the url is local is passed to IntentUtil, so local files and remote links can
        // get differently built intents.
        Intent pdfIntent = IntentUtil.getPdfIntent(url, FileUtils.isLocal(url));
        PackageManager packageManager = context.getPackageManager();
        // Flag 0 lists every activity able to handle the intent. The list is checked first because
        // startActivity would throw if no activity could handle it.
        List<ResolveInfo> list = packageManager.queryIntentActivities(pdfIntent, 0);

        boolean isIntentSafe = list.size() > 0;
        if (isIntentSafe) {
            context.startActivity(pdfIntent);
        }
        // Returning false tells the caller that nothing was launched, so it can take another path.
        return isIntentSafe;
    }
}
