/*
 * Room DAO that upserts brief contacts: REPLACE removes any row with the same id before inserting
 * the new one.
 */
package com.renvevex.lime.data.database.entities.briefContact

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy

@Dao
interface BriefContactDao {
    @Insert(entity = BriefContactDbEntity::class, onConflict = OnConflictStrategy.REPLACE)
    fun insert(contact: BriefContactDbEntity)

    /**
     * Room runs the list insert in one transaction.
     */
    @Insert(entity = BriefContactDbEntity::class, onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(contacts: List<BriefContactDbEntity>)
}
