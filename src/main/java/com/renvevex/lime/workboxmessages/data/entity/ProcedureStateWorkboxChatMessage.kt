/*
 * Models a chat message that reports a procedure's state, and always passes Type.ProcedureState to
 * BaseWorkboxChatMessage. Its own procedure fields are never handed to the base class. Instead,
 * the overridden metadata and content getters serialize them again on each read.
 */
package com.renvevex.lime.workboxmessages.data.entity

import com.talsatra.common.communication.knowledgeServerInterface.entity.ProcedureState
import com.google.gson.Gson
import com.renvevex.libballyhooj.client.models.BriefContact
import com.renvevex.lime.workboxmessages.data.entity.metadata.ProcedureStateMessageMetadata
import java.util.Date

class ProcedureStateWorkboxChatMessage (val procedureName:String,
val procedureState: ProcedureState,
val comment:String?,
val procedureId:Int,
val procedureUuid:String,
val knowledgeProcedureId:Int,
val assigneeId:Int,
val assigneeName:String?,
id: Int,
workboxId: Int,
sender: BriefContact?,
senderName: String,
status: Status,
sentTime: Date,
editedTime: Date,
deleted: Boolean,
edited: Boolean,
version: Int,
uuid: String
) : BaseWorkboxChatMessage(id, workboxId, sender, senderName, Type.ProcedureState, status, sentTime, editedTime, deleted, edited, version, uuid) {
    override val metadata: String get() {
        // Stores the state as its name string, so the JSON holds plain text rather than a nested
        // ProcedureState object.
        return Gson().toJson(ProcedureStateMessageMetadata(procedureName, procedureState.name,
        comment,
        procedureId,
        procedureUuid,
        knowledgeProcedureId,
        assigneeId, assigneeName))
    }

    override val content: String get() {
        return procedureState.name
    }
}
