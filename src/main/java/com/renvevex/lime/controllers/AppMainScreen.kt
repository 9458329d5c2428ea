/*
 * Runs the app's main screen: a ViewPager2 of pages switched only through a bottom navigation bar,
 * a navigation drawer with account, workspace and settings entries, and an area for active-session
 * banners and a minimized call. onCreate binds every view and the pager adapter, then observes
 * AppMainScreenViewModel, and each uiState emission re-applies the tabs, drawer items, badges,
 * title and enabled state. EventBus handlers react to account, avatar, refresh and call events.
 * Deep-link intents whose first path segment is "open" are handled on creation, on new intents and
 * after user refreshes. Tab changes flow through returnToTabPosition and transitionToTab.
 */
package com.renvevex.lime.controllers

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.core.view.MenuProvider
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.talsatra.baseclient.activities.base.fragments.IOnBackPressedListener
import com.talsatra.baseclient.activities.main_activity.DrawerHolder
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.renvevex.libballyhooj.client.models.Enterprise
import com.renvevex.libballyhooj.client.models.Workspace
import com.renvevex.libballyhooj.deferred.Deferred
import com.renvevex.lime.Constants
import com.renvevex.lime.EmailHelper
import com.renvevex.lime.LimeApp
import com.renvevex.lime.R
import com.renvevex.lime.adapters.ContactCollectionPagerAdapter
import com.renvevex.lime.adapters.ContactCollectionPagerAdapter.Page
import com.renvevex.lime.controllers.workbox.WorkboxAndKnowledgeLinkActivity
import com.renvevex.lime.fragments.HLDialogFragment
import com.renvevex.lime.fragments.workbox.active.tiles.WorkboxInviteTilesView
import com.renvevex.lime.fragments.workbox.active.tiles.WorkboxTilesHintView
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.events.AccountInfoChangedEvent
import com.renvevex.lime.hlsdk.client.events.AvatarChangedEvent
import com.renvevex.lime.hlsdk.client.events.ContactRequestsUpdatedEvent
import com.renvevex.lime.hlsdk.client.events.OnGlobalRefreshFinishedEvent
import com.renvevex.lime.hlsdk.client.events.OnGlobalRefreshStartedEvent
import com.renvevex.lime.hlsdk.client.events.RefreshEnterpriseEvent
import com.renvevex.lime.hlsdk.client.events.RefreshUserEvent
import com.renvevex.lime.hlsdk.client.events.RefreshUserInfoEvent
import com.renvevex.lime.hlsdk.client.events.UpdateUserInfoEvent
import com.renvevex.lime.hlsdk.client.model.JoinActiveSessionCall
import com.renvevex.lime.hlsdk.core.android_util.NetworkAndInternetStateManager
import com.renvevex.lime.hlsdk.core.ui.ongoing_session.OngoingCallListener
import com.renvevex.lime.hlsdk.core.ui.ongoing_session.OngoingCallMiniView
import com.renvevex.lime.hlsdk.core.ui.session_banner.ActiveSessionBanner
import com.renvevex.lime.hlsdk.core.ui.session_banner.BannerSession
import com.renvevex.lime.hlsdk.core.ui.session_banner.SessionRequestedListener
import com.renvevex.lime.hlsdk.device.DeviceProfileFactory
import com.renvevex.lime.hlsdk.device.DeviceType
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil
import com.renvevex.lime.hlsdk.misc.extensions.hide
import com.renvevex.lime.hlsdk.misc.extensions.show
import com.renvevex.lime.hlsdk.misc.theme.MainColorChangedEvent
import com.renvevex.lime.hlsdk.models.Direction
import com.renvevex.lime.hlsdk.models.HLPermissions
import com.renvevex.lime.hlsdk.models.gss.CallEndReason
import com.renvevex.lime.hlsdk.models.gss.events.CallFinishedEvent
import com.renvevex.lime.misc.CircularBackgroundSpan
import com.renvevex.lime.misc.ModulesAuthFlowManager
import com.renvevex.lime.misc.PermissionsUtil
import com.renvevex.lime.misc.PictureManager
import com.renvevex.lime.misc.Util
import com.renvevex.lime.misc.field_bit.HLActiveSessionsHandler
import com.renvevex.lime.misc.update.InAppUpdateListener
import com.renvevex.lime.misc.update.InAppUpdateManager
import com.renvevex.lime.models.HLAuthenticationHelper
import com.renvevex.lime.models.analytics.VIPAnalytics
import com.renvevex.lime.services.HLInCallService
import com.renvevex.lime.viewmodels.AppMainScreenUiState
import com.renvevex.lime.viewmodels.AppMainScreenViewModel
import com.renvevex.lime.viewmodels.DoNotDisturbMenuUi
import com.renvevex.lime.viewmodels.UserUnreachableMessage
import com.renvevex.lime.views.NetworkStatusBar
import com.renvevex.lime.views.OnCallSwitch
import javax.inject.Inject
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber

/**
 * The activity is its own listener for drawer item selection, permission results, HLDialogFragment
 * buttons, in-app update outcomes and the workbox tiles hint. DrawerHolder lets other code open
 * the drawer through openDrawer.
 */
class AppMainScreen : ClientActivity(), NavigationView.OnNavigationItemSelectedListener,
    ActivityCompat.OnRequestPermissionsResultCallback, HLDialogFragment.HLDialogListener, DrawerHolder,
    InAppUpdateListener, WorkboxTilesHintView.WorkboxTilesHintListener {

    companion object {
        /**
         * Key of the Serializable Page extra that checkInitialPage reads; the extra is removed
         * only after the pager has jumped to that page.
         */
        private const val ARG_INITIAL_PAGE = "initial_page"
        /**
         * Delay in milliseconds before the drawer opens on its own for a user who has never opened
         * it.
         */
        private const val LEARN_DRAWER_OPEN_DELAY = 200L
        /**
         * Contact request counts above this show the max_notifications string instead of a number:
         * 150 shows that string, while 99 shows "99".
         */
        private const val MAX_NOTIFICATIONS_COUNT = 99

        /**
         * The page travels as a Serializable extra, so the adapter jumps to it once it holds that
         * page, even if the tab is added by a later uiState emission.
         */
        fun createIntent(context: Context, initialPage: Page): Intent {
            return Intent(context, AppMainScreen::class.java)
                .putExtra(ARG_INITIAL_PAGE, initialPage)
        }
    }

    /**
     * Set by the inject call at the start of onCreate; the viewModels delegate below reads it
     * lazily, so it must be injected before viewModel is first touched.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    /**
     * Map current workspaces to the corresponding nav menu items.
     */
    private val workspaceItems = LinkedHashMap<MenuItem, Workspace>()
    /**
     * Created only at the end of onCreate. If onCreate returns early for an instant user login, it
     * stays uninitialized, which is why onDestroy checks isInitialized before disposing it.
     */
    private lateinit var appUpdateManager: InAppUpdateManager

    /**
     * Built lazily from viewModelFactory on first access, which happens in observeViewModel, well
     * after injection.
     */
    private val viewModel: AppMainScreenViewModel by viewModels {
        viewModelFactory
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate and before anything else, so viewModelFactory and
        // the other injected fields are set before any later step uses them.
        LimeApp.appComponent.limeActivityComponent().create()
            .inject(this)
        super.onCreate(savedInstanceState)
        // When a saved instant user link exists, the link screen has already been started and this
        // activity finished, so none of the view setup below runs and the lateinit view fields
        // stay unset.
        if (checkInstantUserLogin()) return

        Timber.d("andr-1893 onCreate")
        setContentView(R.layout.activity_main_blacktoolbar)
        setUpMenu()

        bottomNavigationView = findViewById(R.id.bottom_nav_view)
        networkConnectionBar = findViewById(R.id.connection)
        activeSessionBanner = findViewById(R.id.active_session_banner)
        minimizedCallView = findViewById(R.id.minimized_call_view)
        activeCallsContainer = findViewById(R.id.active_calls_container)
        setSupportActionBar(findViewById(R.id.toolbar_actionbar))
        viewPager2 = findViewById(R.id.contacts_view_pager)

        // The page is looked up by position because tabs can be added or removed. A position the
        // adapter cannot resolve is reported to the view model as CONTACTS, while
        // invalidateToolbarVisibility logs it and leaves the toolbar as it is.
        viewPager2.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                val page = contactsAdapter.getPageByPosition(position) ?: Page.CONTACTS
                viewModel.onPageSelected(page)
                invalidateToolbarVisibility(position)
            }
        })
        // The up indicator is replaced with a menu icon; its android.R.id.home click reaches the
        // MenuProvider in setUpMenu, which opens the drawer.
        supportActionBar?.apply {
            setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp)
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowCustomEnabled(true)
        }

        //nav drawer setup
        drawerLayout = findViewById(R.id.drawer_layout)
        // The first time the drawer opens, the learned flag is saved so that the delayed auto-open
        // further down does not happen on later launches.
        drawerLayout.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerOpened(drawerView: View) {
                if (!userLearnedDrawer) {
                    userLearnedDrawer = true
                    SharedPrefsUtil.saveSharedSetting(
                        this@AppMainScreen, "navigation_drawer_learned", "true"
                    )
                }
            }
        })
        navigationView = findViewById(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener(this)
        // The header must be inflated before setupDrawerHeader, which reads the name, email and
        // image views from headerView.
        headerView = navigationView.inflateHeaderView(R.layout.drawer_first_row)
        setupDrawerHeader()

        // Stored as the string "true" or "false" and parsed with toBoolean, so any other stored
        // value reads as false.
        userLearnedDrawer = SharedPrefsUtil.readSharedSetting(
            this, "navigation_drawer_learned", "false"
        ).toBoolean()

        // Posted on the main looper so the drawer opens 200 ms after setup finishes, and only
        // while the user has never opened it.
        if (!userLearnedDrawer) {
            Handler(Looper.getMainLooper()).postDelayed({
                drawerLayout.openDrawer(GravityCompat.START)
            }, LEARN_DRAWER_OPEN_DELAY)
        }

        // The adapter must exist before observeViewModel and handleOpenIntent run, because both
        // reach contactsAdapter for tab positions.
        setupPagerAdapter()
        initActiveCallViewsHandling()
        // Covers an unreachable-callee report that arrives with the intent that creates this
        // activity; onNewIntent covers reports sent to an instance that is already running.
        reportUnreachableUser(intent)

        if (isOpenLink(intent)) {
            handleOpenIntent(intent)
        }

        // Asked only on Android 13 (TIRAMISU) and later, where posting notifications needs a
        // runtime grant, and only when PermissionsUtil reports it missing.
        if (!PermissionsUtil.checkNotificationPermissions(this) && VERSION.SDK_INT >= VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 9
            )
        }

        // LiveData observers registered with this activity as owner first receive values once it
        // is at least STARTED, by which time every view above is bound.
        observeViewModel()
        appUpdateManager = InAppUpdateManager(this, this)
        // Results of the update check come back through the InAppUpdateListener callbacks near the
        // end of the class.
        appUpdateManager.checkForUpdate()
    }

    /**
     * Checks for instant user login using saved instant user link.
     *
     * This function retrieves a saved instant user link from
     * HLAuthenticationHelper. If the link is not empty, it starts
     * WorkboxAndKnowledgeLinkActivity with the link as a parameter. After starting the activity,
     * the current activity is finished
     *
     * @return `true` if an instant user link was found and handled, `false` otherwise.
     */
    private fun checkInstantUserLogin(): Boolean {
        // TextUtils.isEmpty treats null as empty, so the non-null assertion below only runs on a
        // link that has at least one character.
        val link = HLAuthenticationHelper.getSavedInstantUserLink()
        if (!TextUtils.isEmpty(link)) {
            startActivity(WorkboxAndKnowledgeLinkActivity.createIntent(this, link!!))
            finish()
            return true
        }
        return false
    }

    /**
     * A tap on a session banner joins that session only when the network is reported available,
     * and otherwise shows the offline snackbar. The minimized call view's buttons either bring the
     * active call back to full screen or end it.
     */
    private fun initActiveCallViewsHandling() {
        activeSessionBanner.sessionRequestedListener = object : SessionRequestedListener {
            override fun onSessionRequested(session: BannerSession) {
                if (NetworkAndInternetStateManager.networkAvailable) {
                    HLActiveSessionsHandler.onSessionJoin(this@AppMainScreen, session)
                } else {
                    Util.showNetworkUnavailableSnack(this@AppMainScreen)
                }
            }
        }
        minimizedCallView.setOngoingCallListener(object : OngoingCallListener {
            override fun onMaximizeCall() {
                HLClient.returnToActiveCall()
            }

            override fun onEndCall() {
                HLClient.endActiveCall(this@AppMainScreen)
            }
        })
    }

    private fun observeViewModel() {
        // Every emission re-applies the whole screen state, so each update call must tolerate
        // being repeated with unchanged values.
        viewModel.uiState.observe(this) { uiState ->
            uiState.userUnreachableMessage?.let {
                // Repeated emissions carry the same message until dismissal calls
                // userUnreachableMessageShown, so showUnreachableUserDialog checks for its tagged
                // fragment to avoid stacking dialogs.
                showUnreachableUserDialog(it)
            }
            updateContactManagement(uiState.canManageContacts)
            updateContactRequests(uiState.canManageContacts, uiState.incomingContactRequestCount)
            updateTabs(uiState)
            invalidateMessageCountBadge(uiState.unreadMessageCount)
            if (uiState.isUiEnabled) {
                enableUI()
            } else {
                disableUI()
            }
            updateToolbarTitle(uiState.isInEnterprise)
            updateOnCallToggle(uiState.isShowingOnCallToggle)
            updateDoNotDisturbMenuItem(uiState.doNotDisturbMenu)
        }
        viewModel.unreadMessageCount.observe(this) {
            invalidateWorkboxesMessagesCount(it)
        }
        // Both the session banner list and the minimized call change the height of
        // activeCallsContainer, so each of them recomputes the pager's bottom padding.
        HLActiveSessionsHandler.getSessionsData()
            .observe(this) { sessionDetails ->
                activeSessionBanner.setSessions(sessionDetails)
                invalidatePagerPadding()
            }
        HLClient.minimizedCall.observe(this) { call ->
            minimizedCallView.setCallInfo(call?.miniView, call?.callTitle)
            invalidatePagerPadding()
        }
        viewModel.workspacesWorkboxesInfo.observe(this) {
            updateNavDrawer(it)
        }
    }

    /**
     * The padding is computed in a post so that measuredHeight reflects the container after its
     * new content has been laid out. For example, a 120 px container plus a 16 px dimension gives
     * 136 px of bottom padding, which keeps pager content above the call views.
     */
    private fun invalidatePagerPadding() {
        activeCallsContainer.post {
            viewPager2.setPadding(
                viewPager2.paddingLeft,
                viewPager2.paddingTop,
                viewPager2.paddingRight,
                activeCallsContainer.measuredHeight + resources.getDimensionPixelSize(
                    R.dimen.main_screen_pager_bottom_padding
                )
            )
        }
    }

    /**
     * Only the KNOWLEDGE page hides the action bar; the other pages show it. A position without a
     * page is logged and leaves the bar unchanged.
     */
    private fun invalidateToolbarVisibility(adapterPosition: Int) {
        val actionBar = supportActionBar ?: return
        val page = contactsAdapter.getPageByPosition(adapterPosition)
        if (page == null) {
            Timber.e("Invalid state in main pager. Page is null for position=%s", adapterPosition)
            return
        }
        when (page) {
            Page.CONTACTS, Page.CALLS, Page.MESSAGES, Page.WORK_BOXES -> {
                actionBar.show()
            }

            Page.KNOWLEDGE -> {
                actionBar.hide()
            }
        }
    }

    /**
     * Reads the cached network flag from NetworkAndInternetStateManager instead of probing. It
     * shows the offline snackbar as a side effect, so callers only need to test the result.
     */
    private fun validateNetwork(): Boolean {
        val isConnected = NetworkAndInternetStateManager.networkAvailable
        if (!isConnected) {
            Util.showNetworkUnavailableSnack(this)
        }
        return isConnected
    }

    /**
     * Adding or removing tabs shifts pager positions, so the bottom bar's selection is re-synced
     * to whatever page the pager now shows. For example, with the pager on MESSAGES and nav_calls
     * selected, the map gives CALLS, which differs, so nav_messages is selected. When the current
     * page has no entry in the map, nav_contacts is selected.
     */
    private fun updateTabs(uiState: AppMainScreenUiState) {
        updateMessagesTab(uiState)
        updateTalsatraTabs(uiState)
        val currentPage = contactsAdapter.getPageByPosition(viewPager2.currentItem)
        val selectedTab = pagerToNavigationViewMap[bottomNavigationView.selectedItemId]
        if (currentPage != selectedTab) {
            val item = pagerToNavigationViewMap.entries.firstOrNull { it.value == currentPage }
            // Setting selectedItemId goes through the bottom bar's item-selected listener from
            // setupPagerAdapter, which also updates returnToTabPosition and the pager.
            bottomNavigationView.selectedItemId = item?.key ?: R.id.nav_contacts
        }
    }

    /**
     * When messaging is shown, the tab is added to the adapter and made visible, and
     * checkInitialPage runs again in case the pending initial page was MESSAGES. When it is
     * hidden, the tab is removed and the badge is cleared by passing 0.
     */
    private fun updateMessagesTab(uiState: AppMainScreenUiState) {
        if (uiState.isShowingMessages) {
            contactsAdapter.addMessaging()
            bottomNavigationView.menu.findItem(R.id.nav_messages).isVisible = true
            invalidateMessageCountBadge(uiState.unreadMessageCount)
            checkInitialPage()
        } else {
            contactsAdapter.removeMessaging()
            bottomNavigationView.menu.findItem(R.id.nav_messages).isVisible = false
            invalidateMessageCountBadge(0)
        }
    }

    /**
     * A single flag controls two tabs, workboxes and knowledges. Both are added and made visible
     * together, or removed and hidden together, and a pending initial page is retried once they
     * exist.
     */
    private fun updateTalsatraTabs(uiState: AppMainScreenUiState) {
        if (uiState.isTalsatraEnabled) {
            contactsAdapter.addTalsatra()
            bottomNavigationView.menu.findItem(R.id.nav_workboxes).isVisible = true
            bottomNavigationView.menu.findItem(R.id.nav_knowledges).isVisible = true
            checkInitialPage()
        } else {
            contactsAdapter.removeTalsatra()
            bottomNavigationView.menu.findItem(R.id.nav_workboxes).isVisible = false
            bottomNavigationView.menu.findItem(R.id.nav_knowledges).isVisible = false
        }
    }

    /**
     * Both contact-management drawer entries follow the same flag. updateNavDrawer also sets them,
     * from the manage_contacts permission.
     */
    private fun updateContactManagement(canManageContacts: Boolean) {
        navigationView.menu.findItem(R.id.nav_contact_requests).isVisible = canManageContacts
        navigationView.menu.findItem(R.id.nav_friends).isVisible = canManageContacts
    }

    private fun showUnreachableUserDialog(userUnreachableMessage: UserUnreachableMessage) {
        if (supportFragmentManager.findFragmentByTag("user_unreachable") != null) return
        //show dialog for one time
        val inviteD =
            HLDialogFragment.newContactUnreachableInstance(
                userUnreachableMessage.callableName,
                userUnreachableMessage.callableId
            )
        // The dialog is shown before the listener is attached. The listener below then takes the
        // place of the activity as the dialog's listener.
        inviteD.show(supportFragmentManager, "user_unreachable")
        inviteD.setHlDialogListener(object : HLDialogFragment.SimpleHLDialogListener() {
            // This listener replaces the activity as the dialog's listener, so Send is passed on.
            override fun onDialogPositiveClick(dialogFragment: HLDialogFragment) {
                this@AppMainScreen.onDialogPositiveClick(dialogFragment)
            }

            override fun onDialogDismissed(dialogFragment: HLDialogFragment) {
                Timber.d("ANDR-login dismiss")
                // Clearing the message in the view model stops later uiState emissions from
                // showing the dialog again.
                viewModel.userUnreachableMessageShown()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // appUpdateManager is unset when onCreate returned early for an instant user login.
        if (this::appUpdateManager.isInitialized) {
            appUpdateManager.dispose()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The call screen returns to this (singleTask) instance with CLEAR_TOP, so an unreachable
        // callee arrives here rather than in onCreate.
        reportUnreachableUser(intent)
        if (isOpenLink(intent)) {
            handleOpenIntent(intent)
        }
    }

    /**
     * Both extras must be present. The id is read with getInt, which gives 0 if it was stored
     * under another type.
     */
    private fun reportUnreachableUser(intent: Intent?) {
        if (intent != null && intent.extras != null && intent.extras!!.containsKey("callable_name")
            && intent.extras!!.containsKey("callable_id")
        ) {
            val name = intent.extras!!.getString("callable_name")
            val id = intent.extras!!.getInt("callable_id")
            // The extras are removed from the intent so that a later pass over the same intent
            // does not report the same user again.
            intent.removeExtra("callable_name")
            intent.removeExtra("callable_id")
            viewModel.onUserUnreachable(name, id)
        }
    }

    /**
     * Verifies if the received intent is configured for opening the Main Screen
     * and retrieving data
     *
     * @param intent to be checked
     */
    private fun isOpenLink(intent: Intent?): Boolean {
        // Only the first path segment counts. A path like /open/recents_page gives true, while a
        // null intent, a missing Uri or an empty path gives null, which is not equal to "open".
        val path = if (intent != null && intent.data != null && intent.data!!
                .pathSegments != null
        ) {
            intent.data!!.pathSegments.getOrNull(0)
        } else {
            null
        }
        return "open" == path
    }

    private fun handleOpenIntent(openIntent: Intent) {
        // While the disclaimer is not yet accepted, the link is kept as the activity's intent, and
        // onUserRefreshed checks isOpenLink(intent) again later and retries it.
        if (!hlClient.isDisclaimerAccepted()) {
            //disclaimer not accepted yet - keep the intent for later.
            setIntent(openIntent)
            return
        }
        val uri = openIntent.data
        // The second path segment names the target. Favorites, team, directory and contacts all
        // map to the contacts position, account opens MyAccountActivity, and unrecognised names
        // are ignored. In every case the intent is then replaced with an empty one.
        val path = if (uri != null && uri.pathSegments != null) uri.pathSegments
            .getOrNull(1) else null
        if (path != null) {
            when (path) {
                "recents_page" -> {
                    returnToTabPosition = contactsAdapter.getCallsPosition()
                }

                "favorites_page" -> {
                    returnToTabPosition = contactsAdapter.getContactsPosition()
                }

                "team_page" -> {
                    returnToTabPosition = contactsAdapter.getContactsPosition()
                }

                "account_page" -> {
                    if (hlClient.isDisclaimerAccepted()) {
                        startActivity(Intent(baseContext, MyAccountActivity::class.java))
                    }
                }

                "directory_page" -> {
                    returnToTabPosition = contactsAdapter.getContactsPosition()
                }

                "contacts_page" -> {
                    returnToTabPosition = contactsAdapter.getContactsPosition()
                }
            }
        }
        //remove arguments, so we don't run into this block of code again.
        setIntent(Intent())
    }

    /**
     * The bottom bar is the only way pages change from user input: swiping is disabled, and each
     * item id sets returnToTabPosition before the pager moves there without animation.
     */
    private fun setupPagerAdapter() {
        contactsAdapter = ContactCollectionPagerAdapter(this)
        viewPager2.adapter = contactsAdapter
        bottomNavigationView.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_calls -> {
                    returnToTabPosition = contactsAdapter.getCallsPosition()
                }

                R.id.nav_contacts -> {
                    returnToTabPosition = contactsAdapter.getContactsPosition()
                }

                R.id.nav_knowledges -> {
                    returnToTabPosition = contactsAdapter.getKnowledgePosition()
                }

                R.id.nav_messages -> {
                    returnToTabPosition = contactsAdapter.getMessagesPosition()
                }

                R.id.nav_workboxes -> {
                    returnToTabPosition = contactsAdapter.getWorkboxesPosition()
                }
            }
            // An item id not listed above leaves returnToTabPosition as it was, so the pager goes
            // back to the previously chosen position.
            transitionToTab(returnToTabPosition)
            // Returning true marks the tapped item as selected in the bottom bar.
            true
        }
        viewPager2.isUserInputEnabled = false
        // This is the first attempt to honour the initial page. Tabs that appear later retry it
        // from updateMessagesTab and updateTalsatraTabs.
        checkInitialPage()
    }

    private fun checkInitialPage() {
        // The typed getSerializableExtra overload exists only from Android 13 (TIRAMISU). Older
        // versions use a safe cast, which gives null for a missing extra or for a value of another
        // type.
        val initialPage = if (VERSION.SDK_INT >= VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra(ARG_INITIAL_PAGE, Page::class.java)
        } else {
            intent.getSerializableExtra(ARG_INITIAL_PAGE) as? Page
        }
        // The extra is removed only once the requested page exists. Otherwise it stays, so that
        // the later calls from updateMessagesTab and updateTalsatraTabs can still jump to it once
        // that tab is added.
        if (contactsAdapter.hasPage(initialPage)) {
            transitionToTab(contactsAdapter.getPositionByPage(initialPage))
            intent.removeExtra(ARG_INITIAL_PAGE)
        }
    }

    /**
     * setCurrentItem is called without smooth scrolling, and only when the position differs, so an
     * unchanged tab does not go through a page change.
     */
    private fun transitionToTab(tab: Int) {
        if (viewPager2.currentItem != tab) {
            viewPager2.setCurrentItem(tab, false)
        }
    }

    /**
     * In an enterprise, the title is the enterprise name when it is non-empty. Otherwise, and
     * outside an enterprise, the title is the app name from appNameRepository.
     */
    private fun updateToolbarTitle(showingEnterprise: Boolean) {
        val actionBar = supportActionBar
        if (actionBar != null) {
            if (showingEnterprise) {
                val enterpriseName = HLClient.getEnterpriseName()
                if (!TextUtils.isEmpty(enterpriseName)) {
                    actionBar.title = enterpriseName
                } else {
                    actionBar.setTitle(appNameRepository?.getAppName())
                }
            } else {
                actionBar.setTitle(appNameRepository?.getAppName())
            }
        }
    }

    /**
     * Runs from onCreate, onUserRefreshed and onRefreshUserInfo. Each call refreshes the header
     * contents and sets the image's click listener again, replacing the previous one.
     */
    private fun setupDrawerHeader() {
        refreshAccountInfo()

        // The drawer header is hidden on RealWear devices
        val deviceProfile = DeviceProfileFactory.getInstance().deviceProfile
        if (deviceProfile.deviceType == DeviceType.REALWEAR) {
            headerView.hide()
        }
        val drawerImage = headerView.findViewById<View>(R.id.drawer_img)
        // The drawer closes on every tap, while the account screen opens only when the network
        // check passes.
        drawerImage.setOnClickListener {
            if (validateNetwork()) {
                handleDrawerImageSelected()
            }
            closeNavigationDrawer()
        }
    }

    private fun handleDrawerImageSelected() {
        // The analytics event is sent before the disclaimer check, so it is recorded even when the
        // account screen is not opened.
        VIPAnalytics.getInstance().sendGAEvent(this, "Account")
        if (hlClient.isDisclaimerAccepted()) {
            val intent = Intent(baseContext, MyAccountActivity::class.java)
            startActivity(intent)
        }
    }

    private fun closeNavigationDrawer() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) drawerLayout.closeDrawers()
    }

    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        // Workspace entries are matched by the MenuItem object through workspaceItems rather than
        // by id, because updateNavDrawer gives them ids equal to their list index. The listener
        // always returns true and closes the drawer.
        if (workspaceItems.containsKey(menuItem)) {
            handleWorkspaceItemSelected(menuItem)
        } else if (menuItem.itemId == R.id.nav_do_not_disturb) {
            handleDoNotDisturbSelected()
        } else if (menuItem.itemId == R.id.nav_account) {
            handleAccountSelected()
        } else if (menuItem.itemId == R.id.nav_contact_requests) {
            handleContactRequestsSelected()
        } else if (menuItem.itemId == R.id.nav_friends) {
            handleFriendsSelected()
        } else if (menuItem.itemId == R.id.nav_about) {
            handleAboutSelected()
        } else if (menuItem.itemId == R.id.nav_logout) {
            handleLogoutSelected()
        } else if (menuItem.itemId == R.id.nav_settings) {
            handleSettingsSelected()
        } else if (menuItem.itemId == R.id.send_feedback) {
            handleFeedbackSelected()
        }
        drawerLayout.closeDrawers()
        return true
    }

    /**
     * This needs network access. An item missing from workspaceItems, or a workspace without a
     * name, returns before the curtain appears. Otherwise declined disclaimers are cleared and the
     * switch starts.
     */
    private fun handleWorkspaceItemSelected(menuItem: MenuItem) {
        if (validateNetwork()) {
            val selectedWorkspace = workspaceItems[menuItem]
            val workspaceName = selectedWorkspace?.name ?: return
            findViewById<View>(R.id.switching_workspace_curtain).show()
            HLClient.hlGaldrClient
                .authenticationManager.clearDeclinedDisclaimers()
            showSwitchingWorkspaceCurtain(menuItem, workspaceName)
        }
    }

    /**
     * Needs network access and an accepted disclaimer. An available user gets the do-not-disturb
     * dialog, tagged so that disableUI can find and dismiss it. An unavailable user is made
     * available again.
     */
    private fun handleDoNotDisturbSelected() {
        if (validateNetwork() && hlClient.isDisclaimerAccepted()) {
            if (HLClient.currentUser.isAvailable) {
                HLDialogFragment.newDoNotDisturbInstance()
                    .show(supportFragmentManager, "do_not_disturb")
            } else {
                VIPAnalytics.getInstance().sendGAEvent(this, "MakeAvailable")
                HLClient.cancelUserUnavailable()
            }
        }
    }

    /**
     * Like the other drawer handlers, this records the analytics event after the network check and
     * before the disclaimer check, so the event can be sent without opening the screen.
     */
    private fun handleAccountSelected() {
        if (validateNetwork()) {
            VIPAnalytics.getInstance().sendGAEvent(this, "Account")
            if (hlClient.isDisclaimerAccepted()) {
                val intent = Intent(baseContext, MyAccountActivity::class.java)
                startActivity(intent)
            }
        }
    }

    /**
     * Needs network access; the contact requests screen opens only once the disclaimer is
     * accepted.
     */
    private fun handleContactRequestsSelected() {
        if (validateNetwork()) {
            VIPAnalytics.getInstance().sendGAEvent(this, "ContactRequests")
            if (hlClient.isDisclaimerAccepted()) {
                val intent = Intent(baseContext, ContactRequestActivity::class.java)
                startActivity(intent)
            }
        }
    }

    /**
     * Uses the same network, analytics and disclaimer checks as the account handler, then opens
     * InviteFriendsActivity.
     */
    private fun handleFriendsSelected() {
        if (validateNetwork()) {
            VIPAnalytics.getInstance().sendGAEvent(this, "AddContact")
            if (hlClient.isDisclaimerAccepted()) {
                val intent = Intent(baseContext, InviteFriendsActivity::class.java)
                startActivity(intent)
            }
        }
    }

    /**
     * About and settings open without a network check or a disclaimer check.
     */
    private fun handleAboutSelected() {
        val intent = Intent(baseContext, LimeSingleActivity::class.java)
        startActivity(intent)
    }

    /**
     * Logout is gated only on the network check.
     */
    private fun handleLogoutSelected() {
        if (validateNetwork()) {
            VIPAnalytics.getInstance().sendGAEvent(this, "Logout")
            doLogout()
        }
    }

    private fun handleSettingsSelected() {
        val intent = Intent(baseContext, SettingsActivity::class.java)
        startActivity(intent)
    }

    /**
     * ActivityNotFoundException is thrown when no installed app can handle the feedback email
     * intent; it is logged and turned into a toast.
     */
    private fun handleFeedbackSelected() {
        try {
            EmailHelper.sendFeedbackByEmail(this)
        } catch (e: ActivityNotFoundException) {
            Timber.e(e, "handleFeedbackSelected: no email app")
            showToast(R.string.NO_MAIL_CLIENT_WARNING, 0)
        }
    }

    /**
     * Reuses the workspace-switch curtain for a global refresh, changing only its label. The
     * finish event below hides it.
     */
    @Subscribe
    fun showGlobalRefreshCurtain(event: OnGlobalRefreshStartedEvent) {
        Timber.d("showGlobalRefreshCurtain: $event")
        findViewById<View>(R.id.switching_workspace_curtain).show()
        findViewById<TextView>(R.id.switching_to_label)
            .text = getString(R.string.refreshing_account)
    }

    @Subscribe
    fun hideGlobalRefreshCurtain(event: OnGlobalRefreshFinishedEvent) {
        Timber.d("hideGlobalRefreshCurtain: $event")
        findViewById<View>(R.id.switching_workspace_curtain).hide()
    }

    /**
     * @param menuItem null if being called to switch to default workspace
     */
    private fun showSwitchingWorkspaceCurtain(menuItem: MenuItem?, workspaceName: String) {
        // A null menuItem means the call came from onStart and switches to the preferred
        // workspace. Otherwise the workspace id comes from workspaceItems, and a missing id hides
        // the curtain again and returns before any switch starts.
        findViewById<View>(R.id.switching_workspace_curtain).show()
        findViewById<TextView>(R.id.switching_to_label)
            .text = getString(R.string.switching_to, workspaceName)
        // Moves the pager to position 0 without animation before the switch starts.
        transitionToTab(0)
        val promise: Deferred = if (menuItem == null) {
            //switch to preferred workspace
            HLClient.hlGaldrClient
                .authenticationManager.switchToPreferredWorkspace()
        } else {
            val selectedWorkspace = workspaceItems[menuItem]
            val selectedWorkspaceId = selectedWorkspace?.id
            if (selectedWorkspaceId == null) {
                Timber.e("No workspace found for menu item: ${menuItem.title}")
                findViewById<View>(R.id.switching_workspace_curtain).hide()
                return
            }
            HLClient.hlGaldrClient
                .authenticationManager.switchToWorkspace(selectedWorkspaceId)
        }
        // A failed switch is logged through this errback.
        promise.addErrback { throwable: Any? ->
            Timber.e(throwable as Throwable?, "error switching to workspace")
            false
        }
        // Once the switch succeeds, nothing is touched if the activity is finishing. Otherwise
        // onUserSwitched runs only for a switch the user picked from the drawer, and the curtain
        // is hidden.
        promise.addCallback { result: Any? ->
            if (isFinishing) {
                false
            } else {
                if (menuItem != null) {
                    ModulesAuthFlowManager.onUserSwitched()
                }
                findViewById<View>(R.id.switching_workspace_curtain).hide()
                true
            }
        }
    }

    private fun setUpMenu() {
        // The MenuProvider is tied to this activity's lifecycle. invalidateOptionsMenu rebuilds
        // it, and the menu is inflated only when the has_personal_room permission is granted.
        addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                if (HLPermissions.check("has_personal_room")) {
                    menuInflater.inflate(R.menu.menu_main, menu)
                }
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                val itemId = menuItem.itemId
                // Send invite also needs the current user's licenseType to be non-null. The event
                // counts as handled even when nothing starts, while unknown items return false so
                // that other handlers can take them.
                if (itemId == R.id.send_invite) {
                    if (validateNetwork() && HLClient.currentUser.licenseType != null) {
                        startActivity(SendInviteToCallActivity.createIntent(this@AppMainScreen))
                    }
                    return true
                } else if (itemId == android.R.id.home) {
                    openDrawer()
                    return true
                }
                return false
            }
        }, this)
    }

    /**
     * The badge is the TextView action view of the drawer's contact-requests item, and nothing
     * changes while that item is hidden. For example, 0 hides the badge, 7 shows "7" and 120 shows
     * the max_notifications text.
     */
    private fun updateContactRequests(isShown: Boolean, count: Int) {
        if (isShown) {
            val badge =
                navigationView.menu.findItem(R.id.nav_contact_requests).actionView as TextView
            if (count > 0) {
                badge.show()
                if (count > MAX_NOTIFICATIONS_COUNT) {
                    badge.setText(R.string.max_notifications)
                } else {
                    badge.text = count.toString()
                }
            } else {
                badge.hide()
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The back press closes an open drawer first, then offers it to the visible page's
        // fragment, and only falls back to the dispatcher when that fragment is not an
        // IOnBackPressedListener or does not handle it.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers()
            return
        }
        // FragmentStateAdapter tags its fragments "f" followed by the item id (the page's).
        val fragment = supportFragmentManager.findFragmentByTag("f${contactsAdapter.getItemId(viewPager2.currentItem)}")
        if (fragment is IOnBackPressedListener) {
            val handled = fragment.onBackPressed()
            if (!handled) {
                onBackPressedDispatcher.onBackPressed()
            }
        } else {
            onBackPressedDispatcher.onBackPressed()
        }
    }

    /**
     * Checked on every start. When the authentication manager says the workspace must change, the
     * curtain appears and the switch goes to the preferred workspace.
     */
    override fun onStart() {
        super.onStart()
        val authenticationManager = HLClient.hlGaldrClient.authenticationManager
        if (authenticationManager.hasToChangeWorkspace(this)) {
            //show switching workspace curtain
            showSwitchingWorkspaceCurtain(
                null, HLClient.hlGaldrClient
                    .authenticationManager.getPreferredWorkspaceName(this)
            )
        }
    }

    /**
     * With the disclaimer accepted, user info is refreshed. Otherwise the disclaimer is checked
     * again, but only when the client is both authenticated and connected. The header, workspace
     * menu, options menu and minimized call view are then re-synced from current values.
     */
    override fun onResume() {
        super.onResume()
        if (hlClient.isDisclaimerAccepted()) {
            HLClient.updateUserInfo()
        } else if (HLClient.authenticated() && HLClient.connected()) {
            HLClient.hlGaldrClient
                .authenticationManager.checkDisclaimer(HLClient.currentUser.isAnonymous)
        }
        refreshAccountInfo()
        // Uses the last known unread map, or an empty one, so workspace entries are rebuilt
        // without waiting for the next emission.
        updateNavDrawer(viewModel.workspacesWorkboxesInfo.value ?: emptyMap())
        invalidateOptionsMenu()
        val miniView = HLClient.minimizedCall.value
        minimizedCallView.setCallInfo(miniView?.miniView, miniView?.callTitle)
        appUpdateManager.checkForDownload()
    }

    /**
     * Only the contacts request code is handled. A grant opens InviteFriendsActivity. A denial
     * that can still be explained shows a dialog that asks again, and a denial with no rationale
     * left shows a snackbar leading to the app's settings.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // request code of the contacts permission request
        if (requestCode == Constants.REQUEST_CODE_READ_CONTACTS) {
            if (PermissionsUtil.verifyPermissions(grantResults)) {
                startActivity(Intent(this, InviteFriendsActivity::class.java))
            } else {
                //can we still ask?
                val asLaterCheck = ActivityCompat.shouldShowRequestPermissionRationale(
                    this, android.Manifest.permission.READ_CONTACTS
                )
                if (asLaterCheck) {
                    val alertBuilder =
                        MaterialAlertDialogBuilder(this)
                    alertBuilder.setTitle(getString(R.string.permsExplanationContactsAlertTitle))
                    alertBuilder.setMessage(
                        getString(
                            R.string.permsExplanationContactsAlertSubheader,
                            appNameRepository?.getAppName()
                        )
                    )
                    alertBuilder.setPositiveButton(android.R.string.ok) { _, _ ->
                        ActivityCompat.requestPermissions(
                            this@AppMainScreen,
                            arrayOf(android.Manifest.permission.READ_CONTACTS),
                            Constants.REQUEST_CODE_READ_CONTACTS
                        )
                    }
                    alertBuilder.create().show()
                } else {
                    val snackbar =
                        Snackbar.make(viewPager2, R.string.snackbarContactsPerms, Snackbar.LENGTH_INDEFINITE)
                    snackbar.setAnchorView(bottomNavigationView)
                        .setAction(R.string.snackbarPermsAction) { _: View? ->
                            //The user will need to allow contacts manually; can't do it through the app
                            val intent = Intent(
                                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:$packageName")
                            )
                            intent.addCategory(Intent.CATEGORY_DEFAULT)
                            // FLAG_ACTIVITY_NEW_TASK opens the settings screen in its own task.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(intent)
                        }
                    snackbar.show()
                }
            }
        }
    }

    @Subscribe
    fun onAccountInfoChanged(event: AccountInfoChangedEvent) {
        Timber.v("onAccountInfoChanged")
        // Events for other accounts are ignored; ids are compared through Util.userIdsAreEqual.
        if (Util.userIdsAreEqual(event.account.id, HLClient.currentUser.id)) {
            refreshAccountInfo()
        }
    }

    /**
     * Fills the drawer header with the current user's name, email and avatar, then re-evaluates
     * the availability prompt, so every header refresh also refreshes that snackbar.
     */
    private fun refreshAccountInfo() {
        val nameText = headerView.findViewById<TextView>(R.id.user_name_textView)
        nameText.text = HLClient.currentUser.name
        val emailText = headerView.findViewById<TextView>(R.id.user_email_textView)
        emailText.text = HLClient.currentUser.email
        val drawerImg =
            headerView.findViewById<AppCompatImageView>(R.id.drawer_img)
        PictureManager.getInstance()
            .loadImageIntoView(
                HLClient.currentUser.avatar.url, drawerImg, false
            )
        promptUserToBecomeAvailable()
    }

    /*
   SHOW USER UNAVAILABLE NOTICE IF APPROPRIATE
   */
    private fun promptUserToBecomeAvailable() {
        // Nothing is shown before the disclaimer is accepted. Any existing prompt is dismissed
        // before a new one is shown, so at most one indefinite snackbar is up, anchored to the
        // minimized call view. An available user only gets the dismissal.
        if (!hlClient.isDisclaimerAccepted()) return
        if (!HLClient.currentUser.isAvailable) {
            dismissUnavailabilityPrompts()
            val snackbar =
                Snackbar.make(
                    viewPager2, R.string.USER_UNAVAILABLE_NOTIFICATION,
                    Snackbar.LENGTH_INDEFINITE
                )
                    .setAction(R.string.USER_UNAVAILABLE_ACTION) { _: View? ->
                        VIPAnalytics.getInstance().sendGAEvent(
                            this@AppMainScreen, "MakeAvailable"
                        )
                        HLClient.cancelUserUnavailable()
                    }
            snackbar.setAnchorView(minimizedCallView)
            snackbar.show()
            unavailableSnackbar = snackbar
        } else {
            dismissUnavailabilityPrompts()
        }
    }

    private fun dismissUnavailabilityPrompts() {
        // Keeps the reference and dismisses the snackbar only while it is still on screen.
        unavailableSnackbar?.let {
            if (it.isShown) {
                it.dismiss()
            }
        }
    }

    @Subscribe
    fun onUpdateUserInfo(event: UpdateUserInfoEvent) {
        Timber.d("onUpdateUserInfo: $event")
        // Incoming user info can change availability, so the prompt is re-evaluated.
        promptUserToBecomeAvailable()
    }

    /**
     * Sticky events are removed after delivery so the same event is not delivered again when a
     * subscriber registers later.
     */
    @Subscribe(sticky = true)
    fun onRefreshEnterprise(event: RefreshEnterpriseEvent) {
        Timber.v("onRefreshEnterprise")
        EventBus.getDefault().removeStickyEvent(event)
    }

    @Subscribe
    fun onAvatarChanged(event: AvatarChangedEvent) {
        // Success shows a long snackbar above the bottom bar, and failure shows an error dialog
        // tagged avatarError.
        if (event.isSuccess) {
            val alertText: CharSequence = getText(R.string.AVATAR_UPDATE_SUCCESS)
            val alert = Snackbar.make(findViewById(android.R.id.content), alertText,
                Snackbar.LENGTH_LONG)
            alert.setAnchorView(bottomNavigationView)
            alert.show()
        } else {
            alertDialog(R.string.ALERT_ERROR_HEADING, R.string.avatarError, "avatarError")
        }
    }

    @Subscribe
    fun onContactRequestsUpdated(event: ContactRequestsUpdatedEvent) {
        // Only successful incoming updates rebuild the options menu; outgoing or failed ones are
        // ignored.
        if (event.isSuccess && event.direction == Direction.INCOMING) {
            invalidateOptionsMenu()
        }
    }

    public override fun onUserRefreshed(event: RefreshUserEvent) {
        // The view model receives the event first, and then the activity's own drawer and
        // deep-link state is refreshed.
        viewModel.onUserRefreshed(event)
        Timber.d("andr-1893 onUserRefreshed")
        // refresh user info when enterprise membership and the enterprise list disagree
        val notInEnterprise = !HLClient.currentUser.inEnterprise()
        val enterprises: Map<Int, Enterprise> = HLClient.currentUser.enterprises
        // The check is true when membership and the list disagree. For example, a user not in an
        // enterprise with two entries in enterprises gives true == true, while a member with a
        // non-empty list gives false == true.
        if (notInEnterprise == enterprises.isNotEmpty()) {
            onRefreshUserInfo(RefreshUserInfoEvent())
        }
        setupDrawerHeader()
        updateNavDrawer(viewModel.workspacesWorkboxesInfo.value ?: emptyMap())
        // Retries a deep link that handleOpenIntent kept while the disclaimer was still pending.
        if (isOpenLink(intent)) {
            handleOpenIntent(intent)
        }
    }

    @Subscribe(sticky = true)
    fun onRefreshUserInfo(event: RefreshUserInfoEvent) {
        Timber.d("onRefreshUserInfo")
        setupDrawerHeader()
        // Removing the sticky event stops it from being delivered again on a later registration.
        EventBus.getDefault().removeStickyEvent(event)
    }

    @Subscribe
    fun onMainColorChangedEvent(event: MainColorChangedEvent) {
        Timber.d("onMainColorChangedEvent: $event")
        // Recreating the activity rebuilds all views so the new main color is applied.
        this.recreate()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCallFinished(event: CallFinishedEvent) {
        Timber.d(">>>> onCallFinished: %s", event.getCallEndReason())
        when (event.getCallEndReason()) {
            CallEndReason.NO_EXPERTS_AVAILABLE -> {
                showToast(R.string.NO_EXPERTS_AVAILABLE)
            }

            else -> {

            }
        }
    }

    /**
     * While action mode is active, the drawer is locked closed so neither a swipe nor the home
     * button can open it; unlocking restores normal behavior.
     */
    fun setActionMode(isActive: Boolean) {
        if (isActive) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        }
    }

    /**
     * show workspaces menu only if user belongs to more than one
     */
    private fun updateNavDrawer(workspacesUnreadMap: Map<Int, Int> = emptyMap()) {
        // With more than one workspace, the previous entries are removed from the workspaces
        // submenu and one checkable entry per workspace is added, with its list index as the id.
        // The entry whose id matches the saved workspace_id is checked. For example, three
        // workspaces give ids 0, 1 and 2. The contact items and the logout item are updated in
        // every case.
        val workspaces = HLClient.hlGaldrClient.authenticationManager.workspaces
        val userWorkspaceCount = workspaces.size
        if (userWorkspaceCount > 1) {
            for (menuItem in workspaceItems.keys) {
                val menu = navigationView.menu
                    .findItem(R.id.workspaces_title).subMenu
                // The previous entries are removed by id before workspaceItems is cleared, so
                // repeated calls do not duplicate entries.
                menu?.removeItem(menuItem.itemId)
            }
            workspaceItems.clear()
            // create menu to switch between workspaces
            for (i in workspaces.indices) {
                val workspace = workspaces[i]
                val workspaceNavMenuName =
                    getWorkspaceNavMenuName(workspace, workspacesUnreadMap)
                val menu = navigationView.menu.findItem(R.id.workspaces_title)
                    .subMenu
                if (menu != null) {
                    val item = menu.add(
                        R.id.workspace_toggle_menu, i, Menu.NONE, workspaceNavMenuName
                    )
                    if (item != null) {
                        item.isCheckable = true
                        // The saved id defaults to 0. A workspace with a null id is never checked.
                        val currentWorkspaceId = SharedPrefsUtil.readSharedSetting(
                            this, "workspace_id", 0
                        )
                        //selected item is current workspace
                        item.isChecked =
                            workspaces[i].id != null && currentWorkspaceId == workspaces[i].id
                        workspaceItems[item] = workspace
                    }
                }
            }
            //show switch workspaces menu
            navigationView.menu.findItem(R.id.workspaces_title).setVisible(true)
        } else {
            //hide switch workspaces menu
            navigationView.menu.findItem(R.id.workspaces_title).setVisible(false)
        }
        // contact management items are shown only with the manage_contacts permission
        val contactRequestsItem = navigationView.menu.findItem(R.id.nav_contact_requests)
        contactRequestsItem.setVisible(HLPermissions.check("manage_contacts"))
        val friendsItem = navigationView.menu.findItem(R.id.nav_friends)
        friendsItem.setVisible(HLPermissions.check("manage_contacts"))
        updateLogoutToggle()
    }

    private fun getWorkspaceNavMenuName(
        workspace: Workspace, workspacesUnreadMap: Map<Int, Int>
    ): CharSequence {
        // The unread count appears only for workspaces other than the current one, and only when
        // it is non-zero, capped at "99+". For example, "Sales" with 150 unread becomes "Sales
        // 99+", with a red circle span over "99+". The current workspace gives "Sales " with no
        // span.
        val workspaceId = workspace.id
        var unreadMessagesString = ""
        if (workspaceId != null && workspaceId != HLClient.workspaceId) {
            val unreadWorkboxesCount: Int = workspacesUnreadMap[workspaceId] ?: 0
            if (unreadWorkboxesCount != 0) {
                unreadMessagesString = if (unreadWorkboxesCount > 99) {
                    "99+"
                } else {
                    unreadWorkboxesCount.toString()
                }
            }
        }
        val nameBuilder = StringBuilder().append(workspace.name).append(" ")
        nameBuilder.append(unreadMessagesString)
        val name: CharSequence = nameBuilder
        val spannable = SpannableString(name)
        if (unreadMessagesString.isNotEmpty()) {
            spannable.setSpan(
                CircularBackgroundSpan(
                    Color.RED, Color.WHITE
                ),
                name.lastIndexOf(unreadMessagesString),
                name.lastIndexOf(unreadMessagesString) + unreadMessagesString.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        return spannable
    }

    private fun updateOnCallToggle(isShowingOnCallToggle: Boolean) {
        val onCallToggleMenuItem = navigationView.menu.findItem(R.id.nav_on_call)
        // The action view is an OnCallSwitch, and it is set to the current user's expert-on-call
        // state each time the item is shown.
        if (isShowingOnCallToggle) {
            onCallToggleMenuItem.setVisible(true)
            val view = onCallToggleMenuItem.actionView as OnCallSwitch?
            view!!.setExpertOnCall(HLClient.currentUser.isExpertOnCall)
        } else {
            onCallToggleMenuItem.setVisible(false)
        }
    }

    private fun updateLogoutToggle() {
        // The logout entry follows the logout permission; updateNavDrawer applies it on every
        // call.
        navigationView.menu.findItem(R.id.nav_logout).isVisible =
            HLPermissions.check("logout")
    }

    private fun updateDoNotDisturbMenuItem(doNotDisturbMenuUi: DoNotDisturbMenuUi) {
        val menuItem = navigationView.menu.findItem(R.id.nav_do_not_disturb)
        if (!doNotDisturbMenuUi.isShowing) {
            menuItem.setVisible(false)
        } else {
            menuItem.setVisible(true)
            // The icon reflects the current state: an available user sees ic_do_not_disturb_off,
            // and an unavailable user sees ic_do_not_disturb_on.
            menuItem.setIcon(
                ContextCompat.getDrawable(
                    this,
                    if (doNotDisturbMenuUi.userIsAvailable) R.drawable.ic_do_not_disturb_off else R.drawable.ic_do_not_disturb_on
                )
            )
        }
    }

    /**
     * Used when uiState reports the UI disabled. It dismisses an open do-not-disturb dialog by its
     * tag, shows the connection bar and disables the on-call switch. enableUI reverses the bar and
     * the switch.
     */
    private fun disableUI() {
        val doNotDisturbInstance =
            supportFragmentManager.findFragmentByTag("do_not_disturb")
        if (doNotDisturbInstance != null) {
            (doNotDisturbInstance as DialogFragment).dismiss()
        }
        networkConnectionBar.show()
        navigationView.menu.findItem(R.id.nav_on_call).actionView?.setEnabled(false)
    }

    private fun enableUI() {
        networkConnectionBar.hide()
        navigationView.menu.findItem(R.id.nav_on_call).actionView?.setEnabled(true)
    }

    /**
     * Runs for the activity's own dialogs and is also forwarded from the unreachable-user dialog's
     * listener. That dialog sends a contact invite. Any other tagged dialog is dismissed and logs
     * out, and untagged dialogs get only the superclass handling.
     */
    override fun onDialogPositiveClick(dialogFragment: HLDialogFragment) {
        super.onDialogPositiveClick(dialogFragment)
        if (dialogFragment.tag != null) {
            if (dialogFragment.tag == "user_unreachable") {
                val invitation = HLClient.sendContactInvite(dialogFragment.contactId)
                // On success, a toast confirms the invite and a call is started to join the
                // returned session, unless the activity is finishing. The failure handler chained
                // below shows a generic alert tagged inviteFailed.
                val inviteSuccess = invitation.done { session ->
                    if (!isFinishing) {
                        showToast(R.string.invitation_sent_successfully)
                        //attempt to start the same call now.
                        HLClient.startCall(
                            JoinActiveSessionCall(session!!),
                            HLInCallService::class.java
                        )
                    }
                }
                inviteSuccess.fail { e ->
                    //generic error
                    alertDialog(
                        R.string.ALERT_ERROR_HEADING,
                        R.string.SEND_CONTACT_INVITE_ERROR_MESSAGE,
                        "inviteFailed"
                    )
                }
            } else {
                dialogFragment.dismiss()
                doLogout()
            }
        }
    }

    private fun invalidateMessageCountBadge(messageCount: Int) {
        Timber.d("invalidateMessageCountBadge: %d", messageCount)
        val badge = bottomNavigationView.getOrCreateBadge(R.id.nav_messages)
        // The messages badge also requires the enable_ooc_messaging permission. A count of 0 or
        // less hides it.
        if (HLPermissions.check("enable_ooc_messaging") && messageCount > 0) {
            badge.isVisible = true
            badge.number = messageCount
        } else {
            badge.isVisible = false
        }
    }

    private fun invalidateWorkboxesMessagesCount(count: Int) {
        Timber.d("invalidateWorkboxesMessagesCount: %d", count)
        // Unlike the messages badge, the workboxes badge depends on the count alone, with no
        // permission check.
        val badge = bottomNavigationView.getOrCreateBadge(R.id.nav_workboxes)
        if (count > 0) {
            badge.isVisible = true
            badge.number = count
        } else {
            badge.isVisible = false
        }
    }

    /**
     * Entry point for DrawerHolder callers and for the toolbar's home button.
     */
    override fun openDrawer() {
        drawerLayout.openDrawer(GravityCompat.START)
    }

    override fun onUpdateDownloaded() {
        // The indefinite snackbar stays until the user acts. Its action, colored with the accent
        // color, asks appUpdateManager to install the downloaded update.
        val snackbar =
            Snackbar.make(findViewById(R.id.drawer_layout), R.string.app_update_downloaded,
                Snackbar.LENGTH_INDEFINITE)
        snackbar.setActionTextColor(ColorStateList.valueOf(com.renvevex.lime.hlsdk.misc.Util.getAccentColor(this)))
        snackbar.setAction(R.string.restart_app) { appUpdateManager.installUpdate() }
        snackbar.show()
    }

    override fun onNonGooglePlayUpdateDetected() {
        // Posted to the main looper so that these update callbacks can touch views whichever
        // thread they arrive on. This variant shows the banner without its button.
        Handler(Looper.getMainLooper()).post {
            findViewById<View>(R.id.update_banner).show()
            findViewById<TextView>(R.id.update_banner_message)
                .setText(R.string.update_banner_message_no_button)
            findViewById<View>(R.id.update_banner_button).hide()
        }
    }

    override fun onGooglePlayStoreUpdateCanceled() {
        // Shows the same banner with its message and button, after a store update was cancelled.
        Handler(Looper.getMainLooper()).post {
            findViewById<View>(R.id.update_banner).show()
            findViewById<TextView>(R.id.update_banner_message)
                .setText(R.string.update_banner_message)
            findViewById<View>(R.id.update_banner_button).show()
        }
    }

    /**
     * Switches to the workboxes tab first, then posts the forwarding so the page's fragment is
     * looked up after the pager has moved. The call action goes on only when that fragment
     * implements OptionListener.
     */
    override fun onCallSelected() {
        navigateToWorkboxes()
        viewPager2.post {
            val fragment = getFragmentInPosition(contactsAdapter.getWorkboxesPosition())
            if (fragment is WorkboxInviteTilesView.OptionListener) {
                (fragment as WorkboxInviteTilesView.OptionListener).onCallSelected()
            }
        }
    }

    /**
     * Same flow as onCallSelected, forwarding the chat option instead.
     */
    override fun onChatSelected() {
        navigateToWorkboxes()
        viewPager2.post {
            val fragment = getFragmentInPosition(contactsAdapter.getWorkboxesPosition())
            if (fragment is WorkboxInviteTilesView.OptionListener) {
                (fragment as WorkboxInviteTilesView.OptionListener).onChatSelected()
            }
        }
    }

    private fun getFragmentInPosition(position: Int): Fragment? {
        // Relies on FragmentStateAdapter's fragment tag, "f" followed by the adapter's item id,
        // which is the same convention onBackPressed uses.
        return supportFragmentManager.findFragmentByTag("f" + contactsAdapter.getItemId(position))
    }

    private fun navigateToWorkboxes() {
        // Does nothing when the workboxes page is not in the adapter.
        if (contactsAdapter.hasPage(Page.WORK_BOXES)) {
            transitionToTab(contactsAdapter.getPositionByPage(Page.WORK_BOXES))
        }
    }

    /**
     * This view field and those below are bound in onCreate, so code that runs after an early
     * return for instant user login must not touch them.
     */
    private lateinit var bottomNavigationView: BottomNavigationView

    private lateinit var contactsAdapter: ContactCollectionPagerAdapter

    private lateinit var networkConnectionBar: NetworkStatusBar

    private lateinit var drawerLayout: DrawerLayout

    private lateinit var navigationView: NavigationView

    private lateinit var viewPager2: ViewPager2

    private lateinit var activeSessionBanner: ActiveSessionBanner

    private lateinit var minimizedCallView: OngoingCallMiniView

    private lateinit var activeCallsContainer: View

    /**
     * Holds the last availability snackbar so that the next prompt, or a switch back to available,
     * can dismiss it.
     */
    private var unavailableSnackbar: Snackbar? = null
    private lateinit var headerView: View
    /**
     * Mirrors the saved navigation_drawer_learned setting once onCreate reads it; the drawer
     * listener sets it to true and saves it.
     */
    private var userLearnedDrawer = false
    /**
     * Holds the pager position last chosen by the bottom bar or a deep link, starting at 0. An
     * unmatched bottom-bar id reuses this value.
     */
    private var returnToTabPosition = 0
    /**
     * Links bottom bar item ids to pager pages. updateTabs reads it in both directions, from the
     * selected id to a page and from the current page back to an id.
     */
    private val pagerToNavigationViewMap: Map<Int, Page> =
        mapOf(
            R.id.nav_contacts to Page.CONTACTS,
            R.id.nav_calls to Page.CALLS,
            R.id.nav_messages to Page.MESSAGES,
            R.id.nav_workboxes to Page.WORK_BOXES,
            R.id.nav_knowledges to Page.KNOWLEDGE
        )
}
