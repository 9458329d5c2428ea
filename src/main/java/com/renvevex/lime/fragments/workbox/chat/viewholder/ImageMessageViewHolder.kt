/*
 * Shows an image message by giving the media base class an image address, preferring the local URI
 * over the remote URL.
 */
package com.renvevex.lime.fragments.workbox.chat.viewholder

import android.view.View
import com.renvevex.lime.R
import com.renvevex.lime.workboxmessages.data.entity.BaseWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.MediaWorkboxChatMessage

class ImageMessageViewHolder(view: View) : MediaMessageViewHolder(view) {
    override fun getImageUrl(message: BaseWorkboxChatMessage): String {
        // The cast throws if the bound message is not a MediaWorkboxChatMessage, and a null or
        // empty localUri falls back to url.
        return (message as MediaWorkboxChatMessage).let { mediaMessage ->
            if(mediaMessage.localUri.isNullOrEmpty()) {
                mediaMessage.url
            } else {
                mediaMessage.localUri
            }
        }
    }

    override fun getEmptyPlaceholderId(): Int {
        return R.drawable.photo_placeholder
    }
}
