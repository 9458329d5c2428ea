package com.renvevex.lime.fragments

import com.renvevex.libballyhooj.client.models.GaldrSession

/**
 * The recent session chats, possibly empty, as the chat manager last reported them.
 */
data class RecentSessionChats(val data: List<GaldrSession>) : RecentSessionChatsState
