package com.renvevex.lime.fragments.workbox.chat.model

import com.renvevex.lime.workboxmessages.data.entity.BaseWorkboxChatMessage
import java.util.Date

/**
 * The line that marks where the messages the user has not read yet begin. It is never stored or
 * sent.
 */
class UnreadMessagesLine(workboxId: Int, sentTime: Date) : BaseWorkboxChatMessage(
    0, workboxId, null, "", Type.System, Status.SentSuccessfully, sentTime, sentTime, false, false,
    0, "unread-messages-line"
) {
    override val content: String = ""

    override val metadata: String = ""
}
