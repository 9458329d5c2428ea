/*
 * Document entity that adds a sub type string to the URI-based knowledge entity and parcels it
 * after the superclass data. The sub type decides whether the document counts as an office file. A
 * document always reports that it can be forwarded.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.talsatra.common.model.BaseField;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class KnowledgeDocumentEntityDB extends KnowledgeBaseUriEntityDB {

    @SerializedName("sub_type")
    private String mSubType;

    public KnowledgeDocumentEntityDB() {
    }

    /**
     * The last argument, type, is stored as the sub type.
     */
    public KnowledgeDocumentEntityDB(Integer id, String owner, String name, String description, List<BaseField> fields, String uri, long created, String type) {
        super(id, owner, name, description, fields, uri, created);
        mSubType = type;
    }

    /**
     * Reads the sub type after the superclass fields, matching the write order in writeToParcel.
     */
    protected KnowledgeDocumentEntityDB(Parcel in) {
        super(in);
        mSubType = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mSubType);
    }

    public String getSubType() {
        return mSubType;
    }

    public void setSubType(String type) {
        mSubType = type;
    }

    public static final Parcelable.Creator<KnowledgeDocumentEntityDB> CREATOR = new Parcelable.Creator<KnowledgeDocumentEntityDB>() {
        @Override
        public KnowledgeDocumentEntityDB createFromParcel(Parcel in) {
            return new KnowledgeDocumentEntityDB(in);
        }

        @Override
        public KnowledgeDocumentEntityDB[] newArray(int size) {
            return new KnowledgeDocumentEntityDB[size];
        }
    };

    public boolean isDocumentOfficeType() {
        // Switching on a null String throws, so a missing sub type is answered false first.
        // Otherwise only WORD, EXCEL and POWER_POINT give true; PDF, for example, gives false.
        if (mSubType == null) {
            return false;
        }

        switch (mSubType) {
            case "WORD":
            case "EXCEL":
            case "POWER_POINT":
                return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "KnowledgeDocumentEntityDB{" +
                "mSubType='" + mSubType + '\'' +
                "} " + super.toString();
    }

    @Override
    public boolean isCanBeForward() {
        return true;
    }
}
