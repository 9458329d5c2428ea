/*
 * Describes the Room table of procedure details attached to one workbox chat message: task uuid
 * and id, procedure and step names, step and action numbers, action time, knowledge procedure id,
 * and the mandatory and forwarded flags. The companion constants give the table and column names
 * used by the entity annotations. Rows are written through the DAO's ignore-on-conflict inserts,
 * so a second insert for the same message never overwrites the first.
 */
package com.renvevex.lime.data.database.entities.message.procedure

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import com.renvevex.lime.data.database.entities.message.WorkboxChatMessageDbEntity

/**
 * One procedure row per workbox message, keyed by the parent's (workbox id, uuid). Deleting the
 * parent message deletes this row.
 */
@Entity(
    tableName = MessageProcedureInfoDbEntity.TABLE_NAME,
    primaryKeys = [MessageProcedureInfoDbEntity.COLUMN_MESSAGE_WORKBOX_ID, MessageProcedureInfoDbEntity.COLUMN_MESSAGE_UUID],
    foreignKeys = [
        ForeignKey(
            entity = WorkboxChatMessageDbEntity::class,
            parentColumns = [WorkboxChatMessageDbEntity.COLUMN_WORKBOX_ID, WorkboxChatMessageDbEntity.COLUMN_UUID],
            childColumns = [MessageProcedureInfoDbEntity.COLUMN_MESSAGE_WORKBOX_ID, MessageProcedureInfoDbEntity.COLUMN_MESSAGE_UUID],
            onUpdate = ForeignKey.CASCADE,
            onDelete = ForeignKey.CASCADE
        )
    ]
)
/**
 * The key columns also serve as the foreign key. If the parent message's workbox id or uuid
 * changes, onUpdate CASCADE rewrites them here. Only comment and valueInfo can be null; every
 * other column is NOT NULL and has no declared default.
 */
data class MessageProcedureInfoDbEntity(
    @ColumnInfo(name = COLUMN_MESSAGE_WORKBOX_ID)
    val messageWorkboxId: Int,

    @ColumnInfo(name = COLUMN_MESSAGE_UUID)
    val messageUuid: String,

    @ColumnInfo(name = COLUMN_TYPE)
    val type: String,

    @ColumnInfo(name = COLUMN_SUBTYPE)
    val subtype: String,

    @ColumnInfo(name = COLUMN_COMMENT)
    val comment: String?,

    @ColumnInfo(name = COLUMN_NAME)
    val name: String,

    @ColumnInfo(name = COLUMN_STEP_CAPTION)
    val stepCaption: String,

    @ColumnInfo(name = COLUMN_STEP_NUMBER)
    val stepNumber: Int,

    @ColumnInfo(name = COLUMN_ACTION_NUMBER)
    val actionNumber: Int,

    @ColumnInfo(name = COLUMN_TASK_UUID)
    val taskUuid: String,

    @ColumnInfo(name = COLUMN_TASK_ID)
    val taskId: Int,

    @ColumnInfo(name = COLUMN_PROCEDURE_NAME)
    val procedureName: String,

    @ColumnInfo(name = COLUMN_ID)
    val id: Int,

    @ColumnInfo(name = COLUMN_ACTION_TIME)
    val actionTime: Long,

    @ColumnInfo(name = COLUMN_VALUE_INFO)
    val valueInfo: String?,

    @ColumnInfo(name = COLUMN_STEP_MANDATORY)
    val stepMandatory: Boolean,

    @ColumnInfo(name = COLUMN_KNOWLEDGE_PROCEDURE_ID)
    val knowledgeProcedureId: Int,

    @ColumnInfo(name = COLUMN_FORWARDED)
    val forwarded: Boolean
) {
    companion object {
        const val TABLE_NAME = "message_procedure_info"
        const val COLUMN_MESSAGE_WORKBOX_ID = "message_workbox_id"
        const val COLUMN_MESSAGE_UUID = "message_uuid"
        const val COLUMN_TYPE = "type"
        const val COLUMN_SUBTYPE = "subtype"
        const val COLUMN_COMMENT = "comment"
        const val COLUMN_NAME = "name"
        const val COLUMN_STEP_CAPTION = "step_caption"
        const val COLUMN_STEP_NUMBER = "step_number"
        const val COLUMN_ACTION_NUMBER = "action_number"
        const val COLUMN_TASK_UUID = "task_uuid"
        const val COLUMN_TASK_ID = "task_id"
        const val COLUMN_PROCEDURE_NAME = "procedure_name"
        /**
         * This is an ordinary column, not part of the key, so several rows may share an id.
         */
        const val COLUMN_ID = "id"
        const val COLUMN_ACTION_TIME = "action_time"
        const val COLUMN_STEP_MANDATORY = "step_mandatory"
        const val COLUMN_VALUE_INFO = "value_info"
        const val COLUMN_KNOWLEDGE_PROCEDURE_ID = "knowledge_procedure_id"
        /**
         * The stored column is named is_forwarded, not forwarded, so raw queries must use this
         * string rather than the property name.
         */
        const val COLUMN_FORWARDED = "is_forwarded"
    }
}
