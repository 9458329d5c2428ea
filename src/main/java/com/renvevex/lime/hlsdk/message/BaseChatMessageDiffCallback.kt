/*
 * Tells DiffUtil which chat rows are the same item, by id, and whether their content has changed.
 */
package com.renvevex.lime.hlsdk.message

import androidx.recyclerview.widget.DiffUtil

class BaseChatMessageDiffCallback : DiffUtil.ItemCallback<ChatMessageItem>() {
    override fun areItemsTheSame(oldItem: ChatMessageItem, newItem: ChatMessageItem): Boolean = oldItem.id == newItem.id

    override fun areContentsTheSame(oldItem: ChatMessageItem, newItem: ChatMessageItem): Boolean {
        // This starts as true, so pairs of other types, or of mixed types, always count as
        // unchanged and are not rebound. ChatMessageUi pairs use full equality, while search
        // results compare only the search term and the found files.
        var hasEqualContent = true
        if (oldItem is ChatMessageUi && newItem is ChatMessageUi) {
            hasEqualContent = oldItem == newItem
        }
        if (oldItem is FileSearchResultMessageUi && newItem is FileSearchResultMessageUi) {
            if (oldItem.searchResult.searchTerm != newItem.searchResult.searchTerm) {
                hasEqualContent = false
            }
            if (oldItem.searchResult.foundFiles != newItem.searchResult.foundFiles) {
                hasEqualContent = false
            }
        }
        return hasEqualContent
    }

}
