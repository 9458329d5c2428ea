/*
 * Describes a scene that Gson parses, with its space, thumbnail, identifier, triggers, AR entries
 * and default data trigger. getDefaultDataTrigger finds the trigger whose id matches defaultData
 * and keeps it in a field for later calls. Scenes are equal when id and updated both match, and
 * they sort with the most recently updated first. getDebugString renders a chosen subset of fields
 * as a map string.
 */
package com.talsatra.common.entities.tools.cosmic;

import com.talsatra.common.entities.enums.EntityStatus;
import com.talsatra.common.entities.enums.IdentifierType;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class CosmicScene implements Serializable, Comparable<CosmicScene>, TargetEntity {

    @SerializedName("id")
    private Integer id;

    @SerializedName("name")
    private String name;

    @SerializedName("updated")
    private Long updated;

    @SerializedName("owner")
    private String owner;

    @SerializedName("description")
    private String description;

    @SerializedName("status")
    private EntityStatus status;

    @SerializedName("space")
    private CosmicSpace space;

    @SerializedName("thumbnail")
    private String thumbnail;

    @SerializedName("identifierType")
    private IdentifierType identifierType;

    @SerializedName("identifierValue")
    private String identifierValue;

    @SerializedName("triggers")
    private List<CosmicTrigger> cosmicTriggers;

    @SerializedName("ar")
    private List<CosmicAR> arData;

    /**
     * Holds only the trigger id; getDefaultDataTrigger resolves the matching CosmicTrigger on
     * demand.
     */
    @SerializedName("defaultData")
    private Integer defaultDataTriggerId;

    @SerializedName("defaultDataTrigger")
    private CosmicTrigger defaultDataTrigger;

    // --------------------
    // Getters
    // --------------------
    public Integer getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public Long getUpdated() {
        return updated;
    }

    public String getOwner() {
        return owner;
    }

    public String getDescription() {
        return description;
    }

    public EntityStatus getStatus() {
        return status;
    }

    public CosmicSpace getSpace() {
        return space;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    @Override
    public IdentifierType getIdentifierType() {
        return identifierType;
    }

    @Override
    public String getIdentifierValue() {
        return identifierValue;
    }

    public List<CosmicTrigger> getCosmicTriggers() {
        return cosmicTriggers;
    }

    public List<CosmicAR> getArData() {
        return arData;
    }

    // resolves and caches the trigger matching defaultDataTriggerId
    public CosmicTrigger getDefaultDataTrigger() {
        // Searches only when nothing is cached yet. A defaultDataTrigger parsed directly from JSON
        // is returned as is, without checking it against the id.
        if (defaultDataTrigger == null && cosmicTriggers != null && defaultDataTriggerId != null) {
            for (CosmicTrigger trigger : cosmicTriggers) {
                // Skips triggers with a null id, then compares by value through Integer.equals.
                if (trigger.getId() != null && defaultDataTriggerId.equals(trigger.getId())) {
                    defaultDataTrigger = trigger;
                    break;
                }
            }
        }

        // Stays null when no trigger matches, and the search then runs again on every call.
        return defaultDataTrigger;
    }

    // --------------------
    // equals & hashCode
    // --------------------
    @Override
    public int hashCode() {
        // Uses id and updated, the same fields equals checks.
        return new HashCodeBuilder(17, 31).append(id).append(updated).toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }

        CosmicScene other = (CosmicScene) obj;

        boolean result = this.getId().intValue() == other.getId().intValue();
        // A different updated value makes two otherwise identical scenes unequal. A null id or
        // updated on either side throws NullPointerException on unboxing.
        result &= this.getUpdated().longValue() == other.getUpdated().longValue();

        return result;
    }

    // most recently updated first
    @Override
    public int compareTo(CosmicScene other) {
        // Subtracting this from other puts larger updated values first. For example, this 200
        // against other 100 gives -100, which returns -1. The result is clamped to -1, 0 or 1, and
        // a null updated throws on unboxing.
        long diff = other.updated - this.updated;
        return diff < 0L ? -1 : (diff > 0L ? 1 : 0);
    }

    public String getDebugString() {
        // LinkedHashMap keeps insertion order, so toString lists the fields in the order they are
        // put below.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", id);
        map.put("name", name);
        map.put("description", description);
        map.put("owner", owner);
        map.put("identifierType", identifierType);
        map.put("identifierValue", identifierValue);
        map.put("status", status);

        return map.toString();
    }
}
