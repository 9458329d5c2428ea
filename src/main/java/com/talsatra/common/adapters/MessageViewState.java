/*
 * Mutable set of boolean flags describing how one chat message is drawn;
 * ChatListUtils.getBubbleResource reads them to pick a bubble. fromTicketAndMessage fills the
 * sender-role, message and current-user flags from a ticket, its participant map and the message.
 * It leaves first-in-sequence and procedure-step-state false, so the caller must set those
 * afterwards. The copy constructor lets a caller start from an existing state and change single
 * flags without touching the original.
 */
package com.talsatra.common.adapters;

import android.util.SparseArray;

import androidx.annotation.NonNull;

import com.talsatra.common.communication.ticketServerInterface.responses.Ticket;
import com.talsatra.common.quickBlox.messages.AbsUserChatMessage;
import com.talsatra.common.utils.TicketUtils;

public class MessageViewState
{
    private boolean mIsFirstInSequence;
    private boolean mIsMe;
    private boolean mIsProcedureStepStateMessage;
    private boolean mIsViewer;
    private boolean mIsSupporter;
    private boolean mIsGroupChat;
    private boolean mIsInternalMessage;
    private boolean mIsCurrentUserSupportee;

    public MessageViewState()
    {
    }

    /**
     * Copies all eight flags field by field, so any new flag must also be copied here or copies
     * will lose it.
     */
    public MessageViewState(@NonNull MessageViewState other)
    {
        mIsFirstInSequence = other.mIsFirstInSequence;
        mIsMe = other.mIsMe;
        mIsProcedureStepStateMessage = other.mIsProcedureStepStateMessage;
        mIsViewer = other.mIsViewer;
        mIsSupporter = other.mIsSupporter;
        mIsGroupChat = other.mIsGroupChat;
        mIsInternalMessage = other.mIsInternalMessage;
        mIsCurrentUserSupportee = other.mIsCurrentUserSupportee;
    }

    public boolean isFirstInSequence()
    {
        return mIsFirstInSequence;
    }

    public void setFirstInSequence(boolean firstInSequence)
    {
        mIsFirstInSequence = firstInSequence;
    }

    public boolean isMe()
    {
        return mIsMe;
    }

    public void setMe(boolean me)
    {
        mIsMe = me;
    }

    public boolean isViewer()
    {
        return mIsViewer;
    }

    public void setViewer(boolean viewer)
    {
        mIsViewer = viewer;
    }

    public boolean isSupporter()
    {
        return mIsSupporter;
    }

    public void setSupporter(boolean supporter)
    {
        mIsSupporter = supporter;
    }

    public boolean isGroupChat()
    {
        return mIsGroupChat;
    }

    public void setGroupChat(boolean groupChat)
    {
        mIsGroupChat = groupChat;
    }

    public boolean isInternalMessage()
    {
        return mIsInternalMessage;
    }

    public void setInternalMessage(boolean internalMessage)
    {
        mIsInternalMessage = internalMessage;
    }

    public boolean isCurrentUserSupportee()
    {
        return mIsCurrentUserSupportee;
    }

    public void setCurrentUserSupportee(boolean currentUserSupportee)
    {
        mIsCurrentUserSupportee = currentUserSupportee;
    }

    /**
     * Computed on each call rather than stored, so it always reflects the current viewer and
     * supporter flags.
     */
    public boolean isViewerOrSupporter()
    {
        return mIsViewer || mIsSupporter;
    }

    public boolean isProcedureStepStateMessage()
    {
        return mIsProcedureStepStateMessage;
    }

    public void setProcedureStepStateMessage(boolean procedureStepStateMessage)
    {
        mIsProcedureStepStateMessage = procedureStepStateMessage;
    }

    /**
     * Each flag comes from a separate lookup. Viewer and supporter come from the sender's entry in
     * the participant map, keyed by sender id, and are both false when the sender is absent. The
     * own-message flag comes from the logged-in user id, and supportee status comes from the
     * ticket.
     */
    public static MessageViewState fromTicketAndMessage(@NonNull Ticket ticket,
                                                        @NonNull SparseArray<Ticket.Participant> participateList,
                                                        @NonNull AbsUserChatMessage chatMessage)
    {
        MessageViewState messageViewState = new MessageViewState();
        messageViewState.setViewer(ChatListUtils.isViewerMessage(participateList, chatMessage.getSenderId()));
        messageViewState.setSupporter(ChatListUtils.isSupporterMessage(participateList, chatMessage.getSenderId()));
        messageViewState.setInternalMessage(chatMessage.isInternalMessage());
        messageViewState.setGroupChat(chatMessage.isFromGroupChat());
        messageViewState.setMe(ChatListUtils.isMyMessage(chatMessage.getSenderId()));
        messageViewState.setCurrentUserSupportee(TicketUtils.isLoggedInUserSupporteeInTicket(ticket));

        return messageViewState;
    }
}
