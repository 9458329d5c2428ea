/*
 * An abstract base fragment for the main tickets screen. It inflates a fixed layout and has the
 * subclass attach its child fragment. It then binds the action buttons, the main toolbar and a
 * separate search toolbar, and observes view-model events. Subclasses supply the menu resource,
 * the title, the child fragment, the view model, the query listener and the toolbar menu handling.
 * The order of calls in onViewCreated matters, because the lateinit views exist only once initUI
 * has run. Search visibility is driven by showSearch and the collapse listener, with a view tag
 * marking the reveal-in-progress state.
 */
package com.talsatra.baseclient.activities.main_activity.fragments.main_ticket_screen

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.ImageButton
import android.widget.ImageView

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar

import com.talsatra.baseclient.R
import com.talsatra.baseclient.activities.base.fragments.BaseKnowledgeActionBarFragment
import com.talsatra.baseclient.activities.base.fragments.IOnBackPressedListener
import com.talsatra.baseclient.activities.main_activity.DrawerHolder
import com.talsatra.baseclient.activities.main_activity.fragments.base.NotificationHandleBaseFragmentAdapted
import com.talsatra.baseclient.utils.ClientBrandingManager
import com.talsatra.common.utils.AnimationFactory
import com.talsatra.common.utils.BrandingManager
import com.talsatra.common.utils.ResourcesManager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar

import timber.log.Timber

abstract class MainTalsatraFragment:
    NotificationHandleBaseFragmentAdapted(),
    IOnBackPressedListener {
    /**
     * These lateinit views are assigned in initUI and initToolbar; reading any of them before
     * onViewCreated reaches initUI throws UninitializedPropertyAccessException.
     */
    protected lateinit var mToolbar: Toolbar
    protected lateinit var mNewTicketMenuDimmedBack: View
    protected lateinit var newTicketLayoutView: View
    lateinit var mToolBarSearchView: SearchView
    private lateinit var mSearchToolbar: Toolbar
    private lateinit var mSearchMenu: Menu
    private lateinit var mItemSearch: MenuItem
    protected lateinit var mLytProvideHelp: View
    protected lateinit var mLytCreateMemo: View
    protected lateinit var mGetHelpCardView: View
    protected lateinit var mFloatingAddActionButton: ImageButton
    protected lateinit var mNewTicketAsExpertButton: FloatingActionButton


    abstract fun getMenuRes(): Int

    protected abstract fun getToolBarTitle(): String

    abstract fun addFragment(savedInstanceState: Bundle?)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated without attaching, so the container only supplies layout params.
        return layoutInflater.inflate(R.layout.fragment_main_tickets, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The child fragment is added before initUI, so mToolBarSearchView is not yet set if a
        // child calls updateSearchQueryListener synchronously here.
        addFragment(savedInstanceState)

        initUI(view)

        observeViewModel()
    }
    protected open fun observeViewModel(){
        // Only non-null values act, and each handler calls the matching consumed method afterwards
        // so the view model can retire the event rather than replay it to a new observer.
        viewModel.onConfigurationLoaded.observe(viewLifecycleOwner) {
            if(it != null) {
                applyBranding()
                viewModel.onConfigurationLoadedEventConsumed()
            }
        }
        viewModel.onNetworkUnavailable.observe(viewLifecycleOwner) {
            if(it != null) {
                Snackbar.make(
                    newTicketLayoutView, R.string.network_unavailable_action,
                    Snackbar.LENGTH_SHORT
                ).show()
                viewModel.onNetworkUnavailableEventConsumed()
            }
        }
    }
    protected open fun setFragmentAsQueryListener(){
        // A null listener skips the call entirely, leaving whatever listener the search view
        // already had.
        onQueryTextListener?.run { updateSearchQueryListener(this) }
    }

    abstract val viewModel: MainTalsatraViewModel
    /**
     * @return query listener for search bar
     */
    abstract val onQueryTextListener : SearchView.OnQueryTextListener?

    protected open fun initUI(view: View){
        newTicketLayoutView = view.findViewById(R.id.new_ticket_layout)
        mNewTicketMenuDimmedBack = view.findViewById(R.id.new_ticket_menu_dimmed_back)
        mFloatingAddActionButton = view.findViewById(R.id.new_ticket_as_tech_btn)
        mNewTicketAsExpertButton = view.findViewById(R.id.new_ticket_as_exp_btn)
        mLytProvideHelp = view.findViewById(R.id.lyt_provide_help)
        mLytCreateMemo = view.findViewById(R.id.lyt_create_memo)
        mGetHelpCardView = view.findViewById(R.id.get_help_cv)

        mFloatingAddActionButton.setOnClickListener {
            viewModel.onFabButtonClicked()
        }
        initToolbar(view)

        // Branding is applied once here and again whenever onConfigurationLoaded fires, so colours
        // catch up if the configuration arrives after the view is built.
        applyBranding()
    }

    private fun initToolbar(view: View) {
        mToolbar = view.findViewById(R.id.toolbar)
        mToolbar.inflateMenu(getMenuRes())
        mToolbar.setNavigationIcon(R.drawable.ic_menu_white_24dp)
        mToolbar.setNavigationOnClickListener { openActivityDrawer() }
        mToolbar.setTitle(getToolBarTitle())
        // The subtitle is cleared explicitly so only the subclass title shows.
        mToolbar.setSubtitle(null)
        setUpToolBarMenuHandling()
        //Search Toolbar
        mSearchToolbar = view.findViewById(R.id.search_toolbar)
        mSearchToolbar.inflateMenu(R.menu.menu_search)
        mSearchMenu = mSearchToolbar.menu
        mItemSearch = mSearchMenu.findItem(R.id.action_filter_search)
        mToolBarSearchView = mSearchMenu.findItem(R.id.action_filter_search).actionView as SearchView
        mToolBarSearchView.setSubmitButtonEnabled(false)
        // This must follow the assignment of mToolBarSearchView above, since
        // updateSearchQueryListener writes to it.
        setFragmentAsQueryListener()
        val mImgSearchClose = mToolBarSearchView.findViewById<View>(R.id.search_close_btn) as ImageView
        mImgSearchClose.setImageResource(R.drawable.ic_close_white)
        // The close icon is replaced with a white one, and tapping it iconifies the search view.
        mImgSearchClose.setOnClickListener {
            mToolBarSearchView.setIconified(true)
        }

        val txtSearch =
                mToolBarSearchView.findViewById<AutoCompleteTextView>(R.id.search_src_text)
        txtSearch.setHint(R.string.common_placeholder_search)
        txtSearch.setHintTextColor(ResourcesManager.getColor(R.color.colorHintLight))
        // setTextCursorDrawable exists only from API 29, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            txtSearch.setTextCursorDrawable(null)
        }

        mItemSearch.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                return true
            }

            // Collapsing clears the reveal tag, hides the search toolbar and tells the view model;
            // returning true lets the collapse go ahead.
            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                mSearchToolbar.setTag(R.id.ToolbarActivity_SearchToolbarRevealedState, null)
                mSearchToolbar.setVisibility(View.GONE)
                viewModel.onSearchCollapsed()
                return true
            }
        })


        setSuggestionAreaWidth(txtSearch)
    }

    protected abstract fun setUpToolBarMenuHandling()


    private fun applyBranding(){
        BrandingManager.getInstance().setColorsToView(mFloatingAddActionButton)
        // This requires the BrandingManager singleton to be a ClientBrandingManager, otherwise the
        // cast throws ClassCastException.
        mToolbar.setBackgroundColor((BrandingManager.getInstance() as ClientBrandingManager).actionBarColor)
    }
    private fun setSuggestionAreaWidth(txtSearch: AutoCompleteTextView) {
        // An unbounded max width lets the search view stretch across the whole toolbar instead of
        // its default cap.
        mToolBarSearchView.setMaxWidth(Integer.MAX_VALUE);
        // Each layout change of the dropdown anchor resets the suggestion list to the full display
        // width; on a 1080-pixel-wide screen the dropdown becomes 1080 pixels wide whatever the
        // anchor's size.
        mToolBarSearchView.findViewById<View>(txtSearch.getDropDownAnchor()).addOnLayoutChangeListener { v, left, top, right, bottom, oleft, otop, oright, obottom ->
            txtSearch.dropDownWidth = resources.displayMetrics.widthPixels
        }
    }

    fun updateSearchQueryListener(onQueryTextListener: SearchView.OnQueryTextListener?) {
        Timber.d("updateSearchQueryListener: $onQueryTextListener")
        mToolBarSearchView.setOnQueryTextListener(onQueryTextListener)
    }

    /**
     * When showing, the tag is true only while the reveal animation runs and is cleared on its
     * end. When hiding, collapseActionView also fires the collapse listener above, which hides the
     * toolbar and notifies the view model. The explicit GONE still hides it if the item was not
     * expanded.
     */
    protected fun showSearch(searchShown: Boolean) {
        if (searchShown) {
            mSearchToolbar.setTag(R.id.ToolbarActivity_SearchToolbarRevealedState, true)
            AnimationFactory.searchReveal(mSearchToolbar, 1, true, true, object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    mSearchToolbar.setTag(R.id.ToolbarActivity_SearchToolbarRevealedState, null)
                }
            })
            mItemSearch.expandActionView()
        } else {
            mSearchToolbar.setTag(R.id.ToolbarActivity_SearchToolbarRevealedState, null)
            mItemSearch.collapseActionView()
            mSearchToolbar.setVisibility(View.GONE)
        }
    }

    fun getToolBar(): Toolbar {
        return mToolbar
    }

    fun startActionMode(callback: BaseKnowledgeActionBarFragment.SimpleActionModeCallback) {
        // The action mode is started on the toolbar view, so the callback's menu is tied to this
        // fragment's toolbar.
        mToolbar.startActionMode(callback)
    }

    /**
     * Throws if the fragment is detached (activity is null) or if the host activity does not
     * implement DrawerHolder.
     */
    fun openActivityDrawer() {
        (activity as DrawerHolder).openDrawer()
    }

}
