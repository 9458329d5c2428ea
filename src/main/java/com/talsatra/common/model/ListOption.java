/*
 * One selectable option in a list field, made of an id, a name and a translation key. Equality and
 * hashing use the id only, while compareTo orders by name. The parcel holds id, name and
 * translation key in that order.
 */
package com.talsatra.common.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ListOption implements Parcelable, Serializable, Comparable<ListOption> {
    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;
    @SerializedName("translationKey")
    private String mTranslationKey;

    public ListOption(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(mTranslationKey);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ListOption> CREATOR = new Creator<ListOption>() {
        @Override
        public ListOption createFromParcel(Parcel in) {
            return new ListOption(in);
        }

        @Override
        public ListOption[] newArray(int size) {
            return new ListOption[size];
        }
    };

    protected ListOption(Parcel in) {
        id = in.readInt();
        name = in.readString();
        mTranslationKey = in.readString();
    }

    /**
     * Two options with the same id are equal even if their names differ. For any object that is
     * not a ListOption, this falls back to Object identity, which is false.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ListOption) {
            return ((ListOption) obj).getId() == id;
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // The hash is the id, matching equals.
        return id;
    }

    public String getTranslationKey() {
        return mTranslationKey;
    }

    public void setTranslationKey(String translationKey) {
        mTranslationKey = translationKey;
    }

    /**
     * Orders by name, with a null name sorting first: null against "a" gives -1, "a" against null
     * gives 1, and two nulls give 0. The id is ignored here, so options with the same name but
     * different ids compare as 0 even though equals returns false for them.
     */
    @Override
    public int compareTo(ListOption o) {
        if (name == null ^ o.name == null) {
            return (name == null) ? -1 : 1;
        }
        if (name == null) {
            return 0;
        }
        return name.compareTo(o.name);
    }
}
