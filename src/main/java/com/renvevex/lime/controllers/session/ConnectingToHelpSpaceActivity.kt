/*
 * Drives the screen for joining a help space call from an incoming link. Once the user is
 * authenticated, or the help space URL is refreshed, shouldConnectToHelpSpace gates
 * connectToHelpSpace. That path strips the scheme and authority from the view model's link,
 * fetches the room's disclaimer, and then either starts the call at once or first waits for
 * DisclaimerActivity to return an OK result. View model events switch the labels between owner and
 * caller views. The label texts and the connecting and link-handled flags are written to saved
 * state so a recreated activity keeps them.
 */
package com.renvevex.lime.controllers.session

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import com.talsatra.baseclient.utils.extension.setVisible
import com.renvevex.libballyhooj.client.models.Disclaimer
import com.renvevex.lime.Constants
import com.renvevex.lime.R
import com.renvevex.lime.annotation.CallHandling
import com.renvevex.lime.controllers.DisclaimerActivity
import com.renvevex.lime.controllers.contracts.AnonymousNameProvider
import com.renvevex.lime.controllers.contracts.DeepLinkActivity
import com.renvevex.lime.events.VideoRequestCanceledEvent
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.events.RefreshUserHelpSpaceUrlEvent
import com.renvevex.lime.hlsdk.client.model.HLAuthenticatedUser
import com.renvevex.lime.hlsdk.client.model.HLHelpSpaceCall
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil
import com.renvevex.lime.hlsdk.models.galdr.state.HLVideoEntryInfo
import com.renvevex.lime.misc.Util
import com.renvevex.lime.services.CallHandlingServiceType
import com.renvevex.lime.services.HLInCallService
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber

@CallHandling(service = CallHandlingServiceType.NOOP)
open class ConnectingToHelpSpaceActivity() : OutgoingCallBase(), AnonymousNameProvider, DeepLinkActivity {
    private lateinit var anonymousTimeoutView: TextView

    /**
     * Set to true just before startCall; while true, shouldConnectToHelpSpace returns false, so a
     * new intent, a repeat authentication or a URL refresh cannot start a second call.
     */
    protected var isConnectingToHelpSpace = false

    override val viewModel: ConnectingToHelpSpaceViewModel by viewModels()

    /**
     * These texts, not the views, are the source that setupUI copies into the labels, so they must
     * be updated before setupUI runs and are saved and restored across recreation.
     */
    private var mHelpSpaceOwnerDisplayNameText = ""
    private var mHelpSpaceText = ""
    private lateinit var mHelpSpaceView: TextView

    /**
     * Cleared by onLinkHandled and carried through the saved bundle, so a recreated activity keeps
     * the handled state.
     */
    override var isLinkNeedsToBeHandled: Boolean = true

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.d("andr-1893 onCreate")

        setContentView(R.layout.activity_connecting_to_help_space)

        anonymousTimeoutView = findViewById(R.id.help_space_anonymous_user_timeout)

        mTextView = findViewById(R.id.contact_display_name)
        // On a fresh create these are empty; setupOwnerView or setupCallerView fills them later.
        mTextView.text = mHelpSpaceOwnerDisplayNameText
        mHelpSpaceView = findViewById(R.id.help_space_text)
        mHelpSpaceView.text = mHelpSpaceText

        mLabel = findViewById(R.id.call_label)
        mProgressContainer = findViewById(R.id.join_call_progress)
        mEndCallButtonContainer = findViewById(R.id.hangup_button)

        // Restoring the flags here keeps a recreated activity from connecting again while a call
        // start is already under way.
        savedInstanceState?.let {
            isConnectingToHelpSpace = it.getBoolean(IS_CONNECTING_KEY)
            isLinkNeedsToBeHandled = it.getBoolean(IS_LINK_NEEDS_TO_BE_HANDLED_KEY)
        }

        // Each one-shot event is consumed right after it is handled, so the same value is not
        // acted on a second time.
        viewModel.setupOwnerViewEvent.observe(this) {
            if (it) {
                setupOwnerView()
                viewModel.onSetupOwnerViewEventConsumed()
            }
        }

        viewModel.setupCallerViewEvent.observe(this) {
            it?.run {
                setupCallerView(entry)
                viewModel.onSetupCallerViewConsumed()
            }
        }

        // Visibility only ever changes through this observer.
        viewModel.isAnonymousTimeoutVisible.observe(this) {
            anonymousTimeoutView.setVisible(it)
        }

        viewModel.failedToDecodeFirebaseLinkEvent.observe(this) {
            // The comparison with true also skips a null value.
            if (it == true) {
                showToast(R.string.outgoingCallError)
                viewModel.onFailedToDecodeFirebaseLinkEventConsumed()
                goToProperMainScreen(null)
            }
        }
    }

    protected open fun connectToHelpSpace() {
        Timber.d("getting to connectToHelpSpace")

        // Joining is refused while any call is active: the user is told to leave first and the
        // screen closes.
        if (HLClient.isInCall()) {
            Toast.makeText(this, R.string.leave_current_session_before_call, Toast.LENGTH_LONG).show()
            finish()
            return
        }

        // With no link yet, nothing happens.
        viewModel.linkUri?.let { executeConnectToHelpSpace(it) }
    }

    /**
     * Callers must only ask for a name once the view model holds a link, otherwise this throws.
     */
    override fun requestAnonymousDisplayName(callback: (String) -> Unit) {
        val linkUri = viewModel.linkUri
        if (linkUri == null) {
            throw IllegalStateException("linkUri is null")
        }

        getAnonymousDisplayName(linkUri, callback)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        // A missing state counts as STARTING_CALL, which leaves the label unchanged.
        val outgoingCallState = viewModel.mOutgoingCallState ?: OutgoingCallState.STARTING_CALL

        when (outgoingCallState) {
            OutgoingCallState.CALL_INITIATED,
            OutgoingCallState.CALL_STARTED -> mLabel.text = resources.getString(R.string.joining_call)
            else -> {
            }
        }

        mHelpSpaceOwnerDisplayNameText = savedInstanceState.getString(DISPLAY_NAME_KEY, "")
        mHelpSpaceText = savedInstanceState.getString(HELP_SPACE_KEY, "")

        // Reapplies the restored texts to the labels.
        setupUI()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Timber.d("andr-2090 onNewIntent")

        // A new intent connects only if the gate passes; otherwise the screen closes.
        if (shouldConnectToHelpSpace()) {
            connectToHelpSpace()
        } else {
            finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString(DISPLAY_NAME_KEY, mHelpSpaceOwnerDisplayNameText)
        outState.putString(HELP_SPACE_KEY, mHelpSpaceText)
        outState.putBoolean(IS_CONNECTING_KEY, isConnectingToHelpSpace)
        outState.putBoolean(IS_LINK_NEEDS_TO_BE_HANDLED_KEY, isLinkNeedsToBeHandled)
    }

    private fun executeConnectToHelpSpace(appLinkData: Uri) {
        Timber.d("getting to executeConnectToHelpSpace")

        val scheme = appLinkData.scheme
        val authority = appLinkData.authority
        val signature = appLinkData.getQueryParameter("sig")
        // A link with no scheme or authority is ignored without feedback.
        if (scheme != null && authority != null) {
            val full = appLinkData.toString()
            // strip "scheme://authority" from the link
            val urlWithoutSchemeAndAuthority = full.substring(scheme.length + 3 + authority.length)

            joinHelpSpaceCall(urlWithoutSchemeAndAuthority, signature)
        }
    }

    private fun joinHelpSpaceCall(meetUrlPath: String, signature: String?) {
        // Going to one's own help space only changes the labels; the join continues below.
        if (meetUrlPath == HLClient.currentUser.helpSpaceUrlForGaldr) {
            // the user is going to their own help space
            setupOwnerView()
        }

        // The disclaimer request keeps the path without its query and re-adds only an encoded sig;
        // a path "/m/a?sig=x&y=1" with signature "x" becomes "/m/a?sig=x".
        var disclaimerUrl = meetUrlPath.split("?")[0]
        if (signature != null && signature.isNotEmpty()) {
            disclaimerUrl = "$disclaimerUrl?sig=${Uri.encode(signature)}"
        }
        HLClient.meetingRoomDisclaimerGet(disclaimerUrl).then({ disclaimer: Disclaimer ->
            if (disclaimer.NEEDS_ACCEPTANCE) {
                // disclaimer acceptance is needed
                val intent = Intent(this, DisclaimerActivity::class.java)
                intent.putExtra("disclaimer_bundle", Util.getBundleFromDisclaimer(disclaimer))
                // The full path, query included, is passed so onActivityResult can start the call
                // with it.
                intent.putExtra("meet_url", meetUrlPath)
                startActivityForResult(intent, Constants.REQUEST_CODE_DISCLAIMER)
            } else {
                // no disclaimer acceptance needed
                isConnectingToHelpSpace = true
                hlClient.startCall(HLHelpSpaceCall(meetUrlPath), HLInCallService::class.java)
            }
        }) { error ->
            Timber.e(error as Throwable, "error getting disclaimer")
            // A failed disclaimer lookup ends the attempt and closes the screen.
            showToast(R.string.outgoingCallError)
            finish()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // An OK result with no data starts nothing, and result codes other than OK and CANCELED
        // leave the screen open.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                isConnectingToHelpSpace = true
                hlClient.startCall(HLHelpSpaceCall(data.getStringExtra("meet_url")), HLInCallService::class.java)
            }
            // Disclaimer Denied
        } else if (resultCode == Activity.RESULT_CANCELED) {
            finish()
        }
    }

    override fun onAuthenticationSuccess(info: HLAuthenticatedUser) {
        super.onAuthenticationSuccess(info)

        if (shouldConnectToHelpSpace()) {
            // Only anonymous sessions connect from here; for other users, a successful help space
            // URL refresh is the trigger in this class.
            if (info.isAnonymous) {
                connectToHelpSpace()
            }
        }
    }

    @Subscribe
    fun onUserHelpSpaceUrlRefreshed(event: RefreshUserHelpSpaceUrlEvent) {
        // A failed refresh leaves the screen waiting.
        if (event.isSuccess && shouldConnectToHelpSpace()) {
            connectToHelpSpace()
        }
    }

    private fun setupCallerView(galdrVideoEntryInfo: HLVideoEntryInfo) {
        // The caller view shows no owner name and puts the contact's name into the help space
        // text.
        mHelpSpaceOwnerDisplayNameText = ""
        mHelpSpaceText = getString(R.string.user_help_space, galdrVideoEntryInfo.contactDisplayName)

        viewModel.mContactAvatarUrl = galdrVideoEntryInfo.contactAvatarUrl

        setupUI()
    }

    private fun setupOwnerView() {
        mHelpSpaceOwnerDisplayNameText = getString(R.string.title_activity_invite_to_my_help_space)
        mHelpSpaceText = resources.getString(R.string.anonymous_user)

        // The owner view shows no contact avatar.
        viewModel.mContactAvatarUrl = ""

        setupUI()
    }

    override fun setupUI() {
        // The base setup runs first, then the stored texts overwrite the two labels.
        super.setupUI()

        mTextView.text = mHelpSpaceOwnerDisplayNameText
        mHelpSpaceView.text = mHelpSpaceText
    }

    @Subscribe
    fun onVideoRequestCanceled(event: VideoRequestCanceledEvent) {
        Timber.d("onSessionVideoRequestCanceled")

        // Missing settings read as an empty string and are passed on unchanged for the view model
        // to handle.
        val myDebugServer = SharedPrefsUtil.readSharedSetting(this, "hl_switch_datacenter", "")

        viewModel.handleVideoRequestCanceled(myDebugServer, event)
    }

    protected open fun shouldConnectToHelpSpace(): Boolean {
        Timber.d("shouldConnectToHelpSpace")
        // All must hold: the intent carries data, the activity is not finishing, no connection is
        // under way, and the client is authenticated.
        return (intent != null
                && intent.getData() != null
                && !isFinishing
                && !isConnectingToHelpSpace
                && hlClient.authenticated())
    }

    override suspend fun getDeepLink(): String? {
        // The view model derives the link from the current intent; this may suspend.
        return viewModel.obtainMeetLink(intent)
    }

    override fun supportsAnonymousLogin(): Boolean = true

    override fun onLinkHandled() {
        isLinkNeedsToBeHandled = false
    }

    /**
     * Bundle keys used by onSaveInstanceState and the two restore paths; renaming one breaks
     * restoring of values saved under the old key.
     */
    companion object {
        private const val DISPLAY_NAME_KEY = "display_name"
        private const val HELP_SPACE_KEY = "help_space"
        private const val IS_CONNECTING_KEY = "is_connecting_to_help_space"
        private const val IS_LINK_NEEDS_TO_BE_HANDLED_KEY = "is_link_needs_to_be_handled_key"
    }
}
