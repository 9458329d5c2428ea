/*
 * Maps one workbox to a row of the workbox table, with companion constants supplying the table and
 * column names the annotations use. Room cannot store java.util.Date by itself, so the database
 * needs a Date type converter for the three date columns.
 */
package com.renvevex.lime.data.database.entities.workbox

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/**
 * The id alone is the primary key, so a second row with the same workbox id conflicts; only
 * closedAt and title may be null.
 */
@Entity(tableName = WorkboxDbEntity.TABLE_NAME)
data class WorkboxDbEntity (
    @PrimaryKey
    @ColumnInfo(name = COLUMN_ID)
    val workboxId : Int,

    @ColumnInfo(name = COLUMN_WORKSPACE_ID)
    val workspaceId : Int,

    @ColumnInfo(name = COLUMN_LAST_ACTIVE_AT)
    val lastActiveAt : Date,

    @ColumnInfo(name = COLUMN_REPORTED_AT)
    val reportedAt : Date,

    @ColumnInfo(name = COLUMN_CREATOR_ID)
    val creatorId : Int,

    @ColumnInfo(name = COLUMN_UNREAD_MESSAGE_COUNT)
    val unreadMessageCount : Int,

    @ColumnInfo(name = COLUMN_STATUS)
    val status: String,

    @ColumnInfo(name = COLUMN_CLOSED_AT)
    val closedAt: Date?,

    @ColumnInfo(name = COLUMN_PROCEDURES_COUNT)
    val proceduresCount: Int,

    @ColumnInfo(name = COLUMN_TITLE)
    val title: String?,

    @ColumnInfo(name = COLUMN_IS_SYNCED)
    val synced : Boolean

){
    companion object {
        const val TABLE_NAME = "workbox"
        const val COLUMN_ID = "id"
        const val COLUMN_WORKSPACE_ID = "workspace_id"
        const val COLUMN_LAST_ACTIVE_AT = "last_active_at"
        const val COLUMN_REPORTED_AT = "reported_at"
        const val COLUMN_CREATOR_ID = "creator_id"
        const val COLUMN_UNREAD_MESSAGE_COUNT = "unread_message_count"
        const val COLUMN_STATUS = "status"
        const val COLUMN_CLOSED_AT = "closed_at"
        const val COLUMN_PROCEDURES_COUNT = "procedures_count"
        const val COLUMN_TITLE = "title"
        /**
         * The column is named is_synced while the property is synced.
         */
        const val COLUMN_IS_SYNCED = "is_synced"
    }

}
