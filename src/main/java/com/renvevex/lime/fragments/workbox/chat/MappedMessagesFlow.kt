/*
 * Wraps a message query flow so that collecting it yields mapped UI lists instead of stored
 * messages.
 */
package com.renvevex.lime.fragments.workbox.chat

import com.renvevex.lime.workboxmessages.data.entity.BaseWorkboxChatMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MappedMessagesFlow(
        private val flow: Flow<List<BaseWorkboxChatMessage>>,
        private val viewModel: WorkboxChatViewModel,
        private val editMessageId: Int?
) : Flow<List<WorkboxChatMessageUi>?> {
    /**
     * Each collect starts the source flow again with a new mapping collector.
     */
    override suspend fun collect(collector: FlowCollector<List<WorkboxChatMessageUi>?>) {
        // this.flow is the source query; collector is the downstream one.
        this.flow.collect(MappedMessagesCollector(collector, viewModel, editMessageId));
    }
}
