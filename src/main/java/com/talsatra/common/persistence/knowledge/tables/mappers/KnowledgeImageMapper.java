/*
 * Converts knowledge images between the raw server entity, the DB entity and rows of the image
 * table. getContentValues builds the values to write for one raw image, and createEntity fills a
 * DB entity from the cursor's current row. fromRawEntityToDB first runs the shared base knowledge
 * mapper, then copies the image-only fields across. Annotation data and location are stored as
 * whole objects through putObject and read back with getObjectColumn.
 */
package com.talsatra.common.persistence.knowledge.tables.mappers;

import android.content.ContentValues;
import android.database.Cursor;

import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeAnnotationsData;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeImage;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeImageEntityDB;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeImageTable;
import com.talsatra.common.quickBlox.messages.MediaLocation;
import com.google.gson.reflect.TypeToken;

public class KnowledgeImageMapper extends AbsKnowledgeMapper<KnowledgeImage, KnowledgeImageEntityDB> {
    @Override
    public ContentValues getContentValues(KnowledgeImage knowledgeImage) {
        ContentValues cv = new ContentValues();
        cv.put(KnowledgeImageTable.COLUMN_ITEM_ID.COLUMN_NAME, knowledgeImage.getId());
        cv.put(KnowledgeImageTable.COLUMN_URI.COLUMN_NAME, knowledgeImage.getUri());
        cv.put(KnowledgeImageTable.COLUMN_SIZE.COLUMN_NAME, knowledgeImage.getSize());
        // When annotation data is null the key is left out entirely, so an insert gets the
        // column's default and an update keeps the annotation value already stored.
        if (knowledgeImage.getAnnotationData() != null) {
            putObject(cv, KnowledgeImageTable.COLUMN_ANNOTATION_DATA, knowledgeImage.getAnnotationData());
        }
        cv.put(KnowledgeImageTable.COLUMN_SUB_TYPE.COLUMN_NAME, knowledgeImage.getSubType());
        // Location, by contrast, is written as an explicit NULL, so an update without a location
        // clears any stored one.
        if (knowledgeImage.getLocation() == null) {
            cv.putNull(KnowledgeImageTable.COLUMN_LOCATION.COLUMN_NAME);
        } else {
            putObject(cv, KnowledgeImageTable.COLUMN_LOCATION, knowledgeImage.getLocation());
        }
        cv.put(KnowledgeImageTable.COLUMN_TIME_TAKEN.COLUMN_NAME, knowledgeImage.getLocationTakenTime());

        return cv;
    }

    /**
     * Fills the given entity in place from the current row and returns that same instance; the
     * item id column is not read here, so any id already set on the entity is kept.
     */
    @Override
    public KnowledgeImageEntityDB createEntity(Cursor cursor, KnowledgeImageEntityDB entity) {
        KnowledgeImageEntityDB knowledgeImage = entity;
        knowledgeImage.setUri(getStringColumn(cursor, KnowledgeImageTable.COLUMN_URI));
        // Size and annotation data are set only for non-NULL columns, so a NULL leaves the
        // entity's existing value instead of whatever the cursor returns for NULL.
        if (!cursor.isNull(KnowledgeImageTable.COLUMN_SIZE.COLUMN_INDEX)) {
            knowledgeImage.setSize(getLongColumn(cursor, KnowledgeImageTable.COLUMN_SIZE));
        }
        if (!cursor.isNull(KnowledgeImageTable.COLUMN_ANNOTATION_DATA.COLUMN_INDEX)) {
            knowledgeImage.setAnnotationData(getObjectColumn(cursor, KnowledgeImageTable.COLUMN_ANNOTATION_DATA, KnowledgeAnnotationsData.class));
        }
        knowledgeImage.setSubType(getStringColumn(cursor, KnowledgeImageTable.COLUMN_SUB_TYPE));
        if (!cursor.isNull(KnowledgeImageTable.COLUMN_LOCATION.COLUMN_INDEX)) {
            knowledgeImage.setLocation(getObjectColumn(cursor, KnowledgeImageTable.COLUMN_LOCATION, new TypeToken<MediaLocation>() {
            }));
        }
        knowledgeImage.setLocationTakenTime(getLongColumn(cursor, KnowledgeImageTable.COLUMN_TIME_TAKEN));
        return knowledgeImage;
    }


    /**
     * The base mapper's result is cast to the image type, which throws ClassCastException if it
     * returns some other subtype.
     */
    @Override
    public KnowledgeImageEntityDB fromRawEntityToDB(KnowledgeImage knowledgeImage) {
        KnowledgeImageEntityDB knowledgeImageDB = (KnowledgeImageEntityDB) DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().getKnowledgeBaseEntityMapper().fromRawEntityToDB(knowledgeImage);
        knowledgeImageDB.setUri(knowledgeImage.getUri());
        knowledgeImageDB.setSize(knowledgeImage.getSize());
        knowledgeImageDB.setAnnotationData(knowledgeImage.getAnnotationData());
        knowledgeImageDB.setSubType(knowledgeImage.getSubType());
        knowledgeImageDB.setLocation(knowledgeImage.getLocation());
        knowledgeImageDB.setLocationTakenTime(knowledgeImage.getLocationTakenTime());
        return knowledgeImageDB;
    }

    /**
     * Holds only the item id, so SQLite gives every other column of the inserted row its default
     * or NULL; for imageId 42 the single entry is the item id set to 42.
     */
    public ContentValues getContentValuesForItemIdInsert(int imageId) {
        ContentValues cv = new ContentValues();
        putInt(cv, KnowledgeImageTable.COLUMN_ITEM_ID, imageId);
        return cv;
    }
}
