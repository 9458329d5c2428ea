/*
 * Document chat message: a media message with its type fixed to Document, keeping both local file
 * and local placeholder paths.
 */
package com.renvevex.lime.workboxmessages.data.entity

import com.renvevex.libballyhooj.client.models.BriefContact
import java.util.Date

/**
 * Unlike the audio message, passes localPlaceholderUri through to MediaWorkboxChatMessage; type is
 * always Type.Document, procedureInfo is null when omitted, and content is the url while metadata
 * is JSON built by the base class from url, description, filename, mimeType, placeholderUrl and
 * procedureInfo, so the local paths and copy flags never reach the metadata.
 */
class DocumentWorkboxChatMessage(url: String,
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
) : MediaWorkboxChatMessage(url, description, filename, mimeType, placeholderUrl, localUri, localPlaceholderUri, isUrlCopied, isPlaceholderUrlCopied, id, workboxId, sender, senderName, BaseWorkboxChatMessage.Type.Document, status, sentTime, editedTime, deleted, edited, version, uuid, procedureInfo)
