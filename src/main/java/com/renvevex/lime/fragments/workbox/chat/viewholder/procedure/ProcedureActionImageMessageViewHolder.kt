/*
 * Binds a procedure step held in an ImageWorkboxChatMessage: step caption and action name from its
 * procedureInfo, then the picture loaded into content_image by ImageManager, after super.bind has
 * set the shared row fields.
 */
package com.renvevex.lime.fragments.workbox.chat.viewholder.procedure

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.talsatra.common.utils.ImageManager
import com.renvevex.lime.R
import com.renvevex.lime.fragments.workbox.chat.WorkboxChatMessageUi
import com.renvevex.lime.fragments.workbox.chat.viewholder.UserMessageViewHolder
import com.renvevex.lime.workboxmessages.data.entity.ImageWorkboxChatMessage

class ProcedureActionImageMessageViewHolder(view: View) : UserMessageViewHolder(view) {

    private val stepActionNumber: TextView = view.findViewById(R.id.step_action_number)
    private val imageView: ImageView = view.findViewById(R.id.content_image)
    private val actionName: TextView = view.findViewById(R.id.action_name)

    public override fun bind(messageUi: WorkboxChatMessageUi) {
        super.bind(messageUi)

        val message = messageUi.message
        // Both checks throw IllegalArgumentException, on a wrong message type or on a missing
        // procedureInfo.
        require(message is ImageWorkboxChatMessage)
        val uiInfo = message.procedureInfo
        requireNotNull(uiInfo)

        actionName.text = uiInfo.name
        stepActionNumber.text = uiInfo.stepCaption

        // An empty url falls back to localUri; a non-empty url is used even when localUri is set.
        // R.drawable.photo_placeholder is passed as the placeholder resource.
        val displayUrl = message.url.ifEmpty { message.localUri }
        ImageManager.displayImage(displayUrl, imageView, R.drawable.photo_placeholder)
    }
}
