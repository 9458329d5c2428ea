/*
 * Chat message whose BaseMessage sender is the id of its chatSender.
 */
package com.renvevex.libballyhooj.gss.models

import com.renvevex.libballyhooj.message.BaseMessage

data class ChatMessage(
    var chatSender: ChatSender,
    override val body: String,
    override val timestamp: Double
) : BaseMessage {
    override val sender: String
        get() = chatSender.id

    // Equality is based on body, sender id and timestamp only
    override fun equals(other: Any?): Boolean {
        // A sender's name or avatar is ignored, but chatSender is var, so swapping in a sender
        // with another id changes both equality and hash.
        if (other is ChatMessage) {
            return other.body == body && other.sender == sender && other.timestamp == timestamp
        }
        return false
    }

    override fun hashCode(): Int {
        // Hashes the same three values that equals compares, so equal messages always get equal
        // hash codes.
        var result = 7
        result = 31 * result + body.hashCode()
        result = 31 * result + sender.hashCode()
        result = 31 * result + timestamp.hashCode()
        return result
    }
}
