package com.talsatra.common.communication.knowledgeServerInterface.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class KnowledgeVideo extends KnowledgeMedia {
    public KnowledgeVideo() {
    }

    /**
     * Reads only what KnowledgeMedia wrote. The parcel holds no data specific to videos.
     */
    protected KnowledgeVideo(Parcel in) {
        super(in);
    }

    public String getRemoteThumbnail() {
        return mRemoteThumbnail;
    }

    public void setRemoteThumbnail(String remoteThumbnail) {
        this.mRemoteThumbnail = remoteThumbnail;
    }

    private String mRemoteThumbnail;

    @Override
    public String toString() {
        return "KnowledgeVideo{" +
                "} " + super.toString();
    }

    public static final Parcelable.Creator<KnowledgeVideo> CREATOR = new Parcelable.Creator<KnowledgeVideo>() {
        @Override
        public KnowledgeVideo createFromParcel(Parcel in) {
            return new KnowledgeVideo(in);
        }

        @Override
        public KnowledgeVideo[] newArray(int size) {
            return new KnowledgeVideo[size];
        }
    };
}
