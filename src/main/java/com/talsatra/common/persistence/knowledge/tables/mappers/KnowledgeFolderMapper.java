/*
 * Maps folder rows to and from the folder table, which holds per-type child counts, a size and two
 * delta times for a folder item. getContentValues writes the item id and the eight counts taken
 * from the raw KnowledgeFolder. createEntity reads those counts back, together with the size and
 * the delta times, onto an entity supplied by the caller. fromRawEntityToDB lets the shared
 * base-entity mapper build the common fields and then adds the counts, and
 * getContentValuesForSizeUpdate produces a size-only update.
 */
package com.talsatra.common.persistence.knowledge.tables.mappers;

import android.content.ContentValues;
import android.database.Cursor;

import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeFolder;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeFolderEntitiesCount;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeFolderEntityDB;
import com.talsatra.common.persistence.DataBaseManager;

import static com.talsatra.common.persistence.knowledge.tables.KnowledgeFolderTable.*;

public class KnowledgeFolderMapper extends AbsKnowledgeMapper<KnowledgeFolder, KnowledgeFolderEntityDB> {

    @Override
    public ContentValues getContentValues(KnowledgeFolder item) {
        ContentValues values = new ContentValues();

        // The size and delta-time columns are not written here, so an update leaves them as
        // stored. getContentValuesForSizeUpdate writes the size on its own.
        values.put(COLUMN_ITEM_ID.COLUMN_NAME, item.getId());

        // counts
        KnowledgeFolderEntitiesCount entitiesCount = item.getEntitiesCount();
        // getEntitiesCount() must not return null; it is dereferenced without a check. The
        // procedure count is written here as well.
        values.put(COLUMN_COUNT_FOLDERS.COLUMN_NAME, entitiesCount.getFolderCount());
        values.put(COLUMN_COUNT_VIDEOS.COLUMN_NAME, entitiesCount.getVideoCount());
        values.put(COLUMN_COUNT_SNIPPETS.COLUMN_NAME, entitiesCount.getSnippetCount());
        values.put(COLUMN_COUNT_DOCUMENTS.COLUMN_NAME, entitiesCount.getDocumentCount());
        values.put(COLUMN_COUNT_DATAPULSES.COLUMN_NAME, entitiesCount.getDatapulseCount());
        values.put(COLUMN_COUNT_AUDIO.COLUMN_NAME, entitiesCount.getAudioCount());
        values.put(COLUMN_COUNT_IMAGES.COLUMN_NAME, entitiesCount.getImageCount());
        values.put(COLUMN_COUNT_PROCEDURES.COLUMN_NAME, entitiesCount.getProcedureCount());


        return values;
    }

    /**
     * The entity must be non-null, and it is filled in place and returned. Reads use the fixed
     * COLUMN_INDEX positions of the folder table. Only the procedure count is tested for NULL
     * before it is read.
     */
    @Override
    public KnowledgeFolderEntityDB createEntity(Cursor cursor, KnowledgeFolderEntityDB entity) {

        // counts
        entity.setFolderCount(cursor.getInt(COLUMN_COUNT_FOLDERS.COLUMN_INDEX));
        entity.setVideoCount(cursor.getInt(COLUMN_COUNT_VIDEOS.COLUMN_INDEX));
        entity.setSnippetCount(cursor.getInt(COLUMN_COUNT_SNIPPETS.COLUMN_INDEX));
        entity.setDocumentCount(cursor.getInt(COLUMN_COUNT_DOCUMENTS.COLUMN_INDEX));
        entity.setDatapulseCount(cursor.getInt(COLUMN_COUNT_DATAPULSES.COLUMN_INDEX));
        entity.setAudioCount(cursor.getInt(COLUMN_COUNT_AUDIO.COLUMN_INDEX));
        entity.setImageCount(cursor.getInt(COLUMN_COUNT_IMAGES.COLUMN_INDEX));
        entity.setDeltaTime(cursor.getLong(COLUMN_DELTA_TIME.COLUMN_INDEX));
        entity.setDeltaTimeForContainers(cursor.getLong(COLUMN_DELTA_TIME_FOR_CONTAINERS.COLUMN_INDEX));

        if (!cursor.isNull(COLUMN_COUNT_PROCEDURES.COLUMN_INDEX)) {
            entity.setProcedureCount(cursor.getInt(COLUMN_COUNT_PROCEDURES.COLUMN_INDEX));
        }

        entity.setSize(cursor.getLong(COLUMN_SIZE.COLUMN_INDEX));

        return entity;
    }

    @Override
    public KnowledgeFolderEntityDB fromRawEntityToDB(KnowledgeFolder rawEntity) {
        // The base mapper reached through the DataBaseManager singleton builds the shared fields.
        // Its result is cast, so for a folder it must come back as a KnowledgeFolderEntityDB, or
        // the cast throws.
        KnowledgeFolderEntityDB dbEntity = (KnowledgeFolderEntityDB) DataBaseManager.getInstance()
                .getKnowledgeEntitiesDbManager().getKnowledgeBaseEntityMapper().fromRawEntityToDB(rawEntity);

        // The same rule holds as in getContentValues: getEntitiesCount() must not be null here.
        KnowledgeFolderEntitiesCount entitiesCount = rawEntity.getEntitiesCount();
        dbEntity.setFolderCount(entitiesCount.getFolderCount());
        dbEntity.setVideoCount(entitiesCount.getVideoCount());
        dbEntity.setSnippetCount(entitiesCount.getSnippetCount());
        dbEntity.setDocumentCount(entitiesCount.getDocumentCount());
        dbEntity.setDatapulseCount(entitiesCount.getDatapulseCount());
        dbEntity.setAudioCount(entitiesCount.getAudioCount());
        dbEntity.setImageCount(entitiesCount.getImageCount());
        dbEntity.setProcedureCount(entitiesCount.getProcedureCount());

        return dbEntity;
    }

    /**
     * Holds only the size column, so an update with these values changes nothing else in the row.
     */
    public ContentValues getContentValuesForSizeUpdate(long size) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_SIZE.COLUMN_NAME, size);
        return values;
    }
}
