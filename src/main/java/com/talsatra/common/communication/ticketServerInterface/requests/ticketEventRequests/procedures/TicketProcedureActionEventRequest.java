/*
 * Carries one action on a procedure task: its state, task UUID, numeric id and action time, set by
 * the constructor and read only through Gson serialization under the keys shown, as the class has
 * no getters.
 */
package com.talsatra.common.communication.ticketServerInterface.requests.ticketEventRequests.procedures;

import com.talsatra.common.communication.baseRequests.BaseRequest;
import com.talsatra.common.communication.knowledgeServerInterface.entity.ProcedureState;
import com.google.gson.annotations.SerializedName;

public class TicketProcedureActionEventRequest extends BaseRequest {

    @SerializedName("state")
    private final ProcedureState mProcedureState;

    @SerializedName("task_uuid")
    private final String mTaskUuid;

    @SerializedName("actionTime")
    private long mActionTime;

    /**
     * The numeric task id goes out under the key "id", separate from "task_uuid".
     */
    @SerializedName("id")
    private int mTaskId;


    public TicketProcedureActionEventRequest(ProcedureState state, String taskUuid, long actionTime, int taskId) {
        mProcedureState = state;
        mTaskUuid = taskUuid;
        mActionTime = actionTime;
        mTaskId = taskId;
    }
}
