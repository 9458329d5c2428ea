/*
 * Value holder describing a chat message to remove: its dialog and message ids, its send status,
 * its media entries, its message index and an optional ticket id. The two constructors differ only
 * in whether the ticket id is given. Without it, the id stays at the int default of zero until
 * setTicketId is called.
 */
package com.talsatra.common.entities;

import com.talsatra.common.quickBlox.messages.AbsChatMessage;

import java.util.List;

public class ChatMessageRemoveRequest {

    private String mQbDialogId;

    private String mQbMessageId;

    private AbsChatMessage.MessageSendStatus mSendStatus;

    /**
     * The caller's list reference is stored as given, so later changes to that list show through
     * getMessageMedia.
     */
    private List<String> mMessageMedia;

    private long mMessageIndex;

    /**
     * This is zero when the five-argument constructor is used and setTicketId has not been called.
     */
    private int mTicketId;

    public ChatMessageRemoveRequest(String qbDialogId, String qbMessageId,
                                    AbsChatMessage.MessageSendStatus sendStatus, List<String> messageMedia, long messageIndex) {
        mQbDialogId = qbDialogId;
        mQbMessageId = qbMessageId;
        mSendStatus = sendStatus;
        mMessageMedia = messageMedia;
        mMessageIndex = messageIndex;
    }

    public ChatMessageRemoveRequest(int ticketId, String qbDialogId, String qbMessageId,
                                    AbsChatMessage.MessageSendStatus sendStatus, List<String> messageMedia, long messageIndex) {
        mTicketId = ticketId;
        mQbDialogId = qbDialogId;
        mQbMessageId = qbMessageId;
        mSendStatus = sendStatus;
        mMessageMedia = messageMedia;
        mMessageIndex = messageIndex;
    }

    public int getTicketId() {
        return mTicketId;
    }

    /**
     * This is the only setter, so a request built without a ticket id can be given one later;
     * every other field is fixed at construction.
     */
    public void setTicketId(int ticketId) {
        mTicketId = ticketId;
    }

    public String getQbDialogId() {
        return mQbDialogId;
    }

    public String getQbMessageId() {
        return mQbMessageId;
    }

    public AbsChatMessage.MessageSendStatus getSendStatus() {
        return mSendStatus;
    }

    public List<String> getMessageMedia() {
        return mMessageMedia;
    }

    public long getMessageIndex() {
        return mMessageIndex;
    }
}
