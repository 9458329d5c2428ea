/*
 * Base for child screens hosted inside a MainKnowledgeFragment that share the host's toolbar. On
 * attach it finds that host fragment. Once the view exists it sets the host toolbar's navigation
 * icon, title, subtitle, text style, theme and overflow tint from overridable hooks. Options menu
 * items are contributed only while the fragment is resumed. It tracks a contextual action mode
 * started through the host. Back presses first close an open search, then end the action mode, and
 * otherwise are left to propagate; when hasSearchFunctionality is true it registers itself with
 * the host as the search query listener.
 */
package com.talsatra.baseclient.activities.base.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.main_activity.fragments.main_ticket_screen.MainKnowledgeFragment;
import com.talsatra.baseclient.analytics.GoogleAnalyticsConstants;
import com.talsatra.baseclient.search.ISearchableComponent;

import timber.log.Timber;

public abstract class BaseKnowledgeActionBarFragment extends BaseEventFragment implements IOnBackPressedListener, ISearchableComponent {
    /**
     * Set by SimpleActionModeCallback when the mode is created and cleared only in its
     * onDestroyActionMode, so non-null means a mode is currently shown.
     */
    private ActionMode mActionMode;
    /**
     * Set to true by suppressActionMode before it finishes the mode, and otherwise changed only
     * through setActionModeSuppressed; subclasses read it through isActionModeSuppressed.
     */
    private boolean mIsActionModeSuppressed;
    /**
     * Host fragment whose toolbar, search and action mode this fragment uses; the toolbar helpers
     * dereference it, so it must be found in onAttach before the view is created.
     */
    protected MainKnowledgeFragment mMainFragment;
    /**
     * The host's toolbar, fetched again on each setupNavigationBackIcon call, including from
     * invalidateActionbar.
     */
    protected Toolbar mToolBar;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host may be the direct parent or the grandparent; any other nesting fails with
        // IllegalStateException at attach time.
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof MainKnowledgeFragment) {
            mMainFragment = (MainKnowledgeFragment) parentFragment;
        } else {
            Fragment secondParent = parentFragment.getParentFragment();
            if (secondParent instanceof MainKnowledgeFragment) {
                mMainFragment = (MainKnowledgeFragment) secondParent;
            } else {
                throw new IllegalStateException("Can't find main fragment");
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Ends any open action mode, whose callback writes into this fragment's mActionMode.
        closeActionMode();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupActionBar();
    }

    private void setupActionBar() {
        setupNavigationBackIcon();

        // Subclasses returning true keep whatever title and styling the toolbar already has; only
        // the navigation icon and click handling above are applied.
        if (!shouldIgnoreToolbarSetupForFragment()) {
            initToolbar();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Menu participation is toggled with resume and pause, so a paused instance adds no items
        // to the shared toolbar and gets no menu callbacks.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        setHasOptionsMenu(false);
    }

    public Fragment getMainKnowledgeFragment() {
        return mMainFragment;
    }

    protected boolean shouldShowBackButton() {
        return true;
    }

    protected void setupNavigationBackIcon() {
        mToolBar = mMainFragment.getToolBar();
        // True gives a back arrow routed to onNavigationBackClick; false gives the menu icon that
        // opens the activity drawer through the host.
        if (shouldShowBackButton()) {
            mToolBar.setNavigationIcon(R.drawable.ic_action_navigation_arrow_back_inverted);
            mToolBar.setNavigationOnClickListener(view -> onNavigationBackClick());
        } else {
            mToolBar.setNavigationIcon(R.drawable.ic_menu_white_24dp);
            mToolBar.setNavigationOnClickListener(view -> mMainFragment.openActivityDrawer());
        }
    }

    /**
     * This method is not triggered by the toolbar menu but rather by the back button on the navigation action bar
     */
    protected void onNavigationBackClick() {
        //prefer using on back pressed.
        Timber.d("onNavigationBackClick");
        // The toolbar click is handled like a system back press, but the boolean result is
        // ignored, so an unconsumed press from the toolbar goes nowhere further.
        onBackPressed();
    }

    /**
     * setupIcon here replaces the icon chosen by setupNavigationBackIcon while the click listener
     * stays. With the defaults (icon id 0, shouldShowBackButton true, drawerAvailable false) the
     * icon goes arrow-back-inverted, then null, then back_icon_white.
     */
    protected void initToolbar() {
        setupIcon(mToolBar);
        setupTitle(mToolBar);
        setupTitleTextAppearance(mToolBar, getActionBarTitleTextAppearance());
        setupActionBarTheme(mToolBar, getActionBarTheme());
        setOverflowButtonColor(mToolBar, getActionBarIconColor());
        // The navigation icon is replaced by getActionBarIcon only when a back button is wanted
        // and no drawer is available; a subclass reporting a drawer keeps the icon from setupIcon.
        if (shouldShowBackButton() && !drawerAvailable()) {
            setupActionBarIcon(mToolBar, getActionBarIcon());
        }
    }

    protected int getActionBarIconColor() {
        return Color.WHITE;
    }

    protected int getActionBarIcon() {
        return R.drawable.back_icon_white;
    }

    protected int getActionBarTheme() {
        return R.style.ToolbarTheme;
    }

    protected int getActionBarTitleTextAppearance() {
        return R.style.ToolbarTitleTextStyle;
    }

    /**
     * Wrapping and mutate give the tinted drawable its own state, so the tint does not spread to
     * other users of the same overflow drawable; a toolbar without an overflow icon is left as is.
     */
    protected void setOverflowButtonColor(Toolbar toolbar, final int color) {
        final Drawable overflow = toolbar.getOverflowIcon();
        if (overflow != null) {
            Drawable drawable = DrawableCompat.wrap(overflow);
            DrawableCompat.setTint(drawable.mutate(), color);
            toolbar.setOverflowIcon(drawable);
        }
    }

    private void setupTitleTextAppearance(Toolbar toolbar, int titleTextAppearance) {
        // A resource id of 0 means keep the current appearance; the theme, icon and color helpers
        // below follow the same 0 convention.
        if (titleTextAppearance != 0) {
            toolbar.setTitleTextAppearance(getContext(), titleTextAppearance);
        }
    }

    protected void setupActionBarTheme(Toolbar toolbar, int theme) {
        if (theme != 0) {
            // The theme is set on the toolbar's Context; views already inflated are not restyled
            // by it.
            toolbar.getContext().setTheme(theme);
        }
    }

    private void setupActionBarIcon(Toolbar toolbar, int icon) {
        if (icon != 0) {
            toolbar.setNavigationIcon(icon);
        }
    }

    protected void setupColorOfActionBar(Toolbar toolbar, @ColorInt int color) {
        // A color of 0 (fully transparent) is treated as leave the background unchanged.
        if (color != 0) {
            toolbar.setBackgroundColor(color);
        }
    }

    protected CharSequence getActionBarSubtitle() {
        return null;
    }

    private void setupIcon(Toolbar toolbar) {
        int iconResID = getActionBarIconResID();
        // A non-zero id replaces the navigation icon and 0 removes it, which is why initToolbar
        // may set the back icon again afterwards.
        if (iconResID != 0) {
            toolbar.setNavigationIcon(iconResID);
        } else {
            toolbar.setNavigationIcon(null);
        }
    }

    private void setupTitle(Toolbar toolbar) {
        String title = getActionBarTitle();
        if (title != null) {
            toolbar.setTitle(title);
        } else {
            toolbar.setTitle(null);
        }
        // The subtitle is always reset, so a null from getActionBarSubtitle clears one left on the
        // shared toolbar by another fragment.
        toolbar.setSubtitle(getActionBarSubtitle());
    }

    /**
     * Override this method to supply the main menu button
     *
     * @return The resource id of the menu xml
     */
    protected abstract int getActionBarMenuID();

    protected abstract String getActionBarTitle();

    /**
     * Override this method to change the icon..
     *
     * @return the navigation icon resource id, or 0 for none
     */
    protected int getActionBarIconResID() {
        return 0;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // A menu id of 0 means this fragment adds no items; super runs either way.
        if (getActionBarMenuID() != 0) {
            inflater.inflate(getActionBarMenuID(), menu);
        }

        super.onCreateOptionsMenu(menu,inflater);
    }

    /**
     * Sets the toolbar title, ignoring null
     *
     * @param title
     */
    protected void setActionBarTitle(String title) {
        // Unlike setupTitle, null leaves the current title; setActionBarSubtitle below passes null
        // through and clears the subtitle.
        if (title != null) {
            mToolBar.setTitle(title);
        }
    }

    protected void setActionBarSubtitle(String subtitle) {
        mToolBar.setSubtitle(subtitle);
    }

    /**
     * Override this method to tell whether a drawer is available; if so the back icon is not replaced
     *
     * @return
     */
    protected boolean drawerAvailable() {
        return false;
    }

    /**
     * Only override this method to change the menu behavior
     *
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home sends the analytics event and, when a listener exists, consumes the click; with no
        // listener it falls through to super. The search item opens the host's search but is not
        // consumed here, so super still sees it.
        if (id == android.R.id.home) {
            sendAnalyticsEvent(GoogleAnalyticsConstants.SharedEvents.actionBarBackButton);
            if (mFragmentEventListener != null) {
                mFragmentEventListener.onActionBarBackPressed();
                return true;
            }
        } else if (id == R.id.action_search) {
            showSearchView();
        }
        return super.onOptionsItemSelected(item);
    }

    protected void startActionMode(SimpleActionModeCallback simpleActionModeCallback) {
        // The host starts the mode; mActionMode is set only once the callback's onCreateActionMode
        // runs.
        mMainFragment.startActionMode(simpleActionModeCallback);
    }

    /**
     * Returns whether a mode was open; mActionMode is cleared not here but in the callback's
     * onDestroyActionMode, which finish() triggers.
     */
    protected boolean closeActionMode() {
        if (isInActionMode()) {
            mActionMode.finish();
            return true;
        }

        return false;
    }

    public boolean suppressActionMode() {
        if (isInActionMode()) {
            // The flag is raised before finish(), so it is already true when finish() runs the
            // callback's onDestroyActionMode.
            mIsActionModeSuppressed = true;
            mActionMode.finish();
            return true;
        }

        return false;
    }

    @Override
    public boolean onBackPressed() {
        //if we are in our main screen and we want to override back press for own purposes
        if (hasSearchFunctionality() && searchWasClosed()) {
            return true;
        }

        if (isInActionMode()) {
            closeActionMode();
            return true;
        }

        return false;
    }

    public void invalidateActionbar() {
        // Skipped when the fragment is not added, since getActivity would then be null; it
        // refreshes only title, subtitle and navigation icon, not the styling applied by
        // initToolbar.
        if (isAdded()) {
            getActivity().invalidateOptionsMenu();
            setupTitle(mToolBar);
            setupNavigationBackIcon();
        }
    }

    public boolean isInActionMode() {
        return mActionMode != null;
    }

    public void setActionModeSuppressed(boolean actionModeSuppressed) {
        mIsActionModeSuppressed = actionModeSuppressed;
    }

    protected boolean isActionModeSuppressed() {
        return mIsActionModeSuppressed;
    }

    protected void onActionModeMenuInflate(MenuInflater inflater, Menu menu) {
    }

    /**
     * Inner, non-static class so it can write the enclosing fragment's mActionMode; pass an
     * instance to startActionMode.
     */
    public abstract class SimpleActionModeCallback implements ActionMode.Callback {
        private int mMenuResId;

        protected SimpleActionModeCallback(int menuResId) {
            mMenuResId = menuResId;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mActionMode = mode;
            MenuInflater inflater = mode.getMenuInflater();
            // The fixed menu given to the constructor is inflated first, then
            // onActionModeMenuInflate may add more items to the same menu.
            inflater.inflate(mMenuResId, menu);
            onActionModeMenuInflate(mode.getMenuInflater(), menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Any item click ends the mode, and returning false reports the click as unhandled.
            closeActionMode();
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing here is what makes isInActionMode false after finish().
            mActionMode = null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onAttach, so mMainFragment is already set when setupSearch reads it.
        setupSearch();
    }

    private void setupSearch() {
        if (hasSearchFunctionality()) {
            MainKnowledgeFragment parentFragment = mMainFragment;
            if (parentFragment != null) {
                // Hands this fragment to the host as its search query listener.
                parentFragment.updateSearchQueryListener(this);
            }
        }
    }

    /**
     * Should return whether or not you have the search functionality
     *
     * @return
     */
    protected boolean hasSearchFunctionality() {
        return false;
    }

    private void showSearchView() {
        mMainFragment.showSearch();
    }

    private boolean searchWasClosed() {
        // Returns true only when it actually closed an open search, which lets onBackPressed
        // consume that press.
        if (mMainFragment.isSearchOpen()) {
            mMainFragment.dismissSearch();
            return true;
        }

        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        //base implementation - do nothing
        return false;
    }

    /**
     * Ignore the toolbar setup (icon, title, appearance, theme) for this fragment.
     *
     * @return
     */
    protected boolean shouldIgnoreToolbarSetupForFragment() {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        //base implementation - do nothing
        return false;
    }

    @Override
    public void onCaptureQuery() {
        //base implementation - do nothing
    }

    /**
     * returns the captured query - use {@link #onCaptureQuery()} to trigger the update
     * @return captured query or null
     */
    public String getCapturedQuery() {
        return null;
    }

    @Override
    public void onDismissCapturedQuery() {
        //base implementation - do nothing
    }

    protected void hideSearchView() {
        mMainFragment.dismissSearch();
    }

    /**
     * Returns whether or not this fragment should be ignored when syncing with the drawer's state.
     *
     * @return By default returns false.
     */
    protected boolean shouldIgnoreDrawerSyncState() {
        return false;
    }
}
