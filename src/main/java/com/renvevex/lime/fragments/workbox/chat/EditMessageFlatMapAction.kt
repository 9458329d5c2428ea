/*
 * Records the first usable last-read message id on the view model, then streams the workbox's
 * messages, mapped into UI items that know the edit target.
 */
package com.renvevex.lime.fragments.workbox.chat

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal class EditMessageFlatMapAction(private val viewModel: WorkboxChatViewModel, private val editMessageId: Int?) {

    suspend operator fun invoke(collector: FlowCollector<List<WorkboxChatMessageUi>?>, value: Int?) {
        // Keep the first valid last-read id; replace it only while unset or negative
        viewModel.initialLastReadMessage?.takeIf { it >= 0 } ?: run { viewModel.initialLastReadMessage = value }

        // For example, a stored 7 stays when 9 arrives, while a stored -1 or null becomes 9; the
        // mapper later reads this stored id for every list.
        collector.emitAll(
                MappedMessagesFlow(
                        viewModel.workboxMessagesRepository.queryWorkboxMessages(viewModel.workboxId),
                        viewModel,
                        editMessageId
                )
        )
    }
}
