/*
 * Document variant of KnowledgeItem that adds a link from the "url" JSON key and a sub type from
 * "sub_type". Its parcel layout is the parent's followed by those two strings, and the parcel
 * constructor reads them back in the same order after super(in).
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Model class related to document resources for Knowledge base application
 */

public class KnowledgeDocument extends KnowledgeItem implements KnowledgeDownloadableItem {
    @SerializedName("url")
    private String mUri;

    @SerializedName("sub_type")
    private String mSubType;

    public KnowledgeDocument() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.mUri);
        dest.writeString(this.mSubType);
    }

    /**
     * Reads the two strings only after super(in) has consumed every parent field, matching
     * writeToParcel.
     */
    protected KnowledgeDocument(Parcel in) {
        super(in);
        this.mUri = in.readString();
        this.mSubType = in.readString();
    }

    public static final Parcelable.Creator<KnowledgeDocument> CREATOR = new Parcelable.Creator<KnowledgeDocument>() {
        @Override
        public KnowledgeDocument createFromParcel(Parcel in) {
            return new KnowledgeDocument(in);
        }

        @Override
        public KnowledgeDocument[] newArray(int size) {
            return new KnowledgeDocument[size];
        }
    };

    public String getUri() {
        return mUri;
    }

    public void setUri(String uri) {
        mUri = uri;
    }

    public String getSubType() {
        // A missing sub type reads as "OTHER" here, while the field itself, the parcel and
        // toString keep the raw null.
        return mSubType == null ? "OTHER" : mSubType;
    }

    public void setSubType(String subType) {
        mSubType = subType;
    }

    @Override
    public String toString() {
        // Prints the raw mSubType, which may be null even when getSubType returns "OTHER".
        return "KnowledgeDocument{" +
                "mUri='" + mUri + '\'' +
                ", mSubType='" + mSubType + '\'' +
                "} " + super.toString();
    }
}
