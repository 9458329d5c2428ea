/*
 * Control message for a ticket switch. It carries the new ticket, whether streaming is enabled,
 * whether video should stream, and a video quality read from the current user's video settings at
 * construction. The no-argument constructor sets video streaming to true before Gson overwrites
 * fields present in the JSON. The other constructor copies the ticket id from the ticket.
 */
package com.talsatra.common.quickBlox.messages.control;

import com.talsatra.common.communication.ticketServerInterface.responses.Ticket;
import com.talsatra.common.entities.VideoSettings;
import com.talsatra.common.managers.FBStateManager;
import com.google.gson.annotations.SerializedName;

/*
    Events like streaming abillities etc.
 */

public class TicketSwitchedControlChatMessage extends BaseControlChatMessage
{

    @SerializedName("ticket")
    private Ticket mTicket;

    /**
     * Boxed so that an absent value stays null; check hasIsStreamingEnabled before calling
     * isStreamingEnabled, which unboxes it.
     */
    @SerializedName("streaming_enabled")
    private Boolean mIsStreamingEnabled;

    @SerializedName("should_stream_video")
    private boolean mShouldStreamVideo;

    @SerializedName("videoQuality")
    private VideoSettings.VideoQuality mVideoQuality;

    public TicketSwitchedControlChatMessage() {
        super(Actions.ticketSwitched);
        // Setting the default value to true. It will be set to false only if it was false when creating
        // the message...
        mShouldStreamVideo = true;
        setVideoQuality();
    }


    public TicketSwitchedControlChatMessage(Ticket ticket, boolean isStreamingEnabled, boolean shouldStreamVideo)
    {
        super(Actions.ticketSwitched);
        mTicket = ticket;

        mIsStreamingEnabled = isStreamingEnabled;
        mShouldStreamVideo = shouldStreamVideo;
        // ticket must be non-null here, because getTicketId is called on it.
        this.setTicketId(ticket.getTicketId());
        setVideoQuality();
    }

    public void setVideoQuality(){
        try{
            mVideoQuality = FBStateManager.getInstance().getUserData().getVideoSettings().getVideoQuality();
        }catch (Exception e){
            mVideoQuality = VideoSettings.DEFAULT_VIDEO_QUALITY;
        }
    }

    public Ticket getTicket() {
        return mTicket;
    }

    public void setTicket(Ticket ticket) {
        this.mTicket = ticket;
    }

    public boolean isStreamingEnabled() {
        return mIsStreamingEnabled;
    }

    public boolean hasIsStreamingEnabled() { return mIsStreamingEnabled != null; }

    public boolean isShouldStreamVideo() {
        return mShouldStreamVideo;
    }


    public VideoSettings.VideoQuality getVideoQuality() { return mVideoQuality; }
}
