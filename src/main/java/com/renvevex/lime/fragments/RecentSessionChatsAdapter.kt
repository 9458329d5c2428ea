/*
 * Shows recent session chats in a RecyclerView through ListAdapter, which diffs every submitted
 * list with RecentSessionChatDiffCallback and rebinds only rows whose data changed. Each bind
 * fills one row from a RecentSessionChatUI: names, latest message, time, unread badge and avatar,
 * with the current user left out of names and avatar. The click listener reads the network state
 * when the row is tapped, not when it is bound, so a row bound while online still reports a tap
 * made offline.
 */
package com.renvevex.lime.fragments

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.renvevex.libballyhooj.client.models.GaldrSession
import com.renvevex.lime.R
import com.renvevex.lime.controllers.MessagingActivity
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.core.android_util.NetworkAndInternetStateManager
import com.renvevex.lime.hlsdk.core.ui.util.toFormattedString
import com.renvevex.lime.hlsdk.misc.PictureManager

/**
 * Lists recent session chats; a tapped row opens its chat, or runs [onNetworkUnavailable] while
 * offline.
 */
class RecentSessionChatsAdapter(private val onNetworkUnavailable: () -> Unit) :
    ListAdapter<RecentSessionChatUI, RecentSessionChatsAdapter.RecentSessionChatViewHolder>(RecentSessionChatDiffCallback) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecentSessionChatViewHolder {
        return RecentSessionChatViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.chat_recent_item, parent, false))
    }

    override fun onBindViewHolder(holder: RecentSessionChatViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    object RecentSessionChatDiffCallback : DiffUtil.ItemCallback<RecentSessionChatUI>() {
        /**
         * Rows match by session id, so a chat whose latest message or unread count changed is
         * updated in place rather than removed and inserted again.
         */
        override fun areItemsTheSame(oldItem: RecentSessionChatUI, newItem: RecentSessionChatUI) =
            oldItem.id == newItem.id

        /**
         * Data class equality compares all six fields, the users list and date included, so any
         * difference rebinds the row.
         */
        override fun areContentsTheSame(oldItem: RecentSessionChatUI, newItem: RecentSessionChatUI) =
            oldItem == newItem
    }

    inner class RecentSessionChatViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        fun bind(chat: RecentSessionChatUI) {
            // The current user is left out of the names and the avatar, ids compared as strings.
            val otherUsers = chat.users.filter { it.id.toString() != HLClient.currentUser.id.toString() }
            view.findViewById<TextView>(R.id.contactName).text = GaldrSession.getUserNames(otherUsers)
            view.findViewById<TextView>(R.id.extended_info_1).text =
                GaldrSession.getFormattedMessage(chat.latestMessage)
            view.findViewById<TextView>(R.id.recent_chat_time).text = chat.date.toFormattedString()
            val unread = view.findViewById<TextView>(R.id.recent_chat_unread_count)
            // A count of 0 or below hides the badge; the text is set on every bind, so a recycled
            // row shows the current chat's number.
            unread.visibility = if (chat.unreadMessageCount > 0) View.VISIBLE else View.GONE
            unread.text = chat.unreadMessageCount.toString()
            // With no other users, such as a chat of the current user alone, no avatar is loaded;
            // otherwise the first other user is drawn, and the last argument is true once two or
            // more others share the chat.
            if (otherUsers.isNotEmpty()) {
                PictureManager.getInstance().loadAvatarIntoInCallView(
                    view.context,
                    view.findViewById<FrameLayout>(R.id.contact_avatarImage),
                    otherUsers[0],
                    otherUsers.size > 1
                )
            }
            view.setOnClickListener {
                if (NetworkAndInternetStateManager.networkAvailable) {
                    // The session id is the only extra the messaging screen receives.
                    view.context.startActivity(Intent(view.context, MessagingActivity::class.java)
                        .putExtra(MessagingActivity.ARGUMENT_SESSION_ID, chat.id))
                } else {
                    onNetworkUnavailable()
                }
            }
        }
    }
}
