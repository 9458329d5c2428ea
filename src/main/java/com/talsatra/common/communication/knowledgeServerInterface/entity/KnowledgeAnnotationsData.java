/*
 * Carries image annotation info, a map from layer number to layer description, and the original
 * image width and height, both for Gson JSON mapping and for passing through Android parcels. In a
 * parcel the annotation info travels as a Java-serialized value, the map as a count followed by
 * key/value pairs, and then the two floats. The parcel constructor reads these back in the same
 * order.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.talsatra.common.quickBlox.messages.image.AnnotationsInfo;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class KnowledgeAnnotationsData implements Parcelable {


    @SerializedName("annotations_info")
    private AnnotationsInfo annotationsInfo;

    @SerializedName("layers_descriptions")
    private Map<Integer, String> mAnnotationsLayersDescriptions;

    @SerializedName("image_original_width")
    private float mOriginalImageWidth;

    @SerializedName("image_original_height")
    private float mOriginalImageHeight;

    public KnowledgeAnnotationsData(AnnotationsInfo annotationsInfo, Map<Integer, String> annotationsLayersDescriptions, float originalImageWidth, float originalImageHeight) {
        this.annotationsInfo = annotationsInfo;
        mAnnotationsLayersDescriptions = annotationsLayersDescriptions;
        mOriginalImageWidth = originalImageWidth;
        mOriginalImageHeight = originalImageHeight;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // AnnotationsInfo goes through Java serialization, so it must implement Serializable; it
        // is written first and so must be read first.
        dest.writeSerializable(this.annotationsInfo);
        // The map is flattened as its size followed by one boxed key and one string per entry; a
        // null map is written as a size of 0.
        if(mAnnotationsLayersDescriptions != null) {
            dest.writeInt(mAnnotationsLayersDescriptions.size());
            for (Map.Entry<Integer, String> entry : mAnnotationsLayersDescriptions.entrySet()) {
                // writeValue tags the key with its type, so readValue on the other side can
                // rebuild it as an Integer.
                dest.writeValue(entry.getKey());
                dest.writeString(entry.getValue());
            }
        } else {
            dest.writeInt(0);
        }
        dest.writeFloat(this.mOriginalImageWidth);
        dest.writeFloat(this.mOriginalImageHeight);
    }

    protected KnowledgeAnnotationsData(Parcel in) {
        this.annotationsInfo = (AnnotationsInfo) in.readSerializable();
        int mAnnotationsLayersDescriptionsSize = in.readInt();
        // A size of 0 leaves the map null, so a null map and an empty map both come back as null
        // after unparcelling.
        if(mAnnotationsLayersDescriptionsSize != 0) {
            mAnnotationsLayersDescriptions = new HashMap<>(mAnnotationsLayersDescriptionsSize);
            for (int i = 0; i < mAnnotationsLayersDescriptionsSize; i++) {
                Integer key = (Integer) in.readValue(Integer.class.getClassLoader());
                String value = in.readString();
                mAnnotationsLayersDescriptions.put(key, value);
            }
        }
        // The dimensions follow the map entries in the parcel, so they can be read only after
        // every entry has been consumed.
        this.mOriginalImageWidth = in.readFloat();
        this.mOriginalImageHeight = in.readFloat();
    }

    public KnowledgeAnnotationsData() {
    }

    public AnnotationsInfo getAnnotationsInfo() {
        return annotationsInfo;
    }

    public void setAnnotationsInfo(AnnotationsInfo annotationsInfo) {
        this.annotationsInfo = annotationsInfo;
    }

    public static final Parcelable.Creator<KnowledgeAnnotationsData> CREATOR = new Parcelable.Creator<KnowledgeAnnotationsData>() {
        @Override
        public KnowledgeAnnotationsData createFromParcel(Parcel source) {
            return new KnowledgeAnnotationsData(source);
        }

        @Override
        public KnowledgeAnnotationsData[] newArray(int size) {
            return new KnowledgeAnnotationsData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public Map<Integer, String> getAnnotationsLayersDescriptions() {
        return mAnnotationsLayersDescriptions;
    }

    public void setAnnotationsLayersDescriptions(Map<Integer, String> annotationsLayersDescriptions) {
        mAnnotationsLayersDescriptions = annotationsLayersDescriptions;
    }

    public float getOriginalImageWidth() {
        return mOriginalImageWidth;
    }

    public void setOriginalImageWidth(float originalImageWidth) {
        mOriginalImageWidth = originalImageWidth;
    }

    public float getOriginalImageHeight() {
        return mOriginalImageHeight;
    }

    public void setOriginalImageHeight(float originalImageHeight) {
        mOriginalImageHeight = originalImageHeight;
    }
}
