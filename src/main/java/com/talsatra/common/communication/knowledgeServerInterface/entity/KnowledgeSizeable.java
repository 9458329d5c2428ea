/*
 * Contract for knowledge entities whose size can be read and set as a long.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity;

public interface KnowledgeSizeable {
    long getSize();
    void setSize(long size);
}
