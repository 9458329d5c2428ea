/*
 * Defines a message with a sender, timestamp and body, ordered by timestamp alone.
 */
package com.renvevex.libballyhooj.message

interface BaseMessage : Comparable<BaseMessage> {
    val sender: String
    val timestamp: Double
    val body: String

    /**
     * Returns 0 for equal timestamps whatever the sender or body, and also when either timestamp
     * is NaN, since both comparisons are false then.
     */
    override fun compareTo(
        other: BaseMessage
    ) =
        when {
            timestamp < other.timestamp -> -1
            timestamp > other.timestamp -> 1

            else -> 0
        }
}
