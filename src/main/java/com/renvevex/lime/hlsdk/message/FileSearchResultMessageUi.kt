package com.renvevex.lime.hlsdk.message

import com.renvevex.libballyhooj.model.AbstractNamedAvatarIdentifiable
import com.renvevex.lime.hlsdk.message.ai.model.FileSearchResult
import com.renvevex.lime.hlsdk.message.ai.model.FileSearchResultResponse

/**
 * Holds a [searchResult] together with the handler for clicks on its found files.
 */
data class FileSearchResultMessageUi(
    override val id: String,
    override val serverId: String?,
    val searchResult: FileSearchResultResponse,
    override val timestamp: Timestamp,
    override val participant: AbstractNamedAvatarIdentifiable?,
    val onFileClick: (FileSearchResult) -> Unit
) : ChatMessageItem
