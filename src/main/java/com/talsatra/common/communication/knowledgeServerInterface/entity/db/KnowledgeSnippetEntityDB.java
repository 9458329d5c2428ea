/*
 * Snippet entity with custom fields that adds a delta time, read from the delta_time JSON field,
 * and a size value exposed through KnowledgeSizeable. Both longs follow the base fields in the
 * Parcel and are read back in the same order they are written.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeContainerHolderItem;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeSizeable;
import com.google.gson.annotations.SerializedName;

public class KnowledgeSnippetEntityDB extends KnowledgeCustomFieldsEntityDB implements KnowledgeContainerHolderItem, KnowledgeSizeable {

    public KnowledgeSnippetEntityDB() {
    }

    @SerializedName("delta_time")
    private long mDeltaTime;

    /**
     * Has no SerializedName, so Gson maps it by its field name mSize; it is also carried in the
     * Parcel.
     */
    private long mSize;

    @Override
    public long getSize() {
        return mSize;
    }

    @Override
    public void setSize(long size) {
        mSize = size;
    }

    @Override
    public String toString() {
        return "KnowledgeSnippetEntityDB{" +
                "mDeltaTime=" + mDeltaTime +
                "mSize=" + mSize +
                '}' + super.toString();
    }

    /**
     * Reads the base fields first, then mDeltaTime and mSize, matching the order in writeToParcel.
     */
    protected KnowledgeSnippetEntityDB(Parcel in) {
        super(in);
        mDeltaTime = in.readLong();
        mSize = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(mDeltaTime);
        dest.writeLong(mSize);
    }

    public long getDeltaTime() {
        return mDeltaTime;
    }

    public void setDeltaTime(long deltaTime) {
        mDeltaTime = deltaTime;
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<KnowledgeSnippetEntityDB> CREATOR = new Parcelable.Creator<KnowledgeSnippetEntityDB>() {
        @Override
        public KnowledgeSnippetEntityDB createFromParcel(Parcel in) {
            return new KnowledgeSnippetEntityDB(in);
        }

        @Override
        public KnowledgeSnippetEntityDB[] newArray(int size) {
            return new KnowledgeSnippetEntityDB[size];
        }
    };

    /**
     * Snippets report true for forwarding and false for sharing.
     */
    @Override
    public boolean isCanBeForward() {
        return true;
    }

    @Override
    public boolean isCanBeShared() {
        return false;
    }
}
