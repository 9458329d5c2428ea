/*
 * Read-only view of one workbox list entry: its identity, text, timestamps, unread count and flags
 * for memo, reopenability and request direction.
 */
package com.talsatra.common.communication.ticketServerInterface.responses

interface WorkboxListItem {
    val creationTime: Long
    val description: String?
    val title: String?
    val itemId: Int
    val isMemo: Boolean
    val canBeReopened: Boolean
    val isIncomingRequest: Boolean
    val isOutgoingRequest: Boolean
    val unreadMessagesCount: Int
    val lastActiveAt: Long
}
