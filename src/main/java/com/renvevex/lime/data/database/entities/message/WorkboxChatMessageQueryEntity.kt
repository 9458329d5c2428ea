/*
 * Read model that Room builds from one result row: the message columns plus optional sender and
 * type-specific data, each filled through @Embedded. A nullable part becomes null when all of its
 * columns are null. Sender columns are read with BriefContactDbEntity.PREFIX added, so a query
 * must alias contact columns with that prefix.
 */
package com.renvevex.lime.data.database.entities.message

import androidx.room.Embedded
import com.renvevex.lime.data.database.entities.briefContact.BriefContactDbEntity
import com.renvevex.lime.data.database.entities.message.media.MediaChatMessageDataDbEntity
import com.renvevex.lime.data.database.entities.message.procedure.MessageProcedureInfoDbEntity
import com.renvevex.lime.data.database.entities.message.procedure.ProcedureStateMessageDataDbEntity
import com.renvevex.lime.data.database.entities.message.qr.QRMessageDataDbEntity
import com.renvevex.lime.data.database.entities.message.system.SystemChatMessageDataDbEntity
import com.renvevex.lime.data.database.entities.message.system.guestAdded.GuestAddedMessageDataDbEntity

/**
 * The other embedded parts are unprefixed, so their column names share one namespace with
 * workbox_messages.
 */
data class WorkboxChatMessageQueryEntity(
    @Embedded val message: WorkboxChatMessageDbEntity,
    @Embedded(prefix = BriefContactDbEntity.PREFIX) val sender: BriefContactDbEntity?,
    @Embedded val mediaData: MediaChatMessageDataDbEntity?,
    @Embedded val systemData: SystemChatMessageDataDbEntity?,
    @Embedded val procedureStateData: ProcedureStateMessageDataDbEntity?,
    @Embedded val messageProcedureInfo: MessageProcedureInfoDbEntity?,
    @Embedded val qrMessageData: QRMessageDataDbEntity?,
    @Embedded val guestAddedMessageData: GuestAddedMessageDataDbEntity?,
)
