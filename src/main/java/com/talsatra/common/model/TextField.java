/*
 * Text custom field with a string value and a string default. In the parcel the value comes first
 * and then the default, both after Field's data.
 */
package com.talsatra.common.model;

import android.os.Parcel;

public class TextField extends Field<String> {


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(getValue());
        // The default follows the value, and the Parcel constructor reads them in that order.
        dest.writeString(getDefaultValue());
    }

    public TextField() {
    }

    protected TextField(Parcel in) {
        super(in);
        setValue(in.readString());
        setDefaultValue(in.readString());
    }

    public static final Creator<TextField> CREATOR = new Creator<TextField>() {
        @Override
        public TextField createFromParcel(Parcel in) {
            return new TextField(in);
        }

        @Override
        public TextField[] newArray(int size) {
            return new TextField[size];
        }
    };

    /**
     * Returns the value when it is set. Otherwise it returns the default, but only in creation
     * mode. Failing both it returns "", so the result is never null.
     */
    public String getFieldDisplayValue(boolean creationMode) {
        if (getValue() != null) return getValue();
        else if (creationMode && getDefaultValue() != null) return getDefaultValue();
        else return "";
    }
}
