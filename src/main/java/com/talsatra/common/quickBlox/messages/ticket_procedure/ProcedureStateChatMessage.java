/*
 * Chat message reporting a procedure's state, created with the ProcedureState message type and the
 * participant id. Its fields map to JSON keys through Gson; the procedure_id and procedure_uuid
 * keys fill the task id and task uuid fields. The state and name can be changed after creation,
 * and searchText and requiresParticipantName both branch on the current state.
 */
package com.talsatra.common.quickBlox.messages.ticket_procedure;

import android.text.TextUtils;

import com.talsatra.common.communication.knowledgeServerInterface.entity.ProcedureState;
import com.talsatra.common.quickBlox.messages.AbsChatMessage;
import com.talsatra.common.quickBlox.messages.AbsUserChatMessage;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class ProcedureStateChatMessage extends AbsUserChatMessage {

    /**
     * Public key strings matching the Gson names of the state and uuid fields.
     */
    public static final String PROCEDURE_STATE_KEY = "procedure_state";
    public static final String PROCEDURE_UUID_KEY = "procedure_uuid";

    @SerializedName("procedure_id")
    private int mTaskId;

    @SerializedName("procedure_uuid")
    private String mTaskUuid;

    @SerializedName("procedure_name")
    private String mProcedureName;

    @SerializedName(PROCEDURE_STATE_KEY)
    private ProcedureState mProcedureState;

    @SerializedName("comment")
    private String mComment;

    @SerializedName("knowledge_procedure_id")
    private int mKnowledgeProcedureId;

    public ProcedureStateChatMessage(ProcedureState procedureState, int participantId, String procedureName, String comment, int taskId, String taskUuid, int knowledgeProcedureId) {
        super(MessageType.ProcedureState, participantId);
        mProcedureName = procedureName;
        mProcedureState = procedureState;
        mComment = comment;
        mTaskId = taskId;
        mTaskUuid = taskUuid;
        mKnowledgeProcedureId = knowledgeProcedureId;
    }

    public String getProcedureName() {
        return mProcedureName;
    }

    public ProcedureState getProcedureState() {
        return mProcedureState;
    }

    public String getComment() {
        return mComment;
    }

    public int getTaskId() {
        return mTaskId;
    }

    public String getTaskUuid() {
        return mTaskUuid;
    }

    public int getKnowledgeProcedureId() {
        return mKnowledgeProcedureId;
    }

    public void setProcedureState(ProcedureState procedureState) {
        mProcedureState = procedureState;
    }

    public void setProcedureName(String procedureName) {
        mProcedureName = procedureName;
    }

    @Override
    public boolean searchText(String searchedText) {

        // Matches only NEW or CANCELED messages, on the lowercased name or a non-empty comment;
        // the search text itself is not lowercased, so name "Pump Check" matches "pump" but not
        // "Pump". The name must be non-null.
        boolean found = (mProcedureState == ProcedureState.NEW || mProcedureState == ProcedureState.CANCELED) && (mProcedureName.toLowerCase().contains(searchedText) || (!TextUtils.isEmpty(mComment) && mComment.toLowerCase().contains(searchedText)));

        return found;
    }

    public boolean requiresParticipantName() {
        return (getProcedureState() == ProcedureState.CANCELED);
    }

    @Override
    public AbsChatMessage clone(Gson gson) {

        // Copies by a JSON round trip through the given Gson, so the copy holds only what that
        // Gson writes and reads back.
        String jsonText = gson.toJson(this);
        return gson.fromJson(jsonText, ProcedureStateChatMessage.class);
    }
}
