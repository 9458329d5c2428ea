/*
 * Holds one chat session together with its last read message, its newest message and an unread
 * count. Equality and hashing cover all four fields, but the two messages compare by
 * SessionMessage's own equals, so chats whose messages differ only in id or readFlag still count
 * as equal.
 */
package com.renvevex.libballyhooj.client.models

data class SessionChat(
    val session: GaldrSession,
    val mostRecentReadMessage: SessionMessage,
    val latestMessage: SessionMessage,
    val unreadCount: Int
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SessionChat) return false

        if (session != other.session) return false
        if (mostRecentReadMessage != other.mostRecentReadMessage) return false
        if (latestMessage != other.latestMessage) return false
        if (unreadCount != other.unreadCount) return false

        return true
    }

    /**
     * Folds the four field hashes in the same order equals checks them, multiplying by 31 each
     * time, so equal chats give equal hashes.
     */
    override fun hashCode(): Int {
        var result = session.hashCode()
        result = 31 * result + mostRecentReadMessage.hashCode()
        result = 31 * result + latestMessage.hashCode()
        result = 31 * result + unreadCount.hashCode()
        return result
    }

    override fun toString(): String {
        return "SessionChat(session=$session, mostRecentReadMessage=$mostRecentReadMessage, latestMessage=$latestMessage, unreadCount=$unreadCount)"
    }
}
