/*
 * Parcelable wrapper that carries one byte array between Android components. writeToParcel writes
 * the array length as an int and then the array. CREATOR calls the Parcel constructor, which calls
 * readFromParcel to read the same two items back in the same order.
 */
package com.quavirix.hudservice;

import android.os.Parcel;
import android.os.Parcelable;

public class ByteFrame implements Parcelable {
    public static final Parcelable.Creator<ByteFrame> CREATOR
            = new Parcelable.Creator<ByteFrame>() {
        public ByteFrame createFromParcel(Parcel in) {
            return new ByteFrame(in);
        }
        public ByteFrame[] newArray(int size) {
            return new ByteFrame[size];
        }
    };



    public byte[] jpgBuffer;

    /**
     * Allocates the array from the leading length int so readByteArray has a target of the right
     * size; the reads must keep the order used by writeToParcel.
     */
    public void readFromParcel(Parcel in) {
        int length = in.readInt();
        jpgBuffer = new byte[length];
        in.readByteArray(jpgBuffer);
    }


    public ByteFrame()
    {
    }

    public ByteFrame(byte[] buffer)
    {
        jpgBuffer = buffer;
    }

    public ByteFrame(Parcel in)
    {
        readFromParcel(in);
    }

    public byte[] get_byte() {
        return jpgBuffer;
    }

    public void set_byte(byte[] _byte) {
        this.jpgBuffer = _byte;
    }



    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // jpgBuffer must be set before this object is parceled, because its length is read here.
        dest.writeInt(jpgBuffer.length);
        dest.writeByteArray(jpgBuffer);

    }

    @Override
    public int describeContents() {
        return 0;
    }
}
