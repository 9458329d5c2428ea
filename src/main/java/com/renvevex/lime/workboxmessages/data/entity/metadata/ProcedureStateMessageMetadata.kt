/*
 * Gson-mapped metadata describing a procedure's state: its IDs, name, state, assignee and an
 * optional comment.
 */
package com.renvevex.lime.workboxmessages.data.entity.metadata

import com.google.gson.annotations.SerializedName

data class ProcedureStateMessageMetadata(
    @SerializedName("procedure_name") val procedureName: String,
    @SerializedName("procedure_state") val procedureState: String,
    @SerializedName("comment") val comment: String?,
    @SerializedName("procedure_id") val procedureId: Int,
    @SerializedName("procedure_uuid") val procedureUuid: String,
    @SerializedName("knowledge_procedure_id") val knowledgeProcedureId: Int,
    @SerializedName("assignee_id") val assigneeId: Int,
    @SerializedName("assignee_name") val assigneeName: String?
)
