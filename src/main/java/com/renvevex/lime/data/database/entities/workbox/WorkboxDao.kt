package com.renvevex.lime.data.database.entities.workbox

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import androidx.room.Upsert
import com.renvevex.lime.data.database.entities.workbox.query.WorkboxQueryBrief
import com.renvevex.lime.data.database.entities.workbox.query.WorkboxQueryFull
import kotlinx.coroutines.flow.Flow
import java.util.Date

@Dao
interface WorkboxDao {
    @Update
    fun update(workbox : WorkboxDbEntity)

    @Transaction
    @Query("""
        SELECT * FROM ${WorkboxDbEntity.TABLE_NAME} WHERE ${WorkboxDbEntity.COLUMN_ID} = :id
    """)
    fun getWorkboxById(id : Int) : WorkboxQueryFull?

    @Transaction
    @Query("""
        SELECT * FROM ${WorkboxDbEntity.TABLE_NAME} WHERE ${WorkboxDbEntity.COLUMN_ID} = :id
    """)
    /**
     * Emits again after every change to the workbox table.
     */
    fun queryWorkboxById(id : Int) : Flow<WorkboxQueryFull>

    /**
     * Booleans are stored as 0/1, hence is_synced = 1. In ascending order SQLite places NULL
     * closed_at first, so a synced workbox that is not closed is returned before any closed one.
     * An empty id list yields null.
     */
    @Query("SELECT * FROM ${WorkboxDbEntity.TABLE_NAME} WHERE ${WorkboxDbEntity.COLUMN_ID} IN (:workboxIds) AND ${WorkboxDbEntity.COLUMN_IS_SYNCED} = 1 ORDER BY ${WorkboxDbEntity.COLUMN_CLOSED_AT} ASC LIMIT 1")
    fun getOldestSyncedWorkboxFromList(workboxIds : List<Int>) : WorkboxQueryFull?

    @Delete
    fun delete(workbox: WorkboxDbEntity)

    /**
     * An id with no row changes nothing and raises no error.
     */
    @Query("""
        UPDATE ${WorkboxDbEntity.TABLE_NAME} 
        SET ${WorkboxDbEntity.COLUMN_LAST_ACTIVE_AT} = :lastActiveTime
        WHERE ${WorkboxDbEntity.COLUMN_ID} = :id
    """)
    fun updateLastActiveTime(id : Int, lastActiveTime : Date)

    @Query("""
        UPDATE ${WorkboxDbEntity.TABLE_NAME} 
        SET ${WorkboxDbEntity.COLUMN_PROCEDURES_COUNT} = :proceduresCount
        WHERE ${WorkboxDbEntity.COLUMN_ID} = :id
    """)
    fun updateWorkboxProceduresCount(id : Int, proceduresCount: Int)

    @Query("""
        UPDATE ${WorkboxDbEntity.TABLE_NAME} 
        SET ${WorkboxDbEntity.COLUMN_UNREAD_MESSAGE_COUNT} = :unreadMessagesCount
        WHERE ${WorkboxDbEntity.COLUMN_ID} = :id
    """)
    fun updateWorkboxUnreadMessagesCount(id: Int, unreadMessagesCount : Int)

    /**
     * An empty list deletes nothing.
     */
    @Query("""
        DELETE FROM ${WorkboxDbEntity.TABLE_NAME} WHERE ${WorkboxDbEntity.COLUMN_ID} IN (:workboxIds) 
    """)
    fun deleteWorkboxesByIds(workboxIds: List<Int>)

    /**
     * A stored row is updated in place, not replaced: a REPLACE deletes it first, and the delete
     * cascades to the workbox's messages.
     */
    @Upsert
    fun insertAll(workboxes: List<WorkboxDbEntity>)

    @Upsert
    fun insertBriefAll(workboxes: List<BriefWorkboxDbEntity>)

    @Transaction
    @Query("""
        SELECT `workbox`.id, `workbox`.workspace_id, `workbox`.`last_active_at`, `workbox`.`reported_at`, `workbox`.creator_id, `workbox`.unread_message_count, `workbox`.`status`, `workbox`.closed_at, `workbox`.title FROM ${WorkboxDbEntity.TABLE_NAME} 
        WHERE `workbox`.`workspace_id` = :workspaceId AND `workbox`.`status` IN (:statuses)
    """)
    fun getWorkboxesWithStatus(workspaceId: Int, statuses: List<String>): Flow<List<WorkboxQueryBrief>>

    /**
     * Re-emits on workbox table changes. For example, unread counts 2, 0 and 5 in matching
     * statuses give 7.
     */
    @Transaction
    @Query("""
        SELECT SUM(`workbox`.unread_message_count) FROM ${WorkboxDbEntity.TABLE_NAME} 
        WHERE `workbox`.`workspace_id` = :workspaceId AND `workbox`.`status` IN (:statuses)
    """)
    fun getUnreadMessageCount(workspaceId: Int, statuses: List<String>): Flow<Int>
}
