/*
 * Room access to the participants table, following the guests DAO and adding a single-row
 * replacing insert.
 */
package com.renvevex.lime.data.database.entities.workbox.participant

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface WorkboxParticipantDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(participants: List<WorkboxParticipantDbEntity>)

    /**
     * An empty id list matches no rows, so nothing is deleted.
     */
    @Query("DELETE FROM participants WHERE workbox_id IN (:workboxIds)")
    fun deleteWorkboxesParticipants(workboxIds: List<Int>)

    @Query("UPDATE participants SET last_read_message = :lastReadMessageId WHERE workbox_id = :workboxId AND id = :participantId")
    fun updateLastReadMessageId(workboxId: Int, participantId: Int, lastReadMessageId: Int)

    @Query("SELECT * FROM participants WHERE workbox_id = :workboxId")
    fun getWorkboxParticipants(workboxId: Int): Flow<List<WorkboxParticipantDbEntity>>

    /**
     * Same REPLACE rule as insertAll: a row with the same id and workbox_id is overwritten whole,
     * including removed and lastReadMessage.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(participant: WorkboxParticipantDbEntity)
}
