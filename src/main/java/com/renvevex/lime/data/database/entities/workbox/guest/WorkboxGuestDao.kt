/*
 * Room access to the guests table, where each row is keyed by guest and workbox together.
 */
package com.renvevex.lime.data.database.entities.workbox.guest

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface WorkboxGuestDao {

    /**
     * REPLACE overwrites the whole row with the same id and workbox_id, including any
     * lastReadMessage set by the update below.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(guests: List<WorkboxGuestDbEntity>)

    @Query("DELETE FROM guests WHERE workbox_id IN (:workboxIds)")
    fun deleteWorkboxesGuests(workboxIds: List<Int>)

    /**
     * Touches at most one row because id and workbox_id form the key; an unknown pair changes
     * nothing.
     */
    @Query("UPDATE guests SET last_read_message = :lastReadMessageId WHERE workbox_id = :workboxId AND id = :guestId")
    fun updateLastReadMessageId(workboxId: Int, guestId: Int, lastReadMessageId: Int)

    @Query("SELECT * FROM guests WHERE workbox_id = :workboxId")
    fun getWorkboxGuests(workboxId: Int): Flow<List<WorkboxGuestDbEntity>>

}
