/*
 * Chat room model identified by a single string id, made Parcelable so it can be passed between
 * Android components.
 */
package com.talsatra.common.chat.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class FBChatRoom implements Parcelable {

    private String mId;

    public String getId() {
        return mId;
    }

    public void setId(String uniqueId) {
        this.mId = uniqueId;
    }

    @Override
    public String toString() {
        return "FBChatRoom{"
                + "mId='" + mId
                + "'}";
    }

    /**
     * Unlike the message model there is no no-arg constructor, so the id is set at creation or
     * read from a parcel.
     */
    public FBChatRoom(String uniqueId) {
        this.mId = uniqueId;
    }

    /**
     * Reads the one string that writeToParcel writes; both sides must stay in step.
     */
    protected FBChatRoom(Parcel in) {
        this.mId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FBChatRoom> CREATOR = new Creator<FBChatRoom>() {
        @Override
        public FBChatRoom createFromParcel(Parcel source) {
            return new FBChatRoom(source);
        }

        @Override
        public FBChatRoom[] newArray(int size) {
            return new FBChatRoom[size];
        }
    };
}
