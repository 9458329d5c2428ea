/*
 * Describes a trigger as mapped from JSON: an identifier type and value that say what it matches,
 * plus attached data and metadata. It acts as a TargetEntity through its name and identifier
 * accessors. isInRange checks a barcode string against a "min-max" identifier value when the type
 * is a barcode range.
 */
package com.talsatra.common.entities.tools.cosmic;

import com.talsatra.common.entities.enums.EntityStatus;
import com.talsatra.common.entities.enums.IdentifierType;
import com.talsatra.common.utils.Log;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;

public class CosmicTrigger implements Serializable, TargetEntity {

    private static final String TAG = "CosmicTrigger";

    private static final String RANGE_DELIMITER = "-";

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

    @SerializedName("type")
    private IdentifierType identifierType;

    @SerializedName("value")
    private String identifierValue;

    @SerializedName("data")
    private List<CosmicData> data;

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

    public IdentifierType getIdentifierType() {
        return identifierType;
    }

    public String getIdentifierValue() {
        return identifierValue;
    }

    public List<CosmicData> getData() {
        return data;
    }

    /**
     * Bounds are inclusive: for identifierValue "100-200", both "150" and "200" give true and
     * "250" gives false. Input that NumberUtils does not accept as a number returns false before
     * any parsing. Some inputs throw inside the try: a number that is not an int, such as "1.5",
     * or a range with fewer than two parts. These are logged and return false.
     */
    public boolean isInRange(final String barcodeValStr) {
        if (identifierType != IdentifierType.BARCODE_RANGE) return false;
        String[] range = null;
        try {
            if (!NumberUtils.isCreatable(barcodeValStr)) return false;
            range = identifierValue.split(RANGE_DELIMITER);
            final int minVal = Integer.valueOf(range[0]);
            final int maxVal = Integer.valueOf(range[1]);
            final int barcodeVal = Integer.valueOf(barcodeValStr);
            if (barcodeVal >= minVal && barcodeVal <= maxVal) return true;
        } catch (Exception e) {
            Log.e(TAG, "isInRange(), probably range with invalid values. " +
                    "minVal=" + (range != null && range.length > 0 ? range[0] : null) +
                    ", maxVal=" + (range != null && range.length > 1 ? range[1] : null) +
                    ", barcodeValStr=" + barcodeValStr, e);
        }
        return false;
    }
}
