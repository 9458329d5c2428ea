/*
 * Ticket push payload mapped by Gson: besides the inherited ticket ID it holds the ticket object,
 * an optional initiator and description, and a "delegate" flag for incoming calls. The
 * constructors build instances in code, and fromJson picks the class to parse into by push type.
 */
package com.talsatra.baseclient.utils.fcm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talsatra.baseclient.R;
import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.common.communication.ticketServerInterface.responses.Ticket;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class PushedTicket extends PushedTicketIDOnly {
    @SerializedName("ticket")
    private Ticket mTicket;

    @Nullable
    @SerializedName("initiator")
    private String mInitiator;

    @Nullable
    @SerializedName("description")
    private String mDescription;

    /**
     * JSON key "delegate"; stays false when the key is absent.
     */
    @SerializedName("delegate")
    private boolean mDelegateIncomingCall;

    /**
     * Copies the ticket's ID into the ID field so getTicketId agrees with the ticket.
     */
    public PushedTicket(PushTypes pushType, @NonNull Ticket ticket) {
        mPushType = pushType;
        mTicketId = ticket.getTicketId();
        setTicket(ticket);
    }

    public PushedTicket(PushTypes pushType, int ticketId) {
        mPushType = pushType;
        mTicketId = ticketId;
    }

    public PushedTicket(PushTypes pushType, @NonNull Ticket ticket, boolean delegateIncomingCall) {
        mPushType = pushType;
        mTicketId = ticket.getTicketId();
        mDelegateIncomingCall = delegateIncomingCall;
        setTicket(ticket);
    }

    /**
     * Gson creates instances through this constructor, so fields missing from the JSON keep their
     * Java defaults.
     */
    public PushedTicket() {
        // Empty for Gson
    }

    public Ticket getTicket() {
        return mTicket;
    }

    public void setTicket(Ticket ticket) {
        mTicket = ticket;
    }

    @Nullable
    public String getInitiator() {
        return mInitiator;
    }

    @Nullable
    public String getDescription() {
        return mDescription;
    }

    public boolean isDelegateIncomingCall() {
        return mDelegateIncomingCall;
    }

    public void setDelegateIncomingCall(boolean delegateIncomingCall) {
        mDelegateIncomingCall = delegateIncomingCall;
    }

    /**
     * TICKET_CLOSED pushes parse as PushedClosedTicket so feedbackUrl is read, TICKET_LIST_UPDATED as
     * TicketListUpdatedPush, and callers may downcast. Other types drop those fields.
     */
    public static PushedTicket fromJson(String jsonString, PushTypes pushType, Gson gson) {
        switch (pushType) {
            case TICKET_CLOSED:
                return gson.fromJson(jsonString, PushedClosedTicket.class);
            case TICKET_LIST_UPDATED:
                return gson.fromJson(jsonString, TicketListUpdatedPush.class);
            default:
                return gson.fromJson(jsonString, PushedTicket.class);
        }
    }

    /**
     * Returns the localized ticket string whatever the argument holds.
     */
    public static String getTicketTypeNameFromPushed(PushedTicket pushedTicket) {
        return BaseTalsaTraApplication.getContext().getString(R.string.ticket);
    }
}
