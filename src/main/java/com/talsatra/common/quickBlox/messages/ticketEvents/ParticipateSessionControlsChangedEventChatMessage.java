/*
 * Ticket event reporting one participant's session controls for a ticket; the microphone state is
 * the only control. The nested SessionControls keeps the mic as an OPEN or MUTE value, which is
 * what goes into the JSON. Its boolean constructor, setter and isMicOn convert to and from that
 * value.
 */
package com.talsatra.common.quickBlox.messages.ticketEvents;

import com.talsatra.common.managers.FBStateManager;
import com.google.gson.annotations.SerializedName;

public class ParticipateSessionControlsChangedEventChatMessage extends AbsTicketEventChatMessage {
	
	@SerializedName("user_id")
	private int mUserId;
	
	@SerializedName("session_controls")
	private SessionControls mSessionControls;
	
	public ParticipateSessionControlsChangedEventChatMessage(int ticketId, int userId, boolean isMicOn) {
		super(EventType.PARTICIPATE_SESSION_CONTROLS_CHANGE);
		
		setTicketId(ticketId);
		mUserId = userId;
		
		mSessionControls = new SessionControls(isMicOn);
	}
	
	/**
	 * Default message for the current user from FBStateManager, with the microphone muted.
	 */
	public static ParticipateSessionControlsChangedEventChatMessage getDefault(int ticketId) {
		return new ParticipateSessionControlsChangedEventChatMessage(ticketId, FBStateManager.getInstance().getUserData().getUserId(), false);
	}
	
	public SessionControls getSessionControls() {
		return mSessionControls;
	}
	
	public int getUserId() {
		return mUserId;
	}

	public enum MicState {
		OPEN, MUTE
	}

	public static class SessionControls
	{
		@SerializedName("microphone")
		private MicState mMicrophone;

		private SessionControls(boolean isMicOn) {
			setMicrophoneOn(isMicOn);
		}

		public boolean isMicOn() {
			// Only OPEN counts as on, so MUTE or a null state, as after parsing JSON without a
			// microphone key, reads as off.
			return MicState.OPEN == mMicrophone;
		}

		public MicState getMicrophone() {
			return mMicrophone;
		}

		public void setMicrophone(MicState mMicrophone) {
			this.mMicrophone = mMicrophone;
		}

		public void setMicrophoneOn(boolean isMicOn) {
			mMicrophone = isMicOn ? MicState.OPEN : MicState.MUTE;
		}
	}
}
