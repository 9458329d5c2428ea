/*
 * List custom field. Its value and default are lists of selected ListOption entries, and options
 * holds every choice offered. A local flag, which is not parcelled, can stop getFieldDisplayValue
 * from falling back to the default.
 */
package com.talsatra.common.model;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ListField extends Field<List<ListOption>> {

    @SerializedName("options")
    private List<ListOption> options;

    public List<ListOption> getOptions() {
        return options;
    }

    public void setOptions(List<ListOption> options) {
        this.options = options;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Value first, then default, then options; the Parcel constructor reads them in that order.
        // A null list round-trips as null.
        dest.writeTypedList(getValue());
        dest.writeTypedList(getDefaultValue());
        dest.writeTypedList(options);
    }

    public ListField() {
    }

    protected ListField(Parcel in) {
        super(in);
        setValue(in.createTypedArrayList(ListOption.CREATOR));
        setDefaultValue(in.createTypedArrayList(ListOption.CREATOR));
        options = in.createTypedArrayList(ListOption.CREATOR);
    }

    public static final Creator<ListField> CREATOR = new Creator<ListField>() {
        @Override
        public ListField createFromParcel(Parcel in) {
            return new ListField(in);
        }

        @Override
        public ListField[] newArray(int size) {
            return new ListField[size];
        }
    };

    /**
     * Returns the value when it is set. Otherwise, in creation mode and when the skip flag is off,
     * it returns the default, which can itself be null. In every other case it returns null.
     */
    public List<ListOption> getFieldDisplayValue(boolean creationMode) {
        if (getValue() != null) return getValue();
        else if (creationMode && !shouldSkipDefault()) return getDefaultValue();
        else return null;
    }
    /**
     * This is not written to the parcel, so an unparcelled copy starts with false.
     */
    private boolean mSkipDefault;

    public void setSkipDefault(boolean skipDefault) {
        mSkipDefault = skipDefault;
    }

    public boolean shouldSkipDefault() {
        return mSkipDefault;
    }
}
