package com.talsatra.common.communication.ticketServerInterface.responses

/**
 * The workbox list shows each entry through this contract.
 */
interface WorkboxListItem {
    fun getCreationTime(): Long
    fun getDescription(): String?
    fun getTitle(): String?
    fun getItemId(): Int
    fun isMemo(): Boolean
    fun getCanBeReopened(): Boolean
    fun isIncomingRequest(): Boolean
    fun isOutgoingRequest(): Boolean
    fun getUnreadMessagesCount(): Int
    fun getLastActiveAt(): Long
}
