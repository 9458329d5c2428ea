/*
 * Sends a screen view for this fragment once its view exists, and tags each later analytics event
 * with that same category, on top of the permissions base fragment.
 */
package com.talsatra.baseclient.activities.base.fragments;

import android.os.Bundle;
import android.view.View;

import com.talsatra.common.analytics.AnalyticsTracker;
import com.velrora.permissions.fragments.BasePermissionsFragment;

public abstract class BaseAnalyticsFragment extends BasePermissionsFragment
{
	/**
	 * Static, so a single array is shared by every subclass and instance.
	 */
	protected static String[] REQUIRED_PERMISSIONS;
	private String mAnalyticsCategory;

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// The category is read once here and cached; an event sent before onViewCreated carries a
		// null category.
		mAnalyticsCategory = getAnalyticsCategory();
		AnalyticsTracker.sendScreenView(mAnalyticsCategory);
	}

	protected void sendAnalyticsEvent(final String action, final String label)
	{
		AnalyticsTracker.sendEvent(mAnalyticsCategory, action, label);
	}

	protected void sendAnalyticsEvent(final String action)
	{
		AnalyticsTracker.sendEvent(mAnalyticsCategory, action);
	}

	/**
	 * Return the category of this class for the analytics tags.
	 */
	protected abstract String getAnalyticsCategory();

	/**
	 * Default reports the permissions as held; a subclass can override this with a real check.
	 */
	protected boolean userHasTheRequiredPermissions()
	{
		return true;
	}
}
