/*
 * Describes an AR target that Gson parses, with its target image, its attached CosmicData items
 * and its annotation info. Through TargetEntity it reports itself as an AR identifier keyed by the
 * target image. Equality and hash code use only id and name, so two instances with the same id and
 * name are equal even when other fields differ.
 */
package com.talsatra.common.entities.tools.cosmic;

import android.text.TextUtils;

import com.talsatra.common.entities.enums.EntityStatus;
import com.talsatra.common.entities.enums.IdentifierType;
import com.talsatra.common.quickBlox.messages.image.AnnotationsInfo;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class CosmicAR implements Serializable, TargetEntity {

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

    @SerializedName("image_description")
    private String imageDescription;

    @SerializedName("status")
    private EntityStatus status;

    @SerializedName("targetImage")
    private String targetImage;

    @SerializedName("data")
    private List<CosmicData> data;

    @SerializedName("annotations_info")
    private AnnotationsInfo annotationsInfo;

    @SerializedName("image_original_width")
    private Integer originalImageWidth;

    @SerializedName("image_original_height")
    private Integer originalImageHeight;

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

    public String getTargetImage() {
        return targetImage;
    }

    public List<CosmicData> getData() {
        return data;
    }

    public AnnotationsInfo getAnnotationsInfo() {
        return annotationsInfo;
    }

    public Integer getOriginalImageWidth() {
        return originalImageWidth;
    }

    public Integer getOriginalImageHeight() {
        return originalImageHeight;
    }

    public String getImageDescription() {
        return imageDescription;
    }

    @Override
    public IdentifierType getIdentifierType() {
        // Always AR, whatever was parsed, since this type has no identifierType field of its own.
        return IdentifierType.AR;
    }

    @Override
    public String getIdentifierValue() {
        return this.getTargetImage();
    }

    // --------------------
    // equals & hashCode
    // --------------------
    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal objects get equal hash codes.
        // HashCodeBuilder accepts a null id or name here.
        return new HashCodeBuilder(17, 31).append(id).append(name).toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // Compares exact classes rather than using instanceof, so this equals returns false for
        // any subclass instance.
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }

        CosmicAR other = (CosmicAR) obj;

        // Unboxes both ids, so a null id on either side throws NullPointerException instead of
        // returning false.
        boolean result = this.getId().intValue() == other.getId().intValue();

        // TextUtils.equals treats two null names as equal.
        result &= TextUtils.equals(name, other.name);

        return result;
    }
}
