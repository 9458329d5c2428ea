/*
 * Binds a chat row for a forwarded procedure. After the base user-message binding it requires a
 * ProcedureStateWorkboxChatMessage, throwing IllegalArgumentException otherwise, and shows only
 * its procedure name.
 */
package com.renvevex.lime.fragments.workbox.chat.viewholder.procedure

import android.view.View
import android.widget.TextView
import com.renvevex.lime.R
import com.renvevex.lime.fragments.workbox.chat.WorkboxChatMessageUi
import com.renvevex.lime.fragments.workbox.chat.viewholder.UserMessageViewHolder
import com.renvevex.lime.workboxmessages.data.entity.ProcedureStateWorkboxChatMessage

class ProcedureForwardMessageViewHolder(
    view: View,
) : UserMessageViewHolder(view) {
    private val procedureName: TextView = view.findViewById<TextView>(R.id.procedure_name)

    override fun bind(messageUi: WorkboxChatMessageUi) {
        super.bind(messageUi)

        val message = messageUi.message

        require(message is ProcedureStateWorkboxChatMessage)

        procedureName.text = message.procedureName
    }
}
