/*
 * Action attached to a procedure step: an action type, a text input type, a multi-select flag and
 * a list of options, with a text search over the option names. The copy constructor passes the
 * source to the superclass copy constructor, then copies these four values through the setters.
 * Parcel writes them after the superclass data, in the order the Parcel constructor reads them.
 * Such actions can be neither forwarded nor shared.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.talsatra.common.model.ListOption;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class KnowledgeProcedureStepActionEntityDB extends KnowledgeBaseEntityDB {

    @SerializedName("actionType")
    private String mActionType;
    @SerializedName("textType")
    private String mTextInputType;
    @SerializedName("multiSelect")
    private boolean mMultiSelect;
    @SerializedName("options")
    private List<ListOption> mListOptions;

    public KnowledgeProcedureStepActionEntityDB() {
    }

    /**
     * The options list is assigned by reference, so the copy and the source share one list and
     * changes to it show in both.
     */
    public KnowledgeProcedureStepActionEntityDB(KnowledgeProcedureStepActionEntityDB action) {
        super(action);
        setActionType(action.getActionType());
        setListOptions(action.getListOptions());
        setMultiSelect(action.isMultiSelect());
        setTextInputType(action.getTextInputType());
    }

    public String getActionType() {
        return mActionType;
    }

    public void setActionType(String mActionType) {
        this.mActionType = mActionType;
    }

    public String getTextInputType() {
        return mTextInputType;
    }

    public void setTextInputType(String textType) {
        this.mTextInputType = textType;
    }

    public boolean isMultiSelect() {
        return mMultiSelect;
    }

    public void setMultiSelect(boolean mMultiSelect) {
        this.mMultiSelect = mMultiSelect;
    }

    public List<ListOption> getListOptions() {
        return mListOptions;
    }

    public void setListOptions(List<ListOption> options) {
        this.mListOptions = options;
    }

    /**
     * Returns true at the first option whose name contains searchedText as a case-sensitive
     * substring. A null or empty options list gives false. Example: with options Yes and No,
     * searching for es gives true and ES gives false.
     */
    public boolean isOptionsListContainText(String searchedText) {
        if (CollectionUtils.isEmpty(mListOptions)) {
            return false;
        }

        for (ListOption option: mListOptions) {
            if (option.getName().contains(searchedText)) {
                return true;
            }
        }
        return false;
    }

    protected KnowledgeProcedureStepActionEntityDB(Parcel in) {
        super(in);
        mActionType = in.readString();
        mTextInputType = in.readString();
        // The flag travels as one byte: it is written as 0x01 or 0x00, and any nonzero byte reads
        // back as true.
        mMultiSelect = in.readByte() != 0;
        // A presence byte separates a null options list from a real one, so an absent list is
        // restored as null rather than empty.
        if (in.readByte() == 0x01) {
            mListOptions = new ArrayList<>();
            in.readList(mListOptions, ListOption.class.getClassLoader());
        } else {
            mListOptions = null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mActionType);
        dest.writeString(mTextInputType);
        dest.writeByte((byte) (mMultiSelect ? 0x01 : 0x00));
        if (mListOptions == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(mListOptions);
        }
    }

    @Override
    public boolean isCanBeForward() {
        return false;
    }

    @Override
    public boolean isCanBeShared() {
        return false;
    }

    public static final Parcelable.Creator<KnowledgeProcedureStepActionEntityDB> CREATOR = new Parcelable.Creator<KnowledgeProcedureStepActionEntityDB>() {
        @Override
        public KnowledgeProcedureStepActionEntityDB createFromParcel(Parcel in) {
            return new KnowledgeProcedureStepActionEntityDB(in);
        }

        @Override
        public KnowledgeProcedureStepActionEntityDB[] newArray(int size) {
            return new KnowledgeProcedureStepActionEntityDB[size];
        }
    };
}
