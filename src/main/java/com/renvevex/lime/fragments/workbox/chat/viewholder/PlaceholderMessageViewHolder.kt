/*
 * Supplies a preview address for media shown as a placeholder image: the local placeholder URI
 * when set, otherwise the remote placeholder URL.
 */
package com.renvevex.lime.fragments.workbox.chat.viewholder

import android.view.View
import com.renvevex.lime.workboxmessages.data.entity.BaseWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.MediaWorkboxChatMessage

abstract class PlaceholderMessageViewHolder(view: View) : MediaMessageViewHolder(view) {
    override fun getImageUrl(message: BaseWorkboxChatMessage): String {
        return (message as MediaWorkboxChatMessage).let { mediaMessage ->
            if(mediaMessage.localPlaceholderUri.isNullOrEmpty()) {
                // orEmpty turns a missing URL into an empty string, which makes the base class
                // show the fixed drawable.
                mediaMessage.placeholderUrl.orEmpty()
            } else {
                mediaMessage.localPlaceholderUri
            }
        }
    }
}
