/*
 * Describes a workbox chat message that carries a video. It passes every argument unchanged to
 * MediaWorkboxChatMessage and fixes the message type to Video.
 */
package com.renvevex.lime.workboxmessages.data.entity

import com.renvevex.libballyhooj.client.models.BriefContact

import java.util.Date

/**
 * procedureInfo defaults to null. WorkboxMessagesSerializer builds these with both local uris null
 * and both copied flags false.
 */
class VideoWorkboxChatMessage(
    url: String,
    description: String?,
    filename: String,
    mimeType: String,
    placeholderUrl: String?,
    localUri: String?,
    localPlaceholderUri: String?,
    isUrlCopied: Boolean,
    isPlaceholderUrlCopied: Boolean,
    id: Int,
    workboxId: Int,
    sender: BriefContact?,
    senderName: String,
    status: BaseWorkboxChatMessage.Status,
    sentTime: Date,
    editedTime: Date,
    deleted: Boolean,
    edited: Boolean,
    version: Int,
    uuid: String,
    procedureInfo: ProcedureInfo? = null
) : MediaWorkboxChatMessage(
    url,
    description,
    filename,
    mimeType,
    placeholderUrl,
    localUri,
    localPlaceholderUri,
    isUrlCopied,
    isPlaceholderUrlCopied,
    id,
    workboxId,
    sender,
    senderName,
    BaseWorkboxChatMessage.Type.Video,
    status,
    sentTime,
    editedTime,
    deleted,
    edited,
    version,
    uuid,
    procedureInfo
)
