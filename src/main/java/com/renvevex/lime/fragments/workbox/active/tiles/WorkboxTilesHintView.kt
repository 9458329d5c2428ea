/*
 * A FrameLayout that can be built from XML through its AttributeSet constructor. It shows call and
 * chat tiles plus an underlined hint that opens an explanatory dialog, and tile taps go to a
 * listener assigned after construction.
 */
package com.renvevex.lime.fragments.workbox.active.tiles

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.renvevex.lime.R

class WorkboxTilesHintView(context: Context, attrs: AttributeSet?): FrameLayout(context, attrs) {

    interface WorkboxTilesHintListener {
        fun onChatSelected()
        fun onCallSelected()
    }

    /**
     * While this is null, the safe calls below ignore any tile taps.
     */
    var listener: WorkboxTilesHintListener? = null

    init {
        inflate(context, R.layout.view_workbox_tiles_hint, this)

        findViewById<View>(R.id.start_video).setOnClickListener { listener?.onCallSelected() }
        findViewById<View>(R.id.start_chat).setOnClickListener { listener?.onChatSelected() }

        val hint = findViewById<TextView>(R.id.hint)
        // OR-ing keeps the existing paint flags and adds the underline.
        hint.paintFlags = hint.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        hint.setOnClickListener {
            // The close button has a null listener, so pressing it only dismisses the dialog.
            MaterialAlertDialogBuilder(context)
                .setTitle(R.string.what_help_threads)
                .setMessage(R.string.help_threads_hint_text)
                .setNegativeButton(R.string.close, null)
                .show()
        }
    }

}
