/*
 * Wraps a Ticket as a WorkboxListItem by copying many ticket properties into constructor fields.
 * Those fields are default arguments, evaluated once, left to right, when the object is built, so
 * later changes to the ticket do not show up in them. Any of them can be overridden by passing an
 * explicit value.
 */
package com.talsatra.common.communication.ticketServerInterface.responses

import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTask

/**
 * Because this is a data class, equals, hashCode, toString and copy cover ticket plus every
 * m-prefixed field. copy(ticket = other) keeps the existing m-values instead of recomputing them
 * from other, since the ticket-based defaults only run at construction.
 */
data class TicketDto(
    val ticket : Ticket,
    val mTicketId: Int = ticket.ticketId,

    val mRoomId: String? = ticket.roomId,

    val mEventsRoomId: String? = ticket.eventsRoomId,

    val mIsPrivateChannels: Boolean = ticket.isPrivateChannels,

    val mParticipateList: List<Ticket.Participant>? = ticket.participateList,

    val mStatus: Ticket.Status? = ticket.status,

    val mCreator: Ticket.Creator? = ticket.creator,

    val mCreatedAt: Long = ticket.createdAt,

    val mAssignedAt: Long = ticket.assignedAt,

    val mClosedAt: Long = ticket.closedAt,

    val mLastMessageTime: Long = ticket.lastMessageTime,

    val mMessageCount: Int = ticket.messageCount,

    val mFields: List<Any>? = ticket.fields,

    val mPossibleParticipants: List<String>? = ticket.possibleParticipants,

    val mUnreadMessageCount: Long = ticket.unreadMessageCount,

    val mType: Ticket.Type? = ticket.type,

    val mDeviceUserTicket: Boolean = ticket.isDeviceUserTicket,

    val mTicketTasks: List<TicketTask>? = ticket.ticketTasks,

    val mProceduresCount: Int = ticket.proceduresCount,

    val mDuration: Long = ticket.duration,

    val mDeletedMessages: List<String>? = ticket.deletedMessages,

    val mDeletedMessagesServerUpdateTime: Long = ticket.deletedMessagesServerUpdateTime,

    val mDeletedMessagesLocalUpdateTime: Long = ticket.deletedMessagesLocalUpdateTime,

    val mTicketOfflineSyncRequired: Boolean = ticket.isTicketOfflineSyncRequired,

    val mLoadingStatus: Ticket.LoadingStatus? = ticket.loadingStatus,

    val mSeenMessageCount: Int = ticket.seenMessageCount,

    val mDiagramsCount: Int = ticket.diagramsCount,

    val mSeenDiagramsCount: Int = ticket.unSeenDiagramsCount,

    val mReadOnly: Boolean = ticket.isReadOnly
) : WorkboxListItem {
    // WorkboxListItem members are read from the wrapped ticket on every access
    override val canBeReopened: Boolean
        get() = ticket.canBeReopened

    override val description: String?
        get() = ticket.description

    override val title: String?
        get() = ticket.title

    override val isIncomingRequest: Boolean
        get() = ticket.isIncomingRequest
    override val isMemo: Boolean
        get() = ticket.isMemo

    override val isOutgoingRequest: Boolean
        get() = ticket.isOutgoingRequest

    // Taken from ticket.itemId, not from mTicketId, so it stays tied to the wrapped ticket even
    // when mTicketId was overridden.
    override val itemId: Int
        get() = ticket.itemId

    override val lastActiveAt: Long
        get() = ticket.lastActiveAt

    // Read live from the ticket and not tied to mUnreadMessageCount, so the two can differ if the
    // ticket changes after construction or mUnreadMessageCount was passed explicitly.
    override val unreadMessagesCount: Int
        get() = ticket.unreadMessagesCount

    override val creationTime: Long
        get() = ticket.creationTime
}
