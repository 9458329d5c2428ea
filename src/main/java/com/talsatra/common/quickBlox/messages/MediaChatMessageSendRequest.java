/*
 * Send request for a message with a media file. It records the local or remote media path and an
 * optional thumbnail path, and holds sending back until the media is marked uploaded. Setting a
 * non-empty media path clears the uploaded flag and, if the attachment has no URL yet, fills it
 * from the path. setMarkerImageUrlFromUpload sets the flag again.
 */
package com.talsatra.common.quickBlox.messages;

import android.text.TextUtils;

import com.talsatra.common.quickBlox.messages.image.ImageChatMessage;
import com.talsatra.common.utils.ImageManager;
import com.talsatra.common.utils.s3uploader.FileUtils;

/**
 * Send request that supports a pending message with a file in general a media
 *
 */
public class MediaChatMessageSendRequest extends AttachmentChatMessageSendRequest {
    private String mMediaPath;

    private String mThumbnailPath;
    /**
     * Starts true, so a request with no media path is ready at once. Only setMediaPath clears it.
     */
    private boolean mMediaUploaded = true;

    public MediaChatMessageSendRequest() {
        super();
    }

    public MediaChatMessageSendRequest(AbsUserChatMessage pendingMessage) {
        super(pendingMessage);
    }

    public MediaChatMessageSendRequest(AttachmentChatMessage pendingMessage, String mediaPath) {
        super(pendingMessage);
        setMediaPath(mediaPath);
    }

    public MediaChatMessageSendRequest(AttachmentChatMessage pendingMessage, boolean copyFilesFromUrl) {
        super(pendingMessage, copyFilesFromUrl);
        // The media path comes from the message's own URL. When that URL is set, setMediaPath
        // leaves it unchanged; when it is empty, nothing is recorded.
        setMediaPath(pendingMessage.getAttachmentUrl());
    }

    public MediaChatMessageSendRequest(ImageChatMessage pendingImageMessage, boolean copyFilesFromUrl) {
        super(pendingImageMessage, copyFilesFromUrl);
    }

    public MediaChatMessageSendRequest(String imagePath, String messageQbId, boolean copyFilesFromUrl) {
        // There is no pending message yet, so setMediaPath only records the path and clears the
        // uploaded flag.
        super();
        setMessageQbId(messageQbId);
        setMediaPath(imagePath);
        setCopyFilesFromUrl(copyFilesFromUrl);
    }

    public ImageChatMessage getPendingImageMessage() {
        return (ImageChatMessage) mPendingMessage;
    }

    /**
     * Assumes the pending message is an ImageChatMessage; the cast fails otherwise.
     */
    public void setMarkerImageUrlFromUpload(String url) {
        ((ImageChatMessage) mPendingMessage).setMarkerImageUrl(url);
        mMediaUploaded = true;
    }

    public String getMediaPath() {
        return mMediaPath;
    }

    @Override
    public boolean hasImagePath() {
        return mMediaPath != null;
    }

    public void setMediaPath(String imagePath) {
        // Null or empty paths are ignored and leave the uploaded flag as it was.
        if (!TextUtils.isEmpty(imagePath)) {
            mMediaPath = imagePath;
            mMediaUploaded = false;

            if (mPendingMessage instanceof AttachmentChatMessage) {
                if (TextUtils.isEmpty(((AttachmentChatMessage) mPendingMessage).getAttachmentUrl())) {
                    // Local paths pass through ImageManager's adjustment before becoming the URL.
                    // Remote paths are used as they are.
                    String imageUri = FileUtils.isLocal(imagePath) ? ImageManager.adjustLocalFileUriIfNeeded(imagePath) : imagePath;
                    ((AttachmentChatMessage) mPendingMessage).setAttachmentUrl(imageUri);
                }
            }
        }
    }

    public String getThumbnailPath() {
        return mThumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        mThumbnailPath = thumbnailPath;
    }

    @Override
    public boolean isReadyForSending() {
        return mMediaUploaded;
    }

    public boolean checkMediaReadyForShipment() {
        if (isCopyFilesFromUrl()) {
            // When copying from a URL, ready means the media path differs from the current
            // attachment URL, so path "a" with URL "a" is not ready. Otherwise the attachment URL
            // must count as a URL to FileUtils.
            return getMediaPath() != null && !getMediaPath().equals(getPendingAttachmentChatMessage().getAttachmentUrl());
        } else {
            return FileUtils.isUrl(getPendingAttachmentChatMessage().getAttachmentUrl());
        }
    }
}
