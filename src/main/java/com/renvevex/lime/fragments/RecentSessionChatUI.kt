package com.renvevex.lime.fragments

import com.renvevex.libballyhooj.client.models.SessionMessage
import com.renvevex.libballyhooj.client.models.User
import java.util.Date

/**
 * One row of the recent chats list. [date] is the time of [latestMessage].
 */
data class RecentSessionChatUI(
    val id: String,
    val token: String,
    val latestMessage: SessionMessage,
    val users: List<User>,
    val date: Date,
    val unreadMessageCount: Int
)
