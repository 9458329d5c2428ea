/*
 * Holds one procedure step progress entry, mapped to JSON by Gson annotations and Serializable for
 * Java serialization. The constructor fixes the identifying and descriptive fields, while value
 * info, the forwarded flag and the mandatory flag start as null or false and are set afterwards
 * through their setters. Most getters return raw values, but getStepCaption builds a localized
 * caption from the step and action numbers and isStepSkipped classifies the entry by its subtype.
 * The public key constants are the JSON names of their fields, so other code can address the same
 * keys.
 */
package com.talsatra.common.quickBlox.messages.ticket_procedure;

import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTaskStep;
import com.talsatra.common.utils.DateUtils;
import com.talsatra.common.utils.ResourcesManager;
import com.talsatra.fieldbitcommon.R;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ProcedureInfo implements Serializable {

    /**
     * Type string marking a step progress entry; nothing in this class compares against it.
     */
    public static final String PROCEDURE_CHAT_MESSAGE_TYPE_STEP_PROGRESS = "PROCEDURE_STEP_PROGRESS";
    /**
     * These keys double as the Gson names of the matching fields below, so changing one renames
     * that JSON field too.
     */
    public static final String TASK_UUID_KEY = "task_uuid";
    public static final String ACTION_TIME_KEY = "action_time";
    public static final String ITEM_ID_KEY = "id";
    public static final String FORWARDED_KEY = "forwarded";

    @SerializedName("type")
    private final String mType;

    @SerializedName("subtype")
    private final String mSubtype;

    @SerializedName("comment")
    private final String mComment;

    @SerializedName("name")
    private final String mName;

    @SerializedName("step_caption")
    private final String mStepCaption;

    @SerializedName("stepNumber")
    private final int mStepNumber;

    @SerializedName("actionNumber")
    private final int mActionNumber;

    @SerializedName(TASK_UUID_KEY)
    private final String mTaskUuid;

    @SerializedName(ITEM_ID_KEY)
    private final int mId;

    @SerializedName(ACTION_TIME_KEY)
    private final long mActionTime;

    @SerializedName("task_id")
    private final int mTaskId;

    @SerializedName("knowledge_procedure_id")
    private final int mKnowledgeProcedureId;

    @SerializedName("procedure_name")
    private final String mProcedureName;

    /**
     * The fields from here down are not set by the constructor and are the only mutable state.
     */
    @SerializedName("value_info")
    private String mValueInfo;

    @SerializedName(FORWARDED_KEY)
    private boolean mForwarded;

    @SerializedName("step_mandatory")
    private boolean mStepMandatory;

    public ProcedureInfo(String type, String subType, String comment, String name, String stepCaption, int stepNumber, int actionNumber, String taskUuid, int id, int taskId, long actionTime, int knowledgeProcedureId, String procedureName) {
        mType = type;
        mSubtype = subType;
        mComment = comment;
        mName = name;
        mStepCaption = stepCaption;
        mStepNumber = stepNumber;
        mActionNumber = actionNumber;
        mTaskUuid = taskUuid;
        mId = id;
        mActionTime = actionTime;
        mTaskId = taskId;
        mKnowledgeProcedureId = knowledgeProcedureId;
        mProcedureName = procedureName;
    }

    public String getType() {
        return mType;
    }

    public String getSubtype() {
        return mSubtype;
    }

    public String getComment() {
        return mComment;
    }

    public String getName() {
        return mName;
    }

    public String getStepCaption() {
        // Worked: step 3, action 2 gives the step-action placeholder filled with 3 and 2; step 3,
        // action 0 gives the step placeholder with 3; a step number of zero or below falls back to
        // the raw step_caption value, which may be null.
        if (mStepNumber > 0) {
            if (mActionNumber > 0) {
                return ResourcesManager.getString(R.string.procedure_step_action_caption_placeholder, mStepNumber, mActionNumber);
            }
            return ResourcesManager.getString(R.string.procedure_step_holder, mStepNumber);
        }
        return mStepCaption;
    }

    public int getStepNumber() {
        return mStepNumber;
    }

    public int getActionNumber() {
        return mActionNumber;
    }

    public String getTaskUuid() {
        return mTaskUuid;
    }

    public int getId() {
        return mId;
    }

    public int getTaskId() {
        return mTaskId;
    }

    public long getActionTime() {
        return mActionTime;
    }

    public int getKnowledgeProcedureId() {
        return mKnowledgeProcedureId;
    }

    /**
     * Delegates the localized time text for the stored action time to DateUtils.
     */
    public String getActionTimeFormattedToTime() {
        return DateUtils.toTimeStringLocalized(getActionTime());
    }

    public String getValueInfo() {
        return mValueInfo;
    }

    public void setValueInfo(String valueInfo) {
        this.mValueInfo = valueInfo;
    }

    public String getProcedureName() {
        return mProcedureName;
    }

    public boolean isForwarded() {
        return mForwarded;
    }

    public void setForwarded(boolean forwarded) {
        mForwarded = forwarded;
    }

    public boolean isStepMandatory() {
        return mStepMandatory;
    }

    public void setStepMandatory(boolean stepMandatory) {
        mStepMandatory = stepMandatory;
    }

    public boolean isStepSkipped() {

        // Compares the subtype with the STEP_SKIPPED event's enum name; the subtype must be
        // non-null, since equals is called on it.
        if (getSubtype().equals(TicketTaskStep.TicketTaskStepEvent.STEP_SKIPPED.name())) {
            return true;
        }

        return false;
    }
}
