/*
 * Binds a chat message row. The body text is always set, while the date and sender name appear
 * only when showDate is true.
 */
package com.renvevex.lime.adapters

import android.view.View
import android.widget.TextView
import com.renvevex.libballyhooj.client.models.SessionMessage
import com.renvevex.lime.R

class SessionMessageMarkdownViewHolder (view: View) : SessionMessageViewHolder(view) {
    override fun bind(sessionMessage: SessionMessage, showDate: Boolean, participantName: String) {
        val chatTextView: TextView = view.findViewById(R.id.chat_text)
        val dateTextView: TextView = view.findViewById(R.id.date_text)
        if (showDate) {
            dateTextView.text = formatTimestamp(sessionMessage.timestamp)
            dateTextView.visibility = View.VISIBLE
            val senderTextView: TextView = view.findViewById(R.id.user)
            senderTextView.visibility = View.VISIBLE
            senderTextView.text = participantName
        } else {
            // GONE removes the date and sender from the layout, so the message body sits without
            // an empty header.
            dateTextView.visibility = View.GONE
            view.findViewById<View>(R.id.user).visibility = View.GONE
        }
        chatTextView.text = sessionMessage.body
    }
}
