/*
 * Base activity that places each subclass layout inside a container with a branded toolbar and two
 * search UIs: a MaterialSearchView and a separate search toolbar holding a collapsible SearchView.
 * onCreate sets the container, and the overridden setContentView inflates the subclass layout into
 * it and then binds the toolbar, the search view, the action bar and the search toolbar. Most
 * toolbar and search methods use fields assigned there, so setContentView must run first. A tag on
 * the search toolbar marks a reveal still in progress, so that a collapse ending during that
 * reveal shows search again.
 */
package com.talsatra.baseclient.activities.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;

import androidx.annotation.IntDef;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.BasePushActivity;
import com.talsatra.baseclient.utils.ClientAndroidUtils;
import com.talsatra.baseclient.views.CustomMaterialSearchView;
import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.common.utils.AnimationFactory;
import com.talsatra.common.utils.BrandingManager;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.ResourcesManager;
import com.talsatra.common.utils.SoftKeyboardUtil;
import com.talsatra.common.utils.UnitConvertor;
import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.renvevex.lime.hlsdk.core.android_util.ViewExtensionsKt;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.Callable;

public abstract class ToolbarActivity extends BasePushActivity implements IToolbarModeChangedListener {

    public static final int SEARCH_VIEW_ANIMATION_DURATION = 800;

    public static final float SEARCH_TOOLBAR_ELEVATION = 8f;

    /**
     * Container that receives the subclass layout in setContentView.
     */
    ViewGroup mContent;

    protected Toolbar mToolBar;

    protected CustomMaterialSearchView mSearchView;

    /**
     * 10 dp converted to pixels once, when the class loads; used as the toolbar's start content
     * inset.
     */
    public static final int CONTENT_MARGIN_LEFT = UnitConvertor.dpToPx(10);
    private View mToolbarLayout;

    protected Toolbar mSearchToolbar;
    private SearchView mToolBarSearchView;

    private SearchViewCloseButtonClickedListener mOnSearchViewCloseButtonClickedListener;

    private MenuItem mItemSearch;
    private Menu mSearchMenu;
    private boolean mIsToolbarOverlayVisible;

    private static final String TAG = "ToolbarActivity";
    /**
     * Cache for getTheme, so the branded style is applied to the theme only once.
     */
    private Resources.Theme brandedTheme;

    @NonNull
    @Override
    public Resources.Theme getTheme() {
        // Later calls return the cached theme, so a change of theme id in the configuration after
        // the first call has no effect.
        if (brandedTheme != null) {
            return brandedTheme;
        }
        Resources.Theme theme = super.getTheme();
        // A theme id of 0 means no branded style, and the plain theme is cached as it is.
        if (BaseTalsaTraApplication.getInstance().getHLConfigurationProvider().getThemeId(this) != 0) {
            theme.applyStyle(BaseTalsaTraApplication.getInstance().getHLConfigurationProvider().getThemeId(this), true);
        }
        brandedTheme = theme;
        return theme;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calls super directly because the override below would inflate into mContent, which is
        // still null at this point.
        super.setContentView(getContainerLayoutId());
        mContent = findViewById(R.id.activity_content);

        ClientAndroidUtils.setStatusBarColor(this, BrandingManager.getInstance().getMainColor());
        ViewExtensionsKt.setupSystemBarsInsets(findViewById(R.id.fake_app_bar), findViewById(R.id.activity_content));
    }

    @LayoutRes
    protected int getContainerLayoutId() {
        return R.layout.activity_toolbar_content;
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflates into the container, so the subclass layout becomes a child of mContent rather
        // than replacing the whole window content.
        LayoutInflater.from(this).inflate(layoutResID, mContent);

        // These lookups require views with these ids to exist once the container and the subclass
        // layout are both inflated.
        mToolbarLayout = findViewById(R.id.toolbar_layout);
        mToolBar = findViewById(R.id.toolbar);
        mToolBar.setContentInsetsAbsolute(CONTENT_MARGIN_LEFT, 0);

        mSearchView = findViewById(R.id.search_view);
        mSearchView.setAnimationDuration(SEARCH_VIEW_ANIMATION_DURATION);
        mSearchView.setHint(getString(R.string.search_view_hint));
        // Opens the keyboard when the search view appears and closes it when the search view
        // closes.
        mSearchView.addOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {
                SoftKeyboardUtil.showKeyboard(ToolbarActivity.this, mSearchView);
            }

            @Override
            public void onSearchViewClosed() {
                SoftKeyboardUtil.hideKeyboard(ToolbarActivity.this);
            }
        });

        setSupportActionBar(mToolBar);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setHomeButtonEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        initSearchToolbar();
    }

    public Toolbar getToolBar() {
        return mToolBar;
    }

    public void setToolBarVisible(boolean toolbarVisible) {
        mToolbarLayout.setVisibility(toolbarVisible ? View.VISIBLE : View.GONE);
    }

    public CustomMaterialSearchView getSearchView() {
        return mSearchView;
    }

    @Nullable
    public String getSearchQuery() {
        // Returns null both before the search toolbar is set up and when the query itself is null.
        return mToolBarSearchView == null || mToolBarSearchView.getQuery() == null ?
            null :
            mToolBarSearchView.getQuery().toString();
    }

    public void updateSearchQuery(final String query) {
        if (mToolBarSearchView != null) {
            // Passes false so the query is shown without being submitted.
            mToolBarSearchView.setQuery(query, false);
        }
    }

    /**
     * Runs at the end of setContentView. The menu's search item carries the SearchView, whose
     * close button is given a white icon and its own click handler, replacing the button's default
     * action: the handler iconifies the SearchView and then notifies the optional close listener.
     */
    public void initSearchToolbar() {
        mSearchToolbar = findViewById(R.id.search_toolbar);
        mSearchToolbar.inflateMenu(R.menu.menu_search);

        mSearchMenu = mSearchToolbar.getMenu();
        mItemSearch = mSearchMenu.findItem(R.id.action_filter_search);

        mToolBarSearchView = (SearchView) mSearchMenu.findItem(R.id.action_filter_search).getActionView();
        mToolBarSearchView.setSubmitButtonEnabled(false);
        ImageView ivCancel = mToolBarSearchView.findViewById(R.id.search_close_btn);
        ivCancel.setImageResource(R.drawable.ic_close_white);
        ivCancel.setOnClickListener(v -> {
            mToolBarSearchView.setIconified(true);
            if (mOnSearchViewCloseButtonClickedListener != null) {
                mOnSearchViewCloseButtonClickedListener.onSearchViewCloseButtonClicked();
            }
        });

        AutoCompleteTextView autoCompleteTextView = mToolBarSearchView.findViewById(R.id.search_src_text);
        autoCompleteTextView.setHint(R.string.common_placeholder_search);
        autoCompleteTextView.setHintTextColor(ResourcesManager.getColor(R.color.colorHintLight));

        // setTextCursorDrawable exists only from API 29, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            autoCompleteTextView.setTextCursorDrawable(null);
        }

        setSuggestionAreaWidth(autoCompleteTextView);
    }

    protected void setSuggestionAreaWidth(final AutoCompleteTextView autoCompleteTextView) {
        // Removes the SearchView's width cap so it can fill the toolbar.
        mToolBarSearchView.setMaxWidth(Integer.MAX_VALUE);

        View dropDownAnchor = mToolBarSearchView.findViewById(autoCompleteTextView.getDropDownAnchor());
        if (dropDownAnchor != null) {
            // The width is reset after each layout change of the anchor, so the suggestion list
            // always spans the full display; on a 1080 px wide screen it is 1080 px whatever the
            // anchor measures.
            dropDownAnchor.addOnLayoutChangeListener((view, left, top, right, bottom,
                                                      oldLeft, oldTop, oldRight, oldBottom) ->
                autoCompleteTextView.setDropDownWidth(getResources().getDisplayMetrics().widthPixels));
        }
    }

    public boolean isSearchOpen() {
        // Depends only on the search toolbar's visibility and throws if called before
        // initSearchToolbar.
        return mSearchToolbar.getVisibility() == View.VISIBLE;
    }

    /**
     * Routes both the navigation button and the collapse of the search item to onCollapseSearch
     * with the same onDismiss. Expansion is always allowed by returning true.
     */
    public void updateSearchActions(final Callable<Void> onDismiss) {
        if (mSearchToolbar != null) {
            mSearchToolbar.setNavigationOnClickListener(v -> onCollapseSearch(onDismiss));

            mItemSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    onCollapseSearch(onDismiss);
                    return true;
                }
            });
        }
    }

    /**
     * Starts searchReveal with its last flag false, where showSearch passes true. If the tag is
     * still TRUE when that animation ends, a showSearch reveal has not finished, so search is
     * shown again. onDismiss runs right away rather than after the animation, and any exception it
     * throws is logged instead of rethrown.
     */
    public void onCollapseSearch(Callable<Void> onDismiss) {
        AnimationFactory.searchReveal(mSearchToolbar, 1, true, false, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (Boolean.TRUE.equals(mSearchToolbar.getTag(R.id.ToolbarActivity_SearchToolbarRevealedState))) {
                    showSearch();
                }
            }
        });

        if (onDismiss != null) {
            try {
                onDismiss.call();
            } catch (Exception e) {
                Log.e(TAG, "ToolbarActivity.onCollapseSearch().onCollapseSearch() failed executing onDismiss callable", e);
            }
        }
    }

    public void updateSearchQueryListener(SearchView.OnQueryTextListener queryTextListener) {
        mToolBarSearchView.setOnQueryTextListener(queryTextListener);
    }

    public void showSearch() {
        // The tag is set before the reveal starts and cleared when it ends, which is the window
        // onCollapseSearch checks.
        mSearchToolbar.setTag(R.id.ToolbarActivity_SearchToolbarRevealedState, Boolean.TRUE);
        AnimationFactory.searchReveal(mSearchToolbar, 1, true, true, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mSearchToolbar.setTag(R.id.ToolbarActivity_SearchToolbarRevealedState, null);
            }
        });

        mItemSearch.expandActionView();
        // Reports the switch to SEARCH mode after the search item is expanded.
        onToolbarModeChanged(ToolbarMode.NORMAL, ToolbarMode.SEARCH);
    }

    public void dismissSearch() {
		dismissSearch(false);
    }

    /**
     * Does nothing until initSearchToolbar has run. The tag is cleared first so that a pending
     * collapse animation will not show search again. With removeListeners, the expand listener is
     * removed before collapseActionView, so the collapse does not reach onCollapseSearch and its
     * onDismiss. isSearchOpen is checked before the toolbar is hidden, because afterwards it would
     * always be false.
     */
    public void dismissSearch(boolean removeListeners) {
		if (mSearchToolbar != null && mItemSearch != null) {
			mSearchToolbar.setTag(R.id.ToolbarActivity_SearchToolbarRevealedState, null);
			if (isSearchOpen()) {
				if (removeListeners) {
					mItemSearch.setOnActionExpandListener(null);
				}

				mItemSearch.collapseActionView();
				onToolbarModeChanged(ToolbarMode.SEARCH, ToolbarMode.NORMAL);
			}

			if (removeListeners) {
				mSearchToolbar.setNavigationOnClickListener(null);
			}
			mSearchToolbar.setVisibility(View.GONE);
		}
    }

    public SearchView getToolBarSearchView() {
        return mToolBarSearchView;
    }

    @Override
    public void onToolbarModeChanged(int oldMode, int newMode) {
        // no default implementation
    }

    /**
     * Source-retention IntDef: lint checks that int mode arguments use these values, and no type
     * exists at runtime.
     */
    @IntDef({ToolbarMode.NORMAL, ToolbarMode.SEARCH, ToolbarMode.MULTISELECT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ToolbarMode {
        int NORMAL = 0;
        int SEARCH = 1;
        int MULTISELECT = 2;
    }

    public interface SearchViewCloseButtonClickedListener {
        void onSearchViewCloseButtonClicked();
    }

    public void setOnSearchViewCloseButtonClickedListener(SearchViewCloseButtonClickedListener onSearchViewCloseButtonClickedListener) {
        mOnSearchViewCloseButtonClickedListener = onSearchViewCloseButtonClickedListener;
    }
}
