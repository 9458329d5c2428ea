package com.talsatra.common.quickBlox.messages.system;

import com.talsatra.common.utils.DateUtils;
import com.google.gson.annotations.SerializedName;

/**
 * Holds the data of a simple ticket action system message: the ticket,
 * the participant details, the action time and a duration.
 */
public class BasicTicketActionSystemChatMessage extends SystemChatMessage implements Comparable<BasicTicketActionSystemChatMessage>{

	@SerializedName("action_time")
	protected long mActionTimeInMilliseconds;
		
	@SerializedName("duration")
	protected int mDuration;
	
	@SerializedName("action_subject_participant_id")
	protected int mParticipantId;

	@SerializedName("action_subject_participant_name")
	protected String mParticipantName;
	
	/**
	 * Base constructor assigns essential items to all inheriting system messages.
	 * 
	 * @param systemMessageType Constructor passes Message Type to super class
	 * @param ticketId ticket id passed to super class
	 * @param participantId
	 * @param participantName
	 * @param actionTimeInMilliseconds action time in milliseconds
	 * @param duration
	 */
	public BasicTicketActionSystemChatMessage(SystemMessageType systemMessageType, int ticketId,
													int participantId, String participantName,
													long actionTimeInMilliseconds, int duration) {
		super(systemMessageType, ticketId);
		
		mParticipantId = participantId;
		mParticipantName = participantName;
		mActionTimeInMilliseconds = actionTimeInMilliseconds; 
		mDuration = duration;
	}


	public int getParticipantId() {
		return mParticipantId;
	}
	
	public void setParticipantId(int participantId) {
		mParticipantId = participantId;
	}
	
	public String getParticipantName() {
		return mParticipantName;
	}

	public void setParticipantName(String mUserName) {
		this.mParticipantName = mUserName;
	}
	
	public int getDuration() {
		return mDuration;
	}


	public void setDuration(int duration) {
		mDuration = duration;
	}


	/**
	 * Messages with the same action time compare as equal, so a sorted set keeps only one of them.
	 */
	@Override
	public int compareTo(BasicTicketActionSystemChatMessage another) {
		// The long difference is reduced to -1, 0 or 1 because narrowing it to int could flip its
		// sign for gaps above 2^31 ms, about 24.8 days.
		long diff = getActionTimeInMilliseconds() - another.getActionTimeInMilliseconds();
		if (diff < 0) {
			return -1;
		}
		else if (diff > 0) {
			return 1;
		}
		else {
			return 0;
		}
	}
	
	public long getActionTimeInMilliseconds() {
		return mActionTimeInMilliseconds;
	}
	
	
	/**
	 * Returns only the localized time of day as text; getActionTimeInMilliseconds gives the raw
	 * number.
	 */
	public String getActionTimeInMilliSeconds() {
		return DateUtils.toTimeStringLocalized(mActionTimeInMilliseconds);
	}

	public String getActionTimeAsReadableString() {
		// Date first, then ", ", then time, both localized.
		return DateUtils.toDateStringLocalized(mActionTimeInMilliseconds) +
				", " +
				DateUtils.toTimeStringLocalized(mActionTimeInMilliseconds);
	}
}
