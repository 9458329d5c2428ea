/*
 * Models a media entity holding a URL, a length in seconds, and capture location and time on top
 * of the base item fields. getLength converts the stored seconds to milliseconds, while
 * getLengthInSec returns the raw value. Parcelling appends the four fields after the inherited
 * ones.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.talsatra.common.quickBlox.messages.MediaLocation;
import com.google.gson.annotations.SerializedName;

import java.util.concurrent.TimeUnit;

/**
 * Defines media resource entity
 */
public class KnowledgeMedia extends KnowledgeItem implements KnowledgeDownloadableItem {

    @SerializedName("url")
    private String mUri;

    /**
     * Stored in seconds, both as received from "length" and as passed to setLength.
     */
    @SerializedName("length")
    private double mLength;

    @SerializedName("location")
    private MediaLocation mLocation;

    @SerializedName("timeTaken")
    private long mLocationTakenTime;


    public KnowledgeMedia() {
    }

    /**
     * Reads uri, length, location and time taken after the base fields, in writeToParcel's order.
     */
    protected KnowledgeMedia(Parcel in) {
        super(in);
        mUri = in.readString();
        mLength = in.readDouble();
        mLocation = in.readParcelable(MediaLocation.class.getClassLoader());
        mLocationTakenTime = in.readLong();
    }

    public String getUri() {
        return mUri;
    }

    public void setUri(String uri) {
        mUri = uri;
    }

    /**
     * Multiplies the stored seconds by 1000, so a stored 2.5 gives 2500.0; this overrides a getter
     * declared by a supertype.
     */
    @Override
    public double getLength() {
        return mLength * TimeUnit.SECONDS.toMillis(1);
    }

    public double getLengthInSec() {
        return mLength;
    }

    /**
     * Expects seconds, not the milliseconds that getLength returns.
     */
    public void setLength(double length) {
        mLength = length;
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

    /**
     * Leaves location and time taken out of the text.
     */
    @Override
    public String toString() {
        return "KnowledgeMedia{" +
                "mUri='" + mUri + '\'' +
                ", mLength='" + mLength + '\'' +
                "} " +
                super.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.mUri);
        dest.writeDouble(this.mLength);
        dest.writeParcelable(this.mLocation, flags);
        dest.writeLong(this.mLocationTakenTime);
    }

    public static final Parcelable.Creator<KnowledgeMedia> CREATOR =
            new Parcelable.Creator<KnowledgeMedia>() {
                @Override
                public KnowledgeMedia createFromParcel(Parcel source) {
                    return new KnowledgeMedia(source);
                }

                @Override
                public KnowledgeMedia[] newArray(int size) {
                    return new KnowledgeMedia[size];
                }
            };
}
