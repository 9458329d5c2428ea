/*
 * Gathers update values for one snippet row, tied to its item id. The only settable column is the
 * delta time, passed to put as a possibly null Long.
 */
package com.talsatra.common.persistence.knowledge.tables.helper;

import com.talsatra.common.persistence.AbsUpdateValuesBuilder;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeSnippetTable;

public class SnippetEntityUpdateValuesBuilder extends AbsUpdateValuesBuilder {
    public SnippetEntityUpdateValuesBuilder(Integer itemId) {
        super(KnowledgeSnippetTable.COLUMN_ITEM_ID, itemId);
    }
    public void setDeltaTime(Long deltaTime) {
        put(KnowledgeSnippetTable.COLUMN_DELTA_TIME.COLUMN_NAME, deltaTime);
    }
}
