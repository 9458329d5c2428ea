/*
 * Writes system chat message rows into Room. Both inserts use REPLACE, so a row whose workbox id
 * and message uuid are already stored overwrites the old one.
 */
package com.renvevex.lime.data.database.entities.message.system

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy

@Dao
public interface SystemChatMessageDataDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(systemData: SystemChatMessageDataDbEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(systemDataItems: List<SystemChatMessageDataDbEntity>)
}
