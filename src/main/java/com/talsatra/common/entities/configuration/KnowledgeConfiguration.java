/*
 * Carries one flag that Gson parses from the supportOffline key; it is false when the key is
 * absent.
 */
package com.talsatra.common.entities.configuration;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class KnowledgeConfiguration implements Serializable {

    private final String LOG_TAG = "KnowledgeConfiguration";

    @SerializedName("supportOffline")
    private boolean mSupportOffline;

    public boolean getSupportOffline() {
        return mSupportOffline;
    }
}
