/*
 * Adds shared metadata to BaseField: name, translation key, owner, description, mandatory status,
 * hint, display order, multi-select, UI visibility and a default value. writeToParcel and the
 * Parcel constructor must handle the same fields in the same order: the BaseField part, then the
 * strings, the order index, two flag bytes and finally the translation key. The default value is
 * not written here, so each subclass writes and reads it itself after this block.
 * toDefaultFieldValue builds a request value from the default in the same way that
 * BaseField.toFieldValue does from the value. OrderIndexComparator sorts fields by their display
 * order.
 */
package com.talsatra.common.model;

import android.os.Parcel;

import com.talsatra.common.communication.ticketServerInterface.requests.entities.FieldValue;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public abstract class Field<T> extends BaseField<T> {

    @SerializedName("name") private String mName;

    @SerializedName("translationKey") private String mTranslationKey;

    @SerializedName("updated") private String mUpdated;

    /**
     * Typed like the value, but not included in this class's parcel data, so subclasses handle it.
     */
    @SerializedName("defaultValue") private T mDefaultValue;

    @SerializedName("owner") private String mOwner;

    @SerializedName("description") private String mDescription;

    @SerializedName("mandatory") private String mMandatory;

    @SerializedName("hint") private String mHint;

    @SerializedName("orderIndex") private int mOrderIndex;

    @SerializedName("multiSelect") private boolean mMultiSelect;

    @SerializedName("displayInUI") private boolean mDisplayInUI;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getUpdated() {
        return mUpdated;
    }

    public void setUpdated(String updated) {
        this.mUpdated = updated;
    }

    public String getOwner() {
        return mOwner;
    }

    public void setOwner(String owner) {
        this.mOwner = owner;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public String getMandatory() {
        // An unset status reads as MandatoryStatus.NONE, so callers never get null here.
        return mMandatory == null ? MandatoryStatus.NONE : mMandatory;
    }

    public void setMandatory(String mandatory) {
        this.mMandatory = mandatory;
    }

    public String getHint() {
        return mHint;
    }

    public void setHint(String hint) {
        this.mHint = hint;
    }

    public int getOrderIndex() {
        return mOrderIndex;
    }

    public void setOrderIndex(int orderIndex) {
        this.mOrderIndex = orderIndex;
    }

    public boolean isMultiSelect() {
        return mMultiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.mMultiSelect = multiSelect;
    }

    public boolean isDisplayInUI() {
        return mDisplayInUI;
    }

    public void setDisplayInUI(boolean displayInUI) {
        this.mDisplayInUI = displayInUI;
    }

    public T getDefaultValue() {
        return mDefaultValue;
    }

    public void setDefaultValue(T defaultValue) {
        this.mDefaultValue = defaultValue;
    }

    public String getTranslationKey() {
        return mTranslationKey;
    }

    public void setTranslationKey(String translationKey) {
        this.mTranslationKey = translationKey;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mName);
        dest.writeString(mUpdated);
        dest.writeString(mOwner);
        dest.writeString(mDescription);
        dest.writeString(mMandatory);
        dest.writeString(mHint);
        dest.writeInt(mOrderIndex);
        dest.writeByte((byte) (mMultiSelect ? 1 : 0));
        dest.writeByte((byte) (mDisplayInUI ? 1 : 0));
        // The translation key is written last here, and the Parcel constructor reads it last too.
        dest.writeString(mTranslationKey);
    }

    public Field() {
    }

    /**
     * The reads must follow the write order exactly, because a Parcel holds no field names.
     */
    protected Field(Parcel in) {
        super(in);
        mName = in.readString();
        mUpdated = in.readString();
        mOwner = in.readString();
        mDescription = in.readString();
        mMandatory = in.readString();
        mHint = in.readString();
        mOrderIndex = in.readInt();
        mMultiSelect = in.readByte() != 0;
        mDisplayInUI = in.readByte() != 0;
        mTranslationKey = in.readString();
    }

    /**
     * For LIST the default options become their ids, so defaults with ids 2 and 9 give [2, 9], and
     * null gives an empty list. Every other type, ASSET included, is wrapped as the raw default.
     */
    public FieldValue toDefaultFieldValue() {
        if (getType().equals(CustomFieldType.LIST)) {
            List<ListOption> values = (List) getDefaultValue();
            List<Integer> selected = new ArrayList<>();
            if (values != null && !values.isEmpty()) {
                for (ListOption option : values) {
                    selected.add(option.getId());
                }
            }
            return new FieldValue<>(getId(), (Serializable) selected);
        }
        return new FieldValue<>(getId(), (Serializable) getDefaultValue());
    }

    /**
     * Sorts ascending by order index: for indexes 2 and 5, compare returns -3, so the field with 2
     * comes first.
     */
    public static class OrderIndexComparator implements Comparator<Field> {

        @Override
        public int compare(Field o1, Field o2) {
            return o1.getOrderIndex() - o2.getOrderIndex();
        }
    }

}
