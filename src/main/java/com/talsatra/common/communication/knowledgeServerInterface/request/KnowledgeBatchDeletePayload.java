package com.talsatra.common.communication.knowledgeServerInterface.request;

import com.google.gson.annotations.SerializedName;

/**
 * Deletes many items at once. The ids array is stored as given, not copied.
 */
public class KnowledgeBatchDeletePayload {
    @SerializedName("ids")
    private int[] mIds;

    public KnowledgeBatchDeletePayload(int[] ids) {
        this.mIds = ids;
    }
}
