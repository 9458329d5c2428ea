/*
 * A live video signal that reports one participant's state and is converted to and from JSON with
 * the parser from ParseUtils. Each constructor fills only one or two fields and leaves the rest
 * null, so a receiver reads a null getter result as a value that was not sent. The enums define
 * the allowed values: session type, current activity, and a session state with only PAUSED.
 * getStringResourceForState turns an activity into a display string resource, and
 * isStateRequiresResources marks the one activity that needs extra handling.
 */
package com.talsatra.common.liveVideo.signals;

import com.talsatra.common.utils.ParseUtils;
import com.talsatra.fieldbitcommon.R;
import com.google.gson.annotations.SerializedName;

public class UserStateSignal {

	/**
	 * The SerializedName keys are the JSON field names, so renaming a Java field does not change
	 * the message format.
	 */
	@SerializedName("sessionType")
	private SessionType sessionType;

	/**
	 * It is a boxed Boolean so that a missing flag stays null instead of turning into false.
	 */
	@SerializedName("videoEnabled")
	private Boolean videoEnabled;

	@SerializedName("currentState")
	private CurrentState currentState;

	@SerializedName("sessionState")
	private SessionState sessionState;

	public enum SessionType {
		VIDEO,
		AUDIO,
	}

	public enum CurrentState {
		DEFAULT,
		RECORD_VIDEO,
		CAPTURE_IMAGE,
		EDIT_IMAGE,
		USING_CAMERA,
		VIEW_IMAGE,
		VIEW_VIDEO,
		BACKGROUND,
		SCAN_QR,
		VIEW_DOCUMENT,
		RECORD_LIVE_VIDEO,
	}

	public enum SessionState {
		PAUSED
	}

	/**
	 * Chains to the boolean constructor, so the message carries both the session type and the
	 * video flag.
	 */
	public UserStateSignal(SessionType sessionType, boolean enabled) {
		this(enabled);
		this.sessionType = sessionType;
	}

	public UserStateSignal(CurrentState currentState, boolean enabled) {
		this(enabled);
		this.currentState = currentState;
	}

	/**
	 * Sets neither currentState nor videoEnabled, so both stay null.
	 */
	public UserStateSignal(SessionState sessionState) {
		this.sessionState = sessionState;
	}

	public UserStateSignal(CurrentState currentState) {
		this.currentState = currentState;
	}

	public String toJson() {
		return ParseUtils.getParser().toJson(this);
	}

	public SessionType getSessionType() {
		return sessionType;
	}

	/**
	 * This can return null, and unboxing it into a boolean would then throw a
	 * NullPointerException.
	 */
	public Boolean isVideoEnabled() {
		return videoEnabled;
	}

	public CurrentState getCurrentState() {
		return currentState;
	}

	public SessionState getSessionState() {
		return sessionState;
	}

	public static UserStateSignal fromJson(String json) {
		return ParseUtils.getParser().fromJson(json, UserStateSignal.class);
	}

	/**
	 * The base constructor used by the two-argument constructors. It sets only the video flag.
	 */
	public UserStateSignal(boolean enabled) {
		videoEnabled = enabled;
	}

	/**
	 * Returns -1 for null and for DEFAULT, which falls through to the default case. RECORD_VIDEO,
	 * USING_CAMERA and CAPTURE_IMAGE share one camera string.
	 */
	public static int getStringResourceForState(CurrentState state) {
		if (state == null) {
			return -1;
		}

		switch (state) {
			case EDIT_IMAGE:
				return R.string.ticket_video_partner_state_annotating;
			case RECORD_VIDEO:
				return R.string.ticket_video_partner_state_using_сamera;
			case USING_CAMERA:
				return R.string.ticket_video_partner_state_using_сamera;
			case CAPTURE_IMAGE:
				return R.string.ticket_video_partner_state_using_сamera;
			case VIEW_IMAGE:
				return R.string.ticket_video_partner_state_viewing_image;
			case VIEW_VIDEO:
				return R.string.ticket_video_partner_state_watching_video;
			case SCAN_QR:
				return R.string.ticket_video_partner_state_scanning_qr;
			case BACKGROUND:
				return R.string.ticket_video_partner_state_busy;
			case VIEW_DOCUMENT:
				return R.string.ticket_video_partner_state_viewing_document;
			case RECORD_LIVE_VIDEO:
				return R.string.ticket_video_partner_state_session_recorded;
			default:
				return -1;
		}
	}

	/**
	 * True only for VIEW_VIDEO, and false for null and for every other state.
	 */
	public static boolean isStateRequiresResources(CurrentState state) {
		return state == CurrentState.VIEW_VIDEO;
	}
}
