/*
 * Holds an integer id and a name that Gson maps from the "id" and "name" keys and that Android
 * parcels carry, written and read in that same order. Equality and hashing use both fields, and
 * toString returns just the name.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BaseIdNameEntity implements Serializable, Parcelable {

    public static final Creator<BaseIdNameEntity> CREATOR = new Creator<BaseIdNameEntity>() {
        @Override
        public BaseIdNameEntity createFromParcel(Parcel in) {
            return new BaseIdNameEntity(in);
        }

        @Override
        public BaseIdNameEntity[] newArray(int size) {
            return new BaseIdNameEntity[size];
        }
    };
    @SerializedName("id")
    private int mId;

    @SerializedName("name")
    private String mName;


    public BaseIdNameEntity() {
    }

    public BaseIdNameEntity(int id, String name) {
        mId = id;
        mName = name;
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them, int then string; changing
     * either method alone breaks every field read after the change.
     */
    protected BaseIdNameEntity(Parcel in) {
        mId = in.readInt();
        mName = in.readString();
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mName);
    }

    @Override
    public String toString() {
        // Returns the raw name, so a null name yields null rather than a string.
        return mName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof BaseIdNameEntity)) {
            return false;
        }

        BaseIdNameEntity that = (BaseIdNameEntity) o;

        if (getId() != that.getId()) {
            return false;
        }
        // Names compare null-safely: two null names are equal, but a null name and a non-null name
        // are not.
        return getName() != null ? getName().equals(that.getName()) : that.getName() == null;
    }

    @Override
    public int hashCode() {
        int result = getId();
        // Combines the same two fields that equals uses with the usual multiplier of 31, so equal
        // objects hash alike; e.g. id 2 with a null name gives 31*2+0 = 62.
        result = 31 * result + (getName() != null ? getName().hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
