package com.renvevex.lime.data.database.entities.message.procedure

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * message_workbox_id is the main message workbox id to which this state (assignment/completion)
 * belongs to
 */
@Entity(tableName = ProcedureStateMessageDataDbEntity.TABLE_NAME,
    primaryKeys = arrayOf(
        ProcedureStateMessageDataDbEntity.COLUMN_MESSAGE_WORKBOX_ID,
        ProcedureStateMessageDataDbEntity.COLUMN_MESSAGE_UUID))
/**
 * Rows are keyed by the message's workbox id plus uuid, so each state message holds one row and
 * later states of the same procedure are kept as rows of their own.
 */
data class ProcedureStateMessageDataDbEntity(
    @ColumnInfo(name=COLUMN_MESSAGE_WORKBOX_ID) val messageWorkboxId: Int,
    @ColumnInfo(name=COLUMN_MESSAGE_UUID) val messageUuid: String,
    @ColumnInfo(name=COLUMN_PROCEDURE_NAME) val procedureName: String,
    @ColumnInfo(name=COLUMN_PROCEDURE_STATE) val procedureState: String,
    @ColumnInfo(name=COLUMN_COMMENT) val comment: String?,
    @ColumnInfo(name=COLUMN_PROCEDURE_ID) val procedureId: Int,
    @ColumnInfo(name=COLUMN_PROCEDURE_UUID) val procedureUuid: String,
    @ColumnInfo(name=COLUMN_KNOWLEDGE_PROCEDURE_ID) val knowledgeProcedureId: Int,
    @ColumnInfo(name= COLUMN_ASSIGNEE_ID) val assigneeId: Int,
    @ColumnInfo(name= COLUMN_ASSIGNEE_NAME) val assigneeName: String?
)
{
    companion object {
        const val TABLE_NAME = "procedure_state_message_data"
        const val COLUMN_MESSAGE_WORKBOX_ID = "message_workbox_id"
        const val COLUMN_MESSAGE_UUID = "message_uuid"
        const val COLUMN_PROCEDURE_NAME = "procedure_name"
        const val COLUMN_PROCEDURE_STATE = "procedure_state"
        const val COLUMN_COMMENT = "comment"
        const val COLUMN_PROCEDURE_ID = "procedure_id"
        const val COLUMN_PROCEDURE_UUID = "procedure_uuid"
        const val COLUMN_KNOWLEDGE_PROCEDURE_ID = "knowledge_procedure_id"
        const val COLUMN_ASSIGNEE_ID = "assignee_id"
        const val COLUMN_ASSIGNEE_NAME = "assignee_name"
    }
}
