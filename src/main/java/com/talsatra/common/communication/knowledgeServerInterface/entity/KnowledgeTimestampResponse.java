/*
 * Parcelable holder for a single timestamp value that Gson maps from the timestamp key. When the
 * key is absent, the field keeps its default of 0.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class KnowledgeTimestampResponse implements Parcelable {
    @SerializedName("timestamp")
    private long mTimestamp;

    public KnowledgeTimestampResponse() {
    }

    /**
     * The parcel holds only this one long, so reading and writing are a single readLong and
     * writeLong.
     */
    protected KnowledgeTimestampResponse(Parcel in) {
        mTimestamp = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mTimestamp);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the raw long exactly as the server sent it; no unit conversion is done here.
     */
    public long getTimestamp() {
        return mTimestamp;
    }

    @Override
    public String toString() {
        return "KnowledgeTimestampResponse{" +
                "mTimestamp=" + mTimestamp +
                '}';
    }

    public static final Creator<KnowledgeTimestampResponse> CREATOR = new Creator<KnowledgeTimestampResponse>() {
        @Override
        public KnowledgeTimestampResponse createFromParcel(Parcel in) {
            return new KnowledgeTimestampResponse(in);
        }

        @Override
        public KnowledgeTimestampResponse[] newArray(int size) {
            return new KnowledgeTimestampResponse[size];
        }
    };

}
