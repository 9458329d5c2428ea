/*
 * Carries the opening request for a procedure on a ticket: procedure id and version, starting
 * state, task UUID, action time, a values URL and an offline flag. All are set once by the
 * constructor and reach the JSON only through Gson, as there are no getters.
 */
package com.talsatra.common.communication.ticketServerInterface.requests.ticketEventRequests.procedures;

import com.talsatra.common.communication.baseRequests.BaseRequest;
import com.talsatra.common.communication.knowledgeServerInterface.entity.ProcedureState;
import com.google.gson.annotations.SerializedName;

public class TicketProcedureInitialRequest extends BaseRequest {

    @SerializedName("procedureId")
    private final int mProcedureId;

    @SerializedName("procedureVersion")
    private final int mProcedureVersion;

    @SerializedName("valuesUrl")
    private String mValuesUrl;

    /**
     * Boxed so it can be null; with Gson's default settings a null field is left out of the JSON.
     */
    @SerializedName("ticketId")
    private Integer mTicketId;

    @SerializedName("offline")
    private boolean mOffline;

    @SerializedName("state")
    private final ProcedureState mProcedureState;

    @SerializedName("task_uuid")
    private final String mTaskUuid;

    @SerializedName("actionTime")
    private long mActionTime;


    /**
     * Arguments come in a different order from the fields: ticketId first, valuesUrl and offline
     * last.
     */
    public TicketProcedureInitialRequest(Integer ticketId, int procedureId, int procedureVersion,
                                         ProcedureState state, String taskUuid, long actionTime, String valuesUrl, boolean offline) {
        mProcedureId = procedureId;
        mProcedureVersion = procedureVersion;
        mValuesUrl = valuesUrl;
        mTicketId = ticketId;
        mOffline = offline;
        mProcedureState = state;
        mTaskUuid = taskUuid;
        mActionTime = actionTime;
    }

}
