/*
 * Callback pair through which a picker reports that a knowledge item was selected or deselected,
 * passing the stored entity.
 */
package com.talsatra.baseclient.knowledge.knowledgePicker;

import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;

public interface KnowledgeItemSelectListener {

    void onItemSelect(KnowledgeBaseEntityDB item);
    void onItemDeselect(KnowledgeBaseEntityDB item);
}
