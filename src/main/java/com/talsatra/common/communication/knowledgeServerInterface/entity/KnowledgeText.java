/*
 * Text knowledge item that Gson maps from the body key. The body is written to a Parcel after the
 * KnowledgeItem fields and read back in the same position. getDescription returns the body, so
 * callers that ask any item for its description get the text here.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class KnowledgeText extends KnowledgeItem {

    @SerializedName("body")
    private String mBody;

    /**
     * The body must come after the superclass fields so that the Parcel constructor, which calls
     * super first, reads it at the right offset.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mBody);
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String Body) {
        this.mBody = Body;
    }

    @Override
    public String getDescription() {
        //Text item has no description. The body holds the text.
        return getBody();
    }

    public KnowledgeText() {
    }

    /**
     * Reads the superclass fields first and then the body, mirroring writeToParcel; a null body is
     * written and read back as null by writeString and readString.
     */
    protected KnowledgeText(Parcel in) {
        super(in);
        mBody = in.readString();
    }

    @Override
    public String toString() {
        return "KnowledgeText{" +
                "" +
                ", mBody=" + mBody +
                '}' + super.toString();
    }

    public static final Parcelable.Creator<KnowledgeText> CREATOR = new Parcelable.Creator<KnowledgeText>() {
        @Override
        public KnowledgeText createFromParcel(Parcel in) {
            return new KnowledgeText(in);
        }

        @Override
        public KnowledgeText[] newArray(int size) {
            return new KnowledgeText[size];
        }
    };

}
