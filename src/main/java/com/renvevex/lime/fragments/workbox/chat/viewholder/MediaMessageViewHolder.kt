/*
 * Binds chat rows that show media on top of the shared user-message binding. Subclasses supply an
 * image address and a fallback drawable. bind then fills the image, filename and description
 * views. When the address is empty, only the placeholder view is shown. Otherwise the content view
 * gets the fallback drawable first, and then the URL is handed to ImageManager.
 */
package com.renvevex.lime.fragments.workbox.chat.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.talsatra.common.utils.ImageManager
import com.renvevex.lime.R
import com.renvevex.lime.fragments.workbox.chat.WorkboxChatMessageUi
import com.renvevex.lime.workboxmessages.data.entity.BaseWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.MediaWorkboxChatMessage

abstract class MediaMessageViewHolder(view: View) : UserMessageViewHolder(view) {

    protected val messageContent: ImageView = view.findViewById(R.id.message_content)

    private val messagePlaceholder: ImageView = view.findViewById(R.id.message_placeholder)

    private val messageFilename: TextView = view.findViewById(R.id.message_filename)

    private val messageDescription: TextView = view.findViewById(R.id.message_description)

    protected val messageActionIcon: ImageView = view.findViewById(R.id.message_action_icon)

    override fun bind(messageUi: WorkboxChatMessageUi) {
        super.bind(messageUi)
        bindMedia(messageUi)

        // Hidden on every bind so that a recycled row starts without it; because it is protected,
        // a subclass can show it again after calling super.bind.
        messageActionIcon.visibility = View.GONE

        // Filename and description are set only for MediaWorkboxChatMessage, and a null or empty
        // description hides its view.
        if(messageUi.message is MediaWorkboxChatMessage) {
            messageFilename.text = messageUi.message.filename

            val description = messageUi.message.description
            if(!description.isNullOrEmpty()) {
                messageDescription.visibility = View.VISIBLE
                messageDescription.text = messageUi.message.description
            } else {
                messageDescription.visibility = View.GONE
            }
        }
    }

    private fun bindMedia(messageUi: WorkboxChatMessageUi) {
        val imageUrl = getImageUrl(messageUi.message)
        if(!imageUrl.isNullOrEmpty()) {
            messageContent.visibility = View.VISIBLE
            messagePlaceholder.visibility = View.GONE
            // Setting the fallback drawable first replaces any image left in the recycled view
            // before ImageManager is given the new URL.
            messageContent.setImageResource(getEmptyPlaceholderId())
            ImageManager.displayImage(imageUrl, messageContent)
        } else {
            messagePlaceholder.setImageResource(getEmptyPlaceholderId())
            messageContent.visibility = View.GONE
            messagePlaceholder.visibility = View.VISIBLE
        }
    }

    abstract fun getEmptyPlaceholderId(): Int

    /**
     * Returning an empty string makes bindMedia show the placeholder view instead of loading an
     * image.
     */
    abstract fun getImageUrl(message: BaseWorkboxChatMessage): String
}
