/*
 * Holds a latitude and longitude pair that can be built from an Android Location and passed
 * between components as a Parcelable or Serializable. The parcel constructor reads the two doubles
 * in the same order that writeToParcel writes them, lat first, and that order must stay matched.
 */
package com.talsatra.common.quickBlox.messages;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class MediaLocation implements Parcelable, Serializable {
    public double lat;
    public double lng;

    public MediaLocation(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public static MediaLocation fromLocation(Location location) {
        // A null Location gives null rather than a position of 0, 0.
        return location == null? null: new MediaLocation(location.getLatitude(), location.getLongitude());
    }

    //region Parcelable
    protected MediaLocation(Parcel in) {
        lat = in.readDouble();
        lng = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(lat);
        dest.writeDouble(lng);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MediaLocation> CREATOR = new Creator<MediaLocation>() {
        @Override
        public MediaLocation createFromParcel(Parcel in) {
            return new MediaLocation(in);
        }

        @Override
        public MediaLocation[] newArray(int size) {
            return new MediaLocation[size];
        }
    };
    //endregion
}
