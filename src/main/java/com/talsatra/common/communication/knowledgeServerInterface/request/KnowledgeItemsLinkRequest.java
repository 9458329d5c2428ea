/*
 * Request body for an item's links: the owner item id, the ids linked before and the ids linked
 * now.
 */
package com.talsatra.common.communication.knowledgeServerInterface.request;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public class KnowledgeItemsLinkRequest {
    @SerializedName("knowledgeOwnerId")
    private int mOwnerItemId;
    @SerializedName("originalKnowledgeTargetsIds")
    private List<Integer> mPreviousLinkedIds;
    @SerializedName("updatedKnowledgeTargetIds")
    private List<Integer> mLinkedItemsIds;

    public KnowledgeItemsLinkRequest(int ownerItemId, List<Integer> previousLinkedIds, List<Integer> linkedItemsIds) {
        mOwnerItemId = ownerItemId;
        mPreviousLinkedIds = previousLinkedIds;
        mLinkedItemsIds = linkedItemsIds;
        // Sorts both lists passed in, in place, so callers see their own lists reordered; for
        // example [5, 2, 9] becomes [2, 5, 9]. A null list throws NullPointerException.
        Collections.sort(this.mLinkedItemsIds);
        Collections.sort(this.mPreviousLinkedIds);
    }
}
