/*
 * Binds a chat row saying that a procedure ended or was canceled. The base user-message binding
 * runs first. The message must then be a ProcedureStateWorkboxChatMessage. procedureState picks
 * the caption, the icon and which completed or uncompleted label shows. The formatted message
 * text, the procedure name and the optional comment block follow. Views are set in both directions
 * inside each branch because a recycled holder keeps whatever its previous bind left.
 */
package com.renvevex.lime.fragments.workbox.chat.viewholder.procedure

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.talsatra.common.communication.knowledgeServerInterface.entity.ProcedureState
import com.renvevex.lime.R
import com.renvevex.lime.fragments.workbox.chat.WorkboxChatMessageUi
import com.renvevex.lime.fragments.workbox.chat.viewholder.UserMessageViewHolder
import com.renvevex.lime.hlsdk.misc.extensions.hide
import com.renvevex.lime.hlsdk.misc.extensions.show
import com.renvevex.lime.misc.field_bit.getMessageFormatted
import com.renvevex.lime.workboxmessages.data.entity.ProcedureStateWorkboxChatMessage

class ProcedureFinishMessageViewHolder(
    view: View,
) : UserMessageViewHolder(view) {
    private val messageView: TextView = view.findViewById<TextView>(R.id.message)

    private val procedureIcon: ImageView = view.findViewById<ImageView>(R.id.procedure_icon)
    private val procedureCaption: TextView = view.findViewById<TextView>(R.id.procedure_caption)

    private val procedureName: TextView = view.findViewById<TextView>(R.id.procedure_name)

    private val commentsLayout: View = view.findViewById<View>(R.id.comments_layout)
    private val comment: TextView = view.findViewById<TextView>(R.id.comments_body)

    private val completedLabel: View = view.findViewById<View>(R.id.completed_label)
    private val uncompletedLabel: View = view.findViewById<View>(R.id.uncompleted_label)

    override fun bind(messageUi: WorkboxChatMessageUi) {
        super.bind(messageUi)

        val message = messageUi.message

        require(message is ProcedureStateWorkboxChatMessage)

        // Only CANCELED and ENDED touch the caption, icon and labels; any other state leaves them
        // as an earlier bind of this holder set them.
        when (message.procedureState) {
            ProcedureState.CANCELED -> {
                procedureCaption.text =
                    itemView.context.getString(R.string.procedure_canceled_event)
                procedureIcon.setImageResource(R.drawable.ic_task_skipped)
                // The labels are toggled as a pair, so exactly one of them is visible for a
                // canceled or ended procedure.
                uncompletedLabel.show()
                completedLabel.hide()
            }

            ProcedureState.ENDED -> {
                procedureCaption.text = itemView.context.getString(R.string.procedure_done_event)
                procedureIcon.setImageResource(R.drawable.ic_task_completed)
                uncompletedLabel.hide()
                completedLabel.show()
            }

            else -> {}
        }

        messageView.text = message.getMessageFormatted(itemView.context)

        procedureName.text = message.procedureName

        // Null and empty comments both hide the block. The text is assigned only when the block is
        // shown, so a hidden block may still hold an older comment.
        if (message.comment.isNullOrEmpty()) {
            commentsLayout.hide()
        } else {
            commentsLayout.show()
            comment.text = message.comment
        }
    }
}
