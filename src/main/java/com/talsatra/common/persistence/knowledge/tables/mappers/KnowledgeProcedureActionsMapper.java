/*
 * Converts procedure step actions between the raw server entity, the DB entity and rows of the
 * actions table. Action type, text input type, the multi-select flag and the option list each have
 * their own column. The option list is stored as one object value, not as separate rows.
 * fromRawEntityToDB starts from the shared base knowledge mapper and adds the action fields.
 */
package com.talsatra.common.persistence.knowledge.tables.mappers;

import android.content.ContentValues;
import android.database.Cursor;

import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeProcedureAction;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureStepActionEntityDB;
import com.talsatra.common.model.ListOption;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeProcedureActionsTable;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class KnowledgeProcedureActionsMapper extends AbsKnowledgeMapper<KnowledgeProcedureAction, KnowledgeProcedureStepActionEntityDB> {
    @Override
    public ContentValues getContentValues(KnowledgeProcedureAction action) {
        ContentValues cv = new ContentValues();
        putInt(cv, KnowledgeProcedureActionsTable.COLUMN_ITEM_ID, action.getId());
        putString(cv, KnowledgeProcedureActionsTable.COLUMN_ACTION_TYPE, action.getActionType());
        putString(cv, KnowledgeProcedureActionsTable.COLUMN_TEXT_INPUT_TYPE, action.getTextInputType());
        putBoolean(cv, KnowledgeProcedureActionsTable.COLUMN_OPTION_MULTI_SELECT_FLAG, action.isMultiSelect());
        // The whole option list goes into a single column through putObject, and createEntity
        // reads it back as one object.
        putObject(cv, KnowledgeProcedureActionsTable.COLUMN_OPTIONS_LIST, action.getListOptions());
        return cv;
    }

    /**
     * Sets the four action fields on the given entity and returns the same instance; the item id
     * column is not read here.
     */
    @Override
    public KnowledgeProcedureStepActionEntityDB createEntity(Cursor data, KnowledgeProcedureStepActionEntityDB entity) {
        entity.setActionType(getStringColumn(data, KnowledgeProcedureActionsTable.COLUMN_ACTION_TYPE));
        entity.setTextInputType(getStringColumn(data, KnowledgeProcedureActionsTable.COLUMN_TEXT_INPUT_TYPE));
        entity.setMultiSelect(getBooleanColumn(data, KnowledgeProcedureActionsTable.COLUMN_OPTION_MULTI_SELECT_FLAG));
        // An anonymous TypeToken subclass keeps the ArrayList<ListOption> type argument, which a
        // plain class literal cannot express because of erasure.
        entity.setListOptions(getObjectColumn(data, KnowledgeProcedureActionsTable.COLUMN_OPTIONS_LIST, new TypeToken<ArrayList<ListOption>>() {
        }));
        return entity;
    }

    /**
     * The cast assumes the base mapper returns an action DB entity for this input; any other
     * subtype throws ClassCastException.
     */
    @Override
    public KnowledgeProcedureStepActionEntityDB fromRawEntityToDB(KnowledgeProcedureAction action) {
        KnowledgeProcedureStepActionEntityDB knowledgeProcedureStepAction = (KnowledgeProcedureStepActionEntityDB) DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().getKnowledgeBaseEntityMapper().fromRawEntityToDB(action);
        knowledgeProcedureStepAction.setActionType(action.getActionType());
        knowledgeProcedureStepAction.setTextInputType(action.getTextInputType());
        knowledgeProcedureStepAction.setMultiSelect(action.isMultiSelect());
        knowledgeProcedureStepAction.setListOptions(action.getListOptions());
        return knowledgeProcedureStepAction;
    }
}
