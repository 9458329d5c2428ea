/*
 * Gson-serialisable request body that pairs an action name with a boolean flag, written under the
 * JSON keys "value" and "action". The batch payload in this package extends it to add item ids.
 */
package com.talsatra.common.communication.knowledgeServerInterface.request;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class KnowledgeActionPayload implements Serializable {
    @SerializedName("value")
    private boolean mValue;

    @SerializedName("action")
    private String mAction;

    /**
     * There is no null check: a null action is stored and, under Gson's default settings, left out
     * of the JSON.
     */
    public KnowledgeActionPayload(boolean value, String action) {
        mValue = value;
        this.mAction = action;
    }

    public boolean isValue() {
        return mValue;
    }

    public void setValue(boolean value) {
        this.mValue = value;
    }

    public String getAction() {
        return mAction;
    }

    public void setAction(String action) {
        this.mAction = action;
    }

    @Override
    public String toString() {
        return "KnowledgeActionPayload{" +
                "mValue=" + mValue +
                ", mAction='" + mAction + '\'' +
                '}';
    }
}
