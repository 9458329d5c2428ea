/*
 * Gson response model holding the ids of linked items, read from the JSON key knowledgeTargetsIds;
 * the getter returns that list as is.
 */
package com.talsatra.common.communication.knowledgeServerInterface.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class KnowledgeLinkResponse {
    @SerializedName("knowledgeTargetsIds")
    private List<Integer> mLinkedItemsIds;

    public List<Integer> getLinkedItemsIds() {
        return mLinkedItemsIds;
    }
}
