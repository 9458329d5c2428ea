/*
 * Callback pair reporting that a knowledge entity was added to or removed from a multi-selection,
 * one call per change.
 */
package com.talsatra.baseclient.knowledge.interfaces;

import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;

public interface IOnMultiSelectionListener {
    void onAttachmentSelection(KnowledgeBaseEntityDB knowledgeBaseEntityDB);
    void onAttachmentDeselection(KnowledgeBaseEntityDB knowledgeBaseEntityDB);
}
