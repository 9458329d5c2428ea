/*
 * Declares no methods, so it serves only as a marker type, which KnowledgeImage and KnowledgeMedia
 * implement.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity;

public interface KnowledgeDownloadableItem {
}
