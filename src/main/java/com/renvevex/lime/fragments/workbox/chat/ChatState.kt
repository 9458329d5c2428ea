/*
 * Holds the chat's current procedure state message, or null when there is none.
 */
package com.renvevex.lime.fragments.workbox.chat

import com.renvevex.lime.workboxmessages.data.entity.ProcedureStateWorkboxChatMessage

data class ChatState(
    val procedureStateWorkboxChatMessage: ProcedureStateWorkboxChatMessage?,
)
