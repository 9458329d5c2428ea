/*
 * Adapts a message tap into a function value that passes the message to the view model's click
 * handler.
 */
package com.renvevex.lime.fragments.workbox.chat

import com.renvevex.lime.workboxmessages.data.entity.BaseWorkboxChatMessage

internal class ChatMessageClickListener(
    private val viewModel: WorkboxChatViewModel
) : (BaseWorkboxChatMessage) -> Unit {
    override fun invoke(message: BaseWorkboxChatMessage) {
        viewModel.onMessageClicked(message)
    }
}
