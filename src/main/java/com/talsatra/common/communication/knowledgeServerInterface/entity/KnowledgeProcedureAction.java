/*
 * Single procedure action that Gson maps from JSON, using the public constants as its keys. The
 * type, text input type, multi-select flag and option list are written to a Parcel after the
 * KnowledgeBaseEntity fields, and the Parcel constructor reads them back in the same order. The
 * option list carries a presence byte, so null stays null and an empty list stays empty.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.talsatra.common.model.ListOption;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a single action item in a procedure
 * Can be a text input field or a list of predefined options.
 */

public class KnowledgeProcedureAction extends KnowledgeBaseEntity {

    /**
     * These keys are shared by the SerializedName annotations below, so renaming a value changes
     * which JSON key Gson reads.
     */
    public static final String LIST_OPTIONS = "options";
    public static final String TEXT_INPUT_TYPE = "textType";
    public static final String IS_MULTI_SELECT = "multiSelect";
    public static final String ACTION_TYPE = "actionType";


    @SerializedName(ACTION_TYPE)
    private String mActionType;
    @SerializedName(TEXT_INPUT_TYPE)
    private String mTextInputType;
    @SerializedName(IS_MULTI_SELECT)
    private boolean mMultiSelect;
    @SerializedName(LIST_OPTIONS)
    private List<ListOption> mListOptions;


    public KnowledgeProcedureAction() {
        super();
    }


    public String getActionType() {
        return mActionType;
    }

    public String getTextInputType() {
        return mTextInputType;
    }

    public boolean isMultiSelect() {
        return mMultiSelect;
    }

    public List<ListOption> getListOptions() {
        return mListOptions;
    }

    /**
     * The write order here must match the Parcel constructor exactly: superclass fields, action
     * type, text input type, multi-select byte, then the list flag and the list.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mActionType);
        dest.writeString(mTextInputType);
        // The boolean is stored as one byte because this code writes flags as bytes; the reader
        // treats any nonzero byte as true.
        dest.writeByte((byte) (mMultiSelect ? 0x01 : 0x00));
        if (mListOptions == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(mListOptions);
        }
    }

    /**
     * Each read mirrors a write in writeToParcel, so adding a field means adding it at the same
     * position in both methods.
     */
    protected KnowledgeProcedureAction(Parcel in) {
        super(in);
        mActionType = in.readString();
        mTextInputType = in.readString();
        mMultiSelect = in.readByte() != 0x00;
        // A flag of 0x01 rebuilds the list through ListOption's class loader; any other value
        // leaves it null.
        if (in.readByte() == 0x01) {
            mListOptions = new ArrayList<ListOption>();
            in.readList(mListOptions, ListOption.class.getClassLoader());
        } else {
            mListOptions = null;
        }
    }

    @Override
    public String toString() {
        return "KnowledgeProcedureAction{" +
                "} " + super.toString();
    }

    public static final Parcelable.Creator<KnowledgeProcedureAction> CREATOR = new Parcelable.Creator<KnowledgeProcedureAction>() {
        @Override
        public KnowledgeProcedureAction createFromParcel(Parcel in) {
            return new KnowledgeProcedureAction(in);
        }

        @Override
        public KnowledgeProcedureAction[] newArray(int size) {
            return new KnowledgeProcedureAction[size];
        }
    };
}
