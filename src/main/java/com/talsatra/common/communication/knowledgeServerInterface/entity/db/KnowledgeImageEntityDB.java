/*
 * Image entity built on the URI-based knowledge entity. It adds annotation data, a sub type, a
 * media location with the time it was taken, and an in-memory path to the annotated image. It
 * implements ImageWithAnnotationsHolder by exposing the annotations info from the annotation data,
 * a check for non-empty annotations, and the item id as the image id. Everything except the image
 * path is parcelled after the superclass data. The image path is neither parcelled nor serialized
 * by Gson, so it is lost on either round trip.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeAnnotationsData;
import com.talsatra.common.model.BaseField;
import com.talsatra.common.quickBlox.messages.MediaLocation;
import com.talsatra.common.quickBlox.messages.image.AnnotationsInfo;
import com.talsatra.common.utils.preview.ImageWithAnnotationsHolder;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class KnowledgeImageEntityDB extends KnowledgeBaseUriEntityDB implements ImageWithAnnotationsHolder {

    @SerializedName("annotations_data")
    private KnowledgeAnnotationsData mAnnotationData;
    /**
     * HQIMAGE is kept when the no-arg constructor is used and no sub_type arrives. The full
     * constructor overwrites it with its argument, even when that argument is null.
     */
    @SerializedName("sub_type")
    private String mSubType = "HQIMAGE";

    /**
     * transient keeps Gson from reading or writing this field, so it holds a value only after
     * setAnnotationImagePath is called.
     */
    private transient String mAnnotationImagePath;

    @SerializedName("location")
    private MediaLocation mLocation;
    @SerializedName("timeTaken")
    private long mLocationTakenTime;

    public KnowledgeImageEntityDB() {
    }

    public KnowledgeImageEntityDB(Integer id, String owner, String name, String description, List<BaseField> fields, String uri, long created, KnowledgeAnnotationsData annotationData, String type) {
        super(id, owner, name, description, fields, uri, created);
        mAnnotationData = annotationData;
        mSubType = type;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mAnnotationData, flags);
        dest.writeString(mSubType);
        dest.writeParcelable(mLocation, flags);
        dest.writeLong(mLocationTakenTime);
    }

    protected KnowledgeImageEntityDB(Parcel in) {
        super(in);
        mAnnotationData = in.readParcelable(KnowledgeAnnotationsData.class.getClassLoader());
        mSubType = in.readString();
        mLocation = in.readParcelable(MediaLocation.class.getClassLoader());
        mLocationTakenTime = in.readLong();
    }

    public static final Parcelable.Creator<KnowledgeImageEntityDB> CREATOR = new Parcelable.Creator<KnowledgeImageEntityDB>() {
        @Override
        public KnowledgeImageEntityDB createFromParcel(Parcel in) {
            return new KnowledgeImageEntityDB(in);
        }

        @Override
        public KnowledgeImageEntityDB[] newArray(int size) {
            return new KnowledgeImageEntityDB[size];
        }
    };

    public KnowledgeAnnotationsData getAnnotationData() {
        return mAnnotationData;
    }

    public void setAnnotationData(KnowledgeAnnotationsData annotationData) {
        mAnnotationData = annotationData;
    }

    @Override
    public String getAnnotationImagePath() {
        return mAnnotationImagePath;
    }

    @Override
    public void setAnnotationImagePath(String annotationImagePath) {
        mAnnotationImagePath = annotationImagePath;
    }

    public MediaLocation getLocation() {
        return mLocation;
    }

    public void setLocation(MediaLocation location) {
        mLocation = location;
    }

    public long getLocationTakenTime() {
        return mLocationTakenTime;
    }

    public void setLocationTakenTime(long locationTakenTime) {
        mLocationTakenTime = locationTakenTime;
    }

    @Override
    public AnnotationsInfo getAnnotationsInfo() {
        // Null annotation data yields null, which hasAnnotationsInfo below treats as no
        // annotations.
        return mAnnotationData != null ? mAnnotationData.getAnnotationsInfo() : null;
    }

    @Override
    public boolean hasAnnotationsInfo() {
        AnnotationsInfo annotationsInfo = getAnnotationsInfo();
        // True only when info exists and is not empty, so an image with annotation data but an
        // empty info counts as unannotated.
        return annotationsInfo != null && !annotationsInfo.isEmpty();
    }

    @Override
    public int getImageItemId() {
        return getItemId();
    }

    @Override
    public String toString() {
        return "KnowledgeImageEntityDB{" +
                "mAnnotationData=" + mAnnotationData +
                ", mSubType='" + mSubType + '\'' +
                ", mAnnotationImagePath='" + mAnnotationImagePath + '\'' +
                "} " + super.toString();
    }

    public String getSubType() {
        return mSubType;
    }

    public void setSubType(String type) {
        mSubType = type;
    }

    @Override
    public boolean isCanBeForward() {
        return true;
    }
}
