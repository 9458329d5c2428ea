/*
 * Mutable chat message model with plain getters and setters, passed between Android components as
 * a Parcelable. writeToParcel and the Parcel constructor must keep the same field order. CREATOR
 * is what the framework uses to rebuild instances.
 */
package com.talsatra.common.chat.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class FBChatMessage implements Parcelable {
    private String mId;
    private String mAssociatedRoomId;
    private String mBody;
    private long mIndex;
    private String mSenderId;
    /**
     * Kept as a Date, so it travels through the parcel by Java serialization rather than as a
     * primitive.
     */
    private Date mTimestamp;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getAssociatedRoomId() {
        return mAssociatedRoomId;
    }

    public void setAssociatedRoomId(String associatedRoomId) {
        this.mAssociatedRoomId = associatedRoomId;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String body) {
        this.mBody = body;
    }

    public long getIndex() {
        return mIndex;
    }

    public void setIndex(long index) {
        this.mIndex = index;
    }

    public String getSenderId() {
        return mSenderId;
    }

    public void setSenderId(String senderId) {
        this.mSenderId = senderId;
    }

    public Date getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.mTimestamp = timestamp;
    }

    /**
     * A null timestamp prints as null instead of throwing.
     */
    @Override
    public String toString() {
        return "FBChatMessage{"
                + "mId='" + mId
                + "', mAssociatedRoomId='" + mAssociatedRoomId
                + "', mBody='" + mBody
                + "', mIndex=" + mIndex
                + "', mSenderId=" + mSenderId
                + "', mTimestamp=" + (mTimestamp != null ? mTimestamp.toString() : null)
                + "'}";
    }

    /**
     * The no-arg constructor leaves every field null or zero until the setters fill it.
     */
    public FBChatMessage() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: id, room, body, index,
     * sender, timestamp. Reordering either side shifts every later value.
     */
    protected FBChatMessage(Parcel in) {
        this.mId = in.readString();
        this.mAssociatedRoomId = in.readString();
        this.mBody = in.readString();
        this.mIndex = in.readLong();
        this.mSenderId = in.readString();
        this.mTimestamp = (Date) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mId);
        dest.writeString(this.mAssociatedRoomId);
        dest.writeString(this.mBody);
        dest.writeLong(this.mIndex);
        dest.writeString(this.mSenderId);
        dest.writeSerializable(this.mTimestamp);
    }

    /**
     * Returns 0 because no file descriptors are written to the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required static field through which Parcelable rebuilds single instances and typed arrays.
     */
    public static final Creator<FBChatMessage> CREATOR = new Creator<FBChatMessage>() {
        @Override
        public FBChatMessage createFromParcel(Parcel source) {
            return new FBChatMessage(source);
        }

        @Override
        public FBChatMessage[] newArray(int size) {
            return new FBChatMessage[size];
        }
    };
}
