/*
 * Procedure step that adds two flags, mandatory and conditional, to the KnowledgeBaseEntity
 * fields; Gson fills them from the mandatory and conditional keys. When parcelled, each flag is
 * written after the superclass fields as an int.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class KnowledgeProcedureStep extends KnowledgeBaseEntity {

    @SerializedName("mandatory")
    private boolean isMandatoryStep;
    @SerializedName("conditional")
    private boolean isConditional;

    public boolean isMandatoryStep() {
        return isMandatoryStep;
    }

    public boolean isConditional() {
        return isConditional;
    }

    public KnowledgeProcedureStep() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Each flag is written as a 4-byte int, 1 or 0, rather than a byte, so the reader must use
        // readInt.
        dest.writeInt(isMandatoryStep ? 1 : 0);
        dest.writeInt(isConditional ? 1 : 0);
    }

    protected KnowledgeProcedureStep(Parcel in) {
        super(in);
        // Only the exact value 1 reads as true; for example 0 or 2 both give false. The mandatory
        // flag is read before the conditional one, matching the write order.
        isMandatoryStep = in.readInt() == 1;
        isConditional = in.readInt() == 1;
    }

    @Override
    public String toString() {
        return "KnowledgeProcedureStep{" +
                "} " + super.toString();
    }

    public static final Parcelable.Creator<KnowledgeProcedureStep> CREATOR = new Parcelable.Creator<KnowledgeProcedureStep>() {
        @Override
        public KnowledgeProcedureStep createFromParcel(Parcel in) {
            return new KnowledgeProcedureStep(in);
        }

        @Override
        public KnowledgeProcedureStep[] newArray(int size) {
            return new KnowledgeProcedureStep[size];
        }
    };
}
