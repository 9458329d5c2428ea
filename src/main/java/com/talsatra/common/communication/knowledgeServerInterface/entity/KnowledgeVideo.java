/*
 * Video subtype of KnowledgeMedia that adds a remote thumbnail string. The thumbnail is written to
 * a Parcel after all KnowledgeMedia fields, and the Parcel constructor reads it back in that
 * position after calling super.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class KnowledgeVideo extends KnowledgeMedia {
    public KnowledgeVideo() {
    }

    /**
     * Reads what KnowledgeMedia wrote, followed by the remote thumbnail of the video.
     */
    protected KnowledgeVideo(Parcel in) {
        super(in);
        mRemoteThumbnail = in.readString();
    }

    /**
     * The write order must mirror the Parcel constructor: superclass fields first, then the
     * thumbnail.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mRemoteThumbnail);
    }

    public String getRemoteThumbnail() {
        return mRemoteThumbnail;
    }

    public void setRemoteThumbnail(String remoteThumbnail) {
        this.mRemoteThumbnail = remoteThumbnail;
    }

    /**
     * The field carries no SerializedName, so Gson maps it by its field name, mRemoteThumbnail.
     */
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
