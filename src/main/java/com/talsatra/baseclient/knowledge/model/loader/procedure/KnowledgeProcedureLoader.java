/*
 * Loads one knowledge procedure by item id and returns it as a list of zero or one entity. A
 * joined query over the base entity and procedures tables fetches one row through the content
 * resolver. The entity mapper fills the base fields, the procedures mapper adds procedure fields
 * onto that same object, and the steps are fetched separately. Custom fields are then attached to
 * whichever list results.
 */
package com.talsatra.baseclient.knowledge.model.loader.procedure;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureEntityDB;
import com.talsatra.common.loader.BaseLoader;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.persistence.TalsatraUriMatcher;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeBaseEntityTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeProceduresTable;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeEntityMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeProceduresMapper;

import java.util.Collections;
import java.util.List;

public class KnowledgeProcedureLoader extends BaseLoader<KnowledgeBaseEntityDB> {

    private final DataBaseManager mDataBaseManager;
    private final KnowledgeEntityMapper mKnowledgeEntityMapper;
    private final KnowledgeProceduresMapper mProceduresMapper;

    /**
     * Item id to load; it is concatenated into the WHERE clause as an integer literal.
     */
    private int mProcedureId;

    public KnowledgeProcedureLoader(Context context, int procedureId) {
        super(context);
        mProcedureId = procedureId;
        mIntentFilter.addAction("com.talsatra.common.ACTION_KNOWLEDGE_PROCEDURE_UPDATE");

        // Both mappers come from the shared database manager's knowledge entities manager and are
        // fetched once, at construction.
        mDataBaseManager = DataBaseManager.getInstance();
        mKnowledgeEntityMapper = mDataBaseManager.getKnowledgeEntitiesDbManager().getKnowledgeBaseEntityMapper();
        mProceduresMapper = mDataBaseManager.getKnowledgeEntitiesDbManager().getProceduresMapper();
    }

    @Override
    public List<KnowledgeBaseEntityDB> loadInBackground() {
        // Returned unchanged when the query throws, yields no cursor or matches no row.
        List<KnowledgeBaseEntityDB> entityDBs = Collections.emptyList();

        ContentResolver contentResolver = getContext().getContentResolver();

        Cursor cursor = null;
        try {
            // Each table is aliased by its own name and the two are joined on item id; with
            // procedure id 42 the filter ends in "=42 LIMIT 1", so at most one row comes back.
            String select = "SELECT * FROM " + KnowledgeBaseEntityTable.getTableName() + " " +
                    KnowledgeBaseEntityTable.getTableName() + " JOIN " + KnowledgeProceduresTable.getTableName()
                    + " " + KnowledgeProceduresTable.getTableName() + " ON " +
                    KnowledgeBaseEntityTable.getTableName() + "." + KnowledgeBaseEntityTable.COLUMN_ITEM_ID.COLUMN_NAME +
                    " = " + KnowledgeProceduresTable.getTableName() + "." + KnowledgeProceduresTable.COLUMN_ITEM_ID.COLUMN_NAME +
                    " WHERE " +
                    KnowledgeBaseEntityTable.getTableName() + "." + KnowledgeBaseEntityTable.COLUMN_ITEM_ID.COLUMN_NAME + "=" + mProcedureId
                    + " LIMIT 1";
            cursor = contentResolver.query(TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE, null, select, null, null);
            if (cursor != null) {
                // The count is discarded; the call makes the cursor run its query here, inside the
                // try, so failures are caught below.
                cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
            cursor = null;
        }

        if (cursor == null) {
            return entityDBs;
        }

        if (cursor.moveToFirst()) {
            // create base entity
            KnowledgeBaseEntityDB model = mKnowledgeEntityMapper.createEntity(cursor);

            // map base entity fields to procedure entity model
            KnowledgeProcedureEntityDB procedureModel = mProceduresMapper.createEntity(cursor, (KnowledgeProcedureEntityDB)model);

            // Steps are not part of the joined row, so a second lookup by the procedure's item id
            // loads them.
            procedureModel.setProcedureSteps(mDataBaseManager.getKnowledgeEntitiesDbManager().getProcedureSteps(procedureModel.getItemId()));
            entityDBs = Collections.<KnowledgeBaseEntityDB>singletonList(procedureModel);
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        // Runs on the empty list as well as on the single procedure.
        mDataBaseManager.populateKnowledgeItemsWithCustomFields(entityDBs);

        return entityDBs;
    }
}
