/*
 * Binds a plain text chat message, with Markwon rendering the text as markdown. When showDate is
 * set, it fills and shows the date, sender name and avatar. Otherwise it hides them, and the
 * avatar keeps its space. Long click goes to the message's callback.
 */
package com.renvevex.lime.hlsdk.message

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.misc.PictureManager

import io.noties.markwon.Markwon

class ChatMarkdownViewHolder(view: View, private val markwon: Markwon) :
    AbsChatViewHolder(view) {
    override fun bind(chatMessageUi: ChatMessageItem, showDate: Boolean) {
        // Throws for any item that is not a ChatMessageUi, and smart-casts it after.
        require(chatMessageUi is ChatMessageUi)
        super.bind(chatMessageUi, showDate)

        val textView = view.findViewById<TextView>(R.id.chat_text)
        val dateText: TextView = view.findViewById(R.id.date_text)

        if (showDate) {
            dateText.text = chatMessageUi.timestamp.formatLong()
            dateText.visibility = View.VISIBLE
            val name = view.findViewById<TextView>(R.id.user)

            PictureManager.getInstance()
                .loadAvatarIntoInCallView(view.context, view.findViewById<FrameLayout>(R.id.avatar), chatMessageUi.participant)
            view.findViewById<FrameLayout>(R.id.avatar).visibility = View.VISIBLE
            name.visibility = View.VISIBLE
            val participantName = chatMessageUi.participant?.name ?: ""
            name.text = participantName
        } else {
            dateText.visibility = View.GONE
            view.findViewById<View>(R.id.user).visibility =
                View.GONE
            // INVISIBLE rather than GONE, so the text keeps the same offset as rows that show an
            // avatar.
            view.findViewById<FrameLayout>(R.id.avatar).visibility = View.INVISIBLE
        }

        textView.setOnLongClickListener {
            chatMessageUi.onItemLongClick(it, chatMessageUi)
            true
        }
        // Rendered on every bind, so text from a recycled row is replaced.
        markwon.setMarkdown(textView, chatMessageUi.chatMessage)
    }
}
