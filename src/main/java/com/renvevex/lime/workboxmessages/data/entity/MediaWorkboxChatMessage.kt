/*
 * Shared base for chat messages carrying a file: stores remote, placeholder and local locations
 * plus copy flags, and derives content and metadata from them.
 */
package com.renvevex.lime.workboxmessages.data.entity

import com.google.gson.Gson
import com.renvevex.libballyhooj.client.models.BriefContact
import com.renvevex.lime.workboxmessages.data.entity.metadata.MediaMessageMetadata
import java.util.Date

/**
 * [url] contains the URL of the media attachment.
 * [placeholderUrl] contains an optional placeholder URL of the media attachment.
 */
abstract class MediaWorkboxChatMessage(
    val url: String,
    val description: String?,
    val filename: String,
    val mimeType: String,
    val placeholderUrl: String?,
    val localUri: String?,
    val localPlaceholderUri: String?,
    val isUrlCopied: Boolean,
    val isPlaceholderUrlCopied: Boolean,
    id: Int,
    workboxId: Int,
    sender: BriefContact?,
    senderName: String,
    type: BaseWorkboxChatMessage.Type,
    status: BaseWorkboxChatMessage.Status,
    sentTime: Date,
    editedTime: Date,
    deleted: Boolean,
    edited: Boolean,
    version: Int,
    uuid: String,
    procedureInfo: ProcedureInfo? = null,
) : UserWorkboxChatMessage(id, workboxId, sender, senderName, type, status, sentTime, editedTime, deleted, edited, version, uuid, procedureInfo) {
    /**
     * Builds a new Gson and serializes on every read, so nothing is cached; default Gson skips
     * null fields, so a null description, placeholderUrl or procedureInfo is absent from the JSON.
     */
    override val metadata: String
        get() = Gson()
            .toJson(MediaMessageMetadata(url, description, filename, mimeType, placeholderUrl, procedureInfo))

    /**
     * Content of a media message is its remote url.
     */
    override val content: String
        get() = url
}
