/*
 * Turns an edit-message id into a stream of mapped chat messages that restarts whenever the view
 * model's last-read message id changes.
 */
package com.renvevex.lime.fragments.workbox.chat

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.transformLatest

class ChatMessagesFlatMapAction(private val viewModel: WorkboxChatViewModel) {

    suspend operator fun invoke(collector: FlowCollector<List<WorkboxChatMessageUi>?>, value: Int?) {
        // transformLatest cancels the running inner message query each time a new last-read id
        // arrives.
        collector.emitAll(viewModel.lastReadMessageId
                .transformLatest { lastReadId -> EditMessageFlatMapAction(viewModel, value)(this, lastReadId) }
        )
    }
}
