/*
 * Action payload applied to several items at once: the inherited action name and flag, plus an int
 * array of item ids sent under "ids".
 */
package com.talsatra.common.communication.knowledgeServerInterface.request;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class KnowledgeBatchActionPayload extends KnowledgeActionPayload {
    @SerializedName("ids")
    private int[] mIds;

    public KnowledgeBatchActionPayload(int[] ids, boolean value, String mAction) {
        super(value, mAction);
        // The array is stored by reference, not copied, so later changes by the caller show up in
        // the payload.
        this.mIds = ids;
    }

    public int[] getIds() {
        return mIds;
    }

    public void setIds(int[] ids) {
        this.mIds = ids;
    }

    @Override
    public String toString() {
        return "KnowledgeBatchActionPayload{" +
                "mIds=" + Arrays.toString(mIds) +
                "} " + super.toString();
    }
}
