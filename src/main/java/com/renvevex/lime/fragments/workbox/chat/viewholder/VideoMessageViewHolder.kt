/*
 * Video message row: after the placeholder holder binds, the action icon shows only when that bind
 * left messageContent visible, and the empty placeholder is a videocam drawable.
 */
package com.renvevex.lime.fragments.workbox.chat.viewholder

import android.view.View
import com.renvevex.lime.R
import com.renvevex.lime.fragments.workbox.chat.WorkboxChatMessageUi

class VideoMessageViewHolder(view: View) : PlaceholderMessageViewHolder(view) {

    override fun bind(messageUi: WorkboxChatMessageUi) {
        super.bind(messageUi)

        val hasContent = messageContent.visibility == View.VISIBLE
        messageActionIcon.visibility = if (hasContent) View.VISIBLE else View.GONE
    }

    override fun getEmptyPlaceholderId() = R.drawable.ic_baseline_videocam_24_color_normal
}
