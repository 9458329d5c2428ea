/*
 * Request body for adding an asset, putting an address, coordinates and an image URL on top of the
 * shared entity fields. The constructors chain: the four-argument one passes null for description
 * and image. The database-entity one copies each column and wraps the sharing settings in
 * SharingOptions, whose values reach the parent's ten-argument constructor.
 */
package com.talsatra.common.communication.knowledgeServerInterface.request;

import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAssetEntityDB;
import com.google.gson.annotations.SerializedName;

public class KnowledgeAddAssetPayload extends KnowledgeAddEntityPayload {
    @SerializedName("address")
    private String mAddress;

    @SerializedName("latitude")
    private double mLatitude;

    @SerializedName("longitude")
    private double mLongitude;

    @SerializedName("imageUrl")
    private String mImageUrl;

    public KnowledgeAddAssetPayload(String name, String address, double latitude, double longitude) {
        this(name, address, latitude, longitude, null, null);
    }

    public KnowledgeAddAssetPayload(String name, String address, double latitude, double longitude, String description, String imageUrl) {
        // Thumbnail, parent id and field values are always null on this path, size stays 0 and the
        // sharing fields stay null.
        super(null, null, description, name, null);
        this.mAddress = address;
        mLatitude = latitude;
        mLongitude = longitude;
        mImageUrl = imageUrl;
    }

    public KnowledgeAddAssetPayload(KnowledgeAssetEntityDB db) {
        // A null db throws NullPointerException while the arguments are evaluated, before any
        // field is set.
        this(db.getName(), db.getAddress(), db.getLatitude(), db.getLongitude(), db.getDescription(), db.getImageUrl(),
                new SharingOptions(db.getSharingMode(), db.getEditingMode(), db.getGroupsShared(), db.getOrganizationsShared()));
    }

    public KnowledgeAddAssetPayload(String name, String address, double latitude, double longitude, String description, String imageUrl, SharingOptions sharingOptions) {
        // Thumbnail, parent and fields are null and size is explicitly 0; a null sharingOptions
        // throws NullPointerException here.
        super(null,null,description,name,null,0,sharingOptions.getSharingMode(),sharingOptions.getEditMode(),sharingOptions.getGroupsIds(),
                sharingOptions.getOrganizationsIds());
        this.mAddress = address;
        mLatitude = latitude;
        mLongitude = longitude;
        mImageUrl = imageUrl;
    }
}
