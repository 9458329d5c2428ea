/*
 * Models a checkbox step whose value is a Boolean. It counts as done only when the base check
 * passes and the box is ticked, and it reports its state to chat as a text message carrying the
 * value as a string. It parcels the value as a single byte through the base class's read and write
 * hooks.
 */
package com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types;

import android.os.Parcel;
import android.os.Parcelable;

import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureStepActionEntityDB;
import com.talsatra.common.quickBlox.messages.TextChatMessage;
import com.talsatra.common.quickBlox.messages.ticket_procedure.ProcedureInfo;
import com.talsatra.common.utils.ResourcesManager;
import com.talsatra.fieldbitcommon.R;

public class CheckBoxTaskAction extends TicketTaskAction<Boolean> {
    public CheckBoxTaskAction(KnowledgeProcedureStepActionEntityDB originalAction) {
        super(originalAction);
    }

    /**
     * The text comes from a placeholder string filled with the action name, and the procedure
     * info's value is Boolean.toString of the value, so it is "true" or "false".
     */
    @Override
    public TextChatMessage generateChatMessage (int charId, String procedureId, int procedureVersion, int stepVersion, String stepId, int index, int total, String workId) {
        TextChatMessage result = new TextChatMessage(ResourcesManager.getString(R.string.ticket_procedure_checkbox_chat_message_ph, getName()), charId);
        ProcedureInfo procedureInfo = getGeneralChatMessageProcedureInfo(procedureId, procedureVersion, stepVersion, stepId, getItemId(), index, total, workId);
        procedureInfo.setValueInfo(getValue().toString());

        result.setProcedureInfo(procedureInfo);
        return result;
    }

    @Override
    public boolean isActionTaken () {
        return super.isActionTaken() && getValue();
    }

    ///////////////////////////////////////////////////////////////////////////
    // PARCELABLE
    ///////////////////////////////////////////////////////////////////////////

    public CheckBoxTaskAction(Parcel in) {
        super(in);
    }

    /**
     * Any non-zero byte reads back as true.
     */
    @Override
    protected Boolean readValueFromParcel(Parcel in) {
        return (in.readByte() != 0);
    }

    /**
     * A null value is written as 0, so it comes back from the parcel as false rather than null.
     */
    @Override
    protected void writeValueToParcel(Parcel dest) {
        dest.writeByte((byte) (getValue() != null && getValue() ? 1 : 0));
    }

    public static final Parcelable.Creator<CheckBoxTaskAction> CREATOR = new Parcelable.Creator<CheckBoxTaskAction>() {
        public CheckBoxTaskAction createFromParcel(Parcel in) {
            return new CheckBoxTaskAction(in);
        }

        public CheckBoxTaskAction[] newArray(int size) {
            return new CheckBoxTaskAction[size];
        }
    };
}
