package com.renvevex.lime.fragments.workbox.chat.model

import com.renvevex.lime.fragments.workbox.chat.WorkboxChatMessageUi
import com.renvevex.lime.workbox.WorkboxRepository
import com.renvevex.lime.workboxmessages.data.entity.BaseWorkboxChatMessage
import java.util.Calendar
import java.util.Date
import javax.inject.Inject

/**
 * Turns the stored messages of one workbox into chat rows: a date row before each new day, an
 * unread line before the first message after the last read one, and the sender's name and avatar
 * only where a run of messages from one sender starts.
 */
class WorkboxMessageMapper @Inject constructor(private val workboxRepository: WorkboxRepository) {

    private var workboxId: Int = -1

    fun setWorkboxId(workboxId: Int) {
        this.workboxId = workboxId
    }

    suspend fun map(
        messages: List<BaseWorkboxChatMessage>,
        onClickListener: (BaseWorkboxChatMessage) -> Unit,
        onLongClickListener: (BaseWorkboxChatMessage) -> Unit,
        editMessageId: Int?,
        lastReadMessageId: Int?,
    ): List<WorkboxChatMessageUi> {
        val workboxCreator = workboxRepository.getLocalWorkboxById(workboxId)?.createdBy?.name
        val rows = ArrayList<WorkboxChatMessageUi>(messages.size + 2)
        var previous: BaseWorkboxChatMessage? = null
        var unreadLineAdded = false
        for (message in messages) {
            val newDay = previous == null || !sameDay(previous.sentTime, message.sentTime)
            if (newDay) {
                rows.add(row(DateWorkboxChatMessage(workboxId, message.sentTime), false, workboxCreator, onClickListener, onLongClickListener))
            }
            // Only a read marker inside the list draws the line; messages sent before it are read.
            if (!unreadLineAdded && lastReadMessageId != null && lastReadMessageId > 0 && message.id > lastReadMessageId) {
                rows.add(row(UnreadMessagesLine(workboxId, message.sentTime), false, workboxCreator, onClickListener, onLongClickListener))
                unreadLineAdded = true
            }
            val startsRun = newDay || previous?.type == BaseWorkboxChatMessage.Type.System ||
                previous?.senderName != message.senderName || rows.last().message is UnreadMessagesLine
            rows.add(row(message, startsRun, workboxCreator, onClickListener, onLongClickListener, message.id == editMessageId))
            previous = message
        }
        return rows
    }

    private fun row(
        message: BaseWorkboxChatMessage,
        showAvatar: Boolean,
        workboxCreator: String?,
        onClickListener: (BaseWorkboxChatMessage) -> Unit,
        onLongClickListener: (BaseWorkboxChatMessage) -> Unit,
        isEditing: Boolean = false,
    ) = WorkboxChatMessageUi(
        message = message,
        senderName = message.sender?.name ?: message.senderName,
        showAvatar = showAvatar,
        showErrorFailed = message.status == BaseWorkboxChatMessage.Status.Failed,
        workboxCreator = workboxCreator,
        onClickListener = onClickListener,
        onLongClickListener = onLongClickListener,
        isEditing = isEditing,
    )

    private fun sameDay(first: Date, second: Date): Boolean {
        val a = Calendar.getInstance().apply { time = first }
        val b = Calendar.getInstance().apply { time = second }
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
    }
}
