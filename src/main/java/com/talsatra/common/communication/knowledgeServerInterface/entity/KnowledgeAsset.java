/*
 * Represents an asset with an address, latitude and longitude, an external id and an image URL, on
 * top of the inherited custom-fields item, and exposes location and id through
 * KnowledgeAssetValueProvider. Parcelling writes the inherited fields first, then these five
 * fields in a fixed order that the parcel constructor mirrors. Equality and hashing cover only
 * these five fields, not the inherited name or id. A static factory builds an asset of type
 * "ASSET" from a database entity.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAssetEntityDB;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

import javax.annotation.Nullable;

public class KnowledgeAsset extends KnowledgeCustomFieldsHolderItem implements Serializable, KnowledgeAssetValueProvider {

    @SerializedName("address")
    protected String mAddress;

    @SerializedName("latitude")
    protected double mLatitude;

    @SerializedName("longitude")
    protected double mLongitude;

    @SerializedName("externalId")
    protected String mExternalIdentifier;

    @SerializedName("imageUrl")
    private String mImageUrl;

    public String getAddress() {
        return mAddress;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public String getExternalIdentifier() {
        return mExternalIdentifier;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public void setExternalIdentifier(String externalIdentifier) {
        mExternalIdentifier = externalIdentifier;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    /**
     * The order is address, latitude, longitude, external id, image URL; the protected parcel
     * constructor must read the same sequence after super(in).
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.mAddress);
        dest.writeDouble(this.mLatitude);
        dest.writeDouble(this.mLongitude);
        dest.writeString(this.mExternalIdentifier);
        dest.writeString(this.mImageUrl);
    }

    public KnowledgeAsset() {
    }

    protected KnowledgeAsset(Parcel in) {
        super(in);
        this.mAddress = in.readString();
        this.mLatitude = in.readDouble();
        this.mLongitude = in.readDouble();
        this.mExternalIdentifier = in.readString();
        this.mImageUrl = in.readString();
    }

    /**
     * Shows the name from the inherited getter but leaves out the image URL and the id.
     */
    @Override
    public String toString() {
        return "KnowledgeAsset{" +
                "mName ='" + getName() + '\'' +
                ", mAddress='" + mAddress + '\'' +
                ", mLatitude=" + mLatitude +
                ", mLongitude=" + mLongitude +
                ", mExternalIdentifier='" + mExternalIdentifier + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof KnowledgeAsset)) {
            return false;
        }

        KnowledgeAsset that = (KnowledgeAsset) o;

        // Double.compare is used instead of ==, so two NaN coordinates count as equal while 0.0
        // and -0.0 do not.
        if (Double.compare(that.getLatitude(), getLatitude()) != 0) {
            return false;
        }
        if (Double.compare(that.getLongitude(), getLongitude()) != 0) {
            return false;
        }
        // Strings compare null-safely: null matches only null.
        if (getAddress() != null ? !getAddress().equals(that.getAddress()) : that.getAddress() != null) {
            return false;
        }
        if (getImageUrl() != null ? !getImageUrl().equals(that.getImageUrl()) : that.getImageUrl() != null) {
            return false;
        }

        return getExternalIdentifier() != null ? getExternalIdentifier().equals(that.getExternalIdentifier()) : that.getExternalIdentifier() == null;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals checks, so equal assets always get equal hash
        // codes.
        return Objects.hash(mAddress, mLatitude, mLongitude, mExternalIdentifier, mImageUrl);
    }

    /**
     * Returns null for a null entity. It copies the name, coordinates, external id, item id and
     * image URL, and fixes the type to "ASSET"; the address stays null.
     */
    public static KnowledgeAsset createKnowledgeAssetFromEntityDB(@Nullable KnowledgeAssetEntityDB entity) {
        if (entity == null) {
            return null;
        }

        KnowledgeAsset asset = new KnowledgeAsset();
        asset.setName(entity.getName());
        asset.setLatitude(entity.getLatitude());
        asset.setLongitude(entity.getLongitude());
        asset.setExternalIdentifier(entity.getExternalIdentifier());
        asset.setId(entity.getItemId());
        asset.setType("ASSET");
        asset.setImageUrl(entity.getImageUrl());

        return asset;
    }

    public static final Parcelable.Creator<KnowledgeAsset> CREATOR = new Parcelable.Creator<KnowledgeAsset>() {
        @Override
        public KnowledgeAsset createFromParcel(Parcel source) {
            return new KnowledgeAsset(source);
        }

        @Override
        public KnowledgeAsset[] newArray(int size) {
            return new KnowledgeAsset[size];
        }
    };
}
