/*
 * Carries a custom field whose value is a knowledge asset. On top of the fields that Field writes
 * to the parcel, it appends the asset as a nested Parcelable, and the Parcel constructor reads it
 * back in that same position.
 */
package com.talsatra.common.model;

import android.os.Parcel;

import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeAsset;

public class AssetField extends Field<KnowledgeAsset> {

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // This must stay after super.writeToParcel, because the Parcel constructor reads the asset
        // only after Field's own data.
        dest.writeParcelable(getValue(), flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected AssetField(Parcel in) {
        super(in);
        setValue((KnowledgeAsset) in.readParcelable(KnowledgeAsset.class.getClassLoader()));
    }

    public static final Creator<AssetField> CREATOR = new Creator<AssetField>() {
        @Override
        public AssetField createFromParcel(Parcel in) {
            return new AssetField(in);
        }

        @Override
        public AssetField[] newArray(int size) {
            return new AssetField[size];
        }
    };
}
