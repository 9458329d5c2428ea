/*
 * Gathers update values for one folder row, tied to its item id, with setters for its two
 * delta-time columns: one for containers and one general.
 */
package com.talsatra.common.persistence.knowledge.tables.helper;

import com.talsatra.common.persistence.AbsUpdateValuesBuilder;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeFolderTable;

public class FolderEntityUpdateValuesBuilder extends AbsUpdateValuesBuilder {

    public FolderEntityUpdateValuesBuilder(Integer itemId) {
        super(KnowledgeFolderTable.COLUMN_ITEM_ID, itemId);
    }

    /**
     * The parameter is a boxed Long, so a null value reaches put unchanged.
     */
    public void setDeltaTimeForContainers(Long deltaTimeForContainers) {
        put(KnowledgeFolderTable.COLUMN_DELTA_TIME_FOR_CONTAINERS.COLUMN_NAME, deltaTimeForContainers);
    }
    public void setDeltaTime(Long deltaTime) {
        put(KnowledgeFolderTable.COLUMN_DELTA_TIME.COLUMN_NAME, deltaTime);
    }
}
