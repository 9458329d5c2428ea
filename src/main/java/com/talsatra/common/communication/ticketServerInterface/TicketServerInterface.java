/*
 * Retrofit service definition for the ticket procedure endpoints, turned into a proxy by the base
 * request manager. The two procedure action calls share one relative path and differ only by HTTP
 * method. POST carries forward steps and returns a TicketTask, and PUT carries action events and
 * returns no result.
 */
package com.talsatra.common.communication.ticketServerInterface;

import com.talsatra.common.communication.baseResponses.ServerResponse;
import com.talsatra.common.communication.ticketServerInterface.requests.ticketEventRequests.procedures.TicketProcedureActionEventRequest;
import com.talsatra.common.communication.ticketServerInterface.requests.ticketEventRequests.procedures.TicketProcedureInitialRequest;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTask;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Url;

public interface TicketServerInterface {

    @POST("ticket/procedureAction")
    Call<ServerResponse<TicketTask>> sendProcedureForwardEvent(
            @Body TicketProcedureInitialRequest request);

    /**
     * Takes its target URL at call time instead of a fixed path, plus a Cookie header that may be
     * null.
     */
    @GET
    Call<ResponseBody> getProcedureValues(@Header("Cookie") String cookie,
                                          @Url String url);

    @PUT("ticket/procedureAction")
    Call<ServerResponse<Void>> sendProcedureActionEvent(@Body TicketProcedureActionEventRequest request);
}
