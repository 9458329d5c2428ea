/*
 * Models a step where the user picks options from a list; the value is the list of chosen option
 * ids. Chat messages turn those ids into names through getVisibleListOptions, which subclasses can
 * override to filter or rename options. In JSON the value is stored as a serialized string, and in
 * a Parcel it sits behind a presence byte, so null and an empty list stay distinct.
 */
package com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureStepActionEntityDB;
import com.talsatra.common.model.ListOption;
import com.talsatra.common.quickBlox.messages.TextChatMessage;
import com.talsatra.common.quickBlox.messages.ticket_procedure.ProcedureInfo;
import com.talsatra.common.utils.ParseUtils;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectOptionTaskAction extends TicketTaskAction<ArrayList<Integer>> {

    public SelectOptionTaskAction(KnowledgeProcedureStepActionEntityDB originalAction) {
        super(originalAction);
    }

    /**
     * Walks the visible options in list order, not selection order, and keeps the names whose id
     * is in the value; ids with no visible option are dropped. For options 1 Red, 2 Green, 3 Blue
     * and value [3, 1], the text is "Red, Blue" and the value info is the JSON array
     * ["Red","Blue"]. A null value gives empty text and [].
     */
    @Override
    public TextChatMessage generateChatMessage (int charId, String procedureId, int procedureVersion, int stepVersion, String stepId, int index, int total, String workId) {
        List<String> selectedOptions = new ArrayList<>();
        if (getValue() != null) {
            for (ListOption listOption : getVisibleListOptions()) {
                if (getValue().contains(listOption.getId())) {
                    selectedOptions.add(listOption.getName());
                }
            }
        }

        TextChatMessage result = new TextChatMessage(TextUtils.join(", ", selectedOptions), charId);
        ProcedureInfo procedureInfo = getGeneralChatMessageProcedureInfo(procedureId, procedureVersion, stepVersion, stepId, getItemId(), index, total, workId);
        procedureInfo.setValueInfo(ParseUtils.getParser().toJson(selectedOptions));

        result.setProcedureInfo(procedureInfo);
        return result;
    }

    /**
     * Needs at least one selected id on top of the base check.
     */
    @Override
    public boolean isActionTaken () {
        return super.isActionTaken() && !getValue().isEmpty();
    }

    public List<ListOption> getVisibleListOptions () {
        return getListOptions();
    }

    /**
     * The list is serialized to a JSON string, so the stored value is text such as "[1,3]".
     * getValueFromJson reads that text back as a string under the "value" key before parsing it.
     */
    @Override
    protected Object getValueForJson() {
        return ParseUtils.getParser().toJson(getValue());
    }

    @Override
    protected ArrayList<Integer> getValueFromJson(JSONObject jsonObject) throws JSONException {
        return ParseUtils.getParser().fromJson(jsonObject.getString("value"), new TypeToken<ArrayList<Integer>>(){}.getType());
    }

    ///////////////////////////////////////////////////////////////////////////
    // PARCELABLE
    ///////////////////////////////////////////////////////////////////////////

    protected SelectOptionTaskAction(Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    /**
     * A leading 1 means a list follows; any other byte means the value was null.
     */
    @Override
    protected ArrayList<Integer> readValueFromParcel(Parcel in) {
        if (in.readByte() == 1) {
            ArrayList<Integer> tmpArray = new ArrayList<>();
            in.readList(tmpArray, Integer.class.getClassLoader());
            return tmpArray;
        } else {
            return null;
        }
    }

    @Override
    protected void writeValueToParcel(Parcel dest) {
        if (getValue() == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeList(getValue());
        }
    }

    public static final Parcelable.Creator<SelectOptionTaskAction> CREATOR = new Parcelable.Creator<SelectOptionTaskAction>() {
        public SelectOptionTaskAction createFromParcel(Parcel in) {
            return new SelectOptionTaskAction(in);
        }

        public SelectOptionTaskAction[] newArray(int size) {
            return new SelectOptionTaskAction[size];
        }
    };
}
