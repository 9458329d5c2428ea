/*
 * Request body that reassigns a set of knowledge items to one user, sending the item ids under
 * "knowledgeItems" and the user id under "userId".
 */
package com.talsatra.common.communication.knowledgeServerInterface.request;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Arrays;

public class KnowledgeItemsChangeOwnerPayload implements Serializable {

    @SerializedName("knowledgeItems")
    private int[] changedKnowledgeItemsOwnerIds;

    @SerializedName("userId")
    private int userId;

    public KnowledgeItemsChangeOwnerPayload(int[] changedKnowledgeItemsOwnerIds, int userId) {
        // The id array is kept by reference, and the getter returns that same array, so edits
        // through either side change what gets serialised.
        this.changedKnowledgeItemsOwnerIds = changedKnowledgeItemsOwnerIds;
        this.userId = userId;
    }

    public int[] getChangedKnowledgeItemsOwnerIds() {
        return changedKnowledgeItemsOwnerIds;
    }

    public int getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        // The output is labelled KnowledgeChangeOwnerPayload rather than with the class name, so
        // search logs for that text.
        return "KnowledgeChangeOwnerPayload{" +
                ", changedKnowledgeItemsOwnerIds=" + Arrays.toString(changedKnowledgeItemsOwnerIds) +
                ", userId='" + userId + '\'' +
                '}';
    }
}
