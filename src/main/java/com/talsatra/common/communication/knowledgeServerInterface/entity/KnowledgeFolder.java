/*
 * Models a folder entity: the base entity fields plus per-kind child counts and the child entities
 * themselves, both parcelled after the inherited fields.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class KnowledgeFolder extends KnowledgeBaseEntity {

    /**
     * Per-kind counts sent under "count"; this stays null when the key is absent or when a null
     * was written to the parcel.
     */
    @SerializedName("count")
    private KnowledgeFolderEntitiesCount mEntitiesCount;

    @SerializedName("items")
    private List<KnowledgeBaseEntity> mFolderEntities;

    public KnowledgeFolder() {
    }

    /**
     * Reads the base fields through super first, then the counts, then the children, matching
     * writeToParcel.
     */
    protected KnowledgeFolder(Parcel in) {
        super(in);
        mEntitiesCount = in.readParcelable(KnowledgeFolderEntitiesCount.class.getClassLoader());
        // Rebuilds every child with KnowledgeBaseEntity.CREATOR, whatever its type was when
        // written.
        mFolderEntities = in.createTypedArrayList(KnowledgeBaseEntity.CREATOR);
    }

    public KnowledgeFolderEntitiesCount getEntitiesCount() {
        return mEntitiesCount;
    }

    public void setEntitiesCount(KnowledgeFolderEntitiesCount entitiesCount) {
        mEntitiesCount = entitiesCount;
    }

    public List<KnowledgeBaseEntity> getFolderEntities() {
        return mFolderEntities;
    }

    public void setFolderEntities(List<KnowledgeBaseEntity> folderEntities) {
        mFolderEntities = folderEntities;
    }

    @Override
    public String toString() {
        return "KnowledgeFolder{" +
                "mEntitiesCount=" + mEntitiesCount +
                ", mFolderEntities=" + mFolderEntities +
                "} " + super.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.mEntitiesCount, flags);
        // Writes each child with its own writeToParcel; a null list is written as a marker that
        // createTypedArrayList reads back as null.
        dest.writeTypedList(mFolderEntities);
    }

    public static final Parcelable.Creator<KnowledgeFolder> CREATOR =
            new Parcelable.Creator<KnowledgeFolder>() {
                @Override
                public KnowledgeFolder createFromParcel(Parcel source) {
                    return new KnowledgeFolder(source);
                }

                @Override
                public KnowledgeFolder[] newArray(int size) {
                    return new KnowledgeFolder[size];
                }
            };
}
