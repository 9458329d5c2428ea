/*
 * Opens chat attachments according to their message type, choosing between a local copy and the
 * remote URL. Office-type documents open straight from their attachment URL. Other documents try
 * the message's local URI, then a cache file keyed by message id and extension. If neither exists,
 * they open the remote URL and start a download into that cache file, so a later open finds it
 * locally. Audio and PDF messages go to their own helpers, and video uses the local file when it
 * exists, otherwise the remote URL, and does not launch without a network. getVideoUri applies the
 * same video choice to build a Uri.
 */
package com.talsatra.baseclient.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.talsatra.baseclient.R;
import com.talsatra.common.liveVideo.signals.UserStateSignal;
import com.talsatra.common.managers.AbsFragmentNavigationManager;
import com.talsatra.common.managers.FBDownloadManager;
import com.talsatra.common.quickBlox.messages.AttachmentChatMessage;
import com.talsatra.common.quickBlox.messages.AudioChatMessage;
import com.talsatra.common.quickBlox.messages.DocumentChatMessage;
import com.talsatra.common.quickBlox.messages.PdfChatMessage;
import com.talsatra.common.quickBlox.messages.VideoChatMessage;
import com.talsatra.common.utils.AndroidUtils;
import com.talsatra.common.utils.FileAttachmentUtil;
import com.talsatra.common.utils.IntentUtil;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.Toaster;
import com.talsatra.common.utils.s3uploader.FileUtils;
import com.renvevex.lime.hlsdk.core.android_util.NetworkAndInternetStateManager;

import java.io.File;

/**
 * File attachment utils encapsulate common app workflows used for opening/downloading files
 */
public final class FileAttachmentUtilsClient {

    /**
     * Log tag taken from the class's simple name.
     */
    private static final String TAG = FileAttachmentUtilsClient.class.getSimpleName();

    /**
     * Private so the static-only class cannot be created.
     */
    private FileAttachmentUtilsClient() {
    }

    /**
     * Message types other than the four checked here do nothing. The navigation manager is used
     * only for PDFs.
     */
    public static void openAttachmentChatMessageInternal(AttachmentChatMessage attachmentChatMessage,
                                                         Activity activity,
                                                         AbsFragmentNavigationManager navigationManager) {
        if (attachmentChatMessage instanceof DocumentChatMessage) {
            DocumentChatMessage documentChatMessage = (DocumentChatMessage) attachmentChatMessage;
            if (documentChatMessage.isDocumentOfficeType()) {
                // Office documents skip the local and cache lookup; whether the URL counts as
                // local is decided from the URL itself.
                FileAttachmentUtil.openDocumentChatMessage(documentChatMessage, attachmentChatMessage.getAttachmentUrl(), activity, FileUtils.isLocal(attachmentChatMessage.getAttachmentUrl()));
            } else {
                // A local copy is used only when its path is non-empty and the file is still
                // present, so a deleted file falls through to the cache check.
                if (!TextUtils.isEmpty(attachmentChatMessage.getLocalUri()) && com.talsatra.common.utils.FileUtils.fileExists(attachmentChatMessage.getLocalUri())) {
                    Log.d(TAG, "open local doc: " + attachmentChatMessage.getLocalUri());
                    FileAttachmentUtil.openDocumentChatMessage(documentChatMessage, attachmentChatMessage.getLocalUri(), activity, true);
                } else {
                    // The cache path is derived from the message id and extension, so the download
                    // below and a later open resolve to the same file.
                    File cacheFile = com.talsatra.common.utils.FileUtils.getForFileCache(attachmentChatMessage.getMessageQBId(), documentChatMessage.getExtension());
                    if (cacheFile.exists()) {
                        Log.d(TAG, "open cache doc: " + cacheFile.getAbsolutePath());
                        FileAttachmentUtil.openDocumentChatMessage(documentChatMessage, cacheFile.getAbsolutePath(), activity, true);
                    } else {
                        // Opens the remote copy right away rather than waiting for the download,
                        // which only fills the cache for later opens.
                        FileAttachmentUtil.openDocumentChatMessage(documentChatMessage, attachmentChatMessage.getAttachmentUrl(), activity, false);

                        Log.d(TAG, "download to cache: " + attachmentChatMessage.getAttachmentUrl());
                        // The download target is given as a file URI string built from the cache
                        // file path.
                        final String fileDownloadUrl = Uri.fromFile(cacheFile).toString();

                        FBDownloadManager.getInstance().downloadFile(attachmentChatMessage.getAttachmentUrl(), fileDownloadUrl,
                                attachmentChatMessage.getFileName(), attachmentChatMessage.getDescription(),
                                resultFilePath -> {
                                    // The completion callback only logs; nothing reopens the
                                    // document from the cache.
                                    Log.d(TAG, "Downloaded item to cache: " + cacheFile.getAbsolutePath());
                                });
                    }
                }
            }
        } else if (attachmentChatMessage instanceof AudioChatMessage) {
            FileAttachmentUtil.openAudioChatMessage((AudioChatMessage) attachmentChatMessage, activity);
        } else if (attachmentChatMessage instanceof VideoChatMessage) {
            String videoUrl;
            boolean fileExists;

            // An empty local URI or a missing local file both fall back to the remote URL with
            // fileExists false, which the intent and the network check below depend on.
            if (TextUtils.isEmpty(attachmentChatMessage.getLocalUri())) {
                videoUrl = attachmentChatMessage.getAttachmentUrl();
                fileExists = false;
            } else {
                if (new File(attachmentChatMessage.getLocalUri()).exists()) {
                    videoUrl = attachmentChatMessage.getLocalUri();
                    fileExists = true;
                } else {
                    videoUrl = attachmentChatMessage.getAttachmentUrl();
                    fileExists = false;
                }
            }

            Intent intent = IntentUtil.getVideoIntent(videoUrl, fileExists);

            // The network is checked only for remote video; a local file plays offline.
            if (!fileExists && !NetworkAndInternetStateManager.INSTANCE.getNetworkAvailable()) {
                Log.d(TAG, "openAttachmentChatMessageInternal: no internet for external link");
                Toaster.show(R.string.error_no_internet_connection);
            } else {
                // The launch is tagged with the video-viewing user state.
                AndroidUtils.startActivityWithCheck(activity, intent, UserStateSignal.CurrentState.VIEW_VIDEO);
            }

        } else if (attachmentChatMessage instanceof PdfChatMessage) {
            PdfChatItemHelper.openPdfFromChat(activity,(PdfChatMessage) attachmentChatMessage,navigationManager);
        }
    }

    /**
     * Chooses the video source by the same rules as the video branch above, but returns a Uri
     * instead of starting an activity.
     */
    public static Uri getVideoUri(AttachmentChatMessage videoChatMessage) {
        String videoUrl;
        boolean fileExists;

        if (TextUtils.isEmpty(videoChatMessage.getLocalUri())) {
            videoUrl = videoChatMessage.getAttachmentUrl();
            fileExists = false;
        } else {
            if (new File(videoChatMessage.getLocalUri()).exists()) {
                videoUrl = videoChatMessage.getLocalUri();
                fileExists = true;
            } else {
                videoUrl = videoChatMessage.getAttachmentUrl();
                fileExists = false;
            }
        }
        return IntentUtil.prepareUri(videoUrl, fileExists);
    }

}
