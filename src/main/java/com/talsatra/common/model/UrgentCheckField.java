/*
 * A CheckField subtype with no state of its own, so its parcelled form is exactly the superclass's
 * and CREATOR rebuilds it through the protected Parcel constructor.
 */
package com.talsatra.common.model;

import android.os.Parcel;
import android.os.Parcelable;

public class UrgentCheckField extends CheckField {

    public UrgentCheckField(){

    }

    public static final Parcelable.Creator<UrgentCheckField> CREATOR = new Parcelable.Creator<UrgentCheckField>() {
        @Override
        public UrgentCheckField createFromParcel(Parcel in) {
            return new UrgentCheckField(in);
        }

        @Override
        public UrgentCheckField[] newArray(int size) {
            return new UrgentCheckField[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes nothing beyond the superclass state, which is what the Parcel constructor expects
        // to read.
        super.writeToParcel(dest, flags);
    }

    protected UrgentCheckField(Parcel in) {
        super(in);
    }
}
