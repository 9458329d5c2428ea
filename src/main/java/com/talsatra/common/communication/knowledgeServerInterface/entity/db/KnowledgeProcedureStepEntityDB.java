/*
 * Models one step of a procedure: a list of child entities, read from JSON through Gson field
 * names and passed between Android components as a Parcelable. Setting the items sorts them by
 * order index and splits them into actions of type PROCEDURE_ACTION and all other items. The
 * counts and the action list are transient, so Gson leaves them unset and the getters rebuild them
 * lazily while the action list is still null. Parcel reading mirrors writing field for field,
 * including those cached values.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.util.CollectionUtils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class KnowledgeProcedureStepEntityDB extends KnowledgeBaseEntityDB {

    public KnowledgeProcedureStepEntityDB() {

    }

    /**
     * Copies the base fields, then hands the other step's list object to setStepItems, which sorts
     * that shared list in place and rebuilds this copy's counts.
     */
    protected KnowledgeProcedureStepEntityDB(KnowledgeProcedureStepEntityDB other) {
        super(other);
        setStepItems(other.mStepItems);
        setMandatory(other.isMandatory);
        setConditional(other.isConditional);
    }

    /**
     * Child entities of the step; may be null after construction or deserialization, which
     * getStepItems turns into an empty list.
     */
    @SerializedName("step_items")
    protected List<KnowledgeBaseEntityDB> mStepItems;
    public List<KnowledgeBaseEntityDB> getStepItems() {
        return mStepItems == null ? Collections.<KnowledgeBaseEntityDB>emptyList() : mStepItems;
    }

    public List<KnowledgeBaseEntityDB> getStepItemsSortedByOrderIndex(){
        return getStepItems();
    }

    /**
     * Sorting and counting run on every set, so a step built this way has its counts ready without
     * going through the lazy path.
     */
    public void setStepItems(List<KnowledgeBaseEntityDB> stepItems) {
        mStepItems = stepItems;
        calculateItemsCount();
    }

    /**
     * Appends to the list, creating it on first use; the cached counts and action list are not
     * rebuilt here.
     */
    public void addItem(KnowledgeBaseEntityDB entityDB) {
        if (mStepItems == null) {
            mStepItems = new ArrayList<>();
        }

        mStepItems.add(entityDB);
    }

    /**
     * Derived values, transient so Gson neither reads nor writes them; the display number changes
     * only through setDisplayStepNumber or the Parcel and is 0 until then.
     */
    private transient int mItemsCount, mActionsCount, mStepDisplayNumber;

    protected transient List<KnowledgeProcedureStepActionEntityDB> mActions;

    /**
     * Sorts the stored list in place, then counts it: for types PROCEDURE_ACTION, X,
     * PROCEDURE_ACTION the result is 2 actions and 1 item, and mActions holds the two actions in
     * sorted order.
     */
    private void calculateItemsCount() {
        mItemsCount = 0;
        mActionsCount = 0;
        Collections.sort(getStepItems(), new KnowledgeBaseEntityDB.OrderIndexComparator());
        mActions = new ArrayList<>();

        for (KnowledgeBaseEntityDB entityDB : getStepItems()) {
            // Any entity typed PROCEDURE_ACTION must be a KnowledgeProcedureStepActionEntityDB or
            // the cast throws ClassCastException; getType must not return null.
            if (entityDB.getType().equals("PROCEDURE_ACTION")) {
                mActionsCount++;
                mActions.add((KnowledgeProcedureStepActionEntityDB) entityDB);
            } else {
                mItemsCount++;
            }
        }
    }

    public Integer getOrderIndexForDisplay() {
        return mStepDisplayNumber;
    }

    public void setDisplayStepNumber(int displayStepNumber) {
        mStepDisplayNumber = displayStepNumber;
    }

    /**
     * Position of the action among this step's actions in order-index order, or -1 if it is not
     * one of them, since List.indexOf compares with equals.
     */
    public int getActionIndex(KnowledgeProcedureStepActionEntityDB action) {
        checkCalculatedValues();
        return mActions.indexOf(action);
    }

    public int getItemsCount() {
        checkCalculatedValues();
        return mItemsCount;
    }

    public int getActionsCount() {
        checkCalculatedValues();
        return mActionsCount;
    }

    /**
     * A null mActions marks that the derived values were never computed; once built, later getters
     * reuse them.
     */
    private void checkCalculatedValues() {
        if (mActions == null) {
            calculateItemsCount();
        }
    }

    public List<KnowledgeProcedureStepActionEntityDB> getActions() {
        checkCalculatedValues();
        return mActions;
    }

    @SerializedName("mandatory")
    private boolean isMandatory;

    @SerializedName("conditional")
    private boolean isConditional;

    public boolean isMandatory() {
        return isMandatory;
    }

    public boolean isConditional() {
        return isConditional;
    }

    /**
     * A conditional step, or one with a "BRANCHING" action, contains branching. The actions are
     * computed first if they are not yet, as after Gson deserialization.
     */
    public boolean isContainBranching() {
        if (isConditional) {
            return true;
        } else {
            checkCalculatedValues();
            if (CollectionUtils.isEmpty(mActions)) return false;
            for (KnowledgeProcedureStepActionEntityDB action: mActions){
                if(action.getActionType().equals("BRANCHING")){
                    return true;
                }
            }
        }

        return false;
    }

    public void setMandatory(boolean mandatory) {
        isMandatory = mandatory;
    }

    public void setConditional(boolean conditional) {
        isConditional = conditional;
    }

    /**
     * Steps report a fixed false for both forwarding and sharing.
     */
    @Override
    public boolean isCanBeForward() {
        return false;
    }

    @Override
    public boolean isCanBeShared() {
        return false;
    }

    /**
     * Reads in exactly the order writeToParcel writes: base fields, flagged item list, mandatory,
     * the three counts, flagged action list, conditional; any change must be made on both sides.
     */
    protected KnowledgeProcedureStepEntityDB(Parcel in) {
        super(in);
        if (in.readByte() == 0x01) {
            mStepItems = new ArrayList<KnowledgeBaseEntityDB>();
            in.readList(mStepItems, KnowledgeBaseEntityDB.class.getClassLoader());
        } else {
            mStepItems = null;
        }
        isMandatory = in.readByte() != 0x00;
        // Cached counts are restored as written rather than recomputed, and a non-null mActions
        // means checkCalculatedValues will not rebuild them.
        mItemsCount = in.readInt();
        mActionsCount = in.readInt();
        mStepDisplayNumber = in.readInt();
        if (in.readByte() == 0x01) {
            mActions = new ArrayList<KnowledgeProcedureStepActionEntityDB>();
            in.readList(mActions, KnowledgeProcedureStepActionEntityDB.class.getClassLoader());
        } else {
            mActions = null;
        }
        isConditional = in.readByte() != 0x00;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // A flag byte 0x00 or 0x01 before each list lets the reader restore null as distinct from
        // an empty list.
        if (mStepItems == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(mStepItems);
        }
        dest.writeByte((byte) (isMandatory ? 0x01 : 0x00));
        dest.writeInt(mItemsCount);
        dest.writeInt(mActionsCount);
        dest.writeInt(mStepDisplayNumber);
        if (mActions == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(mActions);
        }
        dest.writeByte((byte) (isConditional ? 0x01 : 0x00));
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<KnowledgeProcedureStepEntityDB> CREATOR = new Parcelable.Creator<KnowledgeProcedureStepEntityDB>() {
        @Override
        public KnowledgeProcedureStepEntityDB createFromParcel(Parcel in) {
            return new KnowledgeProcedureStepEntityDB(in);
        }

        @Override
        public KnowledgeProcedureStepEntityDB[] newArray(int size) {
            return new KnowledgeProcedureStepEntityDB[size];
        }
    };

    /**
     * Orders PROCEDURE_STEP entities before any other type: compare(step, other) is -1 and
     * compare(other, step) is 1, while equal types, or two different non-step types, compare as 0.
     */
    public static class KnowledgeDBEntityStepTypeComparator implements Comparator<KnowledgeBaseEntityDB> {

        @Override
        public int compare(KnowledgeBaseEntityDB lhs, KnowledgeBaseEntityDB rhs) {
            if (lhs.getType().equals(rhs.getType())) {
                return 0;
            } else if (lhs.getType().equals("PROCEDURE_STEP")) {
                return -1;
            } else if (rhs.getType().equals("PROCEDURE_STEP")) {
                return 1;
            }
            return 0;
        }
    }
}
