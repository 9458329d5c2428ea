/*
 * Adds a size field to the custom-fields base class and parcels it after the inherited fields,
 * reading it back from the same position.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;

public class KnowledgeItem extends KnowledgeCustomFieldsHolderItem {

    /**
     * Filled from "size"; it stays at 0 when the key is absent.
     */
    @SerializedName("size")
    private long size;

    public KnowledgeItem() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(this.size);
    }

    public KnowledgeItem(Parcel in) {
        super(in);
        this.size = in.readLong();
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
