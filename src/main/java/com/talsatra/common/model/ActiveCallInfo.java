/*
 * Holds one active call's numeric id and the caller's role as a user type. It moves between
 * Android components as a Parcelable, and Gson maps the "id" and "role" keys to its fields. The
 * parcel layout is the int id followed by the role. The Parcel constructor reads them back in that
 * same order.
 */
package com.talsatra.common.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.talsatra.common.communication.userServerInterface.responses.GetUserDataResponse;
import com.google.gson.annotations.SerializedName;

public class ActiveCallInfo implements Parcelable {

    @SerializedName("id")
    private int id;

    @SerializedName("role")
    private GetUserDataResponse.UserTypes role;

    public ActiveCallInfo(int id, GetUserDataResponse.UserTypes role) {
        this.id = id;
        this.role = role;
    }

    public int getId() {
        return id;
    }

    public GetUserDataResponse.UserTypes getRole() {
        return role;
    }

    public static final Creator<ActiveCallInfo> CREATOR = new Creator<ActiveCallInfo>() {
        @Override
        public ActiveCallInfo createFromParcel(Parcel in) {
            return new ActiveCallInfo(in);
        }

        @Override
        public ActiveCallInfo[] newArray(int size) {
            return new ActiveCallInfo[size];
        }
    };

    protected ActiveCallInfo(Parcel in) {
        id=in.readInt();
        // writeValue picks its encoding from the runtime type, so readValue returns a plain Object
        // that has to be cast back to the enum. A null role is written as null and read back as
        // null.
        role=(GetUserDataResponse.UserTypes) in.readValue(GetUserDataResponse.UserTypes.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeValue(role);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
