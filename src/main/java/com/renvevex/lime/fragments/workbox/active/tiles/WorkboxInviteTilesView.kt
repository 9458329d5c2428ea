/*
 * Inflates the invite tiles layout into a FrameLayout. Taps on its video, chat and quick-knowledge
 * tiles go to the listener given at construction.
 */
package com.renvevex.lime.fragments.workbox.active.tiles

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.renvevex.lime.R

class WorkboxInviteTilesView(context: Context, private val listener: OptionListener): FrameLayout(context) {

    interface OptionListener {
        fun onChatSelected()
        fun onCallSelected()
        fun onKnowledgeSelected()
    }

    init {
        inflate(context, R.layout.view_workbox_invite_tiles, this)

        // The start_video tile maps to onCallSelected, not to a callback named for video.
        findViewById<View>(R.id.start_video).setOnClickListener { listener.onCallSelected() }
        findViewById<View>(R.id.start_chat).setOnClickListener { listener.onChatSelected() }
        findViewById<View>(R.id.send_quick_knowledge).setOnClickListener { listener.onKnowledgeSelected() }
    }

}
