/*
 * Shows a plain text message's content after the shared user-message binding and sets the text
 * view's enabled state.
 */
package com.renvevex.lime.fragments.workbox.chat.viewholder

import android.view.View
import android.widget.TextView
import com.renvevex.lime.R
import com.renvevex.lime.fragments.workbox.chat.WorkboxChatMessageUi
import com.renvevex.lime.workboxmessages.data.entity.BaseWorkboxChatMessage

class TextMessageViewHolder(view: View) : UserMessageViewHolder(view) {

    private val messageContent: TextView = view.findViewById(R.id.message_content)

    override fun bind(messageUi: WorkboxChatMessageUi) {
        super.bind(messageUi)
        messageContent.text = messageUi.message.content

        setTextColor(messageUi)
    }

    private fun setTextColor(messageUi: WorkboxChatMessageUi) {
        // Editing disables the text whatever the status. Otherwise SentSuccessfully enables it,
        // Unsent and Failed disable it, and any other status leaves the previous state.
        if(messageUi.isEditing) {
            messageContent.isEnabled = false
        } else {
            when(messageUi.message.status) {
                BaseWorkboxChatMessage.Status.Unsent -> {
                    messageContent.isEnabled = false
                }

                BaseWorkboxChatMessage.Status.SentSuccessfully -> {
                    messageContent.isEnabled = true
                }

                BaseWorkboxChatMessage.Status.Failed -> {
                    messageContent.isEnabled = false
                }

                else -> {}
            }
        }
    }
}
