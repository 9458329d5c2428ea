/*
 * Converts procedure steps between the raw server entity, the DB entity and rows of the steps
 * table. Apart from the item id, a step row stores just two booleans: whether the step is
 * mandatory and whether it is conditional. The DB entity is built by the shared base knowledge
 * mapper before those two flags are added.
 */
package com.talsatra.common.persistence.knowledge.tables.mappers;

import android.content.ContentValues;
import android.database.Cursor;

import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeProcedureStep;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureStepEntityDB;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeProcedureStepsTable;

public class KnowledgeProcedureStepsMapper extends AbsKnowledgeMapper<KnowledgeProcedureStep, KnowledgeProcedureStepEntityDB> {

    @Override
    public ContentValues getContentValues(KnowledgeProcedureStep knowledgeProcedureStep) {
        ContentValues cv = new ContentValues();
        cv.put(KnowledgeProcedureStepsTable.COLUMN_ITEM_ID.COLUMN_NAME, knowledgeProcedureStep.getId());
        cv.put(KnowledgeProcedureStepsTable.COLUMN_MANDATORY.COLUMN_NAME, knowledgeProcedureStep.isMandatoryStep());
        cv.put(KnowledgeProcedureStepsTable.COLUMN_CONDITIONAL.COLUMN_NAME, knowledgeProcedureStep.isConditional());
        return cv;
    }

    /**
     * Reads the mandatory and conditional flags onto the given entity and returns that same
     * instance; the item id is not read here.
     */
    @Override
    public KnowledgeProcedureStepEntityDB createEntity(Cursor data, KnowledgeProcedureStepEntityDB entity) {
        entity.setMandatory(getBooleanColumn(data, KnowledgeProcedureStepsTable.COLUMN_MANDATORY));
        entity.setConditional(getBooleanColumn(data, KnowledgeProcedureStepsTable.COLUMN_CONDITIONAL));
        return entity;
    }

    /**
     * Casts the base mapper's result to the step DB type, which throws ClassCastException for any
     * other subtype, then copies both flags.
     */
    @Override
    public KnowledgeProcedureStepEntityDB fromRawEntityToDB(KnowledgeProcedureStep knowledgeProcedureStep) {
        KnowledgeProcedureStepEntityDB knowledgeProcedureStepDB = (KnowledgeProcedureStepEntityDB) DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().getKnowledgeBaseEntityMapper().fromRawEntityToDB(knowledgeProcedureStep);
        knowledgeProcedureStepDB.setMandatory(knowledgeProcedureStep.isMandatoryStep());
        knowledgeProcedureStepDB.setConditional(knowledgeProcedureStep.isConditional());
        return knowledgeProcedureStepDB;
    }
}
