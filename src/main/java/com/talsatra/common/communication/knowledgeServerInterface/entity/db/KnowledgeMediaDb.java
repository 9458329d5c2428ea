/*
 * Abstract base for media entities. It adds a location and the time it was taken to the URI-based
 * knowledge entity and parcels both after the superclass data. Being abstract it has no CREATOR,
 * so a concrete subclass must provide one and call the Parcel constructor, which reads these
 * fields after the superclass ones.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity.db;

import android.os.Parcel;

import com.talsatra.common.model.BaseField;
import com.talsatra.common.quickBlox.messages.MediaLocation;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public abstract class KnowledgeMediaDb extends KnowledgeBaseUriEntityDB {

    @SerializedName("location")
    private MediaLocation mLocation;
    @SerializedName("timeTaken")
    private long mLocationTakenTime;

    public KnowledgeMediaDb() {
    }

    /**
     * Leaves location and taken time unset: they stay null and 0 until the setters are called.
     */
    public KnowledgeMediaDb(Integer id, String owner, String name, String description, List<BaseField> fields, String uri, long created) {
        super(id, owner, name, description, fields, uri, created);
    }

    /**
     * Reads location then taken time, the same order writeToParcel uses; the location may come
     * back null.
     */
    protected KnowledgeMediaDb(Parcel in) {
        super(in);
        mLocation = in.readParcelable(MediaLocation.class.getClassLoader());
        mLocationTakenTime = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mLocation, flags);
        dest.writeLong(mLocationTakenTime);
    }

    public MediaLocation getLocation() {
        return mLocation;
    }

    public void setLocation(MediaLocation location) {
        mLocation = location;
    }

    public long getLocationTakenTime() {
        return mLocationTakenTime;
    }

    public void setLocationTakenTime(long locationTakenTime) {
        mLocationTakenTime = locationTakenTime;
    }

}
