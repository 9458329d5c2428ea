/*
 * Maps knowledge audio items between their raw form, a database entity and ContentValues for the
 * audio table. Both conversions first run the shared base mapper for the common fields. They then
 * add the audio fields: URI, size, a recorded MediaLocation stored as an object column, and the
 * time the location was taken.
 */
package com.talsatra.common.persistence.knowledge.tables.mappers;

import android.content.ContentValues;
import android.database.Cursor;

import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeAudio;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAudioEntityDB;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeAudioTable;
import com.talsatra.common.quickBlox.messages.MediaLocation;
import com.google.gson.reflect.TypeToken;

public class KnowledgeAudioMapper extends AbsKnowledgeMapper<KnowledgeAudio, KnowledgeAudioEntityDB> {

    @Override
    public KnowledgeAudioEntityDB createEntity(Cursor cursor, KnowledgeAudioEntityDB entityDB) {
        entityDB.setUri(getStringColumn(cursor, KnowledgeAudioTable.COLUMN_URI));
        // Size and location are set only when their columns are not NULL, so a NULL column leaves
        // whatever value the entity already holds.
        if (!cursor.isNull(KnowledgeAudioTable.COLUMN_SIZE.COLUMN_INDEX)) {
            entityDB.setSize(getLongColumn(cursor, KnowledgeAudioTable.COLUMN_SIZE));
        }
        if (!cursor.isNull(KnowledgeAudioTable.COLUMN_LOCATION.COLUMN_INDEX)) {
            entityDB.setLocation(getObjectColumn(cursor, KnowledgeAudioTable.COLUMN_LOCATION, new TypeToken<MediaLocation>() {
            }));
        }
        // The location taken time is read whether or not a location was stored.
        entityDB.setLocationTakenTime(getLongColumn(cursor, KnowledgeAudioTable.COLUMN_TIME_TAKEN));

        return entityDB;
    }

    @Override
    public KnowledgeAudioEntityDB fromRawEntityToDB(KnowledgeAudio rawEntity) {
        KnowledgeAudioEntityDB entityDB = (KnowledgeAudioEntityDB) DataBaseManager
                .getInstance()
                .getKnowledgeEntitiesDbManager()
                .getKnowledgeBaseEntityMapper()
                .fromRawEntityToDB(rawEntity);

        entityDB.setUri(rawEntity.getUri());
        entityDB.setSize(rawEntity.getSize());
        entityDB.setLocation(rawEntity.getLocation());
        entityDB.setLocationTakenTime(rawEntity.getLocationTakenTime());

        return entityDB;
    }


    //  Queries
    public ContentValues getContentValuesForItemIdInsert(int itemId) {
        ContentValues values = new ContentValues();
        // Only the item id column is set, so every other audio column is left out of this insert.
        putInt(values, KnowledgeAudioTable.COLUMN_ITEM_ID, itemId);
        return values;
    }

    @Override
    public ContentValues getContentValues(KnowledgeAudio item) {
        ContentValues values = new ContentValues();

        values.put(KnowledgeAudioTable.COLUMN_ITEM_ID.COLUMN_NAME, item.getId());
        values.put(KnowledgeAudioTable.COLUMN_URI.COLUMN_NAME, item.getUri());
        values.put(KnowledgeAudioTable.COLUMN_SIZE.COLUMN_NAME, item.getSize());
        // A null location is written as an explicit NULL, so an update clears a stored location.
        // Otherwise it is written with putObject, which pairs with the getObjectColumn read in
        // createEntity.
        if (item.getLocation() == null) {
            values.putNull(KnowledgeAudioTable.COLUMN_LOCATION.COLUMN_NAME);
        } else {
            putObject(values, KnowledgeAudioTable.COLUMN_LOCATION, item.getLocation());
        }
        values.put(KnowledgeAudioTable.COLUMN_TIME_TAKEN.COLUMN_NAME, item.getLocationTakenTime());

        return values;
    }
}
