/*
 * Holds one procedure as Gson maps it from JSON and carries it between Android components as a
 * Parcelable. When no plain description was given, the description is taken from a JSON metadata
 * string on first request. Equality and hashing use id and updated together. The natural order
 * puts the newest updated first and entries with no update time last. The parcel constructor must
 * read fields in the order writeToParcel writes them.
 */
package com.talsatra.common.entities.tools.logic;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.talsatra.common.entities.tools.cosmic.ToolsItemListEntity;
import com.talsatra.common.utils.JavaUtils;
import com.talsatra.common.utils.Log;
import com.google.gson.annotations.SerializedName;

import java.util.LinkedHashMap;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONObject;

public class ProcedureData extends ToolsItemListEntity<ProcedureData> {

    private static final String TAG = "ProcedureData";

    @SerializedName("id")
    private Integer mProcedureId;

    @SerializedName("name")
    private String mProcedureName;

    @SerializedName("url")
    private String mProcedureUrl;

    @SerializedName("description")
    private String mDescription;

    @SerializedName("metadata")
    private String mMetadata;

    @SerializedName("publishType")
    private ProcedurePublishType mPublishType;

    @SerializedName("updated")
    private Long mUpdated;

    @SerializedName("owner")
    private String mOwner;

    @SerializedName("thumbnail")
    private String mThumbnail;

    /**
     * Carries no serialized-name annotation, unlike the fields above; within this class it is set
     * only when read from a parcel.
     */
    private String mBuddyId;

    /**
     * The name defaults to "Unknown" when only an id is known.
     */
    public ProcedureData(final int procedureId) {
        this(procedureId, "Unknown");
    }

    public ProcedureData(final int procedureId, final String procedureName) {
        mProcedureId = procedureId;
        mProcedureName = procedureName;
    }

    @Override
    public Integer getId() {
        return mProcedureId;
    }

    @Override
    public String getName() {
        return mProcedureName;
    }

    /**
     * A null description triggers parsing mMetadata as JSON and caching its "description" string,
     * so later calls return the cached value. If the metadata is null, is not valid JSON or lacks
     * the key, the error is logged and the raw metadata is returned. Nothing is cached in that
     * case, so the parse is retried on the next call.
     */
    @Override
    public String getDescription() {
        if (mDescription == null) {
            try {
                mDescription = (new JSONObject(mMetadata)).getString("description");
                return mDescription;
            } catch (Exception e) {
                Log.e(TAG, "getDescription(), failed! mMetadata = " + mMetadata, e);
                return mMetadata;
            }
        }
        return mDescription;
    }

    public int getProcedureId() {
        return mProcedureId;
    }

    public String getProcedureName() {
        return mProcedureName;
    }

    public void setProcedureName(final String procedureName) {
        mProcedureName = procedureName;
    }

    public String getBuddyId() {
        return mBuddyId;
    }

    public boolean hasBuddyId() {
        return mBuddyId != null && !mBuddyId.isEmpty();
    }

    public String getProcedureUrl() {
        return mProcedureUrl;
    }

    public String getOwner() {
        return mOwner;
    }

    public String getThumbnail() {
        return mThumbnail;
    }

    public Long getUpdated() {
        return mUpdated;
    }

    @Override
    public String toString() {
        if (TextUtils.isEmpty(this.getProcedureName())) {
            return super.toString();
        }
        return this.getProcedureName();
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal objects get the same hash.
        return new HashCodeBuilder(17, 31). // two randomly chosen prime numbers
                append(this.getId()).
                append(this.getUpdated()).
                toHashCode();
    }

    @Override
    public boolean equals(Object obj){
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (obj.getClass() != this.getClass())) {
            return false;
        }
         // object must be ProcedureData at this point
        final ProcedureData procedureData = (ProcedureData) obj;

        boolean isSameId = this.getId().intValue() == procedureData.getId().intValue();
        boolean isSameUpdated = JavaUtils.equals(this.getUpdated(), procedureData.getUpdated());

        return (isSameId && isSameUpdated);
    }

    @Override
    public int compareTo(ProcedureData o) {
        final Long thisUpdated = this.getUpdated();
        final Long otherUpdated = o.getUpdated();
        final long l;
        // With this null and o at 50, l is 1 - 0 = 1, so this sorts after o; with both null, l is
        // 0 and they tie.
        if (thisUpdated == null || otherUpdated == null) {
            // Entries without an updated time sort after those with one.
            l = (thisUpdated == null ? 1 : 0) - (otherUpdated == null ? 1 : 0);
        } else {
            // Other minus this sorts newest first: this at 10 and o at 50 give 40, so o comes
            // before this.
            l = otherUpdated - thisUpdated;
        }
        // Only the sign of l is returned, so a large long gap never becomes a wrongly signed int.
        if (l < 0) {
            return -1;
        } else if (l > 0) {
            return 1;
        } else {
            return 0;
        }
    }

    public String getDebugString(){
        // The LinkedHashMap prints id, name and owner in insertion order.
        final LinkedHashMap<String, Object> debugInfoMap = new LinkedHashMap<>();
        debugInfoMap.put("id", getId());
        debugInfoMap.put("name", getProcedureName());
        debugInfoMap.put("owner", getOwner());

        return debugInfoMap.toString();
    }

    // START OF PARCELABLE
    protected ProcedureData(Parcel in) {
        // Reads mirror writeToParcel field for field; a flag byte of 0 before id or updated means
        // that value was null.
        mProcedureId = (in.readByte() == 0) ? null : in.readInt();
        mProcedureName = in.readString();
        mProcedureUrl = in.readString();
        mDescription = in.readString();
        mMetadata = in.readString();
        mPublishType = (ProcedurePublishType) in.readValue(ProcedurePublishType.class.getClassLoader());
        mUpdated = (in.readByte() == 0) ? null : in.readLong();
        mOwner = in.readString();
        mThumbnail = in.readString();
        mBuddyId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must stay in step with the parcel constructor. Presence bytes let the
        // nullable id and updated pass through the primitive writes.
        if (mProcedureId == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(mProcedureId);
        }
        dest.writeString(mProcedureName);
        dest.writeString(mProcedureUrl);
        dest.writeString(mDescription);
        dest.writeString(mMetadata);
        dest.writeValue(mPublishType);
        if (mUpdated == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeLong(mUpdated);
        }
        dest.writeString(mOwner);
        dest.writeString(mThumbnail);
        dest.writeString(mBuddyId);
    }

    public static final Parcelable.Creator<ProcedureData> CREATOR = new Parcelable.Creator<ProcedureData>() {
        @Override
        public ProcedureData createFromParcel(Parcel in) {
            return new ProcedureData(in);
        }

        @Override
        public ProcedureData[] newArray(int size) {
            return new ProcedureData[size];
        }
    };
}
