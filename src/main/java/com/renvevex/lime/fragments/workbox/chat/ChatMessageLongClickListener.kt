/*
 * Adapts a message long press into a function value that passes the message to the view model's
 * long-click handler.
 */
package com.renvevex.lime.fragments.workbox.chat

import com.renvevex.lime.workboxmessages.data.entity.BaseWorkboxChatMessage

internal class ChatMessageLongClickListener(
    private val viewModel: WorkboxChatViewModel
) : (BaseWorkboxChatMessage) -> Unit {
    override fun invoke(message: BaseWorkboxChatMessage) {
        viewModel.onMessageLongClick(message)
    }
}
