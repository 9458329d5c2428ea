/*
 * Binds a chat row for a video message tied to a procedure action. After the base binding it shows
 * the action name, the step caption and a preview image. It throws IllegalArgumentException unless
 * the message is a VideoWorkboxChatMessage with procedureInfo set.
 */
package com.renvevex.lime.fragments.workbox.chat.viewholder.procedure

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.talsatra.common.utils.ImageManager
import com.renvevex.lime.R
import com.renvevex.lime.fragments.workbox.chat.WorkboxChatMessageUi
import com.renvevex.lime.fragments.workbox.chat.viewholder.UserMessageViewHolder
import com.renvevex.lime.workboxmessages.data.entity.VideoWorkboxChatMessage

class ProcedureActionVideoMessageViewHolder(
    view: View,
) : UserMessageViewHolder(view) {
    private val stepActionNumber: TextView = view.findViewById<TextView>(R.id.step_action_number)
    private val imageView: ImageView = view.findViewById<ImageView>(R.id.content_image)
    private val actionName: TextView = view.findViewById<TextView>(R.id.action_name)

    override fun bind(messageUi: WorkboxChatMessageUi) {
        super.bind(messageUi)

        val message = messageUi.message

        // require both checks the type and smart-casts message, so the procedure and placeholder
        // fields below can be read.
        require(message is VideoWorkboxChatMessage)

        val procedureInfo = requireNotNull(message.procedureInfo)
        actionName.text = procedureInfo.name
        stepActionNumber.text = procedureInfo.stepCaption

        // Uses placeholderUrl unless it is null or empty, in which case localPlaceholderUri is
        // passed instead.
        ImageManager.displayImage(
            if (message.placeholderUrl.isNullOrEmpty()) message.localPlaceholderUri else message.placeholderUrl,
            imageView, R.drawable.photo_placeholder
        )
    }
}
