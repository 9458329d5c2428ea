/*
 * Searches every entity that is not a folder, adding custom field values to the name and
 * description match.
 */
package com.talsatra.baseclient.knowledge.model.loader.search;

import android.content.Context;

import com.talsatra.common.persistence.knowledge.tables.KnowledgeBaseEntityTable;

public class KnowledgeSearchAllItemsEntitiesLoader extends AbsKnowledgeSearchEntitiesLoader {

    private final static String FOLDER_TYPE_SELECTION = KnowledgeBaseEntityTable.COLUMN_TYPE.COLUMN_NAME
        + " IS NOT " + createColumnValueString("FOLDER")
        + " AND (%s)";

    public KnowledgeSearchAllItemsEntitiesLoader(Context context) {
        super(context);
    }

    @Override
    protected String getSelectionString() {
        return String.format(FOLDER_TYPE_SELECTION, getBaseSearchSelectionString());
    }

    @Override
    protected boolean isCustomFieldsSearchRequired() {
        // True for any stored non-null key of at least three characters, and that includes the
        // four-character reset value.
        return mSearchKey != null && mSearchKey.length() >= MIN_SEARCH_CHARACTERS_AMOUNT;
    }
}
