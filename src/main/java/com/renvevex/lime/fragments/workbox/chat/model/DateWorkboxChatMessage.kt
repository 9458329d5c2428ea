package com.renvevex.lime.fragments.workbox.chat.model

import com.renvevex.lime.workboxmessages.data.entity.BaseWorkboxChatMessage
import java.text.DateFormat
import java.util.Date

/**
 * A day separator in the chat list, placed before the first message of each day. It is never
 * stored or sent; its content is the day, written out for the reader.
 */
class DateWorkboxChatMessage(workboxId: Int, day: Date) : BaseWorkboxChatMessage(
    0, workboxId, null, "", Type.System, Status.SentSuccessfully, day, day, false, false, 0,
    "date-${DateFormat.getDateInstance(DateFormat.SHORT).format(day)}"
) {
    override val content: String = DateFormat.getDateInstance(DateFormat.LONG).format(day)

    override val metadata: String = ""
}
