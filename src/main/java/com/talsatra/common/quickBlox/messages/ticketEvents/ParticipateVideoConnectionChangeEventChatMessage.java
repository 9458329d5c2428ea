/*
 * Ticket event carrying video connection state: whether the technician and the expert are
 * connected, whether video is permitted, and one connection flag per viewer. There is only a
 * protected constructor and no setters, so these values are filled by Gson, as
 * AbsTicketEventChatMessage.fromJson does.
 */
package com.talsatra.common.quickBlox.messages.ticketEvents;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Map;

/**
 * Use this message to update the server and the other participants in the session that something has changed.
 */
public class ParticipateVideoConnectionChangeEventChatMessage extends AbsTicketEventChatMessage implements Serializable {

	@SerializedName("techVideoConnection")
	private boolean mTechVideoConnection;

	@SerializedName("expertVideoConnection")
	private boolean mExpertVideoConnection;

	@SerializedName("videoPermitted")
	private boolean mVideoPermitted;

	/**
	 * Per-viewer flags keyed by a string id; this stays null when the JSON leaves it out.
	 */
	@SerializedName("viewersVideoConnectionArray")
	private Map<String, Boolean> mViewersVideoConnectionArray;

	protected ParticipateVideoConnectionChangeEventChatMessage(EventType event) {
		super(event);
	}

	public boolean isExpertVideoConnection(){
		return mExpertVideoConnection;
	}

	public boolean isTechVideoConnection(){
		return mTechVideoConnection;
	}

	public boolean isVideoPermitted(){
		return mVideoPermitted;
	}

	public Map<String,Boolean> getViewersVideoConnectionArray(){
		return mViewersVideoConnectionArray;
	}
}
