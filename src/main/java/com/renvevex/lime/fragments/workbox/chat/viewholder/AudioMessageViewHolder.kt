package com.renvevex.lime.fragments.workbox.chat.viewholder

import android.view.View
import com.renvevex.lime.R
import com.renvevex.lime.workboxmessages.data.entity.BaseWorkboxChatMessage

class AudioMessageViewHolder(view: View) : MediaMessageViewHolder(view) {
    override fun getImageUrl(message: BaseWorkboxChatMessage): String {
        // Audio messages have no preview image, so the placeholder is shown
        return ""
    }

    /**
     * Used by the placeholder view, since getImageUrl always returns an empty string for audio.
     */
    override fun getEmptyPlaceholderId(): Int {
        return R.drawable.ic_audio_invert
    }
}
