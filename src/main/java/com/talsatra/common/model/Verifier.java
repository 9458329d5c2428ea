/*
 * Serializable and Parcelable value holding a verifier's numeric id and name, which Gson maps from
 * the JSON keys id and name. The Parcel constructor and writeToParcel must keep the same field
 * order, id then name, or unparcelled values come back shifted.
 */
package com.talsatra.common.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Verifier implements Serializable, Parcelable {

    @SerializedName("id")
    private int mVerifierId;
    @SerializedName("name")
    private String mVerifierName;

    public Verifier() {
    }

    public Verifier(int verifierId, String verifierName) {
        this.mVerifierId = verifierId;
        this.mVerifierName = verifierName;
    }

    /**
     * Reads in the order writeToParcel writes: the int first, then the string, which may be null.
     */
    protected Verifier(Parcel in) {
        mVerifierId = in.readInt();
        mVerifierName = in.readString();
    }

    public static final Creator<Verifier> CREATOR = new Creator<Verifier>() {
        @Override
        public Verifier createFromParcel(Parcel in) {
            return new Verifier(in);
        }

        @Override
        public Verifier[] newArray(int size) {
            return new Verifier[size];
        }
    };

    public int getVerifierId() {
        return mVerifierId;
    }

    public void setVerifierId(int verifierId) {
        this.mVerifierId = verifierId;
    }

    public String getVerifierName() {
        return mVerifierName;
    }

    public void setVerifierName(String verifierName) {
        this.mVerifierName = verifierName;
    }

    @Override
    public String toString() {
        return "Verifier{" +
                "mVerifierId=" + mVerifierId +
                ", mVerifierName='" + mVerifierName + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        // No file descriptors are parcelled, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mVerifierId);
        dest.writeString(mVerifierName);
    }
}
