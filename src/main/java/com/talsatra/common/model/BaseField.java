/*
 * Base type for one custom field, identified by a numeric id and a type string that matches a
 * CustomFieldType constant. Here only the id and type go into the parcel, and each subclass
 * appends its own value after them. toFieldValue turns the current value into the request form.
 * compareValueTo and getFieldValues branch on the type string and cast the generic value to the
 * Java type that the type implies. Two fields are equal when their ids are equal, whatever their
 * type or value.
 */
package com.talsatra.common.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeAsset;
import com.talsatra.common.communication.ticketServerInterface.requests.entities.FieldValue;
import com.talsatra.common.utils.JavaUtils;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public abstract class BaseField<T> implements Parcelable, Serializable {

    @SerializedName("id") private long mId;

    @SerializedName("type") private String mType;

    @SerializedName("value") private T mValue;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public T getValue() {
        return mValue;
    }

    public void setValue(T value) {
        this.mValue = value;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(mType);
    }

    public BaseField() {
    }

    protected BaseField(Parcel in) {
        mId = in.readLong();
        mType = in.readString();
    }

    /**
     * The type must be set, because equals is called on it. For LIST the selected options become
     * their ids: options with ids 3 and 7 give [3, 7], and a null or empty value gives an empty
     * list. An ASSET with a value is sent as the asset's id. A null asset falls through to the
     * last line, as do all other types, and goes out as the raw value.
     */
    public FieldValue toFieldValue() {
        if (getType().equals(CustomFieldType.LIST)) {
            List<ListOption> values = (List) getValue();
            List<Integer> selected = new ArrayList<>();
            if (values != null && !values.isEmpty()) {
                for (ListOption option : values) {
                    selected.add(option.getId());
                }
            }
            return new FieldValue<>(getId(), (Serializable) selected);
        } else if (getType().equals(CustomFieldType.ASSET)) {
            if (getValue() != null) {
                return new FieldValue<>(getId(), ((KnowledgeAsset) getValue()).getId());
            }

        }
        return new FieldValue<>(getId(), (Serializable) getValue());
    }

    /**
     * Mixes type, multiSelect and id with HashCodeBuilder using seeds 17 and 31. Equal inputs
     * always give equal results, but different inputs can still produce the same int.
     */
    public static int uniqueHash(String type, int multiSelect, long id) {
        return new HashCodeBuilder(17, 31).append(type)
                .append(multiSelect)
                .append(id)
                .toHashCode();
    }

    /**
     * Returns false for a null argument and true for any type not listed below.
     */
    public boolean compareValueTo(BaseField field) {
        if (field == null) return false;
        switch (getType()) {
            case CustomFieldType.TEXT:
                // A null text and an empty text count as equal, so a field left untouched matches
                // one that was cleared.
                if (TextUtils.isEmpty((CharSequence) field.getValue()) && TextUtils.isEmpty((CharSequence) getValue())) {
                    return true;
                } else {
                    return JavaUtils.equals(field.getValue(), getValue());
                }
            case CustomFieldType.BOOLEAN://fall through
            case CustomFieldType.URGENT:
                // A null value counts as false, so null and false compare as equal.
                return JavaUtils.equals(field.getValue() == null ? false : field.getValue(), getValue() != null ? getValue() : false);
            case CustomFieldType.ASSET:
                return JavaUtils.equals(field.getValue(), getValue());
            case CustomFieldType.LIST:
                List<ListOption> oldValue, value;
                // For LIST the argument is cast to ListField, so it must be one.
                if (((ListField) field).getValue() == null) {
                    oldValue = new ArrayList<>();
                } else {
                    oldValue = (List) ((ListField) field).getValue();
                }
                if (getValue() == null) {
                    value = new ArrayList<>();
                } else {
                    value = (List) getValue();
                }
                // Options match by id, and order is ignored: [A, B] equals [B, A]. Because the
                // check is size plus containment both ways, [A, A, B] and [A, B, B] also count as
                // equal.
                if (oldValue.size() != value.size()) return false;
                if (!oldValue.containsAll(value)) return false;
                return value.containsAll(oldValue);
            default:
                return true;
        }
    }

    /**
     * For LIST this gives option names in list order, and a null value gives an empty array. For
     * TEXT it gives a one-element array in which null becomes "". For every other type it returns
     * null.
     */
    public String[] getFieldValues() {
        switch (getType()) {
            case CustomFieldType.LIST: {
                List<ListOption> values;
                values = getValue() == null ? new ArrayList<ListOption>() : (List) getValue();
                String[] valuesArray = new String[values.size()];
                for (int i = 0; i < values.size(); i++) {
                    ListOption option = values.get(i);
                    valuesArray[i] = option.getName();
                }
                return valuesArray;
            }
            case CustomFieldType.TEXT: {
                String value = getValue() != null ? (String) getValue() : "";
                return new String[]{value};
            }
            default:
                return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BaseField)) return false;

        BaseField<?> baseField = (BaseField<?>) o;

        // Identity is the id alone, which keeps equals consistent with hashCode.
        return mId == baseField.mId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mId);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
