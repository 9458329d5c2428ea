/*
 * Loads every favorite folder, matching type IS "FOLDER" and a favorite flag equal to the quoted
 * "1", with no parent restriction. Filters, sorting, the spatial exclusion and mapping come from
 * the base loader. The loader registers no action beyond the one the base constructor adds.
 */
package com.talsatra.baseclient.knowledge.model.loader.favorite;

import android.content.Context;

import com.talsatra.baseclient.knowledge.model.loader.base.AbsKnowledgeBaseEntitiesLoader;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeBaseEntityTable;

public class KnowledgeFavoriteFoldersEntitiesLoader extends AbsKnowledgeBaseEntitiesLoader {

    //NO I18N
    private static final String SELECTION = KnowledgeBaseEntityTable.COLUMN_TYPE.COLUMN_NAME + " IS " + createColumnValueString(//NO I18N
            "FOLDER") + " AND " + KnowledgeBaseEntityTable.COLUMN_IS_FAVORITE.COLUMN_NAME //NO I18N
            + " IS " + createColumnValueString("1"); //NO I18N

    public KnowledgeFavoriteFoldersEntitiesLoader(Context context) {
        super(context);
    }

    @Override
    protected String getSelectionString() {
        return SELECTION;
    }

    @Override
    protected boolean isCustomFieldsSearchRequired() {
        return false;
    }
}
