package com.talsatra.common.persistence.knowledge.tables.mappers;

import android.database.Cursor;

import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeBaseEntity;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.persistence.DbEntityMapper;

/**
 * Base for mappers of knowledge subtypes: common fields come from the shared base mapper, and
 * subclasses add their own table's columns.
 */
public abstract class AbsKnowledgeMapper<From extends KnowledgeBaseEntity, To extends KnowledgeBaseEntityDB> extends DbEntityMapper<From, To> {
    @Override
    @SuppressWarnings("unchecked")
    public To createEntity(Cursor cursor) {
        // A subtype mapper only fills its own columns, so the shared base mapper builds the item
        // first from the same (base/subtype joined) row.
        return createEntity(cursor, (To) DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().getKnowledgeBaseEntityMapper().createEntity(cursor));
    }

    /**
     * Fills this subtype's columns from the cursor into entityDB and returns that same instance.
     */
    public abstract To createEntity(Cursor cursor, To entityDB);

    public abstract To fromRawEntityToDB(From rawEntity);
}
