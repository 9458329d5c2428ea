/*
 * Wraps a pending attachment message in a send request. It tracks whether its files must be copied
 * from a URL and how far the upload has gone. The hook methods return fixed defaults here (no
 * image or annotations path, always ready, thumbnail not handled), which media subclasses override
 * to gate sending.
 */
package com.talsatra.common.quickBlox.messages;

import android.text.TextUtils;

/**
 * Base class for all files attachments like Image,Audio...
 *
 */
public class AttachmentChatMessageSendRequest extends BaseChatMessageSendRequest {
    private boolean mCopyFilesFromUrl;
    /**
     * Stored as given; no range is enforced here.
     */
    private int mUploadProgress;

    public AttachmentChatMessageSendRequest() {
    }

    public AttachmentChatMessageSendRequest(AbsUserChatMessage pendingMessage, boolean copyFilesFromUrl) {
        super(pendingMessage);
        mCopyFilesFromUrl = copyFilesFromUrl;
    }

    public AttachmentChatMessageSendRequest(AbsUserChatMessage pendingMessage) {
        super(pendingMessage);
    }

    public AttachmentChatMessage getPendingAttachmentChatMessage() {
        // The cast is unchecked: the pending message must be an AttachmentChatMessage or a
        // ClassCastException is thrown.
        return (AttachmentChatMessage)mPendingMessage;
    }

    public int getUploadProgress() {
        return mUploadProgress;
    }

    public void setUploadProgress(int uploadProgress) {
        mUploadProgress = uploadProgress;
    }

    public boolean isCopyFilesFromUrl() {
        return mCopyFilesFromUrl;
    }

    public void setCopyFilesFromUrl(boolean copyFilesFromUrl) {
        mCopyFilesFromUrl = copyFilesFromUrl;
    }

    /**
     * @return true if uploading already handled. should not get sent
     */
    public boolean isUploadingHandled() {
        // no files to copy, the message already has a QB id and carries procedure info
        return !mCopyFilesFromUrl && !TextUtils.isEmpty(getPendingMessage().getMessageQBId()) && getPendingAttachmentChatMessage().getProcedureInfo() != null;
    }

    public boolean hasImagePath() {
        return false;
    }

    public boolean hasAnnotationsPath() {
        return false;
    }

    /**
     * Always true here, so a plain attachment request can be sent at once.
     */
    public boolean isReadyForSending() {
        return true;
    }

    public boolean isThumbnailUploadingHandled() {
        return false;
    }
}
