/*
 * Shows a QR chat message as title and content text after the shared user-message binding. It then
 * sets both views' enabled state from editing mode and send status.
 */
package com.renvevex.lime.fragments.workbox.chat.viewholder

import android.view.View
import android.widget.TextView
import com.renvevex.lime.R
import com.renvevex.lime.fragments.workbox.chat.WorkboxChatMessageUi
import com.renvevex.lime.workboxmessages.data.entity.BaseWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.QRWorkboxChatMessage

class QRMessageViewHolder(view: View) : UserMessageViewHolder(view) {

    private val messageContent: TextView = view.findViewById(R.id.message_content)

    private val messageTitle: TextView = view.findViewById(R.id.message_title)

    override fun bind(messageUi: WorkboxChatMessageUi) {
        super.bind(messageUi)

        // Runs after super.bind and throws IllegalArgumentException for any other message type; it
        // also smart-casts message so that content and title can be read.
        require(messageUi.message is QRWorkboxChatMessage)
        messageContent.text = messageUi.message.content
        messageTitle.text = messageUi.message.title
        // A null or empty title hides the title view.
        messageTitle.visibility = if(messageUi.message.title.isNullOrEmpty()) View.GONE else View.VISIBLE

        setTextColor(messageUi)
    }

    private fun setTextColor(messageUi: WorkboxChatMessageUi) {
        // While editing, only the content is disabled, so the title keeps whatever state it had
        // from its last bind. Statuses other than the three below leave both views unchanged.
        if(messageUi.isEditing) {
            messageContent.isEnabled = false
        } else {
            when(messageUi.message.status) {
                BaseWorkboxChatMessage.Status.Unsent -> {
                    messageContent.isEnabled = false
                    messageTitle.isEnabled = false
                }

                BaseWorkboxChatMessage.Status.SentSuccessfully -> {
                    messageContent.isEnabled = true
                    messageTitle.isEnabled = true
                }

                BaseWorkboxChatMessage.Status.Failed -> {
                    messageContent.isEnabled = false
                    messageTitle.isEnabled = false
                }

                else -> {}
            }
        }
    }
}
