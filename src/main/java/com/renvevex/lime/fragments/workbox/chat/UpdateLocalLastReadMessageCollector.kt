/*
 * Watches the states of a list of WorkManager jobs. Once the list is empty or its first job has
 * finished, it writes the message id as the current user's last-read id in the local workbox. It
 * then cancels the given scope, which stops the collection.
 */
package com.renvevex.lime.fragments.workbox.chat

import androidx.work.WorkInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

class UpdateLocalLastReadMessageCollector(
    private val viewModel: WorkboxChatViewModel,
    private val messageUi: WorkboxChatMessageUi,
    private val scope: CoroutineScope
) : FlowCollector<List<WorkInfo>> {
    override suspend fun emit(value: List<WorkInfo>) {
        // Only update once the pending work has finished
        val updateFinished: Boolean = value.isEmpty() ||
                value.first().state.isFinished
        if (updateFinished) {
            try {
                this.viewModel.workboxRepository.updateLastReadMessageId(
                    this.viewModel.workboxId,
                    viewModel.hlWorkboxClient.currentUserId,
                    messageUi.message.id
                )
            } catch (e: Exception) {
                Timber.e(e, "Failed to update local unread message count")
            } finally {
                // Runs even when the write throws, so the scope ends after a single attempt
                // instead of retrying on later emissions.
                scope.cancel("We don't need it anymore")
            }
        }
    }

}
