/*
 * System message recording a site change on a ticket: the asset's id, name, latitude and longitude
 * plus the action time, each stored under the JSON key named on its field.
 * SystemChatMessage.fromJson builds this class only for the TicketSiteChanged type.
 */
package com.talsatra.common.quickBlox.messages.system;

import com.talsatra.common.utils.DateUtils;
import com.google.gson.annotations.SerializedName;

/**
 * Holds the data of the new related site message.
 */
public class RelatedSiteSystemChatMessage extends SystemChatMessage {

	/**
	 * Action time in milliseconds; no setter exists, so only the constructor or Gson sets it.
	 */
	@SerializedName("action_time")
	protected long mActionTimeInMilliseconds;

	@SerializedName("assetId")
	protected int mAssetId;

	@SerializedName("assetName")
	protected String mAssetName;

	@SerializedName("assetLatitude")
	protected double mAssetLatitude;

	@SerializedName("assetLongitude")
	protected double mAssetLongitude;


	/**
	 * The system message type is a parameter rather than fixed, so direct callers choose it, while
	 * parsing by type gives TicketSiteChanged.
	 */
	public RelatedSiteSystemChatMessage(SystemMessageType systemMessageType, int ticketId, int assetId, String assetName,
	                                    double assetLatitude, double assetLongitude, long actionTimeInMilliseconds) {
		super(systemMessageType, ticketId);

		mAssetId = assetId;
		mAssetName = assetName;
		mAssetLatitude = assetLatitude;
		mAssetLongitude = assetLongitude;
		mActionTimeInMilliseconds = actionTimeInMilliseconds;
	}

	public double getAssetLatitude() {
		return mAssetLatitude;
	}

	public void setAssetLatitude(double mAssetLatitude) {
		this.mAssetLatitude = mAssetLatitude;
	}

	public double getAssetLongitude() {
		return mAssetLongitude;
	}

	public void setAssetLongitude(double mAssetLongitude) {
		this.mAssetLongitude = mAssetLongitude;
	}

	public int getAssetId() {
		return mAssetId;
	}

	public void setAssetId(int assetId) {
		mAssetId = assetId;
	}

	public String getAssetName() {
		return mAssetName;
	}

	public void setAssetName(String assetName) {
		mAssetName = assetName;
	}

	/**
	 * Returns the action time formatted by DateUtils.toTimeStringLocalized as text, not the
	 * millisecond value.
	 */
	public String getActionTimeInMilliSeconds() {
		return DateUtils.toTimeStringLocalized(mActionTimeInMilliseconds);
	}
}
