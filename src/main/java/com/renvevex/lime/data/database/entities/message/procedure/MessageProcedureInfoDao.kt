/*
 * Inserts procedure-info rows one at a time or as a list. A row whose (workbox id, uuid) key
 * already exists is skipped, and the stored row stays unchanged.
 */
package com.renvevex.lime.data.database.entities.message.procedure

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy

@Dao
interface MessageProcedureInfoDao {
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(mediaData: MessageProcedureInfoDbEntity)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertAll(mediaDataItems: List<MessageProcedureInfoDbEntity>)
}
