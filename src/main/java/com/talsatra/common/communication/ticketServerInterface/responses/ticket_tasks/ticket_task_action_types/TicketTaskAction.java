/*
 * Base for ticket step actions that hold a typed value plus the time the action was taken, layered
 * on the knowledge step entity they are built from. TicketTaskActionFactory picks the subclass by
 * action type, and each subclass defines how its value goes into a Parcel and a chat message.
 * getValueJson exports the value and time. checkStepValueJsonAndUpdateIfNeeded merges them back,
 * keeping the newer timestamp, then lets subclasses restore extra fields through
 * onJsonValueRestore.
 */
package com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types;

import android.os.Parcel;

import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureStepActionEntityDB;
import com.talsatra.common.quickBlox.messages.AbsUserChatMessage;
import com.talsatra.common.quickBlox.messages.ticket_procedure.ProcedureInfo;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TicketTaskAction<T> extends KnowledgeProcedureStepActionEntityDB {

    @SerializedName("value")
    private T mValue;

    @SerializedName("action_taken_time")
    private long mActionTime;

    static final String JSON_KEY_VALUE = "value";
    private static final String JSON_KEY_TIMESTAMP = "timestamp";

    public TicketTaskAction(KnowledgeProcedureStepActionEntityDB action) {
        super(action);
    }

    public T getValue() {
        return mValue;
    }

    /**
     * A non-null value stamps the current time unless a subclass returns false from
     * isActionTakenTimeEqualsValue. Setting null never changes the time.
     */
    public void setValue(T value) {
        mValue = value;
        if (value != null && isActionTakenTimeEqualsValue()) {
            setActionTimeToCurrent();
        }
    }

    protected void setActionTimeToCurrent() {
        mActionTime = System.currentTimeMillis();
    }

    protected boolean isActionTakenTimeEqualsValue() {
        return true;
    }

    public long getActionTime() {
        return mActionTime;
    }

    public boolean isActionTaken() {
        return getValue() != null;
    }

    public void resetValue() {
        // setValue(null) leaves the time alone, so it is zeroed explicitly afterwards. Any
        // positive incoming timestamp then wins in checkStepValueJsonAndUpdateIfNeeded.
        setValue(null);
        mActionTime = 0;
    }

    public int getActionStubIcon() {
        // Subclasses override these two with resource ids; the base returns -1.
        return -1;
    }

    public int getActionStubCaption() {
        return -1;
    }

    protected ProcedureInfo getGeneralChatMessageProcedureInfo(String ticketName, int procedureId,
                                                                    int stepId, String stepDescription,
                                                                    int procedureItemId, int checklistId,
                                                                    int checklistItemId, String checklistName) {
        // The arguments are passed on by position, together with this action's type, name and
        // action time.
        return new ProcedureInfo("PROCEDURE_ACTION", getActionType(), null, getName(),
                ticketName, procedureId, stepId, stepDescription, procedureItemId, checklistId,
                getActionTime(), checklistItemId, checklistName);
    }

    @Override
    public boolean isCanBeShared() {
        return false;
    }

    @Override
    public boolean isCanBeForward() {
        return false;
    }

    public boolean isActionReadyForUploading() {
        // The extra value check matters for subclasses that widen isActionTaken. A
        // TakeImageTaskAction with only a local file is taken, but not ready until its value is
        // set.
        return isActionTaken() && getValue() != null;
    }

    public void dropLocalDataReferences() {

    }

    public String getMediaFileUriForS3Upload() {
        return null;
    }

    public abstract AbsUserChatMessage generateChatMessage(int ticketId, String ticketName, int procedureId,
                                                int stepId, String stepDescription,
                                                int procedureItemId, int checklistItemId,
                                                String checklistName);

    public JSONObject getValueJson() {
        // Returns null rather than a partial object if any put fails. The value comes from
        // getValueForJson, so a subclass can change its JSON form without changing getValue.
        JSONObject actionData = null;
        try {
            actionData = new JSONObject();
            actionData.put("type", getActionType());
            actionData.put("id", getItemId());
            actionData.put(JSON_KEY_TIMESTAMP, mActionTime);
            actionData.put(JSON_KEY_VALUE, getValueForJson());
        } catch (JSONException e) {
            actionData = null;
        }
        return actionData;
    }

    protected Object getValueForJson() {
        return getValue();
    }

    public void checkStepValueJsonAndUpdateIfNeeded(JSONObject stepValueJson) throws JSONException {
        // A null JSON means there is no step value, so a taken action is reset. Otherwise the JSON
        // applies only if its id matches and its timestamp is strictly newer: with a local time of
        // 1000, a timestamp of 1500 replaces value and time, while 1000 is ignored. mValue is
        // assigned directly, so setValue does not restamp the time. A missing id or timestamp key
        // throws JSONException.
        if (stepValueJson == null) {
            if (isActionTaken()) {
                resetValue();
            }
        } else {
            int stepValueId = stepValueJson.getInt("id");
            if (stepValueId == getItemId()) {
                long actionTimeStamp = stepValueJson.getLong(JSON_KEY_TIMESTAMP);
                if (actionTimeStamp > mActionTime) {
                    mActionTime = actionTimeStamp;
                    mValue = getValueFromJson(stepValueJson);
                    onJsonValueRestore(stepValueJson);
                }
            }
        }
    }

    protected void onJsonValueRestore(JSONObject valueJson) throws JSONException {

    }

    protected T getValueFromJson(JSONObject stepValueJson) throws JSONException {
        // Unchecked cast: erasure means the type is not checked here, so a JSON value of another
        // type only fails where it is later used as T.
        return (T) stepValueJson.get(JSON_KEY_VALUE);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the base fields, then the value through the subclass hook, then the time. The
        // Parcel constructor reads them back in the same order, and subclasses append their own
        // fields after this.
        super.writeToParcel(dest, flags);
        writeValueToParcel(dest);
        dest.writeLong(mActionTime);
    }

    protected abstract T readValueFromParcel(Parcel in);

    protected abstract void writeValueToParcel(Parcel dest);

    protected TicketTaskAction(Parcel in) {
        super(in);
        mValue = readValueFromParcel(in);
        mActionTime = in.readLong();
    }

    public static class TicketTaskActionFactory {

        @SuppressWarnings("unchecked")
        public static TicketTaskAction fromKnowledgeAction(KnowledgeProcedureStepActionEntityDB action) {
            TicketTaskAction ticketTaskAction = null;
            switch (action.getActionType()) {
                case "TEXT_INPUT":
                    ticketTaskAction = new TextInputTaskAction(action);
                    break;
                case "SELECT_OPTION":
                    ticketTaskAction = new SelectOptionTaskAction(action);
                    break;
                case "CHECKBOX":
                    ticketTaskAction = new CheckBoxTaskAction(action);
                    break;
                case "BRANCHING":
                    ticketTaskAction = new BranchingTaskAction(action);
                    break;
                case "TAKE_IMAGE":
                    ticketTaskAction = new TakeImageTaskAction(action);
                    break;
                case "RECORD_AUDIO":
                    ticketTaskAction = new RecordAudioTaskAction(action);
                    break;
                case "RECORD_VIDEO":
                    ticketTaskAction = new RecordVideoTaskAction(action);
                    break;
                case "SCAN_BARCODE":
                    ticketTaskAction = new ScanBarcodeTaskAction(action);
                    break;
                case "SIGNATURE":
                    ticketTaskAction = new SignatureTaskAction(action);
                    break;
                default:
                    throw new IllegalArgumentException(
                        "Action not supported: " + action.getActionType());
            }
            return ticketTaskAction;
        }
    }
}
