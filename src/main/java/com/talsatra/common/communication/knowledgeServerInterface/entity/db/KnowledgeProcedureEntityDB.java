/*
 * Procedure entity that extends the custom-field entity with a version number, a version
 * description, a size and an ordered list of steps. Steps are sorted and numbered for display only
 * when they pass through setProcedureSteps; Gson and the Parcel constructor assign the list
 * directly. The step getter never returns null. The whole object round-trips through a Parcel
 * after the custom-field data. A procedure can be forwarded but not shared.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeContainerHolderItem;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeSizeable;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class KnowledgeProcedureEntityDB extends KnowledgeCustomFieldsEntityDB implements KnowledgeContainerHolderItem, KnowledgeSizeable {

    @SuppressWarnings("unused")
    @SerializedName("procedure_version")
    private int mVersion;
    @SuppressWarnings("unused")
    @SerializedName("size")
    private long mSize;
    @SerializedName("version_description")
    private String mVersionDescription;
    @SerializedName("procedure_steps")
    private List<KnowledgeProcedureStepEntityDB> mProcedureSteps;

    public KnowledgeProcedureEntityDB() {
    }

    public List<KnowledgeProcedureStepEntityDB> getProcedureSteps() {
        // A null list reads as Collections.emptyList(), which is immutable, so callers must not
        // add to the result.
        return mProcedureSteps == null ? Collections.emptyList() : mProcedureSteps;
    }

    public List<KnowledgeBaseEntityDB> getStepsWrappedInBaseEntities() {
        // Copies the steps into a new list typed as base entities, so callers may change that list
        // without touching the procedure's own steps.
        return new ArrayList<>(getProcedureSteps());
    }

    public int getStepIndex(KnowledgeProcedureStepEntityDB step) {
        // Matches with the steps' equals and returns -1 when the step is absent or the list is
        // null.
        return getProcedureSteps().indexOf(step);
    }

    public void setProcedureSteps(List<KnowledgeProcedureStepEntityDB> procedureSteps) {
        // The given list itself is sorted in place and kept. Display numbers then start at 1, so
        // three steps become 1, 2 and 3 in OrderIndexComparator order.
        mProcedureSteps = procedureSteps;
        Collections.sort(mProcedureSteps, new OrderIndexComparator());
        for (int i = 0; i < mProcedureSteps.size(); i++) {
            mProcedureSteps.get(i).setDisplayStepNumber(i + 1);
        }
    }

    public int getVersion() {
        return mVersion;
    }

    public String getVersionDescription() {
        return mVersionDescription;
    }

    public void setVersionDescription(String versionDescription) {
        mVersionDescription = versionDescription;
    }

    public void setVersion(int version) {
        mVersion = version;
    }

    @Override
    public long getSize() {
        return mSize;
    }

    @Override
    public void setSize(long size) {
        mSize = size;
    }

    protected KnowledgeProcedureEntityDB(Parcel in) {
        super(in);
        mVersion = in.readInt();
        mSize = in.readLong();
        mVersionDescription = in.readString();
        // A 0x01 presence byte means a list follows; 0x00 restores null, keeping null distinct
        // from an empty list.
        if (in.readByte() == 0x01) {
            mProcedureSteps = new ArrayList<>();
            in.readList(mProcedureSteps, KnowledgeProcedureStepEntityDB.class.getClassLoader());
        } else {
            mProcedureSteps = null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mVersion);
        dest.writeLong(mSize);
        dest.writeString(mVersionDescription);
        if (mProcedureSteps == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(mProcedureSteps);
        }
    }

    @Override
    public boolean isCanBeForward() {
        return true;
    }

    @Override
    public boolean isCanBeShared() {
        return false;
    }

    public static final Parcelable.Creator<KnowledgeProcedureEntityDB> CREATOR = new Parcelable.Creator<KnowledgeProcedureEntityDB>() {
        @Override
        public KnowledgeProcedureEntityDB createFromParcel(Parcel in) {
            return new KnowledgeProcedureEntityDB(in);
        }

        @Override
        public KnowledgeProcedureEntityDB[] newArray(int size) {
            return new KnowledgeProcedureEntityDB[size];
        }
    };
}
