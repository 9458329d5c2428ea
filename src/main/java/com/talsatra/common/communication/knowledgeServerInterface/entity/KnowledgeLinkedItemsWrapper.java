/*
 * Extends the delta page wrapper with the ids of linked target items, which it reads from JSON and
 * appends after the parent's fields when parcelling.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class KnowledgeLinkedItemsWrapper extends KnowledgeEntityItemsWrapper {

    /**
     * Initialised empty so that the Parcel constructor, which runs this initializer before its
     * body, has a list for readList to fill.
     */
    @SerializedName("originalKnowledgeTargetsIds")
    private List<Integer> mLinkedItemsIds = new ArrayList<>();

    public List<Integer> getLinkedItemsIds() {
        return mLinkedItemsIds;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeList(this.mLinkedItemsIds);
    }

    protected KnowledgeLinkedItemsWrapper(Parcel in) {
        super(in);
        // Reads after all of the parent's fields, matching writeToParcel; a null class loader is
        // enough because the elements are Integers.
        in.readList(mLinkedItemsIds, null);
    }

    public static final Parcelable.Creator<KnowledgeLinkedItemsWrapper> CREATOR =
            new Parcelable.Creator<KnowledgeLinkedItemsWrapper>() {
                @Override
                public KnowledgeLinkedItemsWrapper createFromParcel(Parcel source) {
                    return new KnowledgeLinkedItemsWrapper(source);
                }

                @Override
                public KnowledgeLinkedItemsWrapper[] newArray(int size) {
                    return new KnowledgeLinkedItemsWrapper[size];
                }
            };
}
