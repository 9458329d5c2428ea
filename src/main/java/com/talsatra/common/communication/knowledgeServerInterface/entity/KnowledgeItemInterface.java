/*
 * Declares accessors for an item's entity type string and its numeric id.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity;

public interface KnowledgeItemInterface {

    String getKnowledgeEntityType();

    int getKnowledgeEntityItemId();
}
