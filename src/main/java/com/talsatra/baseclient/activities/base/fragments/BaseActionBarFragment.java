package com.talsatra.baseclient.activities.base.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.base.ToolbarActivity;
import com.talsatra.baseclient.analytics.GoogleAnalyticsConstants;
import com.talsatra.baseclient.search.ISearchableComponent;
import com.talsatra.baseclient.utils.ClientBrandingManager;
import com.talsatra.baseclient.views.CustomMaterialSearchView;
import com.talsatra.common.utils.BrandingManager;

/**
 * Base class for Fragments with Action Bar
 */
public abstract class BaseActionBarFragment extends BaseEventFragment implements IOnBackPressedListener, ISearchableComponent
{
	protected Toolbar mToolBar;
	private ToolbarActivity mToolbarActivity;
	private ActionBar mSupportActionBar;

	private ActionMode mActionMode;

	private boolean mIsActionModeSuppressed = false;

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		if (isToolbarEnabled())
		{
			// With the toolbar enabled, the host must be a ToolbarActivity, because any other
			// activity makes this cast throw ClassCastException.
			mToolbarActivity = ((ToolbarActivity) getActivity());
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();

		// Finishing the mode ends in onDestroyActionMode, which clears mActionMode, so a detached
		// fragment never reports being in action mode.
		closeActionMode();

		// After detach, getSearchView returns null and the search helpers do nothing.
		mToolbarActivity = null;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		if (isToolbarEnabled())
		{
			// This relies on onAttach having set mToolbarActivity, so isToolbarEnabled must return
			// the same value across the whole lifecycle.
			mSupportActionBar = mToolbarActivity.getSupportActionBar();
		}
		else
		{
			// Without a toolbar, the options menu is never enabled and no action bar setup
			// happens.
			return;
		}

		updateSearchViewVisibility();

		setupActionBar();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		if (isToolbarEnabled())
		{
			// Cleared so that invalidateActionbar skips the title and onDestroyActionMode skips
			// show() once the view is gone.
			mSupportActionBar = null;
		}
	}

	public void updateSearchViewVisibility()
	{
		if (!isToolbarEnabled())
		{
			return;
		}
	}

	private void setupActionBar()
	{
		// Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
		// fragment.
		setHasOptionsMenu(true);

		mToolBar = mToolbarActivity.getToolBar();

		if (shouldShowBackButton())
		{
			mSupportActionBar.setDisplayHomeAsUpEnabled(true);
		}
		else
		{
			mSupportActionBar.setDisplayHomeAsUpEnabled(false);
		}

		// When setup is ignored, only the home-as-up flag is applied, and the icon, title, custom
		// view, colors and theme stay as the activity left them.
		if (!shouldIgnoreToolbarSetupForFragment())
		{
			initToolbar();
		}
	}

	protected void initToolbar()
	{
		setupIcon(mSupportActionBar);
		setupTitle(mSupportActionBar);
		setupCustomView(mSupportActionBar);

		// In each of these steps a value of 0 skips the step, so a color of 0 (fully transparent)
		// is never applied this way.
		setupColorOfActionBar(mToolBar, getActionBarBackgroundColor());
		setupTitleTextAppearance(mToolBar, getActionBarTitleTextAppearance());
		setupActionBarTheme(mToolBar, getActionBarTheme());
		setOverflowButtonColor(mToolBar, getActionBarIconColor());

		// The navigation icon is replaced only when no drawer toggle occupies the navigation slot.
		if (shouldShowBackButton() && !drawerAvailable())
		{
			setupActionBarIcon(mToolBar, getActionBarIcon());
		}
	}

	protected int getActionBarIcon()
	{
		return R.drawable.back_icon_white;
	}

	protected int getActionBarTheme()
	{
		return R.style.ToolbarTheme;
	}

	protected int getActionBarTitleTextAppearance()
	{
		return R.style.ToolbarTitleTextStyle;
	}

	protected int getActionBarBackgroundColor()
	{
		// Assumes the BrandingManager singleton is a ClientBrandingManager, otherwise the cast
		// throws.
		return ((ClientBrandingManager) BrandingManager.getInstance()).getActionBarColor();
	}

	/**
	 * Set overflow icon color
	 */
	protected void setOverflowButtonColor(final Toolbar toolbar, final int iconColor)
	{
		final Drawable overflow = toolbar.getOverflowIcon();
		if (overflow != null)
		{
			// Wrapping and mutating first keeps the tint off other users of the same drawable
			// state.
			Drawable drawableCompat = DrawableCompat.wrap(overflow);
			DrawableCompat.setTint(drawableCompat.mutate(), iconColor);
			toolbar.setOverflowIcon(drawableCompat);
		}
	}

	/**
	 * Set Toolbar title text appearance
	 */
	private void setupTitleTextAppearance(Toolbar toolbar, int styleResId)
	{
		if (styleResId != 0)
		{
			toolbar.setTitleTextAppearance(getContext(), styleResId);
		}
	}

	/**
	 * Set Theme for toolbar content
	 *
	 * @param toolbar - Toolbar
	 * @param themeResId - Theme resource id of the style
	 */
	protected void setupActionBarTheme(Toolbar toolbar, int themeResId)
	{
		if (themeResId != 0)
		{
			// This changes the theme of the toolbar's own context, not of this fragment's context.
			toolbar.getContext().setTheme(themeResId);
		}
	}

	/**
	 * Set default navigation icon of Toolbar
	 *
	 * @param toolbar - ToolBar
	 * @param actionBarIcon - resource ID of the icon
	 */
	private void setupActionBarIcon(Toolbar toolbar, int actionBarIcon)
	{
		if (actionBarIcon != 0)
		{
			toolbar.setNavigationIcon(actionBarIcon);
		}
	}

	/**
	 * Set color of the Toolbar
	 *
	 * @param toolbar
	 */
	protected void setupColorOfActionBar(Toolbar toolbar, int color)
	{
		if (color != 0)
		{
			toolbar.setBackgroundColor(color);
		}
	}

	/**
	 * A resource id of 0 hides the home icon rather than leaving the previous one.
	 */
	private void setupIcon(ActionBar supportActionBar)
	{
		if (getActionBarIconResID() != 0)
		{
			supportActionBar.setDisplayShowHomeEnabled(true);
			supportActionBar.setIcon(getActionBarIconResID());
		}
		else
		{
			supportActionBar.setDisplayShowHomeEnabled(false);
		}
	}

	/**
	 * Get Icon Resource Id for ActionBar
	 */
	protected int getActionBarIconResID()
	{
		return 0;
	}

	private void setupCustomView(ActionBar supportActionBar)
	{
		View customView = getActionBarCustomView();
		if (customView != null)
		{
			supportActionBar.setDisplayShowCustomEnabled(true);
			// The custom view spans the full bar width and takes its own height.
			supportActionBar.setCustomView(customView, new ActionBar.LayoutParams(
					ActionBar.LayoutParams.MATCH_PARENT,
					ActionBar.LayoutParams.WRAP_CONTENT));
		}
		else
		{
			supportActionBar.setDisplayShowCustomEnabled(false);
		}
	}

	/**
	 * Override this to add any custom view the fragment wants. Default is null which means there wont
	 * be any custom view added to action bar.
	 */
	protected View getActionBarCustomView()
	{
		return null;
	}

	private void setupTitle(ActionBar supportActionBar)
	{
		String title = getActionBarTitle();
		// A null title hides the title. An empty string still shows an empty title.
		if (title != null)
		{
			supportActionBar.setDisplayShowTitleEnabled(true);
			supportActionBar.setTitle(title);
		}
		else
		{
			supportActionBar.setDisplayShowTitleEnabled(false);
		}

		// Always applied, so a null subtitle clears any previous one.
		supportActionBar.setSubtitle(getActionBarSubtitle());
	}

	protected abstract String getActionBarTitle();

	protected CharSequence getActionBarSubtitle()
	{
		return null;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		if (getActionBarMenuID() != 0)
		{
			inflater.inflate(getActionBarMenuID(), menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	protected abstract int getActionBarMenuID();

	protected int getActionBarIconColor()
	{
		return Color.WHITE;
	}

	/**
	 * Set Actionbar's title.
	 *
	 * @param title
	 */
	protected void setActionBarTitle(String title)
	{
		// Unlike setupTitle, null leaves the current title and its visibility unchanged. Call only
		// while the view exists, since mSupportActionBar is null otherwise.
		if (title != null)
		{
			mSupportActionBar.setDisplayShowTitleEnabled(true);
			mSupportActionBar.setTitle(title);
		}
	}

	protected void setActionBarSubtitle(String subtitle)
	{
		mSupportActionBar.setSubtitle(subtitle);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (!isToolbarEnabled())
		{
			return super.onOptionsItemSelected(item);
		}

		final int id = item.getItemId();

		// The analytics event is sent on every home press, but the press is consumed only when a
		// listener exists; otherwise it falls through to super.
		if (id == android.R.id.home)
		{
			sendAnalyticsEvent(GoogleAnalyticsConstants.SharedEvents.actionBarBackButton);
			if (mFragmentEventListener != null)
			{
				mFragmentEventListener.onActionBarBackPressed();
				return true;
			}
		}
		else if (id == R.id.action_search)
		{
			// The search item is not consumed here and still reaches super.
			showSearchView();
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Override if any extra details for the menu to be inflated
	 */
	protected void onActionModeMenuInflate(MenuInflater menuInflater, Menu menu)
	{

	}

	/**
	 * Start an {@link androidx.appcompat.view.ActionMode} instance. This ActionMode can be terminated by usual ways like
	 * pressing home or back press etc. So to perform the cleanup, override {onDestroyActionMode}
	 */
	protected void startActionMode(SimpleActionModeCallback actionModeCallback)
	{
		// mActionMode is set later by the callback's onCreateActionMode, not here.
		mToolbarActivity.startSupportActionMode(actionModeCallback);
	}

	protected boolean closeActionMode()
	{
		if (isInActionMode())
		{
			mActionMode.finish();
			return true;
		}
		return false;
	}

	public boolean suppressActionMode()
	{
		if (isInActionMode())
		{
			// The flag is not reset when the mode ends; only setActionModeSuppressed clears it.
			mIsActionModeSuppressed = true;
			mActionMode.finish();
			return true;
		}
		return false;
	}

	@Override
	public boolean onBackPressed()
	{
		// An open search is dismissed before action mode is closed, so each back press handles
		// only one of them. Returning false lets the caller handle back.
		if (hasSearchFunctionality() && searchWasClosed())
		{
			return true;
		}

		if (isInActionMode())
		{
			closeActionMode();
			return true;
		}

		return false;
	}

	public void invalidateActionbar()
	{
		// Guards getActivity(), which is null when the fragment is not added.
		if (isAdded())
		{
			getActivity().invalidateOptionsMenu();
			if (mSupportActionBar != null)
			{
				setupTitle(mSupportActionBar);
			}
		}
	}

	public boolean isInActionMode()
	{
		// Non-null from onCreateActionMode until onDestroyActionMode.
		return mActionMode != null;
	}

	/**
	 * Return false to have no toolbar set up for this Fragment, even if it is associated with a
	 * {@link ToolbarActivity}.
	 *
	 * @return true if toolbar is enabled.
	 */
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Overriden to launch a back action for fragments
	 *
	 * @return true if back arrow is shown for the toolbar
	 */
	protected boolean shouldShowBackButton()
	{
		return true;
	}

	/**
	 * The appearing position of the back button changes depending on the availability of drawer in
	 * activity.
	 *
	 * @return true if a drawer toggle is attached to the toolbar
	 */
	protected boolean drawerAvailable()
	{
		return false;
	}

	/**
	 * Override to return true for fragments that use the shared search view. This registers the
	 * fragment as the search query listener and lets back press dismiss an open search.
	 */
	protected boolean hasSearchFunctionality()
	{
		return false;
	}

	protected CustomMaterialSearchView getSearchView()
	{
		return mToolbarActivity != null ? mToolbarActivity.getSearchView() : null;
	}

	public ToolbarActivity getToolbarActivity()
	{
		return mToolbarActivity;
	}

	public void setActionModeSuppressed(boolean actionModeSuppressed)
	{
		mIsActionModeSuppressed = actionModeSuppressed;
	}

	protected boolean isActionModeSuppressed()
	{
		return mIsActionModeSuppressed;
	}

	/**
	 * Return true if this fragment wants drawer sync state updates to be ignored.
	 */
	protected boolean shouldIgnoreDrawerSyncState()
	{
		return false;
	}

	/**
	 * The even if the Activity has Toolbar as default action bar, fragment can ask the Activity to
	 * ignore the practice of setting up of the toolbar
	 */
	protected boolean shouldIgnoreToolbarSetupForFragment()
	{
		return false;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		setupSearch();
	}

	private void setupSearch()
	{
		if (hasSearchFunctionality())
		{
			// Runs on every onActivityCreated, so a recreated fragment registers itself again as
			// the query listener.
			ToolbarActivity parentActivity = (ToolbarActivity) getActivity();
			if (parentActivity != null)
			{
				parentActivity.updateSearchActions(null);
				parentActivity.updateSearchQueryListener(this);
			}
		}
	}

	@Override
	public boolean onQueryTextSubmit(String newText)
	{
		return false;
	}

	@Override
	public boolean onQueryTextChange(String query)
	{
		return false;
	}

	@Override
	public void onCaptureQuery()
	{

	}

	@Override
	public void onDismissCapturedQuery()
	{

	}

	@Override
	public String getCapturedQuery()
	{
		return null;
	}

	private void showSearchView()
	{
		ToolbarActivity toolbarActivity = getToolbarActivity();
		if (toolbarActivity != null)
		{
			toolbarActivity.showSearch();
		}
	}

	private boolean searchWasClosed()
	{
		ToolbarActivity toolbarActivity = getToolbarActivity();
		if (toolbarActivity != null && toolbarActivity.isSearchOpen())
		{
			toolbarActivity.dismissSearch();
			return true;
		}
		return false;
	}

	/**
	 * Helper method for hiding the search view
	 */
	protected void hideSearchView()
	{
		ToolbarActivity toolbarActivity = getToolbarActivity();
		if (toolbarActivity != null)
		{
			toolbarActivity.dismissSearch();
		}
	}

	/**
	 * An inner class, so it reads and writes the enclosing fragment's action mode and action bar
	 * fields.
	 */
	public abstract class SimpleActionModeCallback implements ActionMode.Callback
	{
		private int mMenuResId;

		protected SimpleActionModeCallback(int menuResId)
		{
			this.mMenuResId = menuResId;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			mActionMode = mode;
			mode.getMenuInflater().inflate(mMenuResId, menu);
			onActionModeMenuInflate(mode.getMenuInflater(), menu);

			// mSupportActionBar must be non-null here, so start the mode only between
			// onViewCreated and onDestroyView with the toolbar enabled.
			mSupportActionBar.hide();
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			// Returns false, meaning the menu is not changed on prepare.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			// Any item click ends the mode. The click is reported as unhandled.
			closeActionMode();
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			mActionMode = null;
			// This can run after onDestroyView, for example from onDetach, when the bar reference
			// is already cleared.
			if (mSupportActionBar != null)
			{
				mSupportActionBar.show();
			}
		}
	}

}
