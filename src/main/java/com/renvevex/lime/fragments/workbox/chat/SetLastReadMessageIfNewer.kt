/*
 * Moves the workbox's read marker to a message only when its id is newer than both the read
 * position at screen open and the stored marker, then refreshes local counters.
 */
package com.renvevex.lime.fragments.workbox.chat

import com.renvevex.lime.misc.ext.lastReadMessageForCurrentUser
import timber.log.Timber

internal suspend fun WorkboxChatViewModel.setLastReadMessageIfNewer(messageUi: WorkboxChatMessageUi) {


    if (messageUi.message.id < 0) {
        return;
    }

    if (initialLastReadMessage != null && initialLastReadMessage!! > 0 && messageUi.message.id <= initialLastReadMessage!!) {

        return;
    }
    // A missing workbox or marker counts as 0, so any positive id passes this check.
    val last = workboxRepository.getLocalWorkboxById(workboxId)?.lastReadMessageForCurrentUser ?: 0
    if (messageUi.message.id <= last) {
        return;
    }

    workboxMessagesRepository.setLastReadMessage(workboxId, messageUi.message.id)

    Timber.d("setLastReadMessage: ${messageUi.message}")
    updateLocalUnreadMessagesCount(messageUi)
    updateLocalLastReadMessage(messageUi)
}
