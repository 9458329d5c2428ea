/*
 * Models an image entity: the base item fields plus a URL, annotation data, capture location and
 * time, and a sub type, all parcelled after the inherited fields. As an ImageWithAnnotationsHolder
 * it exposes its annotations through the annotation data and its entity id as the image id. It
 * also keeps a local path for the annotated image only in memory.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.talsatra.common.quickBlox.messages.MediaLocation;
import com.talsatra.common.quickBlox.messages.image.AnnotationsInfo;
import com.talsatra.common.utils.preview.ImageWithAnnotationsHolder;
import com.google.gson.annotations.SerializedName;

public class KnowledgeImage extends KnowledgeItem implements KnowledgeDownloadableItem,
        ImageWithAnnotationsHolder {

    @SerializedName("url")
    private String mUri;

    @SerializedName("annotationData")
    private KnowledgeAnnotationsData mAnnotationData;

    @SerializedName("location")
    private MediaLocation mLocation;

    @SerializedName("timeTaken")
    private long mLocationTakenTime;

    @SerializedName("sub_type")
    private String mSubType;

    /**
     * Marked transient, so Gson skips it in both directions; it is also not parcelled, so an
     * instance read from a Parcel starts with it null and must be set again.
     */
    private transient String mAnnotationImagePath;

    public KnowledgeImage() {
    }

    /**
     * Reads in writeToParcel's order: base fields, uri, annotations, location, time taken,
     * sub type.
     */
    protected KnowledgeImage(Parcel in) {
        super(in);
        mUri = in.readString();
        mAnnotationData = in.readParcelable(KnowledgeAnnotationsData.class.getClassLoader());
        mLocation = in.readParcelable(MediaLocation.class.getClassLoader());
        mLocationTakenTime = in.readLong();
        mSubType = in.readString();
    }

    public String getUri() {
        return mUri;
    }

    public void setUri(String uri) {
        mUri = uri;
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

    public KnowledgeAnnotationsData getAnnotationData() {
        return mAnnotationData;
    }

    public void setAnnotationData(KnowledgeAnnotationsData annotationData) {
        mAnnotationData = annotationData;
    }

    /**
     * Falls back to the HQIMAGE code when no sub type was received or set, so this never returns
     * null; an image whose JSON lacks "sub_type" reports HQImage.
     */
    public String getSubType() {
        return mSubType == null ? KnowledgeImageType.HQImage : mSubType;
    }

    public void setSubType(String subType) {
        mSubType = subType;
    }

    @Override
    public String getAnnotationImagePath() {
        return mAnnotationImagePath;
    }

    /**
     * Returns null when no annotation data is present; otherwise it returns what that data holds.
     */
    @Override
    public AnnotationsInfo getAnnotationsInfo() {
        return mAnnotationData != null ? mAnnotationData.getAnnotationsInfo() : null;
    }

    /**
     * Takes offline availability from the item's own saved-offline flag in the base class.
     */
    @Override
    public boolean isAvailableOffline() {
        return isSelfSavedOffline();
    }

    @Override
    public void setAnnotationImagePath(String annotationImagePath) {
        mAnnotationImagePath = annotationImagePath;
    }

    /**
     * True only when annotations exist and are not empty, so both missing data and an empty info
     * give false.
     */
    @Override
    public boolean hasAnnotationsInfo() {
        AnnotationsInfo annotationsInfo = getAnnotationsInfo();
        return annotationsInfo != null && !annotationsInfo.isEmpty();
    }

    /**
     * Uses the entity id as the image id.
     */
    @Override
    public int getImageItemId() {
        return getId();
    }

    /**
     * Leaves location, time taken and sub type out of the text.
     */
    @Override
    public String toString() {
        return "KnowledgeImage{" +
                "mUri='" + mUri + '\'' +
                ", mAnnotationData='" + mAnnotationData + '\'' +
                "} " +
                super.toString();
    }

    /**
     * Must stay in step with the Parcel constructor's read order; the annotation image path is not
     * written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.mUri);
        dest.writeParcelable(this.mAnnotationData, flags);
        dest.writeParcelable(this.mLocation, flags);
        dest.writeLong(this.mLocationTakenTime);
        dest.writeString(this.mSubType);
    }

    public static final Parcelable.Creator<KnowledgeImage> CREATOR =
            new Parcelable.Creator<KnowledgeImage>() {
                @Override
                public KnowledgeImage createFromParcel(Parcel source) {
                    return new KnowledgeImage(source);
                }

                @Override
                public KnowledgeImage[] newArray(int size) {
                    return new KnowledgeImage[size];
                }
            };
}
