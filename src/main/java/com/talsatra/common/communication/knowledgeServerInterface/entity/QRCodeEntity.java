/*
 * QR code value that Gson maps from the data and imageUrl keys, and that can be both serialized
 * and parcelled. The parcel holds the data string followed by the image URL, and the Parcel
 * constructor reads them back in that order.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class QRCodeEntity implements Serializable, Parcelable {
    @SerializedName("data")
    private String mData;

    @SerializedName("imageUrl")
    private String mImageUrl;

    /**
     * Sets only the data, so the image URL stays null until setImageUrl is called.
     */
    public QRCodeEntity(String data) {
        this.mData = data;
    }

    public QRCodeEntity() {
    }

    protected QRCodeEntity(Parcel in) {
        mData = in.readString();
        mImageUrl = in.readString();
    }

    /**
     * True when the data is null or has length 0; the image URL is not checked, so an entity with
     * only an image URL still counts as empty.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(mData);
    }

    public String getData() {
        return mData;
    }

    public void setData(String title) {
        this.mData = title;
    }


    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String URL) {
        this.mImageUrl = URL;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The data is written before the image URL, the order the Parcel constructor expects.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mData);
        dest.writeString(mImageUrl);
    }

    public static final Creator<QRCodeEntity> CREATOR = new Creator<QRCodeEntity>() {
        @Override
        public QRCodeEntity createFromParcel(Parcel in) {
            return new QRCodeEntity(in);
        }

        @Override
        public QRCodeEntity[] newArray(int size) {
            return new QRCodeEntity[size];
        }
    };
}
