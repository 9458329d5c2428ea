/*
 * Light list field made of id, type and the selected options. The options go into the parcel as a
 * typed list after the id and type, and are rebuilt through ListOption.CREATOR.
 */
package com.talsatra.common.model;

import android.os.Parcel;

import java.util.List;

public class LightListField extends LightField<List<ListOption>> {

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // writeTypedList records a null list, so createTypedArrayList gives back null rather than
        // an empty list.
        dest.writeTypedList(getValue());
    }

    public LightListField() {
    }

    protected LightListField(Parcel in) {
        super(in);
        setValue(in.createTypedArrayList(ListOption.CREATOR));
    }

    public static final Creator<LightListField> CREATOR = new Creator<LightListField>() {
        @Override
        public LightListField createFromParcel(Parcel in) {
            return new LightListField(in);
        }

        @Override
        public LightListField[] newArray(int size) {
            return new LightListField[size];
        }
    };

}
