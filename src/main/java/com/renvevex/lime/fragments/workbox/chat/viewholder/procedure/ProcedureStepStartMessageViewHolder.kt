/*
 * Binds a chat row saying that a procedure step started, built from a TextWorkboxChatMessage's
 * procedureInfo. The formatted text holds the step caption, the info's name in bold, and the sent
 * time.
 */
package com.renvevex.lime.fragments.workbox.chat.viewholder.procedure

import android.view.View
import android.widget.TextView
import com.talsatra.common.utils.TextUtils
import com.renvevex.lime.R
import com.renvevex.lime.fragments.workbox.chat.WorkboxChatMessageUi
import com.renvevex.lime.fragments.workbox.chat.viewholder.UserMessageViewHolder
import com.renvevex.lime.workboxmessages.data.entity.TextWorkboxChatMessage

class ProcedureStepStartMessageViewHolder(
    view: View,
) : UserMessageViewHolder(view) {
    private val messageView: TextView = view.findViewById<TextView>(R.id.message)

    override fun bind(messageUi: WorkboxChatMessageUi) {
        super.bind(messageUi)

        val message = messageUi.message

        require(message is TextWorkboxChatMessage)

        // TODO: possible crash
        val procedureInfo = requireNotNull(message.procedureInfo)
        val messageText =
            messageView.context.getString(R.string.procedure_step_started_system_message)
        // Finds the first "%s" from index 2 and moves it by the caption length minus 2 to get
        // where the name starts after formatting. For example, a match at 8 with caption "1" gives
        // 7. This is valid only when the caption placeholder begins before index 2.
        val indexOfProcedureName =
            messageText.indexOf("%s", startIndex = 2) + procedureInfo.stepCaption.length - 2

        // Bolds exactly the name's length from that start, so the start and the length must refer
        // to the same formatted string.
        messageView.text = TextUtils.spanBoldText(
            indexOfProcedureName,
            procedureInfo.name.length,
            String.format(
                messageText,
                procedureInfo.stepCaption,
                procedureInfo.name,
                formatShortMessageDate(message.sentTime)
            ),
        )
    }
}
