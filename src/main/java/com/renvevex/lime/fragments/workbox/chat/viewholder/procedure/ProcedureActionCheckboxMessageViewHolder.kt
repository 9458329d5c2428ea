/*
 * Binds a procedure step shown as a checkbox: step caption, action name and checked state all come
 * from the procedureInfo of a TextWorkboxChatMessage, after super.bind has set the shared row
 * fields.
 */
package com.renvevex.lime.fragments.workbox.chat.viewholder.procedure

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.renvevex.lime.R
import com.renvevex.lime.fragments.workbox.chat.WorkboxChatMessageUi
import com.renvevex.lime.fragments.workbox.chat.viewholder.UserMessageViewHolder
import com.renvevex.lime.workboxmessages.data.entity.TextWorkboxChatMessage

class ProcedureActionCheckboxMessageViewHolder(view: View) : UserMessageViewHolder(view) {

    private val stepActionNumber: TextView = view.findViewById(R.id.step_action_number)
    private val checkbox: CheckBox = view.findViewById(R.id.checkbox)
    private val actionName: TextView = view.findViewById(R.id.action_name)

    public override fun bind(messageUi: WorkboxChatMessageUi) {
        super.bind(messageUi)

        val message = messageUi.message
        // Throws IllegalArgumentException unless the adapter hands in a text message; the smart
        // cast then exposes procedureInfo, which must also be non-null or requireNotNull throws.
        require(message is TextWorkboxChatMessage)
        val uiInfo = message.procedureInfo
        requireNotNull(uiInfo)

        actionName.text = uiInfo.name
        stepActionNumber.text = uiInfo.stepCaption
        checkbox.isChecked = uiInfo.valueInfo.toBoolean()
    }
}
