package com.renvevex.lime.fragments.workbox.chat

import com.renvevex.lime.workboxmessages.data.entity.BaseWorkboxChatMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A cold flow: each collect starts a new collection of the source query.
 */
internal class MappedMessagesFlow(
        private val flow: Flow<List<BaseWorkboxChatMessage>>,
        private val viewModel: WorkboxChatViewModel,
        private val editMessageId: Int?
) : Flow<List<WorkboxChatMessageUi>?> {
    override suspend fun collect(flow: FlowCollector<List<WorkboxChatMessageUi>?>) {
        // this.flow is the source query; the parameter named flow is the downstream collector.
        this.flow.collect(MappedMessagesCollector(flow, viewModel, editMessageId));
    }
}
