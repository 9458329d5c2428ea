/*
 * Copies a workbox message's procedure details between the ProcedureInfo model and its
 * MessageProcedureInfoDbEntity row. The two functions mirror each other field by field. The row
 * also holds the owning message's workbox id and uuid, which do not come from info, and
 * fromDbEntity does not read them back. A field added to only one function is lost on save or
 * load.
 */
package com.renvevex.lime.workboxmessages.data.mapper

import com.renvevex.lime.data.database.entities.message.procedure.MessageProcedureInfoDbEntity
import com.renvevex.lime.workboxmessages.data.entity.ProcedureInfo

object MessageProcedureInfoMapper {
    /**
     * workboxId and messageUuid become messageWorkboxId and messageUuid on the row, which ties it
     * to a single message.
     */
    fun toDbEntity(
        info: ProcedureInfo,
        workboxId: Int,
        messageUuid: String
    ): MessageProcedureInfoDbEntity {
        // The names differ for one field: taskUUID on the model is stored as taskUuid on the row.
        return MessageProcedureInfoDbEntity(
            messageWorkboxId = workboxId,
            messageUuid = messageUuid,
            type = info.type,
            subtype = info.subtype,
            comment = info.comment,
            name = info.name,
            stepCaption = info.stepCaption,
            stepNumber = info.stepNumber,
            actionNumber = info.actionNumber,
            taskUuid = info.taskUUID,
            taskId = info.taskId,
            procedureName = info.procedureName,
            id = info.id,
            actionTime = info.actionTime,
            valueInfo = info.valueInfo,
            stepMandatory = info.stepMandatory,
            knowledgeProcedureId = info.knowledgeProcedureId,
            forwarded = info.forwarded
        )
    }

    fun fromDbEntity(info: MessageProcedureInfoDbEntity?): ProcedureInfo? {
        // A null row yields null, so callers get no ProcedureInfo rather than an empty one.
        info ?: return null
        // Every ProcedureInfo argument comes from the row, and messageWorkboxId and messageUuid
        // are left out.
        return ProcedureInfo(
            type = info.type,
            subtype = info.subtype,
            comment = info.comment,
            name = info.name,
            stepCaption = info.stepCaption,
            stepNumber = info.stepNumber,
            actionNumber = info.actionNumber,
            taskUUID = info.taskUuid,
            taskId = info.taskId,
            procedureName = info.procedureName,
            id = info.id,
            actionTime = info.actionTime,
            valueInfo = info.valueInfo,
            stepMandatory = info.stepMandatory,
            knowledgeProcedureId = info.knowledgeProcedureId,
            forwarded = info.forwarded
        )
    }
}
