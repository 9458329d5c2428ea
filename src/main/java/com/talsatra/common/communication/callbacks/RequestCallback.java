/*
 * Adapts a Retrofit callback to an IOnResponseListener. Each callback first calls
 * AbsRequestManager.removeRequest with its key, which is null when the one-argument constructor
 * was used, and then reports exactly one success or failure. Success needs a 2xx response with a
 * non-null body and result. Otherwise the body's error object becomes a server RequestError, and
 * no body at all gives the bad-result error. Transport failures map a timeout to the timeout error
 * and anything else to a general error carrying the throwable.
 */
package com.talsatra.common.communication.callbacks;

import com.talsatra.common.communication.baseResponses.ServerResponse;
import com.talsatra.common.communication.errors.RequestError;
import com.talsatra.common.communication.interfaces.IOnResponseListener;
import com.talsatra.common.communication.managers.base.AbsRequestManager;
import com.talsatra.common.utils.Log;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.net.SocketTimeoutException;

import okhttp3.Request;
import okhttp3.RequestBody;

import okio.Buffer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RequestCallback<T> implements Callback<ServerResponse<T>> {

	private static String LOG_TAG = RequestCallback.class.getSimpleName();
	/**
	 * Nothing in this class sets this true, so the debug logging below stays off unless the field
	 * is changed.
	 */
	private boolean DEBUG = false;

	private IOnResponseListener<T> mOnResponseListener;
	private String mRequestKey;

	public RequestCallback(IOnResponseListener<T> onResponseListener) {
		mOnResponseListener = onResponseListener;
	}

	public RequestCallback(IOnResponseListener<T> onResponseListener, String requestKey) {
		mOnResponseListener = onResponseListener;
		mRequestKey = requestKey;
	}

	@Override
	public void onResponse(Call<ServerResponse<T>> call, Response<ServerResponse<T>> response) {
		AbsRequestManager.removeRequest(mRequestKey);
		if ((response != null) && response.isSuccessful() && (response.body() != null) && (response.body().getResult() != null)) {
			mOnResponseListener.onRequestSucceed(response.body().getResult());
		} else if ((response != null) && (response.body() != null)) {
			mOnResponseListener.onRequestFailed(new RequestError(response.body().getErrorResponse()));
		} else {
			mOnResponseListener.onRequestFailed(RequestError.getBadResultError());
		}
		// Logging runs after the listener has already been notified, so it cannot delay or change
		// the reported outcome.
		if (DEBUG) {
			if (call != null) {
				printCallBodyForDebug(call.request());
			}
			printResponseBodyForDebug(response);
		}
	}

	@Override
	public void onFailure(Call<ServerResponse<T>> call, Throwable t) {
		AbsRequestManager.removeRequest(mRequestKey);
		RequestError requestError;

		if (t instanceof SocketTimeoutException) {
			requestError = RequestError.getTimeoutError();
		} else {
			requestError = RequestError.getGeneralError(t.getMessage(), t);
		}

		mOnResponseListener.onRequestFailed(requestError);
	}

	private void printResponseBodyForDebug(Response<ServerResponse<T>> response) {
		Log.d(LOG_TAG, new GsonBuilder().setPrettyPrinting().create().toJson(response));
	}

	private void printCallBodyForDebug(Request request) {
		Log.d(LOG_TAG, request.url().toString());
		String json = "did not work";
		try {
			// The body is written from a rebuilt request into an okio Buffer and read as UTF-8. An
			// IOException leaves the placeholder text to be logged.
			final Request copy = request.newBuilder().build();
			final Buffer buffer = new Buffer();
			RequestBody body = copy.body();
			if (body != null) {
				body.writeTo(buffer);
			}
			json = buffer.readUtf8();
		} catch (final IOException e) {
		}
		Log.d(LOG_TAG, json);
	}

}
