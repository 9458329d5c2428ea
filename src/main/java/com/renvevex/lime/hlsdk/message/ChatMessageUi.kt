/*
 * Holds one chat row's data along with the callbacks the view holders call on click, long click
 * and row selection. isShowingTimeStamp and isDownloading are vars, so they change in place.
 */
package com.renvevex.lime.hlsdk.message

import android.content.Context
import android.view.View

import com.renvevex.libballyhooj.message.BaseMessage
import com.renvevex.libballyhooj.message.MessageAttachment
import com.renvevex.libballyhooj.model.AbstractNamedAvatarIdentifiable

data class ChatMessageUi(
    override val id: String,
    override val serverId: String?,
    val chatMessage: String,
    override val timestamp: Timestamp,
    override val participant: AbstractNamedAvatarIdentifiable?,
    var isShowingTimeStamp: Boolean,
    val messageAttachment: MessageAttachment?,
    val isMessageFromCurrentUser: Boolean,
    val origin: BaseMessage? = null,
    val onRowSelected: (ChatMessageUi) -> Unit,
    val onItemLongClick: (View, ChatMessageUi) -> Unit,
    val onItemClick: (ChatMessageUi, Context) -> Unit,
    var isDownloading:Boolean = false):ChatMessageItem{

    /**
     * No server id means pending. The image holder then loads resourceUri instead of thumbnailUri.
     */
    fun isPendingMessage():Boolean{
        return serverId == null
    }
}
