/*
 * Describes one data item attached to an AR target and parsed by Gson. It holds the item's type,
 * screen location, action, optional tag, and the ids of its trigger and owning AR entry. Identity
 * is the id alone: equals and hashCode ignore every other field.
 */
package com.talsatra.common.entities.tools.cosmic;

import com.talsatra.common.entities.enums.EntityStatus;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class CosmicData implements Serializable {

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

    @SerializedName("dataType")
    private DataType dataType;

    @SerializedName("location")
    private DataLocation location;

    @SerializedName("staticData")
    private String staticData;

    @SerializedName("action")
    private DataAction action;

    /**
     * Primitive boolean, so a missing mandatory key reads as false.
     */
    @SerializedName("mandatory")
    private boolean mandatory;

    @SerializedName("tag")
    private CosmicTag tag;

    @SerializedName("triggerId")
    private Integer triggerId;

    /**
     * Holds only the id of the owning AR entry, not the object itself.
     */
    @SerializedName("cosmicAR")
    private Integer cosmicARId;

    private String formattedDataValue;


    // --------------------
    // Getters
    // --------------------
    public Integer getId() {
        return id;
    }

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

    public DataLocation getLocation() {
        return location;
    }

    public DataType getDataType() {
        return dataType;
    }

    /**
     * Does nothing when the item has no tag, so callers can pass a value for any item without
     * checking first.
     */
    public void updateTagValue(CosmicTagValue tagValue) {
        if (this.getTag() != null) {
            this.getTag().setTagValue(tagValue);
        }
    }

    public String getDataValue() {
        return null;
    }

    public DataAction getAction() {
        return action;
    }

    public CosmicTag getTag() {
        return tag;
    }

    public Integer getCosmicARId() {
        return cosmicARId;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setFormattedDataValue(String formattedDataValue) {
        this.formattedDataValue = formattedDataValue;
    }

    // --------------------
    // equals & hashCode
    // --------------------
    @Override
    public int hashCode() {
        // Hashes only the id, matching equals, so items with the same id collide in hash-based
        // collections as intended.
        return new HashCodeBuilder(17, 31).append(id).toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // Requires the exact same runtime class, so a subclass instance is never equal to a base
        // instance here.
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }

        CosmicData other = (CosmicData) obj;

        // Unboxes both ids, so a null id on either side throws NullPointerException.
        return this.getId().intValue() == other.getId().intValue();
    }

    /**
     * Gson maps the location, dataType and action strings onto these nested enums by constant
     * name; an unknown name leaves the field null.
     */
    public enum DataLocation {LEFT, RIGHT, CENTER}

    public enum DataType {IMAGE, WEBPAGE, TEXT}

    public enum DataAction {DISPLAY, DISPLAY_SHOW_MORE, POST}
}
