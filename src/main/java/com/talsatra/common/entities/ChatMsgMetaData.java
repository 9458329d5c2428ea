/*
 * Wraps a chat message with the identifiers and flags kept alongside it: dialog and message ids,
 * send time, read, deleted and copy-request flags, and a message index. The shorter constructors
 * chain down to the six-argument one, filling in INVALID_MESSAGE_INDEX and copyRequest false where
 * these are not given. The deleted flag starts from the wrapped message and can change later
 * through markAsDeleted. Setting the message id also writes it into the wrapped message.
 */
package com.talsatra.common.entities;

import com.talsatra.common.quickBlox.messages.AbsChatMessage;
import com.talsatra.common.quickBlox.messages.AttachmentChatMessage;

import java.util.Collections;
import java.util.List;

public class ChatMsgMetaData {

    /**
     * Sentinel meaning no index is known; the constructors that take no index store it.
     */
    public static final long INVALID_MESSAGE_INDEX = -1;

    private AbsChatMessage mAbsChatMessage;

    private String mQbDialogId;
    private String mQbMessageId;

    /**
     * No constructor sets this, so it reads zero until setQbSendTime is called.
     */
    private long mQbSendTime;
    private boolean mIsRead;
    private boolean mIsDeleted;
    private boolean mCopyRequest;

    private long mMessageIndex = INVALID_MESSAGE_INDEX;

    public ChatMsgMetaData(AbsChatMessage absChatMessage, String qbDialogId, String qbMessageId, boolean isRead) {
        this(absChatMessage, qbDialogId, qbMessageId, isRead, INVALID_MESSAGE_INDEX);
    }

    public ChatMsgMetaData(AbsChatMessage absChatMessage, String qbDialogId, String qbMessageId, boolean isRead, boolean copyRequest) {
        this(absChatMessage, qbDialogId, qbMessageId, isRead, INVALID_MESSAGE_INDEX, copyRequest);
    }

    public ChatMsgMetaData(AbsChatMessage absChatMessage, String qbDialogId, String qbMessageId, boolean isRead, long messageIndex) {
        this(absChatMessage, qbDialogId, qbMessageId, isRead, messageIndex, false);
    }

    public ChatMsgMetaData(AbsChatMessage absChatMessage, String qbDialogId, String qbMessageId, boolean isRead, long messageIndex,
                           boolean copyRequest) {
        mAbsChatMessage = absChatMessage;
        mQbDialogId = qbDialogId;
        mQbMessageId = qbMessageId;
        mIsRead = isRead;
        // The message is dereferenced here, so every constructor needs a non-null absChatMessage.
        // After construction the flag is independent of the message's own deleted state.
        mIsDeleted = absChatMessage.isDeleted();
        mMessageIndex = messageIndex;
        mCopyRequest = copyRequest;
    }

    public AbsChatMessage getAbsChatMessage() {
        return mAbsChatMessage;
    }

    public void setAbsChatMessage(AbsChatMessage absChatMessage) {
        mAbsChatMessage = absChatMessage;
    }

    public long getQbSendTime() {
        return mQbSendTime;
    }

    public void setQbSendTime(long qbSendTime) {
        mQbSendTime = qbSendTime;
    }

    public void markAsDeleted(boolean isDeleted) {
        mIsDeleted = isDeleted;
    }

    public String getQbDialogId() {
        return mQbDialogId;
    }

    public String getQbMessageId() {
        return mQbMessageId;
    }

    public void setQbMessageId(String qbMessageId) {
        mQbMessageId = qbMessageId;
        // Keeps this holder's id and the wrapped message's id in step. The null check covers a
        // message cleared through setAbsChatMessage(null).
        if (mAbsChatMessage != null) {
            mAbsChatMessage.setMessageQBId(qbMessageId);
        }
    }

    public boolean isRead() {
        return mIsRead;
    }

    /**
     * The read flag can only be raised here; it is never cleared after construction.
     */
    public void markAsRead() {
        mIsRead = true;
    }

    public boolean isDeleted() {
        return mIsDeleted;
    }

    public List<String> getChatMessageMediaData() {
        // Only attachment messages carry media. Any other type, and a null message (instanceof is
        // false for null), yields an immutable empty list instead of null.
        if (mAbsChatMessage instanceof AttachmentChatMessage) {
            return ((AttachmentChatMessage) mAbsChatMessage).getMessageMedia();
        } else {
            return Collections.emptyList();
        }
    }

    public long getMessageIndex() {
        return mMessageIndex;
    }

    public boolean isCopyRequest() {
        return mCopyRequest;
    }

    public void setCopyRequest(boolean copyRequest) {
        mCopyRequest = copyRequest;
    }
}
