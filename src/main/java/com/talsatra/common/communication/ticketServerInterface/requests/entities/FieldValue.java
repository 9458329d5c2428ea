/*
 * Pairs a numeric id with a value of any Serializable type, so Gson can write the pair under the
 * JSON keys "id" and "value" and the whole pair can also go through Java serialization.
 */
package com.talsatra.common.communication.ticketServerInterface.requests.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FieldValue<T extends Serializable> implements Serializable {

    @SerializedName("id")
    private long mId;

    @SerializedName("value")
    private T mValue;


    public FieldValue(long id, T value) {
        mId = id;
        mValue = value;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public T getValue() {
        return mValue;
    }

    public void setValue(T value) {
        mValue = value;
    }

    /**
     * Relies on the value's own toString, so a null value prints as "null".
     */
    @Override
    public String toString() {
        return "FieldValue{" +
                "mId=" + mId +
                ", mValue=" + mValue +
                '}';
    }
}
