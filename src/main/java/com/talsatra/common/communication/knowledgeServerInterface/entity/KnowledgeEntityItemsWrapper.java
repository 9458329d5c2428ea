/*
 * Holds one page of a delta response: a total, a page number, a cursor stored as mDeltaTime, and
 * the added, edited and removed entities kept in KnowledgeDeltaItems. Gson fills the fields from
 * JSON, and Parcel moves the same four fields in one fixed order, which subclasses extend by
 * appending. The helpers walk the three lists in added, edited, removed order.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.talsatra.common.utils.KnowledgeUtil;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public class KnowledgeEntityItemsWrapper implements Parcelable {

    @SerializedName("total")
    private int mTotal;

    @SerializedName("page")
    private int mPage;

    /**
     * Holds the JSON "cursor" value, which the delta-time getter and setter expose.
     */
    @SerializedName("cursor")
    private long mDeltaTime;

    @SerializedName("items")
    private KnowledgeDeltaItems mItems;

    public KnowledgeEntityItemsWrapper() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them; a mismatch shifts every later
     * field, including those a subclass such as KnowledgeLinkedItemsWrapper appends.
     */
    protected KnowledgeEntityItemsWrapper(Parcel in) {
        mTotal = in.readInt();
        mPage = in.readInt();
        mDeltaTime = in.readLong();
        mItems = in.readParcelable(KnowledgeDeltaItems.class.getClassLoader());
    }

    public int getTotal() {
        return mTotal;
    }

    public void setTotal(int total) {
        mTotal = total;
    }

    public int getPage() {
        return mPage;
    }

    public void setPage(int page) {
        mPage = page;
    }

    public long getDeltaTime() {
        return mDeltaTime;
    }

    public void setDeltaTime(long deltaTime) {
        mDeltaTime = deltaTime;
    }

    public KnowledgeDeltaItems getItems() {
        return mItems;
    }

    public void setItems(KnowledgeDeltaItems items) {
        mItems = items;
    }


    /**
     * Searches added, then edited, then removed, and returns the first entity whose id matches, so
     * an id found in two lists resolves to the earlier list's copy. Returns null when items is
     * null or nothing matches.
     */
    @Nullable
    public KnowledgeBaseEntity findItemById(int id) {
        if (mItems == null) {
            return null;
        }

        for (KnowledgeBaseEntity knowledgeBaseEntity : mItems.getAdded()) {
            if (knowledgeBaseEntity.getId() == id) {
                return knowledgeBaseEntity;
            }
        }

        for (KnowledgeBaseEntity knowledgeBaseEntity : mItems.getEdited()) {
            if (knowledgeBaseEntity.getId() == id) {
                return knowledgeBaseEntity;
            }
        }

        for (KnowledgeBaseEntity knowledgeBaseEntity : mItems.getRemoved()) {
            if (knowledgeBaseEntity.getId() == id) {
                return knowledgeBaseEntity;
            }
        }

        return null;
    }

    /**
     * Merges the parent ids of all three lists through a HashSet, so duplicates collapse, then
     * copies them to a list in no defined order. With no items the result is an empty list, not
     * null.
     */
    public List<String> getUpdatedItemsParentsIds() {
        Set<String> resultSet = new HashSet<>();

        if (mItems != null) {
            resultSet.addAll(KnowledgeUtil.getKnowledgeItemsParentsIds(mItems.getAdded()));
            resultSet.addAll(KnowledgeUtil.getKnowledgeItemsParentsIds(mItems.getEdited()));
            resultSet.addAll(KnowledgeUtil.getKnowledgeItemsParentsIds(mItems.getRemoved()));
        }

        return new ArrayList<>(resultSet);
    }

    /**
     * Judges emptiness only by the server total, not by the item lists, so a wrapper with total 0
     * counts as empty even if it holds items.
     */
    public boolean isEmpty() {
        return mTotal == 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mTotal);
        dest.writeInt(this.mPage);
        dest.writeLong(this.mDeltaTime);
        dest.writeParcelable(this.mItems, flags);
    }

    @Override
    public String toString() {
        return "KnowledgeEntityItemsWrapper{" +
                "mTotal=" + mTotal +
                ", mPage=" + mPage +
                ", mDeltaTime=" + mDeltaTime +
                ", mItems=" + mItems +
                '}';
    }

    public static final Parcelable.Creator<KnowledgeEntityItemsWrapper> CREATOR =
            new Parcelable.Creator<KnowledgeEntityItemsWrapper>() {
                @Override
                public KnowledgeEntityItemsWrapper createFromParcel(Parcel source) {
                    return new KnowledgeEntityItemsWrapper(source);
                }

                @Override
                public KnowledgeEntityItemsWrapper[] newArray(int size) {
                    return new KnowledgeEntityItemsWrapper[size];
                }
            };
}
