package com.talsatra.common.communication.baseResponses;

import com.google.gson.annotations.SerializedName;

/**
 * The server's ErrorObj: an error code and its message.
 */
public class ErrorResponse {
	@SerializedName("ErrorCode")
	int mErrorCode;

	@SerializedName("ErrorMessage")
	String mErrorMessage;

	public int getErrorCode() {
		return mErrorCode;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}
}
