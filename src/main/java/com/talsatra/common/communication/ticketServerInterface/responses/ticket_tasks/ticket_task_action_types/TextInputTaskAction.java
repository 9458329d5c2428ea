/*
 * Represents a free-text step action whose String value is what the user typed. It turns that
 * value into a TextChatMessage tied to the ticket and procedure, supplies its placeholder icon and
 * caption, and parcels the value as a plain string.
 */
package com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types;

import android.os.Parcel;
import android.os.Parcelable;

import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureStepActionEntityDB;
import com.talsatra.common.quickBlox.messages.TextChatMessage;
import com.talsatra.common.utils.ResourcesManager;
import com.talsatra.fieldbitcommon.R;

public class TextInputTaskAction extends TicketTaskAction<String> {

    public TextInputTaskAction(KnowledgeProcedureStepActionEntityDB action) {
        super(action);
    }

    /**
     * Returns a localized hint only when the configured input type is exactly "NUMBER", compared
     * case-sensitively. Any other type, including null, yields null.
     */
    public String getInputTypeHintIfNeeded() {
        String hint = null;
        String inputType = getTextInputType();
        if ("NUMBER".equals(inputType)) {
            hint =  ResourcesManager.getString(R.string.number_only);
        }
        return hint;
    }

    @Override
    public TextChatMessage generateChatMessage(int ticketId, String ticketName, int procedureId,
                                               int stepId, String stepDescription,
                                               int procedureItemId, int checklistItemId,
                                               String checklistName) {
        // The message text is the current value, which is null while the action has not been
        // taken.
        TextChatMessage textMessage = new TextChatMessage(getValue(), ticketId);
        textMessage.setProcedureInfo(getGeneralChatMessageProcedureInfo(ticketName, procedureId,
                stepId, stepDescription, getItemId(), procedureItemId, checklistItemId, checklistName));
        return textMessage;
    }

    @Override
    public int getActionStubIcon() {
        return R.drawable.ic_action_input;
    }

    @Override
    public int getActionStubCaption() {
        return R.string.press_to_enter_data_here;
    }

    @Override
    protected String readValueFromParcel(Parcel in) {
        return in.readString();
    }

    @Override
    protected void writeValueToParcel(Parcel dest) {
        dest.writeString(getValue());
    }

    protected TextInputTaskAction(Parcel in) {
        // This class adds no fields beyond the value, so the base constructor reads everything,
        // using readValueFromParcel for the string.
        super(in);
    }

    public static final Parcelable.Creator<TextInputTaskAction> CREATOR = new Parcelable.Creator<TextInputTaskAction>() {
        @Override
        public TextInputTaskAction createFromParcel(Parcel in) {
            return new TextInputTaskAction(in);
        }

        @Override
        public TextInputTaskAction[] newArray(int size) {
            return new TextInputTaskAction[size];
        }
    };
}
