/*
 * Maps each list of stored chat messages into UI items, binds new click and long-click listeners
 * to the view model, and sends the result downstream.
 */
package com.renvevex.lime.fragments.workbox.chat

import com.renvevex.lime.workboxmessages.data.entity.BaseWorkboxChatMessage
import kotlinx.coroutines.flow.FlowCollector

internal class MappedMessagesCollector(
        private val downstream: FlowCollector<List<WorkboxChatMessageUi>?>,
        private val viewModel: WorkboxChatViewModel,
        private val editMessageId: Int?
) : FlowCollector<List<BaseWorkboxChatMessage>> {
    override suspend fun emit(value: List<BaseWorkboxChatMessage>) {
        // The last-read id is read at each emission, so a later change to initialLastReadMessage
        // affects only later lists.
        viewModel.workboxMessageMapper.map(
                value,
                ChatMessageClickListener(viewModel),
                ChatMessageLongClickListener(viewModel),
                editMessageId,
                viewModel.initialLastReadMessage
        ).also { downstream.emit(it) }
    }
}
