/*
 * Adapts chat items to RecyclerView rows. It picks a view type from each item's class and, for
 * chat messages, from attachment status and sender, then inflates the matching layout and holder.
 * On bind, it passes a flag saying whether the previous item comes from a different participant. A
 * single Markwon renderer, built once per adapter, is shared by every markdown and AI summary
 * holder. That renderer linkifies text and loads images through a scheme handler backed by the
 * resource repository, while BaseChatMessageDiffCallback drives list updates.
 */
package com.renvevex.lime.hlsdk.message

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import com.renvevex.libballyhooj.utils.HLMarkdownUtils
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.views.chatbox.HLImageSchemeHandler
import io.noties.markwon.Markwon
import io.noties.markwon.image.ImagesPlugin
import io.noties.markwon.linkify.LinkifyPlugin

abstract class AbsChatAdapter(context: Context, private val resourceRepository: ResourceRepository):
    ListAdapter<ChatMessageItem, AbsChatViewHolder>(
        BaseChatMessageDiffCallback()
    ) {

    /**
     * Built in the constructor and reused by every holder, instead of building a renderer per row.
     */
    private val markwon = Markwon.builder(context)
        .usePlugin(
            ImagesPlugin.create { plugin: ImagesPlugin ->
                plugin.addSchemeHandler(HLImageSchemeHandler(resourceRepository, context))
            }
        )
        .usePlugin(LinkifyPlugin.create())
        .build()

    /**
     * This when has no else branch, so the compiler accepts it only if these three types cover
     * every ChatMessageItem.
     */
    override fun getItemViewType(position: Int): Int =
            when(val item = getItem(position)) {
            is ChatMessageUi -> {
                // For example, an attachment message sent by the current user maps to
                // ID_IMAGE_OUTGOING (3), and a plain text message from someone else maps to
                // ID_MARKDOWN_INCOMING (0).
                if (HLMarkdownUtils.isAttachmentMessage(item.chatMessage)) {
                    if (item.isMessageFromCurrentUser) AbsChatViewHolder.ID_IMAGE_OUTGOING
                    else AbsChatViewHolder.ID_IMAGE_INCOMING
                } else {
                    if (item.isMessageFromCurrentUser) AbsChatViewHolder.ID_MARKDOWN_OUTGOING
                    else AbsChatViewHolder.ID_MARKDOWN_INCOMING
                }
            }
            is FileSearchResultMessageUi -> AbsChatViewHolder.ID_FILE_SEARCH_RESULT
            is AiSummaryMessageUi -> AbsChatViewHolder.ID_AI_SUMMARY
        }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AbsChatViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // The else branch covers ID_MARKDOWN_OUTGOING and also any other unexpected value, which
        // both get the outgoing markdown layout.
        return when (viewType) {
            AbsChatViewHolder.ID_MARKDOWN_INCOMING ->
                ChatMarkdownViewHolder(inflater.inflate(R.layout.chat_markdown_incoming, parent, false), markwon)
            AbsChatViewHolder.ID_IMAGE_INCOMING ->
                getImageViewHolder(inflater.inflate(R.layout.chat_image_incoming, parent, false))
            AbsChatViewHolder.ID_IMAGE_OUTGOING ->
                getImageViewHolder(inflater.inflate(R.layout.chat_image_outgoing, parent, false))
            AbsChatViewHolder.ID_FILE_SEARCH_RESULT ->
                FileSearchResultViewHolder(inflater.inflate(R.layout.chat_ai_file_search_result, parent, false))
            AbsChatViewHolder.ID_AI_SUMMARY -> AiSummaryMessageViewHolder(
                inflater.inflate(R.layout.chat_ai_summary_message, parent, false), markwon)
            else ->
                ChatMarkdownViewHolder(inflater.inflate(R.layout.chat_markdown_outgoing, parent, false), markwon)
        }
    }

    override fun onBindViewHolder(holder: AbsChatViewHolder, position: Int) {
        val message = getItem(position)
        // false when the previous message comes from the same participant
        var isLastInList = true
        
        // Position 0 has no earlier item, so it keeps true; for participants A, A, B, position 1
        // gets false and position 2 gets true.
        position.takeIf { it != 0 }?.let {
            val nextItem = getItem(position-1)
            if (nextItem?.participant == message.participant) {
                isLastInList = false
            }
        }
        // The flag arrives in bind as its showDate parameter.
        holder.bind(message, isLastInList)
    }

    /**
     * Both image directions share ChatImageViewHolder and differ only in the inflated layout.
     */
    private fun getImageViewHolder(view: View): AbsChatViewHolder {
        return ChatImageViewHolder(view)
    }
}
