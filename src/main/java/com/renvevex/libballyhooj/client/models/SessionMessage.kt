/*
 * A session message that reports its ownerId as the BaseMessage sender. Equality and hashing use
 * only body, sender and timestamp.
 */
package com.renvevex.libballyhooj.client.models

import com.renvevex.libballyhooj.message.BaseMessage

data class SessionMessage(
    val id: String,
    val replyToId: String,
    val sessionId: String,
    override val timestamp: Double,
    val ownerId: String,
    val ownerName: String,
    var readFlag: Boolean,
    override val body: String
) : BaseMessage {
    override val sender: String
        get() = ownerId

    /**
     * id, replyToId, sessionId, ownerName and readFlag are ignored, so toggling the mutable
     * readFlag never changes equality or the hash.
     */
    override fun equals(other: Any?): Boolean {
        return other is SessionMessage &&
            other.body == body &&
            other.sender == sender &&
            other.timestamp == timestamp
    }

    override fun hashCode(): Int {
        var result = 7
        result = 31 * result + body.hashCode()
        result = 31 * result + sender.hashCode()
        result = 31 * result + timestamp.hashCode()
        return result
    }
}
