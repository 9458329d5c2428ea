/*
 * Boolean field for the URGENT type. It adds nothing to LightCheckField's parcel data.
 */
package com.talsatra.common.model;

import android.os.Parcel;

public class LightUrgentCheckField extends LightCheckField {

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public LightUrgentCheckField() {
    }

    protected LightUrgentCheckField(Parcel in) {
        super(in);
    }

    /**
     * Its own CREATOR makes unparcelling return this subclass, not a plain LightCheckField.
     */
    public static final Creator<LightUrgentCheckField> CREATOR = new Creator<LightUrgentCheckField>() {
        @Override
        public LightUrgentCheckField createFromParcel(Parcel in) {
            return new LightUrgentCheckField(in);
        }

        @Override
        public LightUrgentCheckField[] newArray(int size) {
            return new LightUrgentCheckField[size];
        }
    };

}
