/*
 * Groups the knowledge base entities reported as added, removed and edited, read from the matching
 * JSON keys. It carries them through a Parcel as three typed lists in that fixed order, and
 * isEmpty lets callers skip a delta that carries nothing, treating a missing list and an empty
 * list the same way.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Added, removed and edited knowledge base items
 */

public class KnowledgeDeltaItems implements Parcelable {
    @SerializedName("added")
    private List<KnowledgeBaseEntity> mAdded;

    @SerializedName("removed")
    private List<KnowledgeBaseEntity> mRemoved;

    @SerializedName("edited")
    private List<KnowledgeBaseEntity> mEdited;

    public KnowledgeDeltaItems() {
    }

    public List<KnowledgeBaseEntity> getAdded() {
        return mAdded;
    }

    public void setAdded(List<KnowledgeBaseEntity> added) {
        mAdded = added;
    }

    public List<KnowledgeBaseEntity> getRemoved() {
        return mRemoved;
    }

    public void setRemoved(List<KnowledgeBaseEntity> removed) {
        mRemoved = removed;
    }

    public List<KnowledgeBaseEntity> getEdited() {
        return mEdited;
    }

    public void setEdited(List<KnowledgeBaseEntity> edited) {
        mEdited = edited;
    }

    @Override
    public String toString() {
        return "KnowledgeDeltaItems{" +
                "mAdded=" + mAdded +
                ", mRemoved=" + mRemoved +
                ", mEdited=" + mEdited +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order added, removed, edited must match the parcel constructor; a null list is
        // written as a marker and read back as null.
        dest.writeTypedList(this.mAdded);
        dest.writeTypedList(this.mRemoved);
        dest.writeTypedList(this.mEdited);
    }

    protected KnowledgeDeltaItems(Parcel in) {
        // Each element is rebuilt through KnowledgeBaseEntity.CREATOR, so it comes back as a
        // KnowledgeBaseEntity instance.
        this.mAdded = in.createTypedArrayList(KnowledgeBaseEntity.CREATOR);
        this.mRemoved = in.createTypedArrayList(KnowledgeBaseEntity.CREATOR);
        this.mEdited = in.createTypedArrayList(KnowledgeBaseEntity.CREATOR);
    }

    public static final Creator<KnowledgeDeltaItems> CREATOR = new Creator<KnowledgeDeltaItems>() {
        @Override
        public KnowledgeDeltaItems createFromParcel(Parcel source) {
            return new KnowledgeDeltaItems(source);
        }

        @Override
        public KnowledgeDeltaItems[] newArray(int size) {
            return new KnowledgeDeltaItems[size];
        }
    };

    /**
     * True only when all three lists are null or empty; for example, added null, edited empty and
     * removed holding one entity gives false, because removed is not empty.
     */
    public boolean isEmpty() {
        boolean isAddedEmpty = mAdded == null || mAdded.isEmpty();
        boolean isEditedEmpty = mEdited == null || mEdited.isEmpty();
        boolean isRemovedEmpty = mRemoved == null || mRemoved.isEmpty();

        return isAddedEmpty && isEditedEmpty && isRemovedEmpty;
    }
}
