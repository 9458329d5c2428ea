package com.talsatra.baseclient.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.talsatra.baseclient.activities.annotations_activity.AnnotationsViewContentRouterActivity;
import com.talsatra.common.managers.AbsFragmentNavigationManager;
import com.talsatra.common.managers.FBDownloadManager;
import com.talsatra.common.quickBlox.messages.PdfChatMessage;
import com.talsatra.common.utils.DocumentUtils;
import com.talsatra.common.utils.FileUtils;
import com.talsatra.common.utils.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * <p>
 * PdfChatItem helper class.
 * <p>
 * PDFs sent over chat will open in the following order:
 * First the local file is used, then a cached copy; if neither exists the attachment URL is opened in an
 * external/public third party app and the file is downloaded to the cache.
 * If there's no public app able to open the PDF it will be opened in the internal
 * google docs WebView, loaded by the provided Chat URL.
 */

public class PdfChatItemHelper {

    private static final String TAG = "PdfChatItemHelper";

    /**
     * Same as the three-argument form with no navigation manager.
     */
    public static void openPdfFromChat(Activity activity, PdfChatMessage pdfChatMessage) {
        openPdfFromChat(activity, pdfChatMessage, null);
    }

    public static void openPdfFromChat(Activity activity, PdfChatMessage pdfChatMessage,AbsFragmentNavigationManager navigationManager) {
        // The stored local path is used only when it is non-empty and the file is actually there;
        // otherwise the cache copy is tried.
        if (!TextUtils.isEmpty(
            pdfChatMessage.getLocalUri()) && FileUtils.fileExists(pdfChatMessage.getLocalUri())) {
                /* we have local file, try to open it */
            Log.d(TAG, "open local pdf: " + pdfChatMessage.getLocalUri());
            // If no app opens the local file, the fallback is the remote attachment URL in the
            // internal viewer, not the local path, because that viewer fetches by URL.
            openLocalPdfWithUrlFallback(activity, pdfChatMessage.getLocalUri(),
                pdfChatMessage.getAttachmentUrl(), pdfChatMessage.getFileName(),navigationManager);
        } else {
            /* check cache to ensure we don't retrieve the same file twice */
            final File cacheFile =
                FileUtils.getForFileCache(pdfChatMessage.getMessageQBId(),
                    "pdf");
            // The cache path comes from the message id. The download below writes to this same
            // file, so a later open of the same message finds it here.
            if (cacheFile.exists()) {
                /* try to open cache file */
                Log.d(TAG, "open cache pdf: " + cacheFile.getAbsolutePath());
                openLocalPdfWithUrlFallback(activity, cacheFile.getAbsolutePath(),
                    pdfChatMessage.getAttachmentUrl(), pdfChatMessage.getFileName(),navigationManager);
            } else {
                // The URL is opened right away and the download starts afterwards. This open never
                // waits for the cached copy; the copy is only used on a later open.
                openPdfFromChat(activity,pdfChatMessage.getAttachmentUrl(),pdfChatMessage.getFileName(),navigationManager);

                Log.d(TAG, "download to cache: " + pdfChatMessage.getAttachmentUrl());
                String uriStr = Uri.fromFile(cacheFile).toString();
                FBDownloadManager.getInstance().downloadFile(pdfChatMessage.getAttachmentUrl(),
                    uriStr,
                    pdfChatMessage.getFileName(),
                    pdfChatMessage.getDescription(),
                    fbResult -> {
                        // The result is not inspected; a later open just checks whether the cache
                        // file exists.
                        Log.d(TAG, "Downloaded item to cache: " + cacheFile.getAbsolutePath());
                    });
            }
        }
    }

    private static void openLocalPdfWithUrlFallback(Activity activity, String localUri,
        String pdfUrl, String pdfTitle,AbsFragmentNavigationManager navigationManager) {
        Log.d(TAG, "openLocalPdfWithUrlFallback: " + localUri);
        if (!openPdfExternally(activity, localUri)) {
            Log.d(TAG, "failed to open local file, using fallback url: " + pdfUrl);
            openPdfInternally(activity, pdfUrl, pdfTitle,navigationManager);
        }
    }

    public static void openPdfFromChat(Activity activity, String pdfUrl, String pdfTitle,AbsFragmentNavigationManager navigationManager) {
        // Null or empty URL: nothing opens. A new exception is logged only to capture the caller's
        // stack trace.
        if (TextUtils.isEmpty(pdfUrl)) {
            Log.e(TAG, "openPdfFromChat = pdfUrl = null, pdfTitle = " + pdfTitle,
                new RuntimeException());
            return;
        }
        Log.d(TAG, "openPdfFromChat: " + pdfUrl);
        // A false result means no app took the URL, so the internal viewer is used.
        if (!openPdfExternally(activity, pdfUrl)) {
            openPdfInternally(activity, pdfUrl, pdfTitle,navigationManager);
        }
    }

    private static boolean openPdfExternally(Activity activity, String pdfUrl) {
        return DocumentUtils.openDocumentUrl(pdfUrl, activity);
    }

    private static void openPdfInternally(Activity activity, String pdfUrl, String pdfTitle,AbsFragmentNavigationManager navigationManager) {
        try {
            pdfUrl = URLEncoder.encode(pdfUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "openPdfFromChat: pdfUrl encoding failed!", e);
        }

        final String googleDocsUrl = "https://docs.google.com/gview?embedded=true&url=" + pdfUrl;

        final Intent pdfIntent = new Intent(activity, AnnotationsViewContentRouterActivity.class);
        /* route 4 shows the google docs viewer */
        pdfIntent.putExtra("extra_route", 4);
        pdfIntent.putExtra("extra_pdf_title", pdfTitle);
        pdfIntent.putExtra("extra_pdf_url", googleDocsUrl);
        activity.startActivity(pdfIntent);
    }
}
