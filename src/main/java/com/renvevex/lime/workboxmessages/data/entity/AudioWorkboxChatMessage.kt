/*
 * Audio chat message: a media message whose type is fixed to Audio and which has no local
 * placeholder file.
 */
package com.renvevex.lime.workboxmessages.data.entity

import com.renvevex.libballyhooj.client.models.BriefContact
import java.util.Date

/**
 * Forwards every argument to MediaWorkboxChatMessage in its order, passing null for
 * localPlaceholderUri and Type.Audio for type, so callers cannot set either; procedureInfo
 * defaults to null when omitted, and metadata and content come from the media base class, with
 * content being url.
 */
class AudioWorkboxChatMessage(url: String,
                              description: String?,
                              filename: String,
                              mimeType: String,
                              placeholderUrl: String?,
                              localUri: String?,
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
) : MediaWorkboxChatMessage(url, description, filename, mimeType, placeholderUrl, localUri, null, isUrlCopied, isPlaceholderUrlCopied, id, workboxId, sender, senderName, BaseWorkboxChatMessage.Type.Audio, status, sentTime, editedTime, deleted, edited, version, uuid, procedureInfo)
