/*
 * Light text field made of id, type and a string value. The string goes into the parcel directly
 * after the id and type.
 */
package com.talsatra.common.model;

import android.os.Parcel;

public class LightTextField extends LightField<String> {

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(getValue());
    }

    public LightTextField() {
    }

    protected LightTextField(Parcel in) {
        super(in);
        setValue(in.readString());
    }

    public static final Creator<LightTextField> CREATOR = new Creator<LightTextField>() {
        @Override
        public LightTextField createFromParcel(Parcel in) {
            return new LightTextField(in);
        }

        @Override
        public LightTextField[] newArray(int size) {
            return new LightTextField[size];
        }
    };

}
