/*
 * Boolean custom field that also has a default value. The value and the default each go into the
 * parcel as one byte after Field's data. getFieldDisplayValue chooses which one the UI shows.
 */
package com.talsatra.common.model;

import android.os.Parcel;

public class CheckField extends Field<Boolean> {

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // null is written as 0, so a null value or default comes back as false rather than null.
        dest.writeByte((byte) ((getValue() != null && getValue()) ? 1 : 0));
        dest.writeByte((byte) ((getDefaultValue() != null && getDefaultValue()) ? 1 : 0));
    }

    public CheckField() {
    }

    protected CheckField(Parcel in) {
        super(in);
        setValue(in.readByte() != 0);
        setDefaultValue(in.readByte() != 0);
    }

    public static final Creator<CheckField> CREATOR = new Creator<CheckField>() {
        @Override
        public CheckField createFromParcel(Parcel in) {
            return new CheckField(in);
        }

        @Override
        public CheckField[] newArray(int size) {
            return new CheckField[size];
        }
    };

    /**
     * Returns the value when it is set. Otherwise it returns the default, but only in creation
     * mode. Failing both it returns false, so the result is never null.
     */
    public boolean getFieldDisplayValue(boolean creationMode) {
        if (getValue() != null) return getValue();
        else if (creationMode && getDefaultValue() != null) return getDefaultValue();
        return false;
    }

    @Override
    public String toString() {
        // When there is a name it is used as the text, and otherwise Object's default string is
        // returned.
        if (getName() != null) {
            return getName();
        }
        return super.toString();
    }

}
