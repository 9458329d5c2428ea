/*
 * Request body for adding a folder: only thumbnail, parent id, description and name are set, with
 * field values null and size 0.
 */
package com.talsatra.common.communication.knowledgeServerInterface.request;

public class KnowledgeAddFolderPayload extends KnowledgeAddEntityPayload {
    public KnowledgeAddFolderPayload(String thumbnail, Integer parentId, String description, String name) {
        super(thumbnail, parentId, description, name,null);
    }

    @Override
    public String toString() {
        return "KnowledgeAddFolderPayload{} " + super.toString();
    }
}
