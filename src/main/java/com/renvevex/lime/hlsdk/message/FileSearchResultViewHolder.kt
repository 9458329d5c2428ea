/*
 * Binds a file-search-result chat row: after the base binding it shows or hides the date, user
 * name and avatar header per showDate, fills them from the message when shown, then sets the
 * search term and gives the file list a fresh adapter wired to this message's click handler.
 */
package com.renvevex.lime.hlsdk.message

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.message.ai.view.AiFileSearchResultItemAdapter
import com.renvevex.lime.hlsdk.misc.PictureManager

/**
 * ViewHolder for an item containing file search results.
 *
 * @param view The [View] containing the required views.
 */
class FileSearchResultViewHolder(view: View) :
    AbsChatViewHolder(view) {

    override fun bind(chatMessageUi: ChatMessageItem, showDate: Boolean) {
        // Any other item type throws IllegalArgumentException here, and the check also smart-casts
        // the parameter for the calls below.
        require(chatMessageUi is FileSearchResultMessageUi)
        super.bind(chatMessageUi, showDate)

        setupInfoViews(showDate, chatMessageUi)
        showFiles(chatMessageUi)
    }

    private fun setupInfoViews(showDate: Boolean, chatMessageUi: FileSearchResultMessageUi) {
        val dateTv: TextView = view.findViewById(R.id.date_text)
        val userNameTv = view.findViewById<TextView>(R.id.user)
        val avatarFl = view.findViewById<FrameLayout>(R.id.avatar)

        // Visibility is set on every bind, shown or not, so a recycled row never keeps the header
        // state of the item it displayed before.
        showInfoViews(showDate, dateTv, avatarFl, userNameTv)

        if (showDate) {
            val timestamp = chatMessageUi.timestamp
            dateTv.text = timestamp.formatLong()
            val userName = chatMessageUi.participant?.name ?: ""
            userNameTv.text = userName

            val pictureManager = PictureManager.getInstance()
            pictureManager.loadAvatarIntoInCallView(
                view.context,
                avatarFl,
                chatMessageUi.participant
            )
        }
    }

    private fun showInfoViews(
        show: Boolean,
        date: TextView,
        avatar: FrameLayout,
        userName: TextView
    ) {
        date.visibility = if (show) View.VISIBLE else View.GONE
        userName.visibility = if (show) View.VISIBLE else View.GONE
        // INVISIBLE keeps the avatar's space in the layout, while the date and user name collapse
        // with GONE.
        avatar.visibility = if (show) View.VISIBLE else View.INVISIBLE
    }

    private fun showFiles(message: FileSearchResultMessageUi) {
        view.findViewById<TextView>(R.id.search_term).text = message.searchResult.searchTerm

        val rv = view.findViewById<RecyclerView>(R.id.files_list)
        val adapter = AiFileSearchResultItemAdapter(message.onFileClick)
        adapter.submitList(message.searchResult.foundFiles)
        rv.adapter = adapter
    }
}
