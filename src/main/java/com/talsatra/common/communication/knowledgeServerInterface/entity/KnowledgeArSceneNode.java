/*
 * Describes one node of an AR scene: its parent asset, colour, health status and level, image
 * address, alert flag, comments id, and tag ids with their last update time. It extends the
 * custom-fields holder item, so parcelling writes the inherited fields first and then this class's
 * fields, and the parcel constructor reads them back in that order. A node built with the
 * no-argument constructor gets the type "SPATIAL_NODE".
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class KnowledgeArSceneNode extends KnowledgeCustomFieldsHolderItem implements Serializable {
    public static final Parcelable.Creator<KnowledgeArSceneNode> CREATOR = new Parcelable.Creator<KnowledgeArSceneNode>() {
        @Override
        public KnowledgeArSceneNode createFromParcel(Parcel source) {
            return new KnowledgeArSceneNode(source);
        }

        @Override
        public KnowledgeArSceneNode[] newArray(int size) {
            return new KnowledgeArSceneNode[size];
        }
    };
    @SerializedName("assetParent")
    private int mAssetParent;
    @SerializedName("color")
    private String mColor;
    @SerializedName("healthStatus")
    private String mHealthStatus;
    @SerializedName("healthLevel")
    private int mHealthLevel;
    @SerializedName("mobileIdentifier")
    private String mMobileIdentifier;
    /**
     * Gson fills this from either the "imageUrl" or the "url" key; serialization writes it as
     * "imageUrl".
     */
    @SerializedName(value = "imageUrl", alternate = {"url"})
    private String mUri;
    @SerializedName("alert")
    private boolean mAlert;
    @SerializedName("commentsId")
    private long mCommentsId;
    @SerializedName("tags")
    private List<Integer> mTagsIds;
    @SerializedName("tagsLastUpdate")
    private long mTagsLastUpdate;

    public int getAssetParent() {
        return mAssetParent;
    }

    public void setAssetParent(int assetParent) {
        mAssetParent = assetParent;
    }

    public String getColor() {
        return mColor;
    }

    public void setColor(String color) {
        mColor = color;
    }

    public String getHealthStatus() {
        return mHealthStatus;
    }

    public void setHealthStatus(String healthStatus) {
        mHealthStatus = healthStatus;
    }

    public int getHealthLevel() {
        return mHealthLevel;
    }

    public void setHealthLevel(int healthLevel) {
        mHealthLevel = healthLevel;
    }

    public String getMobileIdentifier() {
        return mMobileIdentifier;
    }

    public void setMobileIdentifier(String mobileIdentifier) {
        mMobileIdentifier = mobileIdentifier;
    }

    public String getUri() {
        return mUri;
    }

    public void setUri(String uri) {
        mUri = uri;
    }

    public boolean isAlert() {
        return mAlert;
    }

    public void setAlert(boolean alert) {
        mAlert = alert;
    }

    public long getCommentsId() {
        return mCommentsId;
    }

    public void setCommentsId(long commentsId) {
        mCommentsId = commentsId;
    }

    public List<Integer> getTagsIds() {
        return mTagsIds;
    }

    public void setTagsIds(List<Integer> tagsIds) {
        mTagsIds = tagsIds;
    }

    public long getTagsLastUpdate() {
        return mTagsLastUpdate;
    }

    /**
     * The write order here is a contract with the parcel constructor below: any field that is
     * added, removed or moved must change in both places together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.mHealthStatus);
        dest.writeInt(this.mHealthLevel);
        dest.writeInt(this.mAssetParent);
        dest.writeString(this.mColor);
        dest.writeString(this.mMobileIdentifier);
        dest.writeString(this.mUri);
        // The flag goes out as byte 1 or 0, and the reader treats any non-zero byte as true.
        dest.writeByte(this.mAlert ? (byte) 1 : (byte) 0);
        dest.writeLong(this.mCommentsId);
        dest.writeList(this.mTagsIds);
    }

    public KnowledgeArSceneNode() {
        // Only this constructor sets the type; the parcel constructor does not call setType.
        this.setType("SPATIAL_NODE");
    }

    protected KnowledgeArSceneNode(Parcel in) {
        super(in);
        this.mHealthStatus = in.readString();
        this.mHealthLevel = in.readInt();
        this.mAssetParent = in.readInt();
        this.mColor = in.readString();
        this.mMobileIdentifier = in.readString();
        this.mUri = in.readString();
        this.mAlert = in.readByte() != 0;
        this.mCommentsId = in.readLong();
        // A fresh list is created because readList fills an existing list rather than returning
        // one, so mTagsIds is never null after unparcelling.
        this.mTagsIds = new ArrayList<>();
        in.readList(this.mTagsIds, Integer.class.getClassLoader());
    }
}
