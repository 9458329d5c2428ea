/*
 * Searches only folder entities, matching the key against name and description and never against
 * custom fields.
 */
package com.talsatra.baseclient.knowledge.model.loader.search;

import android.content.Context;

import com.talsatra.common.persistence.knowledge.tables.KnowledgeBaseEntityTable;

public class KnowledgeSearchAllFoldersEntitiesLoader extends AbsKnowledgeSearchEntitiesLoader {

    /**
     * The base selection fills %s inside parentheses, so its ORs stay grouped under the AND.
     */
    private final static String FOLDER_TYPE_SELECTION = KnowledgeBaseEntityTable.COLUMN_TYPE.COLUMN_NAME
        + " IS " + createColumnValueString("FOLDER")
        + " AND (%s)";

    public KnowledgeSearchAllFoldersEntitiesLoader(Context context) {
        super(context);
    }

    @Override
    protected String getSelectionString() {
        return String.format(FOLDER_TYPE_SELECTION, getBaseSearchSelectionString());
    }

    @Override
    protected boolean isCustomFieldsSearchRequired() {
        return false;
    }
}
