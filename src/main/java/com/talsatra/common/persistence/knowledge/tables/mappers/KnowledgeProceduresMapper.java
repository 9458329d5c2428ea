/*
 * Converts knowledge procedures between the raw server entity, the DB entity and rows of the
 * procedures table. It covers size, version and version description. getContentValuesForSizeUpdate
 * writes the size column on its own. fromRawEntityToDB starts from the shared base knowledge
 * mapper.
 */
package com.talsatra.common.persistence.knowledge.tables.mappers;

import android.content.ContentValues;
import android.database.Cursor;

import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeProcedure;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureEntityDB;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeProceduresTable;

public class KnowledgeProceduresMapper extends AbsKnowledgeMapper<KnowledgeProcedure, KnowledgeProcedureEntityDB> {

    @Override
    public ContentValues getContentValues(KnowledgeProcedure knowledgeProcedure) {
        ContentValues cv = new ContentValues();
        cv.put(KnowledgeProceduresTable.COLUMN_ITEM_ID.COLUMN_NAME, knowledgeProcedure.getId());
        cv.put(KnowledgeProceduresTable.COLUMN_SIZE.COLUMN_NAME, knowledgeProcedure.getSize());
        cv.put(KnowledgeProceduresTable.COLUMN_VERSION.COLUMN_NAME, knowledgeProcedure.getVersion());
        cv.put(KnowledgeProceduresTable.COLUMN_VERSION_DESCRIPTION.COLUMN_NAME, knowledgeProcedure.getVersionDescription());
        return cv;
    }

    /**
     * Version is always read, while size and description are set only when their columns are
     * non-NULL, leaving the entity's existing value otherwise. The same instance is returned.
     */
    @Override
    public KnowledgeProcedureEntityDB createEntity(Cursor data, KnowledgeProcedureEntityDB entity) {
        entity.setVersion(getIntColumn(data, KnowledgeProceduresTable.COLUMN_VERSION));
        if (!data.isNull(KnowledgeProceduresTable.COLUMN_SIZE.COLUMN_INDEX)) {
            entity.setSize(getLongColumn(data, KnowledgeProceduresTable.COLUMN_SIZE));
        }
        if (!data.isNull(KnowledgeProceduresTable.COLUMN_VERSION_DESCRIPTION.COLUMN_INDEX)) {
            entity.setVersionDescription(getStringColumn(data, KnowledgeProceduresTable.COLUMN_VERSION_DESCRIPTION));
        }
        return entity;
    }

    /**
     * The cast assumes the base mapper yields a procedure DB entity here; any other subtype throws
     * ClassCastException.
     */
    @Override
    public KnowledgeProcedureEntityDB fromRawEntityToDB(KnowledgeProcedure knowledgeProcedure) {
        KnowledgeProcedureEntityDB knowledgeProcedureDB = (KnowledgeProcedureEntityDB) DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().getKnowledgeBaseEntityMapper().fromRawEntityToDB(knowledgeProcedure);
        knowledgeProcedureDB.setVersion(knowledgeProcedure.getVersion());
        knowledgeProcedureDB.setSize(knowledgeProcedure.getSize());
        knowledgeProcedureDB.setVersionDescription(knowledgeProcedure.getVersionDescription());
        return knowledgeProcedureDB;
    }

    /**
     * An update with these values changes only the size column of the matched rows; for size 2048
     * the single entry is the size column set to 2048.
     */
    public ContentValues getContentValuesForSizeUpdate(long size) {
        ContentValues cv = new ContentValues();
        cv.put(KnowledgeProceduresTable.COLUMN_SIZE.COLUMN_NAME, size);
        return cv;
    }
}
