/*
 * Binds a procedure step answered with free text in a TextWorkboxChatMessage: step caption and
 * action name from its procedureInfo, and the message text shown as is, after super.bind has set
 * the shared row fields.
 */
package com.renvevex.lime.fragments.workbox.chat.viewholder.procedure

import android.view.View
import android.widget.TextView
import com.renvevex.lime.R
import com.renvevex.lime.fragments.workbox.chat.WorkboxChatMessageUi
import com.renvevex.lime.fragments.workbox.chat.viewholder.UserMessageViewHolder
import com.renvevex.lime.workboxmessages.data.entity.TextWorkboxChatMessage

class ProcedureActionTextMessageViewHolder(view: View) : UserMessageViewHolder(view) {

    private val stepActionNumber: TextView = view.findViewById(R.id.step_action_number)
    private val text: TextView = view.findViewById(R.id.content_text)
    private val actionName: TextView = view.findViewById(R.id.action_name)

    public override fun bind(messageUi: WorkboxChatMessageUi) {
        super.bind(messageUi)

        val message = messageUi.message
        // Throws IllegalArgumentException for any other message type or for a null procedureInfo.
        require(message is TextWorkboxChatMessage)
        val uiInfo = message.procedureInfo
        requireNotNull(uiInfo)

        actionName.text = uiInfo.name
        stepActionNumber.text = uiInfo.stepCaption
        // No fallback: an empty message leaves the text view blank, unlike the select holder.
        text.text = message.message
    }
}
