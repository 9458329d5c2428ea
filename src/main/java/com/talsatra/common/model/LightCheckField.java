/*
 * Light boolean field made of id, type and value. The value goes into the parcel as a single byte
 * after the id and type.
 */
package com.talsatra.common.model;

import android.os.Parcel;

public class LightCheckField extends LightField<Boolean> {

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // null is written as 0, so a null value comes back as false.
        dest.writeByte((byte) ((getValue() != null && getValue()) ? 1 : 0));
    }

    public LightCheckField() {
    }

    protected LightCheckField(Parcel in) {
        super(in);
        setValue(in.readByte() != 0);
    }

    public static final Creator<LightCheckField> CREATOR = new Creator<LightCheckField>() {
        @Override
        public LightCheckField createFromParcel(Parcel in) {
            return new LightCheckField(in);
        }

        @Override
        public LightCheckField[] newArray(int size) {
            return new LightCheckField[size];
        }
    };
}
