/*
 * Converts knowledge snippets between the raw server entity, the DB entity and rows of the snippet
 * table. getContentValues writes only the item id, and the size column is written through
 * getContentValuesForSizeUpdate. createEntity reads the delta time and size from the row.
 */
package com.talsatra.common.persistence.knowledge.tables.mappers;

import android.content.ContentValues;
import android.database.Cursor;

import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeSnippet;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeSnippetEntityDB;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeSnippetTable;

public class KnowledgeSnippetMapper extends AbsKnowledgeMapper<KnowledgeSnippet, KnowledgeSnippetEntityDB> {
    @Override
    public ContentValues getContentValues(KnowledgeSnippet knowledgeSnippet) {
        ContentValues cv = new ContentValues();
        cv.put(KnowledgeSnippetTable.COLUMN_ITEM_ID.COLUMN_NAME, knowledgeSnippet.getId());
        return cv;
    }

    /**
     * Adds delta time and size to the given entity and returns that same instance.
     */
    @Override
    public KnowledgeSnippetEntityDB createEntity(Cursor data, KnowledgeSnippetEntityDB entity) {
        KnowledgeSnippetEntityDB knowledgeSnippet = entity;
        knowledgeSnippet.setDeltaTime(getLongColumn(data, KnowledgeSnippetTable.COLUMN_DELTA_TIME));
        knowledgeSnippet.setSize(data.getLong(KnowledgeSnippetTable.COLUMN_SIZE.COLUMN_INDEX));
        return knowledgeSnippet;
    }

    /**
     * Adds no snippet fields; the base mapper's result is just cast, throwing ClassCastException
     * for any other subtype.
     */
    @Override
    public KnowledgeSnippetEntityDB fromRawEntityToDB(KnowledgeSnippet knowledgeSnippet) {
        return (KnowledgeSnippetEntityDB) DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().getKnowledgeBaseEntityMapper().fromRawEntityToDB(knowledgeSnippet);
    }

    /**
     * An update with these values touches only the size column, leaving the item id and delta time
     * as stored.
     */
    public ContentValues getContentValuesForSizeUpdate(long size) {
        ContentValues cv = new ContentValues();
        cv.put(KnowledgeSnippetTable.COLUMN_SIZE.COLUMN_NAME, size);
        return cv;
    }
}
