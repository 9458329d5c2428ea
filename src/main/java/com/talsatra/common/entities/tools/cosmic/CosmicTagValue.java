/*
 * Serializable key, value and update-time triple that Gson maps from JSON, with a static factory
 * that sets all three fields directly.
 */
package com.talsatra.common.entities.tools.cosmic;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CosmicTagValue implements Serializable {

    @SerializedName("key")
    private String key;

    @SerializedName("value")
    private String value;

    @SerializedName("updated")
    private Long updated;

    public String getTagKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public Long getUpdated() {
        return updated;
    }

    /**
     * Copies each argument unchanged, nulls included, into a default-constructed instance.
     */
    public static CosmicTagValue createCosmicTagValue(final String key,
                                                      final String value,
                                                      final Long updated) {
        final CosmicTagValue cosmicTagValue = new CosmicTagValue();
        cosmicTagValue.key = key;
        cosmicTagValue.value = value;
        cosmicTagValue.updated = updated;
        return cosmicTagValue;
    }
}
