/*
 * Lists message search results. Each row shows the group name, the message text (prefixed by the
 * sender's name in group chats), a time and an avatar. ListAdapter diffs each new list with
 * SearchedMessageDiffCallback. Each holder keeps the last bound item, so tapping a row runs that
 * item's onSelected callback.
 */
package com.renvevex.lime.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.renvevex.libballyhooj.model.AbstractNamedAvatarIdentifiable
import com.renvevex.lime.R
import com.renvevex.lime.hlsdk.misc.PictureManager
import com.renvevex.lime.viewmodels.SearchedMessageUi

class SearchedMessagesDataAdapter : ListAdapter<SearchedMessageUi, SearchedMessagesDataAdapter.SearchedMessageViewHolder>(SearchedMessageDiffCallback) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchedMessageViewHolder {
        return SearchedMessageViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.chat_recent_item, parent, false))
    }

    override fun onBindViewHolder(holder: SearchedMessageViewHolder, position: Int) {
        val searchedMessageUi = getItem(position)
        holder.bind(searchedMessageUi)
    }

    /**
     * Rows with equal ids are treated as the same result, so they are not moved. Such a row is
     * redrawn in place when equals reports any other difference.
     */
    object SearchedMessageDiffCallback : DiffUtil.ItemCallback<SearchedMessageUi>() {
        override fun areItemsTheSame(oldItem: SearchedMessageUi, newItem: SearchedMessageUi): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: SearchedMessageUi, newItem: SearchedMessageUi): Boolean {
            return oldItem == newItem
        }
    }

    class SearchedMessageViewHolder(val view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        private var searchedMessageUi: SearchedMessageUi? = null

        fun bind(searchedMessageUi: SearchedMessageUi) {
            this.searchedMessageUi = searchedMessageUi
            view.findViewById<TextView>(R.id.contactName).text = searchedMessageUi.groupName
            val textView = view.findViewById<TextView>(R.id.extended_info_1)
            if (searchedMessageUi.isOneToOneMessage) {
                textView.text = searchedMessageUi.message
            } else {
                // A group message from sender S reading hello is shown as "S: hello".
                textView.text = searchedMessageUi.senderName + ": " + searchedMessageUi.message
            }
            view.findViewById<TextView>(R.id.recent_chat_time).text = searchedMessageUi.time
            // Expects at least one entry in otherUsers: the first supplies the avatar. The last
            // argument is true when the conversation has more than one other user.
            PictureManager.getInstance().loadAvatarIntoInCallView(
                    view.context,
                    view.findViewById<FrameLayout>(R.id.contact_avatarImage),
                    searchedMessageUi.otherUsers[0] as AbstractNamedAvatarIdentifiable,
                    searchedMessageUi.otherUsers.size > 1
            )

            view.setOnClickListener(this)
        }

        /**
         * The callback is nullable, so a tap does nothing when the item has no callback or before
         * any bind.
         */
        override fun onClick(v: View?) {
            searchedMessageUi?.onSelected?.invoke()
        }
    }
}
