/*
 * Ticket payload from an offline ticket sync, adding the server's error message to the inherited
 * ticket fields.
 */
package com.talsatra.common.communication.ticketServerInterface.responses.offline_tickets;

import com.talsatra.common.communication.ticketServerInterface.responses.Ticket;
import com.google.gson.annotations.SerializedName;

public class OfflineTicketSyncResult extends Ticket {

  @SerializedName("errorMessage")
  private String mErrorMessage;

  public String getErrorMessage() {
    return mErrorMessage;
  }

}
