/*
 * Holds either a result or a RequestError. Each factory sets one side and leaves the other null,
 * so callers can test getRequestError() for null to tell the two apart.
 */
package com.talsatra.common.communication.callbacks;

import com.talsatra.common.communication.errors.RequestError;

public class ResponseWrapper<T> {

	private T mResult;
	private RequestError mRequestError;

	public T getResult() {
		return mResult;
	}

	public RequestError getRequestError() {
		return mRequestError;
	}

	public static <T> ResponseWrapper<T> success(T result) {
		ResponseWrapper<T> responseWrapper = new ResponseWrapper<>();
		responseWrapper.mResult = result;
		return responseWrapper;
	}

	public static <T> ResponseWrapper<T> error(RequestError requestError) {
		ResponseWrapper<T> response = new ResponseWrapper<>();
		response.mRequestError = requestError;
		return response;
	}

}
