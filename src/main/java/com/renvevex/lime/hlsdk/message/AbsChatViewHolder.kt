/*
 * Base row holder that applies common binding to ChatMessageUi items. It shows the upload progress
 * bar for pending messages, writes the short timestamp and toggles its visibility from the item's
 * flag. It also routes taps on the message container to the item's onRowSelected callback. The
 * companion ids are the view types the adapter returns and switches on, so each must stay
 * distinct.
 */
package com.renvevex.lime.hlsdk.message

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.renvevex.lime.hlsdk.R

abstract class AbsChatViewHolder(val view: View): RecyclerView.ViewHolder(view) {
    open fun bind(
        chatMessageUi: ChatMessageItem,
        showDate: Boolean
    ) {
        // File search and AI summary items return here, so none of the views below are looked up
        // for them.
        if (chatMessageUi !is ChatMessageUi) return

        val messageContainer = view.findViewById<ConstraintLayout>(R.id.message_container)
        val timeStampView = view.findViewById<TextView>(R.id.message_timestamp)

        // Nullable type with safe calls, so layouts without this view are skipped; the timestamp
        // and container lookups have no such guard.
        val progressBar = view.findViewById<ProgressBar?>(R.id.uploading_progress)

        if (chatMessageUi.isPendingMessage())
            progressBar?.visibility = View.VISIBLE
        else progressBar?.visibility = View.GONE

        timeStampView.text = chatMessageUi.timestamp.formatShort()

        if (chatMessageUi.isShowingTimeStamp)
            timeStampView.visibility = View.VISIBLE
        else timeStampView.visibility = View.GONE

        // Re-set on every bind, so a recycled row invokes the callback of the item it currently
        // shows.
        messageContainer.setOnClickListener {
            chatMessageUi.onRowSelected.invoke(chatMessageUi)
        }
    }

    companion object {
        const val ID_MARKDOWN_INCOMING = 0
        const val ID_MARKDOWN_OUTGOING = 1
        const val ID_IMAGE_INCOMING = 2
        const val ID_IMAGE_OUTGOING = 3
        const val ID_FILE_SEARCH_RESULT = 4
        const val ID_AI_SUMMARY = 5
    }
}
