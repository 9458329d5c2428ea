/*
 * Room DAO for the workbox_messages table. The message list is returned as a Flow that emits again
 * whenever the table changes; every other call is blocking, and Room by default rejects blocking
 * calls on the main thread. The three "last/oldest synced" lookups select rows with is_synced = 1
 * and return null when none match. Rows are keyed by (workbox_id, uuid), not by id, and each
 * statement filtered only by id touches every row with that id in any workbox.
 */
package com.renvevex.lime.data.database.entities.message

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import java.util.Date
import kotlinx.coroutines.flow.Flow

@Dao
interface WorkboxChatMessageDao {
    /**
     * Runs the read in one transaction so every embedded part comes from the same snapshot,
     * ordered by id ascending.
     */
    @Transaction
    @Query("SELECT * FROM workbox_messages WHERE workbox_messages.workbox_id = :workboxId ORDER BY workbox_messages.id ASC")
    fun getWorkboxMessages(workboxId: Int): Flow<List<WorkboxChatMessageQueryEntity>>

    /**
     * Matches the literal 'SENT', so updateMessageStatus must write that exact text for a message
     * to count.
     */
    @Query("SELECT * FROM workbox_messages WHERE is_synced = 1 AND status = 'SENT' AND workbox_id = :workboxId ORDER BY sent_time DESC LIMIT 1")
    fun getLastSentSyncedMessage(workboxId: Int): WorkboxChatMessageQueryEntity?

    @Query("SELECT * FROM workbox_messages WHERE is_synced = 1 AND is_edited = 1 AND workbox_id = :workboxId ORDER BY edited_time DESC LIMIT 1")
    fun getLastEditedOrDeletedSyncedMessage(workboxId: Int): WorkboxChatMessageQueryEntity?

    @Query("SELECT * FROM workbox_messages WHERE is_synced = 1 AND workbox_id = :workboxId ORDER BY sent_time ASC LIMIT 1")
    fun getOldestSentSyncedMessage(workboxId: Int): WorkboxChatMessageQueryEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(messages: List<WorkboxChatMessageDbEntity>)

    /**
     * Matches rows by primary key (workbox_id, uuid); entities with no matching row are skipped.
     */
    @Update
    fun updateAll(messages: List<WorkboxChatMessageDbEntity>)

    @Query("UPDATE workbox_messages SET status = :status WHERE id = :id")
    fun updateMessageStatus(id: Int, status: String)

    @Query("UPDATE workbox_messages SET sent_time = :sentTime WHERE id = :id")
    fun updateMessageSentTime(id: Int, sentTime: Date)

    /**
     * Leaves edited_time unchanged.
     */
    @Query("UPDATE workbox_messages SET status = :status, content = :content, is_edited = 1 WHERE id = :messageId")
    fun editMessage(messageId: Int, content: String, status: String)

    @Query("UPDATE workbox_messages SET is_deleted = :deleted WHERE id = :id")
    fun markMessageDeleted(id: Int, deleted: Boolean)

    /**
     * uuid is unique only together with workbox_id; if several workboxes hold it, the first row
     * returned wins.
     */
    @Query("SELECT * from workbox_messages WHERE uuid = :uuid")
    fun getMessageByUuid(uuid: String): WorkboxChatMessageQueryEntity?

    @Query("SELECT * from workbox_messages WHERE id = :id")
    fun getMessageById(id: Int): WorkboxChatMessageQueryEntity?

    @Query("UPDATE workbox_messages SET id = :newId WHERE id = :oldId")
    fun updateMessageId(oldId: Int, newId: Int)

    /**
     * Covers all workboxes; emits null while the table is empty.
     */
    @Query("SELECT MIN(id) FROM workbox_messages")
    fun getMinMessageId(): Flow<Int?>

    /**
     * The WHERE test on p.procedure_uuid drops rows with no procedure, so this acts as an inner
     * join; without ORDER BY, which uuid comes back among several matches is not fixed.
     */
    @Query("SELECT m.uuid FROM workbox_messages AS m LEFT JOIN message_procedures AS p ON m.id = p.message_id WHERE p.procedure_uuid = :procedureUuid AND procedure_info IS NOT NULL AND action = :state LIMIT 1")
    fun getProcedureStateMessageUuid(procedureUuid: String, state: String): String?
}
