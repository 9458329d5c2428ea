/*
 * Maps knowledge documents between their raw form, a database entity and ContentValues for the
 * document table. Both conversions first run the shared base mapper for the common item fields,
 * then add the URI, size and sub type.
 */
package com.talsatra.common.persistence.knowledge.tables.mappers;

import android.content.ContentValues;
import android.database.Cursor;

import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeDocument;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeDocumentEntityDB;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeDocumentTable;

public class KnowledgeDocumentMapper extends AbsKnowledgeMapper<KnowledgeDocument, KnowledgeDocumentEntityDB> {

    @Override
    public ContentValues getContentValues(KnowledgeDocument item) {
        ContentValues values = new ContentValues();

        // Every document column is written, including the item id, so these values cover a full
        // row.
        values.put(KnowledgeDocumentTable.COLUMN_ITEM_ID.COLUMN_NAME, item.getId());
        values.put(KnowledgeDocumentTable.COLUMN_URI.COLUMN_NAME, item.getUri());
        values.put(KnowledgeDocumentTable.COLUMN_SIZE.COLUMN_NAME, item.getSize());
        values.put(KnowledgeDocumentTable.COLUMN_SUB_TYPE.COLUMN_NAME, item.getSubType());

        return values;
    }

    @Override
    public KnowledgeDocumentEntityDB createEntity(Cursor cursor, KnowledgeDocumentEntityDB entityDB) {
        entityDB.setUri(getStringColumn(cursor, KnowledgeDocumentTable.COLUMN_URI));
        // Size is read only when its column is not NULL, which leaves the entity's existing value
        // in place. URI and sub type are read without a check.
        if (!cursor.isNull(KnowledgeDocumentTable.COLUMN_SIZE.COLUMN_INDEX)) {
            entityDB.setSize(getLongColumn(cursor, KnowledgeDocumentTable.COLUMN_SIZE));
        }
        entityDB.setSubType(getStringColumn(cursor, KnowledgeDocumentTable.COLUMN_SUB_TYPE));

        return entityDB;
    }

    @Override
    public KnowledgeDocumentEntityDB fromRawEntityToDB(KnowledgeDocument rawEntity) {
        // The cast needs the base mapper to return the document DB subtype for this raw entity, or
        // it throws ClassCastException.
        KnowledgeDocumentEntityDB entityDB = (KnowledgeDocumentEntityDB) DataBaseManager
                .getInstance()
                .getKnowledgeEntitiesDbManager()
                .getKnowledgeBaseEntityMapper()
                .fromRawEntityToDB(rawEntity);

        entityDB.setUri(rawEntity.getUri());
        entityDB.setSize(rawEntity.getSize());
        entityDB.setSubType(rawEntity.getSubType());

        return entityDB;
    }

    //  Queries
    public ContentValues getContentValuesForItemIdInsert(int itemId) {
        ContentValues values = new ContentValues();
        // Only the item id is put, so every other document column is left out of the insert.
        putInt(values, KnowledgeDocumentTable.COLUMN_ITEM_ID, itemId);
        return values;
    }
}
