/*
 * Travels by Gson under "id" and "name", by Java serialization, and by Android Parcel, where
 * CREATOR rebuilds instances through the Parcel constructor.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A group or organization an item is shared with: its id and name. Equal by both, so shared lists
 * compare by content.
 */
public class SharedOrganizationOrGroupIdsAndNamesDB implements Serializable, Parcelable {

    @SerializedName("id")
    private long mId;
    @SerializedName("name")
    private String mName;

    protected SharedOrganizationOrGroupIdsAndNamesDB(Parcel in) {
        // Read order must match writeToParcel: the long id first, then the name.
        mId = in.readLong();
        mName = in.readString();
    }

    public static final Creator<SharedOrganizationOrGroupIdsAndNamesDB> CREATOR = new Creator<SharedOrganizationOrGroupIdsAndNamesDB>() {
        @Override
        public SharedOrganizationOrGroupIdsAndNamesDB createFromParcel(Parcel in) {
            return new SharedOrganizationOrGroupIdsAndNamesDB(in);
        }

        @Override
        public SharedOrganizationOrGroupIdsAndNamesDB[] newArray(int size) {
            return new SharedOrganizationOrGroupIdsAndNamesDB[size];
        }
    };

    public long getId() {
        return mId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SharedOrganizationOrGroupIdsAndNamesDB)) {
            return false;
        }
        SharedOrganizationOrGroupIdsAndNamesDB that = (SharedOrganizationOrGroupIdsAndNamesDB) o;
        // Names compare null-safely, so two entries with the same id and both names null are
        // equal.
        return mId == that.mId && (mName != null ? mName.equals(that.mName) : that.mName == null);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal entries hash alike: id 5 with a null name
        // gives 31 * 5 + 0 = 155.
        return 31 * Long.hashCode(mId) + (mName != null ? mName.hashCode() : 0);
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(mName);
    }
}
