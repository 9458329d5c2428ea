/*
 * Binds a plain procedure-state chat row. The base user-message binding runs first. The message
 * must then be a ProcedureStateWorkboxChatMessage, and its text comes from getMessageFormatted
 * using the item's context.
 */
package com.renvevex.lime.fragments.workbox.chat.viewholder.procedure

import android.view.View
import android.widget.TextView
import com.renvevex.lime.R
import com.renvevex.lime.fragments.workbox.chat.WorkboxChatMessageUi
import com.renvevex.lime.fragments.workbox.chat.viewholder.UserMessageViewHolder
import com.renvevex.lime.misc.field_bit.getMessageFormatted
import com.renvevex.lime.workboxmessages.data.entity.ProcedureStateWorkboxChatMessage

class ProcedureStateMessageViewHolder(
    view: View,
) : UserMessageViewHolder(view) {
    private val messageView: TextView = view.findViewById<TextView>(R.id.message)

    override fun bind(messageUi: WorkboxChatMessageUi) {
        super.bind(messageUi)

        val message = messageUi.message

        // Throws IllegalArgumentException for any other message type and smart-casts message for
        // the line below.
        require(message is ProcedureStateWorkboxChatMessage)

        messageView.text = message.getMessageFormatted(itemView.context)
    }
}
