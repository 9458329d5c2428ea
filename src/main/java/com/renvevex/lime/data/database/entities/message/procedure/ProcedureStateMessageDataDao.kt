/*
 * Inserts procedure-state rows one at a time or as a list. Under the IGNORE strategy, a row that
 * clashes with an existing key is skipped rather than replacing the stored row.
 */
package com.renvevex.lime.data.database.entities.message.procedure

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy

@Dao
interface ProcedureStateMessageDataDao {
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(mediaData: ProcedureStateMessageDataDbEntity)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertAll(mediaDataItems: List<ProcedureStateMessageDataDbEntity>)
}
