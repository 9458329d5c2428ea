/*
 * Connects the fragment to its activity's navigation manager as an event listener once the
 * activity is created, and drops that link on detach. The listener stays null when the activity is
 * not an IFragmentActivity or its manager is not an IBaseFragmentEventListener, so users must
 * null-check mFragmentEventListener.
 */
package com.talsatra.baseclient.activities.base.fragments;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.talsatra.baseclient.activities.base.IBaseFragmentEventListener;
import com.talsatra.baseclient.activities.base.IFragmentActivity;
import com.talsatra.common.managers.AbsFragmentNavigationManager;

/**
 * Base fragment for any fragment which may need fragment life cycle events.
 */
public abstract class BaseEventFragment extends BaseAnalyticsFragment
{
	private static final String TAG = "BaseEventFragment";

	protected IBaseFragmentEventListener mFragmentEventListener;

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Skipped while the fragment is being removed, so a fragment on its way out never gets a
		// listener.
		if (!isRemoving())
		{
			initFragmentEventListener(getActivity());
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Cleared so no reference to the old activity's manager outlives the attachment; only
		// onActivityCreated sets it again.
		mFragmentEventListener = null;
	}

	/**
	 * Override for custom set-up of event listener depending on activity states
	 */
	protected void initFragmentEventListener(Activity activity)
	{
		if (activity instanceof IFragmentActivity)
		{
			AbsFragmentNavigationManager fragmentNavigationManager = ((IFragmentActivity) activity).getFragmentNavigationManager();
			if (fragmentNavigationManager instanceof IBaseFragmentEventListener)
			{
				mFragmentEventListener = (IBaseFragmentEventListener) fragmentNavigationManager;
			}
		}
	}
}
