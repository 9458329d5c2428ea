/*
 * Describes one queued attempt to send a chat message. It holds the pending message, the target
 * room and QB message id, a live flag and a retry counter. Requests are identified, hashed and
 * ordered solely by their integer id, so a set or sorted queue treats two requests with the same
 * id as one. The nested batch type groups several requests, or a single one, for hand-off as a
 * list or array.
 */
package com.talsatra.common.quickBlox.messages;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base class for adding to pending messages and retry send message again if tmp fail occured.
 *
 */
public class BaseChatMessageSendRequest implements Comparable<BaseChatMessageSendRequest>, Serializable {
    private int mID;
    protected AbsChatMessage mPendingMessage;
    /**
     * Atomic, so a kill from one thread is seen by others checking isAlive. It starts true, and
     * nothing here sets it back.
     */
    private AtomicBoolean mIsAlive = new AtomicBoolean(true);
    private String mRoomID;
    private String mMessageQbId;
    /**
     * Counts send attempts. getAndIncrement returns the count before the increment, so the first
     * call gives 0.
     */
    private AtomicInteger mSendTriesCount = new AtomicInteger(0);

    public BaseChatMessageSendRequest() {
    }

    public BaseChatMessageSendRequest(AbsChatMessage pendingMessage) {
        mPendingMessage = pendingMessage;
    }

    public AbsChatMessage getPendingMessage() {
        return mPendingMessage;
    }

    public void setPendingMessage(AbsChatMessage pendingMessage) {
        mPendingMessage = pendingMessage;
    }

    public void setID(int id) {
        mID = id;
    }

    public int getID() {
        return mID;
    }

    public boolean isAlive() {
        return mIsAlive.get();
    }

    public void kill() {
        mIsAlive.set(false);
    }

    public String getRoomID() {
        return mRoomID;
    }

    public void setRoomID(String roomID) {
        mRoomID = roomID;
    }

    public String getMessageQbId() {
        return mMessageQbId;
    }

    public void setMessageQbId(String messageQbId) {
        mMessageQbId = messageQbId;
    }

    public int getAndIncrementSendTriesCount() {
        return mSendTriesCount.getAndIncrement();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BaseChatMessageSendRequest that = (BaseChatMessageSendRequest) o;

        // Only the id is compared, so two requests for different messages but the same id are
        // equal.
        return getID() == that.getID();
    }

    @Override
    public int hashCode() {
        return getID();
    }

    @Override
    public int compareTo(BaseChatMessageSendRequest another) {
        // Ascending by id. For example, ids 3 and 7 give -4, so id 3 sorts first.
        return getID() - another.getID();
    }

    public static class AbsChatMessageSendRequestBatch implements Serializable {
        private List<BaseChatMessageSendRequest> mChatMessageSendRequests;

        public AbsChatMessageSendRequestBatch(BaseChatMessageSendRequest absChatMessageSendRequests) {
            // singletonList is fixed-size, so a batch made this way cannot be added to.
            mChatMessageSendRequests= Collections.singletonList(absChatMessageSendRequests);
        }

        public AbsChatMessageSendRequestBatch(List<BaseChatMessageSendRequest> chatMessageSendRequests) {
            // The list is kept as passed, not copied.
            mChatMessageSendRequests = chatMessageSendRequests;
        }

        public List<BaseChatMessageSendRequest> getChatMessageSendRequests() {
            return mChatMessageSendRequests;
        }

        public BaseChatMessageSendRequest[] getChatMessageSendRequestsArray(){
            return  mChatMessageSendRequests.toArray(new BaseChatMessageSendRequest[mChatMessageSendRequests.size()]);
        }
    }
}
