/*
 * Sends ticket procedure events and fetches procedure values through the Retrofit proxy that the
 * base class builds. Each method first checks network availability; when offline it sends nothing
 * and returns, giving null from the methods that return a value. Every call goes through
 * execute(), so it blocks the calling thread until the server answers or the transport fails.
 * Callers must therefore invoke these methods from a thread that can wait on network I/O.
 */
package com.talsatra.common.communication.ticketServerInterface;

import com.talsatra.common.communication.baseResponses.ServerResponse;
import com.talsatra.common.communication.knowledgeServerInterface.entity.ProcedureState;
import com.talsatra.common.communication.managers.base.AbsRequestManager;
import com.talsatra.common.communication.ticketServerInterface.requests.ticketEventRequests.procedures.TicketProcedureActionEventRequest;
import com.talsatra.common.communication.ticketServerInterface.requests.ticketEventRequests.procedures.TicketProcedureInitialRequest;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTask;
import com.talsatra.common.communication.userServerInterface.UserRequestManager;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.s3uploader.S3Manager;
import com.google.gson.TypeAdapterFactory;

import java.io.IOException;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class TicketRequestManager extends AbsRequestManager<TicketServerInterface>
        implements UserRequestManager.IOnLogoutListener {

    private static final String LOG_TAG = "TicketRequestManager";

    public TicketRequestManager(OkHttpClient client,
                                String baseUrl,
                                List<TypeAdapterFactory> typeAdapterFactories) {
        super(client, baseUrl, TicketServerInterface.class, typeAdapterFactories);
    }

    /**
     * Logout only logs here, because this manager keeps no state of its own to reset.
     */
    @Override
    public void onLogout() {
        Log.d(LOG_TAG, "onLogout() ");
    }

    /**
     * Sends the action event as a PUT and waits for the reply. The response status and body are
     * not examined, so only an IOException from execute reaches the caller, and when offline the
     * method returns without sending.
     */
    public void sendTicketProcedureActionSync(final ProcedureState procedureState,
                                              final String actionId, final long timestamp,
                                              int ticketId) throws IOException {
        Log.d(LOG_TAG, "sendTicketProcedureActionSync: "+ actionId+", state = "+procedureState);
        if(!checkNetworkAvailability())
            return;

        Call<ServerResponse<Void>> call = mServerInterface
                .sendProcedureActionEvent(new TicketProcedureActionEventRequest(procedureState, actionId, timestamp,
                        ticketId));

        call.execute();
    }

    /**
     * Sends the forward step as a POST and returns the TicketTask from the server's
     * ServerResponse. It returns null when offline, on a non-2xx status, or when there is no body,
     * and transport errors propagate as IOException.
     */
    public TicketTask sendTicketProcedureForwardAction(int ticketId, int procedureId,
                                                       final ProcedureState procedureState, int stepIndex,
                                                       final String actionId,final long timestamp,
                                                       final String url, boolean isCompleted) throws IOException {
        Log.d(LOG_TAG, "sendTicketProcedureForwardActionSync: "+ actionId+", valuesUrl = "+url);
        if(!checkNetworkAvailability())
            return null;

        Call <ServerResponse<TicketTask>> call = mServerInterface
                .sendProcedureForwardEvent(new TicketProcedureInitialRequest(ticketId, procedureId, stepIndex,
                        procedureState, actionId, timestamp, url, isCompleted)
                );

        Response<ServerResponse<TicketTask>> response = call.execute();

        ServerResponse<TicketTask> serverResponse = response.body();
        // body() is null for a non-2xx reply, so both checks guard getResult; for example, a 500
        // reply logs code = 500 and the method returns null.
        if (!response.isSuccessful() || serverResponse == null) {
            Log.d(LOG_TAG, "sendTicketProcedureForwardAction: failed, code = " + response.code());
            return null;
        }
        return serverResponse.getResult();
    }

    /**
     * Fetches raw values from a URL given at call time, which replaces the base URL path. The
     * whole Response is returned so the caller can check the status and read the body. Returns
     * null when offline or when execute throws IOException.
     */
    public Response<ResponseBody> getTicketTaskValues(String url) {
        Log.d(LOG_TAG, "getTicketTaskValues: "+ url);
        if(!checkNetworkAvailability())
            return null;
        try {
            // The Cookie header is sent only when S3Manager says an auth cookie is required;
            // otherwise null is passed and Retrofit omits the header.
            Call<ResponseBody> receivedValuesCall = mServerInterface.getProcedureValues(
                    S3Manager.getInstance().isAuthCookieRequired() ?
                            S3Manager.getInstance().getAuthCookieStr() : null, url);

            return receivedValuesCall.execute();
        } catch (IOException e) {
            return null;
        }
    }
}
