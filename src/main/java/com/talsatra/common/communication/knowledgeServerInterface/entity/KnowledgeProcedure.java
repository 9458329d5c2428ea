/*
 * Knowledge item that holds a list of child entities plus an integer version and a version
 * description. Gson fills the fields from the JSON keys items, version and versionDescription, and
 * the class is passed between Android components as a Parcelable. The parcel holds the
 * KnowledgeItem fields first, then a presence byte with the list, then the version and its
 * description, and the Parcel constructor reads them back in that same order.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class KnowledgeProcedure extends KnowledgeItem {
    @SerializedName("items")
    private List<KnowledgeBaseEntity> mItems;
    @SerializedName("version")
    private int mVersion;
    @SerializedName("versionDescription")
    private String mVersionDescription;

    public List<KnowledgeBaseEntity> getItems() {
        return mItems;
    }

    public void setItems(List<KnowledgeBaseEntity> items) {
        this.mItems = items;
    }

    public int getVersion() {
        return mVersion;
    }

    public void setVersion(int version) {
        this.mVersion = version;
    }

    public String getVersionDescription() {
        return mVersionDescription;
    }

    public void setVersionDescription(String versionDescription) {
        this.mVersionDescription = versionDescription;
    }

    public KnowledgeProcedure() {
    }

    /**
     * Must read in exactly the order writeToParcel wrote, starting with the superclass fields, or
     * every later value is read from the wrong offset.
     */
    protected KnowledgeProcedure(Parcel in) {
        super(in);
        // Only a flag of 0x01 rebuilds the list, and any other byte gives null, so a null list and
        // an empty list survive the round trip as different values.
        if (in.readByte() == 0x01) {
            mItems = new ArrayList<>();
            in.readList(mItems, KnowledgeBaseEntity.class.getClassLoader());
        } else {
            mItems = null;
        }
        // Version and description follow the list, matching the write order.
        mVersion = in.readInt();
        mVersionDescription = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        if (mItems == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(mItems);
        }
        dest.writeInt(mVersion);
        dest.writeString(mVersionDescription);
    }

    @Override
    public String toString() {
        return "KnowledgeProcedure{" +
                "} " + super.toString();
    }

    public static final Parcelable.Creator<KnowledgeProcedure> CREATOR = new Parcelable.Creator<KnowledgeProcedure>() {
        @Override
        public KnowledgeProcedure createFromParcel(Parcel in) {
            return new KnowledgeProcedure(in);
        }

        @Override
        public KnowledgeProcedure[] newArray(int size) {
            return new KnowledgeProcedure[size];
        }
    };
}
