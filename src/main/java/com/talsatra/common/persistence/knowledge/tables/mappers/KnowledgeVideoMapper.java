/*
 * Converts knowledge videos between the raw server entity, the DB entity and rows of the video
 * table, covering the URI, size, location and time taken. Location is stored as one object value
 * through putObject and read back with getObjectColumn. fromRawEntityToDB starts from the shared
 * base knowledge mapper and adds the video fields. getContentValuesForItemIdInsert gives an insert
 * that holds only the id.
 */
package com.talsatra.common.persistence.knowledge.tables.mappers;

import android.content.ContentValues;
import android.database.Cursor;

import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeVideo;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeVideoEntityDB;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeVideoTable;
import com.talsatra.common.quickBlox.messages.MediaLocation;
import com.google.gson.reflect.TypeToken;

public class KnowledgeVideoMapper extends AbsKnowledgeMapper<KnowledgeVideo, KnowledgeVideoEntityDB> {

    @Override
    public ContentValues getContentValues(KnowledgeVideo knowledgeVideo) {
        ContentValues cv = new ContentValues();
        cv.put(KnowledgeVideoTable.COLUMN_ITEM_ID.COLUMN_NAME, knowledgeVideo.getId());
        cv.put(KnowledgeVideoTable.COLUMN_URI.COLUMN_NAME, knowledgeVideo.getUri());
        cv.put(KnowledgeVideoTable.COLUMN_SIZE.COLUMN_NAME, knowledgeVideo.getSize());
        // A missing location is written as an explicit NULL, so an update also clears a previously
        // stored location.
        if (knowledgeVideo.getLocation() == null) {
            cv.putNull(KnowledgeVideoTable.COLUMN_LOCATION.COLUMN_NAME);
        } else {
            putObject(cv, KnowledgeVideoTable.COLUMN_LOCATION, knowledgeVideo.getLocation());
        }
        cv.put(KnowledgeVideoTable.COLUMN_TIME_TAKEN.COLUMN_NAME, knowledgeVideo.getLocationTakenTime());

        return cv;
    }

    /**
     * Fills the given entity in place and returns that same instance; the item id column is not
     * read here.
     */
    @Override
    public KnowledgeVideoEntityDB createEntity(Cursor cursor, KnowledgeVideoEntityDB entity) {
        KnowledgeVideoEntityDB knowledgeVideo = entity;
        knowledgeVideo.setUri(getStringColumn(cursor, KnowledgeVideoTable.COLUMN_URI));
        // Size and location are set only for non-NULL columns, so the entity keeps its existing
        // value when the column is NULL.
        if (!cursor.isNull(KnowledgeVideoTable.COLUMN_SIZE.COLUMN_INDEX)) {
            knowledgeVideo.setSize(getLongColumn(cursor, KnowledgeVideoTable.COLUMN_SIZE));
        }
        if (!cursor.isNull(KnowledgeVideoTable.COLUMN_LOCATION.COLUMN_INDEX)) {
            knowledgeVideo.setLocation(getObjectColumn(cursor, KnowledgeVideoTable.COLUMN_LOCATION, new TypeToken<MediaLocation>() {
            }));
        }
        knowledgeVideo.setLocationTakenTime(getLongColumn(cursor, KnowledgeVideoTable.COLUMN_TIME_TAKEN));
        return knowledgeVideo;
    }


    /**
     * The cast throws ClassCastException if the base mapper returns a non-video subtype.
     */
    @Override
    public KnowledgeVideoEntityDB fromRawEntityToDB(KnowledgeVideo knowledgeVideo) {
        KnowledgeVideoEntityDB knowledgeVideoDB = (KnowledgeVideoEntityDB) DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().getKnowledgeBaseEntityMapper().fromRawEntityToDB(knowledgeVideo);
        knowledgeVideoDB.setUri(knowledgeVideo.getUri());
        knowledgeVideoDB.setSize(knowledgeVideo.getSize());
        knowledgeVideoDB.setLocation(knowledgeVideo.getLocation());
        knowledgeVideoDB.setLocationTakenTime(knowledgeVideo.getLocationTakenTime());
        return knowledgeVideoDB;
    }

    /**
     * Holds only the item id, so SQLite fills every other column of the inserted row with its
     * default or NULL; for id 7 the single entry is the item id set to 7.
     */
    public ContentValues getContentValuesForItemIdInsert(int id) {
        ContentValues cv = new ContentValues();
        putInt(cv, KnowledgeVideoTable.COLUMN_ITEM_ID, id);
        return cv;
    }
}
