/*
 * Holds an asset's location and descriptive data: address, coordinates, external identifier, image
 * URL and an optional list of AR scenes, and serves it through KnowledgeAssetValueProvider with
 * the id taken from the superclass item id. Parceling writes the superclass part and then these
 * five fields in a fixed order that the Parcel constructor reads back. isSameEntity decides
 * whether another asset carries the same user-visible content.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity.db;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeAsset;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeAssetValueProvider;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeBaseEntity;
import com.talsatra.common.utils.JavaUtils;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Objects;

public class KnowledgeAssetEntityDB extends KnowledgeCustomFieldsEntityDB
        implements KnowledgeAssetValueProvider {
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

    /**
     * Not written to or read from the parcel, so a copy rebuilt from a Parcel has null scenes.
     */
    private List<KnowledgeAssetArSceneEntityDB> mScenes;

    public KnowledgeAssetEntityDB() {
    }

    /**
     * Reads superclass fields first, then the five own fields in the order writeToParcel writes
     * them.
     */
    protected KnowledgeAssetEntityDB(Parcel in) {
        super(in);
        mAddress = in.readString();
        mLatitude = in.readDouble();
        mLongitude = in.readDouble();
        mExternalIdentifier = in.readString();
        mImageUrl = in.readString();
    }

    /**
     * Delegates to the superclass item id.
     */
    @Override
    public Integer getId() {
        return getItemId();
    }

    @Override
    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String pAddress) {
        mAddress = pAddress;
    }

    @Override
    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double pLatitude) {
        mLatitude = pLatitude;
    }

    @Override
    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double pLongitude) {
        mLongitude = pLongitude;
    }

    public String getExternalIdentifier() {
        return mExternalIdentifier;
    }

    public void setExternalIdentifier(String pExternalIdentifier) {
        mExternalIdentifier = pExternalIdentifier;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String pImageUrl) {
        mImageUrl = pImageUrl;
    }

    /**
     * True when the URL is non-null and non-empty.
     */
    public boolean isImagePresent() {
        return !TextUtils.isEmpty(mImageUrl);
    }

    public static final Parcelable.Creator<KnowledgeAssetEntityDB> CREATOR = new Parcelable.Creator<KnowledgeAssetEntityDB>() {
        @Override
        public KnowledgeAssetEntityDB createFromParcel(Parcel in) {
            return new KnowledgeAssetEntityDB(in);
        }

        @Override
        public KnowledgeAssetEntityDB[] newArray(int size) {
            return new KnowledgeAssetEntityDB[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mAddress);
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        dest.writeString(mExternalIdentifier);
        dest.writeString(mImageUrl);
    }

    @Override
    public String toString() {
        // Includes the superclass name and appends super.toString for the inherited fields.
        return "KnowledgeAssetEntityDB{" +
                "mName='" + getName() + '\'' +
                ", mAddress='" + mAddress + '\'' +
                ", mLatitude=" + mLatitude +
                ", mLongitude=" + mLongitude +
                ", mExternalIdentifier='" + mExternalIdentifier + '\'' +
                ", mImageUrl='" + mImageUrl + '\'' +
                "} " + super.toString();
    }

    public List<KnowledgeAssetArSceneEntityDB> getScenes() {
        return mScenes;
    }

    public void setScenes(List<KnowledgeAssetArSceneEntityDB> pScenes) {
        mScenes = pScenes;
    }

    /**
     * Compares content fields only, not ids, so two records with different ids but equal name,
     * address, coordinates, image, description, modes and shared groups and organizations count as
     * the same. Anything not a KnowledgeAsset yields false. Coordinates are compared as boxed
     * Double, so 0.0 and -0.0 differ and NaN matches NaN.
     */
    public boolean isSameEntity(KnowledgeBaseEntity pCheckedAsset) {
        if (pCheckedAsset instanceof KnowledgeAsset) {
            if (Objects.equals(pCheckedAsset.getName(), getName())
                    && Objects.equals(((KnowledgeAsset) pCheckedAsset).getAddress(), getAddress())
                    && Objects.equals(((KnowledgeAsset) pCheckedAsset).getLatitude(), getLatitude())
                    && Objects.equals(((KnowledgeAsset) pCheckedAsset).getLongitude(), getLongitude())
                    && Objects.equals(((KnowledgeAsset) pCheckedAsset).getImageUrl(), getImageUrl())
                    && Objects.equals(pCheckedAsset.getDescription(), getDescription())
                    && Objects.equals(pCheckedAsset.getEditingMode(), getEditingMode())
                    && Objects.equals(pCheckedAsset.getSharingMode(), getSharingMode())
                    && JavaUtils.equalLists(pCheckedAsset.getGroupsShared(), getGroupsShared())
                    && JavaUtils.equalLists(pCheckedAsset.getOrganizationsShared(), getOrganizationsShared())) {
                return true;
            }
        }
        return false;
    }
}
