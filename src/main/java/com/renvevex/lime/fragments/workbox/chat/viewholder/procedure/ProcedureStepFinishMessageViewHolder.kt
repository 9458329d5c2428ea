/*
 * Binds a chat row for a finished procedure step, which must be a TextWorkboxChatMessage with
 * non-null procedureInfo. The info's subtype string is mapped to a step event. The completed and
 * skipped events each set the message text, icon and label pair, and the skipped text bolds the
 * user name. The step title, step name and optional comment are then filled in for every event.
 */
package com.renvevex.lime.fragments.workbox.chat.viewholder.procedure

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTaskStep
import com.talsatra.common.utils.KnowledgeUtil
import com.talsatra.common.utils.TextUtils
import com.renvevex.lime.R
import com.renvevex.lime.fragments.workbox.chat.WorkboxChatMessageUi
import com.renvevex.lime.fragments.workbox.chat.viewholder.UserMessageViewHolder
import com.renvevex.lime.hlsdk.misc.extensions.hide
import com.renvevex.lime.hlsdk.misc.extensions.show
import com.renvevex.lime.workboxmessages.data.entity.TextWorkboxChatMessage

class ProcedureStepFinishMessageViewHolder(
    view: View,
) : UserMessageViewHolder(view) {
    private val messageView: TextView = view.findViewById<TextView>(R.id.message)

    private val stepIcon: ImageView = view.findViewById<ImageView>(R.id.step_icon)

    private val stepCaption: TextView = view.findViewById<TextView>(R.id.step_caption)
    private val stepName: TextView = view.findViewById<TextView>(R.id.step_name)

    private val commentsLayout: View = view.findViewById<View>(R.id.comments_layout)
    private val comment: TextView = view.findViewById<TextView>(R.id.comments_body)

    private val completedLabel: View = view.findViewById<View>(R.id.completed_label)
    private val uncompletedLabel: View = view.findViewById<View>(R.id.uncompleted_label)

    override fun bind(messageUi: WorkboxChatMessageUi) {
        super.bind(messageUi)

        val message = messageUi.message

        require(message is TextWorkboxChatMessage)

        val procedureInfo = requireNotNull(message.procedureInfo)
        // Events other than STEP_COMPLETED and STEP_SKIPPED leave the message text, icon and
        // labels as an earlier bind set them.
        when (TicketTaskStep.getEventFromString(procedureInfo.subtype)) {
            TicketTaskStep.TicketTaskStepEvent.STEP_COMPLETED -> {
                messageView.text = messageView.context.getString(
                    R.string.procedure_step_completed_system_message,
                    procedureInfo.stepCaption,
                    formatShortMessageDate(message.sentTime),
                )
                stepIcon.setImageResource(R.drawable.ic_task_completed)
                uncompletedLabel.hide()
                completedLabel.show()
            }

            TicketTaskStep.TicketTaskStepEvent.STEP_SKIPPED -> {
                val messageText = messageView.context.getString(
                    R.string.procedure_step_skipped_system_message,
                )
                // Uses the sender object's name, and senderName only when sender is null.
                val userName = message.sender?.name ?: message.senderName
                // Finds the first "%s" at or after index 2, then shifts it by the caption's length
                // minus the two placeholder characters to get where the user name starts after
                // formatting. For example, a match at 12 with caption "2.1" gives 12 + 3 - 2 = 13.
                // This holds only when the caption's placeholder starts before index 2, so that
                // the match found is the user-name placeholder.
                val indexOfUserName = messageText.indexOf("%s", startIndex = 2) +
                        procedureInfo.stepCaption.length - 2

                // spanBoldText receives the computed start and the user name's length and bolds
                // that range of the formatted string.
                messageView.text = TextUtils.spanBoldText(
                    indexOfUserName,
                    userName.length,
                    String.format(
                        messageText,
                        procedureInfo.stepCaption,
                        userName,
                        formatShortMessageDate(message.sentTime),
                    ),
                )
                stepIcon.setImageResource(R.drawable.ic_task_skipped)
                uncompletedLabel.show()
                completedLabel.hide()
            }

            else -> {}
        }

        // The caption view shows a title that KnowledgeUtil.getStepTitle builds from the caption
        // text and the mandatory flag.
        stepCaption.text = KnowledgeUtil.getStepTitle(
            itemView.context,
            procedureInfo.stepCaption,
            procedureInfo.stepMandatory
        )

        stepName.text = procedureInfo.name

        // The comment here comes from procedureInfo, not from the message itself; null and empty
        // both hide the block.
        if (procedureInfo.comment.isNullOrEmpty()) {
            commentsLayout.hide()
        } else {
            commentsLayout.show()
            comment.text = procedureInfo.comment
        }
    }
}
