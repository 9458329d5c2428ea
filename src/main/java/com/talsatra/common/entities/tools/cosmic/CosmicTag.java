package com.talsatra.common.entities.tools.cosmic;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A tag an item or note is bound to: its key name and the latest value received for it.
 */
public class CosmicTag implements Serializable {

    @SerializedName("keyName")
    private String keyName;

    @SerializedName("value")
    private CosmicTagValue tagValue;

    public String getKeyName() {
        return keyName;
    }

    public void setTagValue(CosmicTagValue tagValue) {
        this.tagValue = tagValue;
    }
}
