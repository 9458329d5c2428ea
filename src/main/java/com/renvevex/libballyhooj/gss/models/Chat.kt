/*
 * Immutable chat: id, purpose, public flag, member ids and messages.
 */
package com.renvevex.libballyhooj.gss.models

data class Chat(
    val id: String,
    val purpose: String,
    val isPublic: Boolean,
    val userIds: List<String>,
    val messages: List<ChatMessage>)
