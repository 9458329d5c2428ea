/*
 * Gson-mapped response envelope holding the server's error object, read from the JSON key
 * "ErrorObj".
 */
package com.talsatra.common.communication.baseResponses;

import com.google.gson.annotations.SerializedName;

public class ServerErrorResponse {
	@SerializedName("ErrorObj")
	ErrorResponse mErrorResponse;

	public ErrorResponse getErrorResponse() {
		return mErrorResponse;
	}

	public void setErrorResponse(ErrorResponse errorResponse) {
		mErrorResponse = errorResponse;
	}

}
