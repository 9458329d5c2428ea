/*
 * Generic Gson envelope that adds a "Result" payload to the inherited error object, so one body
 * can carry either a result or an error.
 */
package com.talsatra.common.communication.baseResponses;

import com.google.gson.annotations.SerializedName;

public class ServerResponse<T> extends ServerErrorResponse {

	@SerializedName("Result")
	T mResult;

	public ServerResponse() {
	}

	public ServerResponse(T result) {
		mResult = result;
	}

	public T getResult() {
		return mResult;
	}

	public void setResult(T t) {
		mResult = t;
	}

}
