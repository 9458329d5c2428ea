/*
 * Immutable chat participant; ChatMessage uses its id as the sender.
 */
package com.renvevex.libballyhooj.gss.models

data class ChatSender(
    val avatarColor: String,
    val avatarUrl: String,
    val name: String,
    val id: String,
    val userInitials: String)
