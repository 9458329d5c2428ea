package com.renvevex.lime.data.database.entities.message.system.guestAdded

import androidx.room.Dao
import androidx.room.Insert

@Dao
interface GuestAddedMessageDataDao {
    /**
     * Default ABORT conflict strategy: inserting an existing workbox id and uuid pair throws.
     */
    @Insert
    fun insert(data: GuestAddedMessageDataDbEntity)

    @Insert
    fun insertAll(dataItems: List<GuestAddedMessageDataDbEntity>)
}
