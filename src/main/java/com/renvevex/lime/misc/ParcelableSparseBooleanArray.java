/*
 * Lets a sparse int-to-boolean map travel through an Android Parcel. writeToParcel writes the
 * entry count, then each key and its boxed value in index order. The private constructor reads
 * them back in that same order, so the two must change together. CREATOR is the entry point the
 * Parcel framework calls to rebuild instances.
 */
package com.renvevex.lime.misc;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

public class ParcelableSparseBooleanArray extends SparseBooleanArray implements Parcelable {

    public ParcelableSparseBooleanArray() {}

    private ParcelableSparseBooleanArray(Parcel in) {
        final int count = in.readInt();
        for (int i=0;i<count;i++) {
            // The boxed Boolean from readValue is unboxed by put, so each value is restored as a
            // plain boolean.
            this.put(in.readInt(), (Boolean) in.readValue(getClass().getClassLoader()));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.size());
        // The keys are written in ascending order because SparseBooleanArray keeps them sorted.
        for (int i=0;i<this.size();i++) {
            out.writeInt(this.keyAt(i));
            out.writeValue(this.valueAt(i));
        }
    }

    public static Creator<ParcelableSparseBooleanArray> CREATOR = new Creator<ParcelableSparseBooleanArray>() {
        @Override
        public ParcelableSparseBooleanArray createFromParcel(Parcel in) {
            return new ParcelableSparseBooleanArray(in);
        }

        @Override
        public ParcelableSparseBooleanArray[] newArray(int size) {
            return new ParcelableSparseBooleanArray[size];
        }
    };
}
