/*
 * Loads the knowledge base entities that sit directly under one parent folder, returning either
 * only folders or only non-folder entries. The parent id and the filter are fixed in the
 * constructor, and getSelectionString fills the two placeholders of SELECTION on each load. The
 * shared base loader adds filters, sorting, querying and mapping. A null parent id selects
 * root-level entries.
 */
package com.talsatra.baseclient.knowledge.model.loader;

import android.content.Context;

import com.talsatra.baseclient.knowledge.model.loader.base.AbsKnowledgeBaseEntitiesLoader;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeBaseEntityTable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class KnowledgeEntitiesLoader extends AbsKnowledgeBaseEntitiesLoader {

    //NO I18N
    private static final String SELECTION_ARGS_ROOT_FOLDER = "NULL";

    //NO I18N
    private static final String SELECTION = KnowledgeBaseEntityTable.COLUMN_TYPE.COLUMN_NAME + " %s " + createColumnValueString(//NO I18N
            "FOLDER") + " AND " + KnowledgeBaseEntityTable.COLUMN_PARENT_ID.COLUMN_NAME + //NO I18N
            " IS %s"; //NO I18N


    @Retention(RetentionPolicy.SOURCE)
    public @interface EntityFilter {

        /**
         * Any value other than FOLDER, ITEMS included, makes getSelectionString use "IS NOT", so
         * ITEMS means every non-folder type.
         */
        int FOLDER = 0;
        int ITEMS = 1;
    }

    private Integer mParentId;
    private int mEntityFilter;

    public KnowledgeEntitiesLoader(Context context, Integer parentId, @EntityFilter int entityFilter) {
        super(context);
        mParentId = parentId;
        mEntityFilter = entityFilter;
        // This loader also reacts to folder file-list updates, on top of the action the base
        // constructor registers.
        mIntentFilter.addAction("com.talsatra.common.ACTION_KNOWLEDGE_FOLDER_FILES_LIST_UPDATE");
    }

    @Override
    protected String getSelectionString() {
        // Example: parentId 7 with ITEMS gives type IS NOT "FOLDER" AND parent IS 7, while a null
        // parent with FOLDER gives type IS "FOLDER" AND parent IS NULL.
        String type = mEntityFilter == EntityFilter.FOLDER ? "IS" : "IS NOT";
        String parentIdString = mParentId != null ? String.valueOf(mParentId) : SELECTION_ARGS_ROOT_FOLDER;
        return String.format(SELECTION, type, parentIdString);
    }

    @Override
    protected boolean isCustomFieldsSearchRequired() {
        // Returning false keeps the plain selection path and skips filterOutContainerChildren.
        return false;
    }
}
