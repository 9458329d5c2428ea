/*
 * Lists of organizations and groups, each entry an id-and-name entity, mapped by Gson from the
 * organizations and groups keys. The class is both Serializable and Parcelable; when parcelled,
 * the organizations list is written before the groups list and read back in that order through
 * BaseIdNameEntity's CREATOR.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Represents the organizations and groups that the knowledge can be shared with.
 */

public class KnowledgeSharingConfiguration implements Serializable, Parcelable {
    @SerializedName("organizations")
    private List<BaseIdNameEntity> mOrganizations;
    @SerializedName("groups")
    private List<BaseIdNameEntity> mGroups;

    public List<BaseIdNameEntity> getOrganizations() {
        return mOrganizations;
    }
    public List<BaseIdNameEntity> getGroups() {
        return mGroups;
    }

    /**
     * Both lists are rebuilt with BaseIdNameEntity.CREATOR in write order. A list written as null
     * comes back null from createTypedArrayList, not as an empty list.
     */
    protected KnowledgeSharingConfiguration(Parcel in) {
        mOrganizations = in.createTypedArrayList(BaseIdNameEntity.CREATOR);
        mGroups = in.createTypedArrayList(BaseIdNameEntity.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeTypedList writes each element through its own writeToParcel, so BaseIdNameEntity
        // has to stay Parcelable.
        dest.writeTypedList(mOrganizations);
        dest.writeTypedList(mGroups);
    }

    @Override
    public String toString() {
        return "KnowledgeSharingConfiguration{" +
                "mOrganizations=" + mOrganizations +
                ", mGroups=" + mGroups +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<KnowledgeSharingConfiguration> CREATOR = new Creator<KnowledgeSharingConfiguration>() {
        @Override
        public KnowledgeSharingConfiguration createFromParcel(Parcel in) {
            return new KnowledgeSharingConfiguration(in);
        }

        @Override
        public KnowledgeSharingConfiguration[] newArray(int size) {
            return new KnowledgeSharingConfiguration[size];
        }
    };

}
