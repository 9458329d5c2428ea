/*
 * Listener base that forwards request outcomes to an optional client listener. On success only
 * success() is called. On failure the superclass's onRequestFailed runs first and error() follows.
 * With the no-argument constructor, both the manager and the client are null, so nothing is
 * forwarded.
 */
package com.talsatra.common.communication.callbacks.job;

import com.talsatra.common.communication.errors.RequestError;
import com.talsatra.common.communication.managers.base.AbsRequestManager;
import com.talsatra.common.utils.Log;

public abstract class JobResponseListener<T> extends AbsRequestManager.FBAbsOnResponseListener<T> {

	private static final String TAG = "JobResponseListener";
	private AbsRequestManager.IClientResponseListener<T> mIClientResponseListener;

	public JobResponseListener() {
		this(null, null);
	}

	public JobResponseListener(AbsRequestManager absRequestManager, AbsRequestManager.IClientResponseListener<T> iClientResponseListener) {
		super(absRequestManager);
		mIClientResponseListener = iClientResponseListener;
	}

	@Override
	public void onRequestSucceed(T t) {
		Log.d(TAG, "onRequestSucceed()");
		if (mIClientResponseListener != null) {
			mIClientResponseListener.success(t);
		}
	}

	@Override
	public void onRequestFailed(RequestError requestError) {
		Log.e(TAG, "KnowledgeRequestManager.getAllItems() - onRequestFailed(): " + requestError.getMessage());
		// The superclass's failure handling runs before the client is told, so the client sees the
		// error only after it has finished.
		super.onRequestFailed(requestError);
		if (mIClientResponseListener != null) {
			mIClientResponseListener.error(requestError);
		}
	}

	public AbsRequestManager.IClientResponseListener<T> getIClientResponseListener() {
		return mIClientResponseListener;
	}
}
