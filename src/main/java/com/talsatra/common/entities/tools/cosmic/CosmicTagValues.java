/*
 * Serializable wrapper that Gson fills from a JSON "tags" array of tag values, with a plain getter
 * and setter for the list.
 */
package com.talsatra.common.entities.tools.cosmic;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class CosmicTagValues implements Serializable {

    @SerializedName("tags")
    private List<CosmicTagValue> tagsValues;

    public List<CosmicTagValue> getTagsValues() {
        return tagsValues;
    }

    public void setTagsValues(final List<CosmicTagValue> tagsValues) {
        this.tagsValues = tagsValues;
    }
}
