/*
 * Converts workbox chat messages between the domain model and database entities in both
 * directions. Writing a message takes two steps: toDatabaseEntity fills the shared row, and one of
 * the to…DataDbEntity methods fills the side row for that message kind. Each side row is linked by
 * the pair of workboxId and uuid, not by messageId. Reading goes through fromDatabaseEntity, which
 * takes a query entity holding the shared row, the sender and whichever side rows exist. It picks
 * the concrete subclass from the stored type name. The type and status enums, and the procedure
 * state, are written as their enum names and decoded with valueOf, so renaming an enum constant
 * breaks rows that are already stored.
 */
package com.renvevex.lime.workboxmessages.data.mapper

import com.talsatra.common.communication.knowledgeServerInterface.entity.ProcedureState
import com.renvevex.lime.data.database.entities.message.WorkboxChatMessageDbEntity
import com.renvevex.lime.data.database.entities.message.WorkboxChatMessageQueryEntity
import com.renvevex.lime.data.database.entities.message.media.MediaChatMessageDataDbEntity
import com.renvevex.lime.data.database.entities.message.procedure.ProcedureStateMessageDataDbEntity
import com.renvevex.lime.data.database.entities.message.qr.QRMessageDataDbEntity
import com.renvevex.lime.data.database.entities.message.system.SystemChatMessageDataDbEntity
import com.renvevex.lime.data.database.entities.message.system.guestAdded.GuestAddedMessageDataDbEntity
import com.renvevex.lime.workboxmessages.data.entity.AudioWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.BaseWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.DocumentWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.ImageWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.MediaWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.ProcedureStateWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.QRWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.SystemWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.SystemWorkboxMessageSubtype
import com.renvevex.lime.workboxmessages.data.entity.TextWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.VideoWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.metadata.SystemMessageMetadata
import com.renvevex.lime.workboxmessages.data.entity.system.GuestAddedWorkboxChatMessage

/**
 * Holds no state, so any caller can use it from any thread without setup.
 */
object WorkboxMessagesMapper {

    /**
     * Fills only the columns every message kind shares; per-kind data must be written separately
     * through the matching side-row method. Type and status are stored by enum name, which
     * fromDatabaseEntity turns back with valueOf, so a message of type Image is stored as "Image".
     * When sender is null the senderId column gets 0. The synced flag comes from the caller rather
     * than from the message, so one message can be stored as synced or not.
     */
    fun toDatabaseEntity(message: BaseWorkboxChatMessage, synced: Boolean): WorkboxChatMessageDbEntity {
        return WorkboxChatMessageDbEntity(
            messageId = message.id,
            content = message.content,
            workboxId = message.workboxId,
            senderId = message.sender?.id as Int? ?: 0,
            senderName = message.senderName,
            type = message.type.name,
            status = message.status.name,
            sentTime = message.sentTime,
            editedTime = message.editedTime,
            deleted = message.deleted,
            edited = message.edited,
            version = message.version,
            uuid = message.uuid,
            synced = synced
        )
    }

    /**
     * Builds the side row that every media kind shares, and fromDatabaseEntity reads it back for
     * Image, Video, Audio and Document. The row carries workboxId and uuid so it can be joined to
     * the shared row. It stores the remote URLs, the local URIs and the two copied flags side by
     * side, so a reload gives back both the server and the on-device locations.
     */
    fun toMediaChatMessageDataDbEntity(
        message: MediaWorkboxChatMessage
    ): MediaChatMessageDataDbEntity {
        return MediaChatMessageDataDbEntity(
            messageWorkboxId = message.workboxId,
            messageUuid = message.uuid,
            url = message.url,
            description = message.description,
            filename = message.filename,
            mimeType = message.mimeType,
            placeholderUrl = message.placeholderUrl,
            localUri = message.localUri,
            localPlaceholderUri = message.localPlaceholderUri,
            isUrlCopied = message.isUrlCopied,
            isPlaceholderUrlCopied = message.isPlaceholderUrlCopied
        )
    }

    /**
     * Stores procedureState as its enum name; the read path decodes it with
     * ProcedureState.valueOf, so the two must use the same constant names. The procedure
     * identifiers and assignee fields are copied as they are, and this side row holds the only
     * copy of them.
     */
    fun toProcedureStateMessageDataDbEntity(
        message: ProcedureStateWorkboxChatMessage
    ): ProcedureStateMessageDataDbEntity {
        return ProcedureStateMessageDataDbEntity(
            messageWorkboxId = message.workboxId,
            messageUuid = message.uuid,
            procedureName = message.procedureName,
            procedureState = message.procedureState.name,
            comment = message.comment,
            procedureId = message.procedureId,
            procedureUuid = message.procedureUuid,
            knowledgeProcedureId = message.knowledgeProcedureId,
            assigneeId = message.assigneeId,
            assigneeName = message.assigneeName
        )
    }

    /**
     * Only the title goes into the side row. The QR message text stays in the shared row's content
     * column, and fromDatabaseEntity reads it back from there.
     */
    fun toQrMessageDataDbEntity(
        message: QRWorkboxChatMessage
    ): QRMessageDataDbEntity {
        return QRMessageDataDbEntity(
            messageWorkboxId = message.workboxId,
            messageUuid = message.uuid,
            title = message.title
        )
    }

    /**
     * Flattens systemMessageData into columns. The system subtype is not stored in this row:
     * fromDatabaseEntity decodes it from the shared row's content column. Every System-type
     * message, GuestAdded included, needs this row, because the read path requires it before it
     * looks at the subtype.
     */
    fun toSystemChatMessageDataDbEntity(message: SystemWorkboxChatMessage): SystemChatMessageDataDbEntity {
        return SystemChatMessageDataDbEntity(
            messageWorkboxId = message.workboxId,
            messageUuid = message.uuid,
            participantId = message.systemMessageData.participantId,
            participantName = message.systemMessageData.participantName,
            actionTime = message.systemMessageData.actionTime,
            duration = message.systemMessageData.duration,
            byParticipantId = message.systemMessageData.byParticipantId,
            byParticipantName = message.systemMessageData.byParticipantName
        )
    }

    /**
     * Holds only action and inviteType. A GuestAdded message must also have its system row written
     * through toSystemChatMessageDataDbEntity, because fromDatabaseEntity needs both rows to
     * rebuild it.
     */
    fun toAddGuestMessageDataDbEntity(message: GuestAddedWorkboxChatMessage): GuestAddedMessageDataDbEntity {
        return GuestAddedMessageDataDbEntity(
            messageWorkboxId = message.workboxId,
            messageUuid = message.uuid,
            action = message.action,
            inviteType = message.inviteType
        )
    }

    /**
     * Rebuilds one domain message from a joined query. The stored type name picks the branch, and
     * each branch needs its own side row: systemData for System, mediaData for the four media
     * kinds, procedureStateData for ProcedureState and qrMessageData for QRMessage. If that row is
     * null, the call throws IllegalArgumentException. The sender is mapped through
     * BriefContactMapper in every branch.
     */
    fun fromDatabaseEntity(messageQuery: WorkboxChatMessageQueryEntity): BaseWorkboxChatMessage {
        // valueOf is case-sensitive and throws IllegalArgumentException for any name that is not a
        // constant, so a stored "image" fails while "Image" maps to Type.Image.
        val type = BaseWorkboxChatMessage.Type.valueOf(messageQuery.message.type)
        // The when is used as an expression over an enum, so it must cover every Type value.
        // Adding a constant to Type will not compile until a branch is added here.
        val message: BaseWorkboxChatMessage = when (type) {
            BaseWorkboxChatMessage.Type.Text -> {
                // Text has no side row. The shared content column becomes the message text, and
                // procedure info is mapped from the query.
                TextWorkboxChatMessage(
                    message = messageQuery.message.content,
                    id = messageQuery.message.messageId,
                    sender = BriefContactMapper.fromDatabaseEntity(messageQuery.sender),
                    workboxId = messageQuery.message.workboxId,
                    senderName = messageQuery.message.senderName,
                    status = BaseWorkboxChatMessage.Status.valueOf(messageQuery.message.status),
                    sentTime = messageQuery.message.sentTime,
                    editedTime = messageQuery.message.editedTime,
                    deleted = messageQuery.message.deleted,
                    edited = messageQuery.message.edited,
                    version = messageQuery.message.version,
                    uuid = messageQuery.message.uuid,
                    procedureInfo = MessageProcedureInfoMapper.fromDbEntity(messageQuery.messageProcedureInfo)
                )
            }

            // System, GuestAdded and ProcedureState messages are built without
            // procedureInfo. Only Text, QRMessage and the media types read that field from
            // the query.
            BaseWorkboxChatMessage.Type.System -> {
                // Needs the system side row. Without it the call fails here, before the subtype is
                // parsed.
                val mediaData = requireNotNull(messageQuery.systemData) { "Media data is null" }
                // The shared content column holds the subtype name, so content "GuestAdded"
                // selects SystemWorkboxMessageSubtype.GuestAdded. Any content that is not a
                // subtype name throws IllegalArgumentException.
                val systemMessageSubtype =
                    SystemWorkboxMessageSubtype.valueOf(messageQuery.message.content)
                // Built once here and passed to both the GuestAdded and the plain system branch.
                val systemMessageMetadata = SystemMessageMetadata(
                    participantId = mediaData.participantId,
                    participantName = mediaData.participantName,
                    actionTime = mediaData.actionTime,
                    duration = mediaData.duration,
                    byParticipantId = mediaData.byParticipantId,
                    byParticipantName = mediaData.byParticipantName
                )
                // A GuestAdded subtype becomes its own class and also needs the guest side row.
                // All other subtypes stay SystemWorkboxChatMessage.
                if (systemMessageSubtype == SystemWorkboxMessageSubtype.GuestAdded) {
                    val guestAddedMessageData =
                        requireNotNull(messageQuery.guestAddedMessageData) { "Guest data is null" }
                    // The subtype is not passed here; the class itself stands for GuestAdded.
                    // action and inviteType come from the guest row.
                    GuestAddedWorkboxChatMessage(
                        action = guestAddedMessageData.action,
                        inviteType = guestAddedMessageData.inviteType,
                        systemMessageData = systemMessageMetadata,
                        id = messageQuery.message.messageId,
                        sender = BriefContactMapper.fromDatabaseEntity(messageQuery.sender),
                        workboxId = messageQuery.message.workboxId,
                        senderName = messageQuery.message.senderName,
                        status = BaseWorkboxChatMessage.Status.valueOf(messageQuery.message.status),
                        sentTime = messageQuery.message.sentTime,
                        editedTime = messageQuery.message.editedTime,
                        deleted = messageQuery.message.deleted,
                        edited = messageQuery.message.edited,
                        version = messageQuery.message.version,
                        uuid = messageQuery.message.uuid
                    )
                } else {
                    // Keeps the decoded subtype on the message, so the UI can tell the system
                    // events apart without another lookup.
                    SystemWorkboxChatMessage(
                        subtype = systemMessageSubtype,
                        systemMessageData = systemMessageMetadata,
                        id = messageQuery.message.messageId,
                        sender = BriefContactMapper.fromDatabaseEntity(messageQuery.sender),
                        workboxId = messageQuery.message.workboxId,
                        senderName = messageQuery.message.senderName,
                        status = BaseWorkboxChatMessage.Status.valueOf(messageQuery.message.status),
                        sentTime = messageQuery.message.sentTime,
                        editedTime = messageQuery.message.editedTime,
                        deleted = messageQuery.message.deleted,
                        edited = messageQuery.message.edited,
                        version = messageQuery.message.version,
                        uuid = messageQuery.message.uuid
                    )
                }
            }

            // Image, Video, Audio and Document all read the same media side row. Only the class
            // built and the set of fields passed differ.
            BaseWorkboxChatMessage.Type.Image -> {
                // A media message whose media row is missing throws IllegalArgumentException
                // rather than producing an image without a URL.
                val mediaData = requireNotNull(messageQuery.mediaData) { "Media data is null" }
                ImageWorkboxChatMessage(
                    url = mediaData.url,
                    description = mediaData.description,
                    filename = mediaData.filename,
                    mimeType = mediaData.mimeType,
                    placeholderUrl = mediaData.placeholderUrl,
                    localUri = mediaData.localUri,
                    localPlaceholderUri = mediaData.localPlaceholderUri,
                    isUrlCopied = mediaData.isUrlCopied,
                    isPlaceholderUrlCopied = mediaData.isPlaceholderUrlCopied,
                    id = messageQuery.message.messageId,
                    sender = BriefContactMapper.fromDatabaseEntity(messageQuery.sender),
                    workboxId = messageQuery.message.workboxId,
                    senderName = messageQuery.message.senderName,
                    status = BaseWorkboxChatMessage.Status.valueOf(messageQuery.message.status),
                    sentTime = messageQuery.message.sentTime,
                    editedTime = messageQuery.message.editedTime,
                    deleted = messageQuery.message.deleted,
                    edited = messageQuery.message.edited,
                    version = messageQuery.message.version,
                    uuid = messageQuery.message.uuid,
                    procedureInfo = MessageProcedureInfoMapper.fromDbEntity(messageQuery.messageProcedureInfo)
                )
            }

            // Builds a video message from the same fields and the same required media row as the
            // image branch.
            BaseWorkboxChatMessage.Type.Video -> {
                val mediaData = requireNotNull(messageQuery.mediaData) { "Media data is null" }
                VideoWorkboxChatMessage(
                    url = mediaData.url,
                    description = mediaData.description,
                    filename = mediaData.filename,
                    mimeType = mediaData.mimeType,
                    placeholderUrl = mediaData.placeholderUrl,
                    localUri = mediaData.localUri,
                    localPlaceholderUri = mediaData.localPlaceholderUri,
                    isUrlCopied = mediaData.isUrlCopied,
                    isPlaceholderUrlCopied = mediaData.isPlaceholderUrlCopied,
                    id = messageQuery.message.messageId,
                    sender = BriefContactMapper.fromDatabaseEntity(messageQuery.sender),
                    workboxId = messageQuery.message.workboxId,
                    senderName = messageQuery.message.senderName,
                    status = BaseWorkboxChatMessage.Status.valueOf(messageQuery.message.status),
                    sentTime = messageQuery.message.sentTime,
                    editedTime = messageQuery.message.editedTime,
                    deleted = messageQuery.message.deleted,
                    edited = messageQuery.message.edited,
                    version = messageQuery.message.version,
                    uuid = messageQuery.message.uuid,
                    procedureInfo = MessageProcedureInfoMapper.fromDbEntity(messageQuery.messageProcedureInfo)
                )
            }

            // The audio branch passes one field fewer than the other media branches:
            // localPlaceholderUri is not given to the constructor.
            BaseWorkboxChatMessage.Type.Audio -> {
                val mediaData = requireNotNull(messageQuery.mediaData) { "Media data is null" }
                AudioWorkboxChatMessage(
                    url = mediaData.url,
                    description = mediaData.description,
                    filename = mediaData.filename,
                    mimeType = mediaData.mimeType,
                    placeholderUrl = mediaData.placeholderUrl,
                    localUri = mediaData.localUri,
                    isUrlCopied = mediaData.isUrlCopied,
                    isPlaceholderUrlCopied = mediaData.isPlaceholderUrlCopied,
                    id = messageQuery.message.messageId,
                    sender = BriefContactMapper.fromDatabaseEntity(messageQuery.sender),
                    workboxId = messageQuery.message.workboxId,
                    senderName = messageQuery.message.senderName,
                    status = BaseWorkboxChatMessage.Status.valueOf(messageQuery.message.status),
                    sentTime = messageQuery.message.sentTime,
                    editedTime = messageQuery.message.editedTime,
                    deleted = messageQuery.message.deleted,
                    edited = messageQuery.message.edited,
                    version = messageQuery.message.version,
                    uuid = messageQuery.message.uuid,
                    procedureInfo = MessageProcedureInfoMapper.fromDbEntity(messageQuery.messageProcedureInfo)
                )
            }

            // Builds a document message from the full set of media fields, in the same way as the
            // image and video branches.
            BaseWorkboxChatMessage.Type.Document -> {
                val mediaData = requireNotNull(messageQuery.mediaData) { "Media data is null" }
                DocumentWorkboxChatMessage(
                    url = mediaData.url,
                    description = mediaData.description,
                    filename = mediaData.filename,
                    mimeType = mediaData.mimeType,
                    placeholderUrl = mediaData.placeholderUrl,
                    localUri = mediaData.localUri,
                    localPlaceholderUri = mediaData.localPlaceholderUri,
                    isUrlCopied = mediaData.isUrlCopied,
                    isPlaceholderUrlCopied = mediaData.isPlaceholderUrlCopied,
                    id = messageQuery.message.messageId,
                    sender = BriefContactMapper.fromDatabaseEntity(messageQuery.sender),
                    workboxId = messageQuery.message.workboxId,
                    senderName = messageQuery.message.senderName,
                    status = BaseWorkboxChatMessage.Status.valueOf(messageQuery.message.status),
                    sentTime = messageQuery.message.sentTime,
                    editedTime = messageQuery.message.editedTime,
                    deleted = messageQuery.message.deleted,
                    edited = messageQuery.message.edited,
                    version = messageQuery.message.version,
                    uuid = messageQuery.message.uuid,
                    procedureInfo = MessageProcedureInfoMapper.fromDbEntity(messageQuery.messageProcedureInfo)
                )
            }

            BaseWorkboxChatMessage.Type.ProcedureState -> {
                // The elvis throw acts like requireNotNull and gives the same exception type when
                // the procedure row is missing.
                val procedureData = messageQuery.procedureStateData
                    ?: throw IllegalArgumentException("Procedure data is null")
                // procedureState is turned back from its stored name with ProcedureState.valueOf,
                // which mirrors the .name write in toProcedureStateMessageDataDbEntity. An unknown
                // name throws IllegalArgumentException.
                ProcedureStateWorkboxChatMessage(
                    procedureName = procedureData.procedureName,
                    procedureState = ProcedureState.valueOf(procedureData.procedureState),
                    comment = procedureData.comment,
                    procedureId = procedureData.procedureId,
                    procedureUuid = procedureData.procedureUuid,
                    knowledgeProcedureId = procedureData.knowledgeProcedureId,
                    assigneeId = procedureData.assigneeId,
                    assigneeName = procedureData.assigneeName,
                    id = messageQuery.message.messageId,
                    sender = BriefContactMapper.fromDatabaseEntity(messageQuery.sender),
                    workboxId = messageQuery.message.workboxId,
                    senderName = messageQuery.message.senderName,
                    status = BaseWorkboxChatMessage.Status.valueOf(messageQuery.message.status),
                    sentTime = messageQuery.message.sentTime,
                    editedTime = messageQuery.message.editedTime,
                    deleted = messageQuery.message.deleted,
                    edited = messageQuery.message.edited,
                    version = messageQuery.message.version,
                    uuid = messageQuery.message.uuid
                )
            }

            BaseWorkboxChatMessage.Type.QRMessage -> {
                // A QR message needs its side row only for the title. The message text comes from
                // the shared content column.
                val qrData = messageQuery.qrMessageData
                    ?: throw IllegalArgumentException("QR data is null")
                QRWorkboxChatMessage(
                    message = messageQuery.message.content,
                    title = qrData.title,
                    id = messageQuery.message.messageId,
                    sender = BriefContactMapper.fromDatabaseEntity(messageQuery.sender),
                    workboxId = messageQuery.message.workboxId,
                    senderName = messageQuery.message.senderName,
                    status = BaseWorkboxChatMessage.Status.valueOf(messageQuery.message.status),
                    sentTime = messageQuery.message.sentTime,
                    editedTime = messageQuery.message.editedTime,
                    deleted = messageQuery.message.deleted,
                    edited = messageQuery.message.edited,
                    version = messageQuery.message.version,
                    uuid = messageQuery.message.uuid,
                    procedureInfo = MessageProcedureInfoMapper.fromDbEntity(messageQuery.messageProcedureInfo)
                )
            }
        }
        // Returned as the base type, so callers that need subtype fields must check the concrete
        // class themselves.
        return message
    }
}
