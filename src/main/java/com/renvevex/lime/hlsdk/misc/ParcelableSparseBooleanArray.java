/*
 * SparseBooleanArray that can be written to and rebuilt from a Parcel, so it can be stored in
 * bundles and saved state.
 */
package com.renvevex.lime.hlsdk.misc;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

/**
 * A SparseBooleanArray subclass which implements {@link Parcelable}
 */
public class ParcelableSparseBooleanArray extends SparseBooleanArray implements Parcelable {

    /**
     * The platform looks up this static CREATOR to rebuild instances from a Parcel.
     */
    public static Parcelable.Creator<ParcelableSparseBooleanArray> CREATOR =
            new Parcelable.Creator<ParcelableSparseBooleanArray>() {

                @Override
                public ParcelableSparseBooleanArray createFromParcel(Parcel in) {
                    return new ParcelableSparseBooleanArray(in);
                }

                @Override
                public ParcelableSparseBooleanArray[] newArray(int size) {
                    return new ParcelableSparseBooleanArray[size];
                }
            };

    public ParcelableSparseBooleanArray() {
        super();
    }

    /**
     * Reads the layout that writeToParcel produces: a count, then pairs of a key and a boxed
     * value.
     */
    private ParcelableSparseBooleanArray(Parcel source) {
        int size = source.readInt();

        for (int i = 0; i < size; i++) {
            int key = source.readInt();
            Boolean value = (Boolean) source.readValue((getClass().getClassLoader()));
            put(key, value);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // For {3=true, 9=false} this writes 2, 3, true, 9, false; keys come out ascending, so each
        // put on read appends.
        dest.writeInt(size());
        for (int i = 0; i < size(); i++) {
            dest.writeInt(keyAt(i));
            dest.writeValue(valueAt(i));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
