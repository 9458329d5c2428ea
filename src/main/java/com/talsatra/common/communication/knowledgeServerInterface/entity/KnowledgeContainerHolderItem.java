package com.talsatra.common.communication.knowledgeServerInterface.entity;

/**
 * Marker interface that knows that item can contain another item
 */

public interface KnowledgeContainerHolderItem {
}
