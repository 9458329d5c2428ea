/*
 * Loads every favorite entry that is not a folder, at any depth, matching type IS NOT "FOLDER" and
 * a favorite flag equal to the quoted "1". Unlike the favorite-folders loader, it also registers
 * the folder file-list update action. The base loader supplies filters, sorting and mapping.
 */
package com.talsatra.baseclient.knowledge.model.loader.favorite;

import android.content.Context;

import com.talsatra.baseclient.knowledge.model.loader.base.AbsKnowledgeBaseEntitiesLoader;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeBaseEntityTable;

public class KnowledgeFavoriteItemsEntitiesLoader extends AbsKnowledgeBaseEntitiesLoader {

    //NO I18N
    private static final String SELECTION = KnowledgeBaseEntityTable.COLUMN_TYPE.COLUMN_NAME + " IS NOT " + createColumnValueString(//NO I18N
            "FOLDER") + " AND " + KnowledgeBaseEntityTable.COLUMN_IS_FAVORITE.COLUMN_NAME //NO I18N
            + " IS " + createColumnValueString("1"); //NO I18N

    public KnowledgeFavoriteItemsEntitiesLoader(Context context) {
        super(context);
        mIntentFilter.addAction("com.talsatra.common.ACTION_KNOWLEDGE_FOLDER_FILES_LIST_UPDATE");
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
