package com.renvevex.lime.data.database.entities.message.qr

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy

@Dao
public interface QRMessageDataDao {

    /**
     * REPLACE makes a row with an existing workbox id and message_uuid overwrite the stored one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(mediaData: QRMessageDataDbEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(mediaDataItems: List<QRMessageDataDbEntity>)
}
