/*
 * A ListAdapter that shows live captions, one per row, as "name: text". LiveCaptionDiffCallback
 * lets a submitted list rebind only the rows that changed. Rows are matched by caption id, and a
 * matched row counts as changed only if the speaker's name or the caption text differ.
 */
package com.renvevex.lime.hlsdk.views.captions

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.models.gss.av.captions.LiveCaption

class CaptionsAdapter() : ListAdapter<LiveCaption, CaptionsAdapter.CaptionViewHolder>(LiveCaptionDiffCallback) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CaptionViewHolder {
        return CaptionViewHolder(
                LayoutInflater.from(parent.context)
                        .inflate(R.layout.live_caption_item, parent, false)
        )
    }

    override fun onBindViewHolder(holder: CaptionViewHolder, position: Int) {
        val caption = getItem(position)
        holder.bind(caption)
    }

    class CaptionViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        fun bind(caption: LiveCaption) {
            val userName = caption.participant.name
            // Text is first built as the speaker's name followed by ": ".
            val builder = SpannableStringBuilder().append(userName).append(": ")
            // The caption text after the speaker's name is shown in bold
            val start = builder.length
            builder.append(caption.caption)
            // Example: for the name "Ann", "Ann: " is 5 characters, so bold covers offset 5 to the
            // end. INCLUSIVE_EXCLUSIVE would also make text inserted at offset 5 bold, but not
            // text appended after the end.
            builder.setSpan(StyleSpan(Typeface.BOLD), start, builder.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            // The TextView is found on each bind, not kept in the holder.
            view.findViewById<TextView>(R.id.caption).text = builder
        }
    }

    object LiveCaptionDiffCallback : DiffUtil.ItemCallback<LiveCaption>() {
        override fun areItemsTheSame(oldItem: LiveCaption, newItem: LiveCaption): Boolean {
            return oldItem.id == newItem.id
        }

        /**
         * Only these two fields are compared, so a change in any other LiveCaption field does not
         * rebind the row.
         */
        override fun areContentsTheSame(oldItem: LiveCaption, newItem: LiveCaption): Boolean {
            return oldItem.participant.name == newItem.participant.name &&
                    oldItem.caption == newItem.caption
        }
    }
}
