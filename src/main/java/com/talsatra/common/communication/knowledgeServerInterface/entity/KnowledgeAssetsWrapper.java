/*
 * Holds the list of knowledge base entities found under the "assets" JSON key and lets that list
 * cross Android component boundaries as a Parcelable. writeToParcel writes it as a typed list, and
 * the parcel constructor rebuilds it through KnowledgeBaseEntity.CREATOR in the same form.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class KnowledgeAssetsWrapper implements Parcelable {

    @SerializedName("assets")
    private List<KnowledgeBaseEntity> mAssets;

    protected KnowledgeAssetsWrapper(Parcel in) {
        // A null list written by writeTypedList comes back here as null, not as an empty list.
        mAssets = in.createTypedArrayList(KnowledgeBaseEntity.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mAssets);
    }

    public static final Creator<KnowledgeAssetsWrapper> CREATOR = new Creator<KnowledgeAssetsWrapper>() {
        @Override
        public KnowledgeAssetsWrapper createFromParcel(Parcel in) {
            return new KnowledgeAssetsWrapper(in);
        }

        @Override
        public KnowledgeAssetsWrapper[] newArray(int size) {
            return new KnowledgeAssetsWrapper[size];
        }
    };

    public List<KnowledgeBaseEntity> getAssets() {
        return mAssets;
    }

    /**
     * Leaves mAssets null until it is filled, for example by Gson from the "assets" key.
     */
    public KnowledgeAssetsWrapper() {
    }
}
