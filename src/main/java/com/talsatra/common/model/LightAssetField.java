/*
 * Light variant of AssetField. It has only id, type and value, without Field's metadata, and
 * appends the asset as a nested Parcelable after BaseField's id and type.
 */
package com.talsatra.common.model;

import android.os.Parcel;

import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeAsset;

public class LightAssetField extends LightField<KnowledgeAsset> {

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // This must follow super.writeToParcel, because the Parcel constructor reads the asset
        // after the id and type.
        dest.writeParcelable(getValue(), flags);
    }

    public LightAssetField() {
    }

    protected LightAssetField(Parcel in) {
        super(in);
        setValue((KnowledgeAsset) in.readParcelable(KnowledgeAsset.class.getClassLoader()));
    }

    public static final Creator<LightAssetField> CREATOR = new Creator<LightAssetField>() {
        @Override
        public LightAssetField createFromParcel(Parcel in) {
            return new LightAssetField(in);
        }

        @Override
        public LightAssetField[] newArray(int size) {
            return new LightAssetField[size];
        }
    };
}
