/*
 * Base holder for chat message rows: subclasses implement bind and can use formatTimestamp for the
 * date line.
 */
package com.renvevex.lime.adapters

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.renvevex.libballyhooj.client.models.SessionMessage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

abstract class SessionMessageViewHolder (val view: View)
    : RecyclerView.ViewHolder(view) {

    fun formatTimestamp(timestamp: Double): String {
        return try {
            val dateFormat = SimpleDateFormat("EEE, MMM dd, yyyy", Locale.getDefault())
            // The timestamp is in seconds, and its fraction is dropped before conversion to
            // milliseconds: 12.9 becomes 12000 ms.
            val dateObj = Date(timestamp.toLong() * 1000)
            dateFormat.format(dateObj)
        } catch (e: Exception) {
            // On failure the exception text is shown in place of a date.
            e.toString()
        }

    }

    abstract fun bind(sessionMessage: SessionMessage, showDate: Boolean, participantName: String)
}
