/*
 * Ticket event announcing which session features the sender supports, as seven booleans serialized
 * under short keys. The constructor sets the flags from the sender's role, the getters expose each
 * flag, and isDifferentFeatureSet compares two sets flag by flag.
 */
package com.talsatra.common.quickBlox.messages.ticketEvents;

import com.google.gson.annotations.SerializedName;

public class FeatureSetEventChatMessage extends AbsTicketEventChatMessage {
	private final static String FEATURE_NAVIGATION = "nav";
	private final static String FEATURE_ANNOTATION = "ann";

	private final static String FEATURE_VIDEO_ANNOTATION_CURSOR = "vac";
	private final static String FEATURE_VIDEO_ANNOTATION_FREE_DRAW = "vafd";

	private final static String FEATURE_NEW_FAST_AR = "nfar";
	private final static String FEATURE_EXISTING_ANNOTATIONS_SNAPSHOT = "eas";
	private final static String FEATURE_AR_VIDEO_BY_DEFAULT = "avbd";

	/**
	 * This flag and the two video annotation flags below start true for every sender, whatever
	 * isTech is.
	 */
	@SerializedName(FEATURE_NAVIGATION)
	private boolean mArrowNavigation = true;
	
	@SerializedName(FEATURE_VIDEO_ANNOTATION_CURSOR)
	private boolean mVideoAnnotationCursor = true;

	@SerializedName(FEATURE_VIDEO_ANNOTATION_FREE_DRAW)
	private boolean mVideoAnnotationFreeDraw = true;

	/**
	 * This flag and the three after it start false and become true only when the constructor gets
	 * isTech true.
	 */
	@SerializedName(FEATURE_ANNOTATION)
	private boolean mAnnotationOverVideo;

	@SerializedName(FEATURE_NEW_FAST_AR)
	private boolean mSupportsNewFastAr;

	@SerializedName(FEATURE_EXISTING_ANNOTATIONS_SNAPSHOT)
	private boolean mSupportsExistingAnnotationsSnapshot;

	@SerializedName(FEATURE_AR_VIDEO_BY_DEFAULT)
	private boolean mArVideoByDefault;

	
	public FeatureSetEventChatMessage(boolean isTech) {
		super(EventType.FEATURES_SET);

		// Example: new FeatureSetEventChatMessage(false) has navigation, cursor and free draw on
		// and the other four off; with true, all seven are on.
		if (isTech) {
			mAnnotationOverVideo = true;
			mSupportsNewFastAr = true;
			mSupportsExistingAnnotationsSnapshot = true;
			mArVideoByDefault = true;
		}
	}

	public boolean isAnnotationStreamingAvailable() {
		return mAnnotationOverVideo;
	}

	public boolean isNavigationPointerAvailable() {
		return mArrowNavigation;
	}

	public boolean isVideoAnnotationCursor() {
		return mVideoAnnotationCursor;
	}

	public boolean isVideoAnnotationFreeDraw() {
		return mVideoAnnotationFreeDraw;
	}

	public boolean isSupportsNewFastAr() {
		return mSupportsNewFastAr;
	}

	public boolean isSupportsExistingAnnotationsSnapshot() {
		return mSupportsExistingAnnotationsSnapshot;
	}

	public boolean isArVideoByDefault() {
		return mArVideoByDefault;
	}

	public boolean isDifferentFeatureSet(FeatureSetEventChatMessage other) {
		// A null set counts as different.
		if (other == null) {
			return true;
		}
		
		// XOR is true only where two flags differ, so one mismatch is enough; a tech set against a
		// non-tech set already differs on annotation over video.
		if (mArrowNavigation ^ other.mArrowNavigation ||
				mVideoAnnotationCursor ^ other.mVideoAnnotationCursor ||
				mVideoAnnotationFreeDraw ^ other.mVideoAnnotationFreeDraw ||
				mAnnotationOverVideo ^ other.mAnnotationOverVideo ||
				mSupportsNewFastAr ^ other.mSupportsNewFastAr ||
				mSupportsExistingAnnotationsSnapshot ^ other.mSupportsExistingAnnotationsSnapshot ||
				mArVideoByDefault ^ other.mArVideoByDefault) {
			return true;
		}

		return false;
	}
}
