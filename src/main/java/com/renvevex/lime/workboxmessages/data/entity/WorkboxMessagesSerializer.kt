/*
 * Turns one stored message record, given as a map of field names to already typed values, into the
 * matching BaseWorkboxChatMessage subclass. deserialize first reads the fields every message type
 * shares. It then branches on the "type" string and uses Gson to parse the JSON text under
 * "metadata" into a metadata class for that type. The shared fields and the parsed metadata
 * together build the concrete message. Because the when is used as an expression over the Type
 * enum, Kotlin requires a branch for every constant, so a new Type value will not compile until it
 * is handled here.
 */
package com.renvevex.lime.workboxmessages.data.entity

import com.talsatra.common.communication.knowledgeServerInterface.entity.ProcedureState
import com.google.gson.Gson
import com.renvevex.libballyhooj.comm.Deserializer
import com.renvevex.lime.workboxmessages.data.entity.BaseWorkboxChatMessage.Type
import com.renvevex.lime.workboxmessages.data.entity.metadata.MediaMessageMetadata
import com.renvevex.lime.workboxmessages.data.entity.metadata.ProcedureStateMessageMetadata
import com.renvevex.lime.workboxmessages.data.entity.metadata.QRMessageMetadata
import com.renvevex.lime.workboxmessages.data.entity.metadata.SystemMessageMetadata
import com.renvevex.lime.workboxmessages.data.entity.metadata.TextMessageMetadata
import com.renvevex.lime.workboxmessages.data.entity.system.GuestAddedWorkboxChatMessage

import java.util.Date

import org.json.JSONObject

/**
 * The object holds no state; each branch creates its own Gson instance, so calls do not share
 * anything.
 */
object WorkboxMessagesSerializer {
    /**
     * Type.valueOf and ProcedureState.valueOf throw the declared IllegalArgumentException for an
     * unknown name. A missing key or a value of the wrong class fails one of the as casts instead,
     * with an exception that is not declared.
     */
    @Throws(IllegalArgumentException::class)
    fun deserialize(data: Map<*, *>): BaseWorkboxChatMessage {
        // Values must already have the exact boxed type, so an id stored as a Long or Double fails
        // this Int cast even when the number fits.
        val id = data["id"] as Int
        val workboxId = data["workbox_id"] as Int

        // At runtime MutableMap and Map are the same interface and the generic arguments are not
        // checked, so any non-null Map passes this cast. The String keys are not verified at this
        // line.
        @Suppress("UNCHECKED_CAST")
        val userContact =
            Deserializer.deserializeBriefContact(data["user"] as MutableMap<String, Any?>)
        val userName = data["user_name"] as String
        // metadata stays a raw JSON string because each branch parses it into a different class,
        // and the System branch parses it three ways.
        val metadata = data["metadata"] as String
        // The name must match a Type constant exactly, including case, e.g. "Text" selects
        // Type.Text while "text" throws.
        val type = Type.valueOf(data["type"] as String)

        // The status is not read from the map, so every message built here is marked as sent
        // successfully.
        val status: BaseWorkboxChatMessage.Status =
            BaseWorkboxChatMessage.Status.SentSuccessfully
        // Both timestamps must already be Date objects rather than strings or epoch numbers, and
        // edited_at must be present even when edited is false.
        val sentTime: Date = data["sent_at"] as Date
        val editedTime: Date = data["edited_at"] as Date
        val deleted: Boolean = data["deleted"] as Boolean
        val edited: Boolean = data["edited"] as Boolean
        val version: Int = data["version"] as Int
        val uuid = data["uuid"] as String

        return when (type) {
            Type.Text -> {
                // Gson fills TextMessageMetadata by matching JSON keys to its fields, so the key
                // names the server uses are defined by that class and not here.
                val textMetadata = Gson().fromJson(metadata, TextMessageMetadata::class.java)
                TextWorkboxChatMessage(
                    message = textMetadata.message,
                    id = id,
                    workboxId = workboxId,
                    sender = userContact,
                    senderName = userName,
                    status = status,
                    sentTime = sentTime,
                    editedTime = editedTime,
                    deleted = deleted,
                    edited = edited,
                    uuid = uuid,
                    version = version,
                    procedureInfo = textMetadata.procedureInfo
                )
            }
            // Image, Video and Document all read MediaMessageMetadata. Nothing in the map can set
            // the local uris or the copied flags, so they always start as null and false.
            Type.Image -> {
                val imageMetadata = Gson().fromJson(metadata, MediaMessageMetadata::class.java)
                ImageWorkboxChatMessage(
                    url = imageMetadata.url,
                    description = imageMetadata.description,
                    filename = imageMetadata.filename,
                    mimeType = imageMetadata.mimeType,
                    placeholderUrl = imageMetadata.placeholderUrl,
                    localUri = null,
                    localPlaceholderUri = null,
                    isUrlCopied = false,
                    isPlaceholderUrlCopied = false,
                    id = id,
                    workboxId = workboxId,
                    sender = userContact,
                    senderName = userName,
                    status = status,
                    sentTime = sentTime,
                    editedTime = editedTime,
                    deleted = deleted,
                    edited = edited,
                    version = version,
                    uuid = uuid,
                    procedureInfo = imageMetadata.procedureInfo
                )
            }
            // Video has the same shape as the Image branch; only the class differs, and that class
            // fixes the type to Video.
            Type.Video -> {
                val videoMetadata = Gson().fromJson(metadata, MediaMessageMetadata::class.java)
                VideoWorkboxChatMessage(
                    url = videoMetadata.url,
                    description = videoMetadata.description,
                    filename = videoMetadata.filename,
                    mimeType = videoMetadata.mimeType,
                    placeholderUrl = videoMetadata.placeholderUrl,
                    localUri = null,
                    localPlaceholderUri = null,
                    isUrlCopied = false,
                    isPlaceholderUrlCopied = false,
                    id = id,
                    workboxId = workboxId,
                    sender = userContact,
                    senderName = userName,
                    status = status,
                    sentTime = sentTime,
                    editedTime = editedTime,
                    deleted = deleted,
                    edited = edited,
                    version = version,
                    uuid = uuid,
                    procedureInfo = videoMetadata.procedureInfo
                )
            }
            // Audio uses a different constructor from the other media types. It takes one localUri
            // and no local placeholder uri.
            Type.Audio -> {
                // Named arguments let the two copied flags appear in a different order than in the
                // other media branches without changing what they receive.
                val audioMetadata = Gson().fromJson(metadata, MediaMessageMetadata::class.java)
                AudioWorkboxChatMessage(
                    url = audioMetadata.url,
                    description = audioMetadata.description,
                    filename = audioMetadata.filename,
                    mimeType = audioMetadata.mimeType,
                    placeholderUrl = audioMetadata.placeholderUrl,
                    localUri = null,
                    isPlaceholderUrlCopied = false,
                    isUrlCopied = false,
                    id = id,
                    workboxId = workboxId,
                    sender = userContact,
                    senderName = userName,
                    status = status,
                    sentTime = sentTime,
                    editedTime = editedTime,
                    deleted = deleted,
                    edited = edited,
                    version = version,
                    uuid = uuid,
                    procedureInfo = audioMetadata.procedureInfo
                )
            }
            // Document has the same shape as the Image and Video branches.
            Type.Document -> {
                val documentMetadata = Gson().fromJson(metadata, MediaMessageMetadata::class.java)
                DocumentWorkboxChatMessage(
                    url = documentMetadata.url,
                    description = documentMetadata.description,
                    filename = documentMetadata.filename,
                    mimeType = documentMetadata.mimeType,
                    placeholderUrl = documentMetadata.placeholderUrl,
                    localUri = null,
                    localPlaceholderUri = null,
                    isUrlCopied = false,
                    isPlaceholderUrlCopied = false,
                    id = id,
                    workboxId = workboxId,
                    sender = userContact,
                    senderName = userName,
                    status = status,
                    sentTime = sentTime,
                    editedTime = editedTime,
                    deleted = deleted,
                    edited = edited,
                    version = version,
                    uuid = uuid,
                    procedureInfo = documentMetadata.procedureInfo
                )
            }
            // System metadata is parsed three times: Gson reads the shared system data, the
            // subtype is extracted from the raw string, and org.json reads the keys used only by
            // GuestAdded.
            Type.System -> {
                // If metadata is the JSON literal null, Gson returns null and the !! used below
                // throws.
                val sysMetadata = Gson().fromJson(metadata, SystemMessageMetadata::class.java)
                val subtype = SystemWorkboxChatMessage.extractSubtypeFromMetadata(metadata)

                // The JSONObject is built for every system subtype, so malformed metadata throws a
                // JSONException here even when the subtype is not GuestAdded.
                val metadataJson = JSONObject(metadata)
                // Only GuestAdded gets its own subclass, which carries the extra action and
                // inviteType values.
                if (subtype == SystemWorkboxMessageSubtype.GuestAdded) {
                    // org.json getString throws a JSONException when the key is absent, so
                    // metadata for this subtype must contain both "action" and "invite_type".
                    GuestAddedWorkboxChatMessage(
                        action = metadataJson.getString("action") ?: "",
                        inviteType = metadataJson.getString("invite_type") ?: "",
                        systemMessageData = sysMetadata!!,
                        id = id,
                        workboxId = workboxId,
                        sender = userContact,
                        senderName = userName,
                        status = status,
                        sentTime = sentTime,
                        editedTime = editedTime,
                        deleted = deleted,
                        edited = edited,
                        uuid = uuid,
                        version = version
                    )
                } else {
                    // Every other subtype, including any without a dedicated class, becomes a
                    // generic SystemWorkboxChatMessage that keeps its subtype value.
                    SystemWorkboxChatMessage(
                        subtype = subtype,
                        systemMessageData = sysMetadata!!,
                        id = id,
                        workboxId = workboxId,
                        sender = userContact,
                        senderName = userName,
                        status = status,
                        sentTime = sentTime,
                        editedTime = editedTime,
                        deleted = deleted,
                        edited = edited,
                        version = version,
                        uuid = uuid
                    )
                }
            }
            // The state arrives as a string and becomes a ProcedureState constant through valueOf,
            // which throws IllegalArgumentException for an unknown name. Neither this branch nor
            // the System branch passes procedureInfo.
            Type.ProcedureState -> {
                val procedureMetadata =
                    Gson().fromJson(metadata, ProcedureStateMessageMetadata::class.java)
                ProcedureStateWorkboxChatMessage(
                    procedureName = procedureMetadata.procedureName,
                    procedureState = ProcedureState.valueOf(procedureMetadata.procedureState),
                    comment = procedureMetadata.comment,
                    procedureId = procedureMetadata.procedureId,
                    procedureUuid = procedureMetadata.procedureUuid,
                    knowledgeProcedureId = procedureMetadata.knowledgeProcedureId,
                    assigneeId = procedureMetadata.assigneeId,
                    assigneeName = procedureMetadata.assigneeName,
                    id = id,
                    workboxId = workboxId,
                    sender = userContact,
                    senderName = userName,
                    status = status,
                    sentTime = sentTime,
                    editedTime = editedTime,
                    deleted = deleted,
                    edited = edited,
                    version = version,
                    uuid = uuid
                )
            }
            // QR messages take a message and a title from their metadata, plus procedureInfo like
            // the text and media types.
            Type.QRMessage -> {
                val qrMetadata =
                    Gson().fromJson(metadata, QRMessageMetadata::class.java)
                QRWorkboxChatMessage(
                    message = qrMetadata.message,
                    title = qrMetadata.title,
                    id = id,
                    workboxId = workboxId,
                    sender = userContact,
                    senderName = userName,
                    status = status,
                    sentTime = sentTime,
                    editedTime = editedTime,
                    deleted = deleted,
                    edited = edited,
                    uuid = uuid,
                    version = version,
                    procedureInfo = qrMetadata.procedureInfo
                )
            }
        }
    }
}
