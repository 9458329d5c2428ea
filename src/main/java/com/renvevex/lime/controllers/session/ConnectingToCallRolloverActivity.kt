package com.renvevex.lime.controllers.session

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.TextView

import androidx.activity.viewModels

import com.renvevex.libballyhooj.client.models.Disclaimer
import com.renvevex.lime.R
import com.renvevex.lime.annotation.CallHandling
import com.renvevex.lime.controllers.DisclaimerActivity
import com.renvevex.lime.controllers.contracts.AnonymousNameProvider
import com.renvevex.lime.controllers.contracts.DeepLinkActivity
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.events.RefreshUserEvent
import com.renvevex.lime.hlsdk.client.model.HLAuthenticatedUser
import com.renvevex.lime.hlsdk.client.model.HLRollOverCall
import com.renvevex.lime.misc.Util
import com.renvevex.lime.models.analytics.VIPAnalytics
import com.renvevex.lime.services.CallHandlingServiceType
import com.renvevex.lime.services.HLInCallService

import timber.log.Timber

/**
 * Connecting screen for a call rollover opened from a link. The URI in intent.data supplies the
 * enterprise and group IDs and the header text, and three balls loop an animation while the
 * disclaimer check and call start run.
 */
@CallHandling(service = CallHandlingServiceType.NOOP)
class ConnectingToCallRolloverActivity : OutgoingCallBase(), Animator.AnimatorListener,
    AnonymousNameProvider, DeepLinkActivity {

    /**
     * Starts true and is cleared when the activity is opened from the contact list or when
     * onLinkHandled runs. It is saved and restored across recreation.
     */
    override var isLinkNeedsToBeHandled = true

    private val viewModelDelegate =
        viewModels<ConnectingToCallRolloverViewModel>()

    private lateinit var mRolloverBall1: View
    private lateinit var mRolloverBall2: View
    private lateinit var mRolloverBall3: View
    private lateinit var mRightIcon: View
    private lateinit var mLeftIcon: View

    private var mAnimation: Animator? = null
    /**
     * Set just before a call is started. shouldConnectToCallRollover reads it, so later refresh or
     * authentication callbacks do not start a second call. It is kept in the saved state.
     */
    private var isConnectingToHelpSpace = false

    private var enterpriseId = 0
    private var expertQueueId = 0
    private var enterpriseName: String? = null
    private var expertQueueName: String? = null

    private var url: String? = null
    /**
     * The distance the running animation was built with. onAnimationEnd compares it with the
     * current layout to decide whether to rebuild the animation.
     */
    private var ballTravelDistance = 0

    override val viewModel: OutgoingCallBaseViewModel
        get() = viewModelDelegate.value

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connecting_to_call_rollover)
        mRolloverBall1 = findViewById(R.id.rollover_ball1)
        mRolloverBall2 = findViewById(R.id.rollover_ball2)
        mRolloverBall3 = findViewById(R.id.rollover_ball3)
        mLeftIcon = findViewById(R.id.left_image)
        mRightIcon = findViewById(R.id.right_image)
        mEndCallButtonContainer = findViewById(R.id.hangup_button)
        mProgressContainer = findViewById(R.id.join_call_progress)

        // The link is parsed on every create. It connects right away only when launched from the
        // contact list, on a first creation, and only if parsing did not already finish the
        // activity. In other cases the connection waits for onUserRefreshed or
        // onAuthenticationSuccess.
        intent.data?.let { appLinkData ->
            processIntentData(appLinkData)
            if (intent.extras?.getBoolean(FROM_CONTACT_LIST, false) == true) {
                isLinkNeedsToBeHandled = false
                if (savedInstanceState == null && !isFinishing) {
                    connectToCallRollover(intent)
                }
            }
        }

        // This runs after the link block, so restored values replace the false set above when the
        // activity is recreated.
        if (savedInstanceState != null) {
            isConnectingToHelpSpace =
                savedInstanceState.getBoolean(IS_CONNECTING_KEY)
            isLinkNeedsToBeHandled =
                savedInstanceState.getBoolean(IS_LINK_NEEDS_TO_BE_HANDLED_KEY)
        }
    }

    private fun processIntentData(appLinkData: Uri) {
        try {
            // A missing parameter gives 0. A non-numeric one makes toInt throw, and the catch
            // below shows a toast and finishes.
            enterpriseId = appLinkData.getQueryParameter("enterprise_id")?.toInt() ?: 0
            expertQueueId = appLinkData.getQueryParameter("group_id")?.toInt() ?: 0
            enterpriseName = appLinkData.getQueryParameter("enterprise_name")
            expertQueueName = appLinkData.getQueryParameter("group_name")

            val baseUrl = appLinkData.scheme
            val host = appLinkData.authority
            url = if (baseUrl != null && host != null) {
                appLinkData.toString().substring(baseUrl.length + 3 + host.length)
            } else {
                appLinkData.toString()
            }

            val header = findViewById<TextView>(R.id.call_rollover_enterprise_text)
            // Priority: the group name, then the enterprise name, then the generic text when both
            // are null or empty.
            header.text = when {
                expertQueueName.isNullOrEmpty() -> {
                    when {
                        enterpriseName.isNullOrEmpty() -> getString(R.string.contacting_expert)
                        else -> getString(R.string.contacting_expert_from, enterpriseName ?: "")
                    }
                }
                else -> {
                    getString(R.string.contacting_expert_from, expertQueueName)
                }
            }
        } catch (e: Exception) {
            Timber.e(e, "Invalid link")
            showToast(R.string.invalid_link)
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // The old animation is cancelled first. onAnimationCancel then drops its listeners, so it
        // cannot restart itself alongside the new one.
        mAnimation?.cancel()
        // The gap between the left icon's right edge and the right icon's left edge, plus one ball
        // width. For example, 400 - 100 + 20 = 320.
        ballTravelDistance = (mRightIcon.left - mLeftIcon.right) + mRolloverBall1.width
        val animation = getAnimation(ballTravelDistance)
        animation.addListener(this)
        animation.start()
        mAnimation = animation
    }

    override fun onPause() {
        super.onPause()
        mAnimation?.cancel()
        // With no listeners left, onAnimationEnd cannot start the loop again while the activity is
        // paused.
        mAnimation?.removeAllListeners()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(IS_CONNECTING_KEY, isConnectingToHelpSpace)
        outState.putBoolean(IS_LINK_NEEDS_TO_BE_HANDLED_KEY, isLinkNeedsToBeHandled)
    }

    private fun connectToCallRollover(intent: Intent) {
        intent.data?.let {
            VIPAnalytics.getInstance().sendGAEvent(this, "ExpertPresenceCallRollover", "requested")
            HLClient.meetingRoomDisclaimerGet(url)
                .done { disclaimer: Disclaimer ->
                    if (disclaimer.NEEDS_ACCEPTANCE) {
                        val acceptIntent = Intent(this, DisclaimerActivity::class.java).apply {
                            putExtra("disclaimer_bundle", Util.getBundleFromDisclaimer(disclaimer))
                            putExtra("meet_url", url)
                        }
                        startActivityForResult(acceptIntent, DISCLAIMER_REQUEST_CODE)
                        return@done
                    }
                    isConnectingToHelpSpace = true
                    // The third argument is true only for a non-anonymous current user.
                    hlClient.startCall(HLRollOverCall(enterpriseId, expertQueueId, !hlClient.currentUser.isAnonymous), HLInCallService::class.java)
                }.fail { exception ->
                    Timber.e(exception, "error getting disclaimer")
                    showToast(R.string.outgoingCallError)
                    // A failed disclaimer fetch ends the screen.
                    finish()
                }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            isConnectingToHelpSpace = true
            intent.data?.let {
                try {
                    // The IDs are parsed again from the link. A parse error is swallowed, which
                    // leaves the values from processIntentData in place.
                    enterpriseId = it.getQueryParameter("enterprise_id")?.toInt() ?: 0
                    expertQueueId = it.getQueryParameter("group_id")?.toInt() ?: 0
                } catch (e: Exception) {
                }
            }
            hlClient.startCall(HLRollOverCall(enterpriseId, expertQueueId, !hlClient.currentUser.isAnonymous), HLInCallService::class.java)

        } else if (resultCode == RESULT_CANCELED) {
            finish()
        }
    }

    /**
     * All three balls move the same distance in 800 ms. They start at 0, 200 and 400 ms, so the
     * set ends at 1200 ms. The returned set has no listener yet.
     */
    private fun getAnimation(ballTravelDistance: Int): Animator {
        val travel = ballTravelDistance.toFloat()
        val rolloverBall1Anim = ObjectAnimator.ofFloat(mRolloverBall1, "translationX", 0.0f, travel).apply {
            interpolator = DecelerateInterpolator()
            duration = ANIMATION_DURATION
        }
        val rolloverBall2Anim = ObjectAnimator.ofFloat(mRolloverBall2, "translationX", 0.0f, travel).apply {
            interpolator = DecelerateInterpolator()
            duration = ANIMATION_DURATION
            startDelay = ANIMATION_FIRST_DELAY
        }
        val rolloverBall3Anim = ObjectAnimator.ofFloat(mRolloverBall3, "translationX", 0.0f, travel).apply {
            interpolator = DecelerateInterpolator()
            duration = ANIMATION_DURATION
            startDelay = ANIMATION_SECOND_DELAY
        }

        val set = AnimatorSet()
        set.playTogether(rolloverBall1Anim, rolloverBall2Anim, rolloverBall3Anim)
        return set
    }

    override fun onUserRefreshed(event: RefreshUserEvent) {
        // Only a successful refresh can connect, and only when shouldConnectToCallRollover allows
        // it.
        if (event.isSuccess && shouldConnectToCallRollover()) {
            connectToCallRollover(intent)
        }
    }

    override fun onAuthenticationSuccess(info: HLAuthenticatedUser) {
        super.onAuthenticationSuccess(info)
        // Every other case finishes the activity, including when a call is already being started.
        if (hlClient.isDisclaimerAccepted() && shouldConnectToCallRollover()) {
            connectToCallRollover(intent)
        } else {
            finish()
        }
    }

    override fun onAnimationEnd(animation: Animator) {
        // The animation loops by restarting itself after a 2000 ms delay. If the layout distance
        // changed, for example because views had no size yet at resume, a new set is built with
        // the new distance.
        if (ballTravelDistance != (mRightIcon.left - mLeftIcon.right) + mRolloverBall1.width) {
            animation.cancel()
            ballTravelDistance = (mRightIcon.left - mLeftIcon.right) + mRolloverBall1.width
            val newAnimation = getAnimation(ballTravelDistance)
            newAnimation.addListener(this)
            newAnimation.startDelay = ANIMATION_THIRD_DELAY
            newAnimation.start()
            mAnimation = newAnimation
        } else {
            animation.startDelay = ANIMATION_THIRD_DELAY
            animation.start()
        }
    }

    override fun onAnimationCancel(animation: Animator) {
        // This stops a cancelled set from reaching the restart logic in onAnimationEnd.
        animation.removeAllListeners()
    }

    override fun onAnimationStart(animation: Animator) {}

    override fun onAnimationRepeat(animation: Animator) {}


    /**
     * True only while there is link data, the activity is not finishing, and no call has been
     * started yet.
     */
    private fun shouldConnectToCallRollover() =
        intent != null && intent.data != null && !isFinishing && !isConnectingToHelpSpace

    companion object {
        private const val ANIMATION_DURATION = 800L
        /**
         * The pause between loop iterations.
         */
        private const val ANIMATION_THIRD_DELAY = 2000L
        private const val ANIMATION_SECOND_DELAY = 400L
        private const val ANIMATION_FIRST_DELAY = 200L

        /**
         * Passed to startActivityForResult, although onActivityResult does not compare against it.
         */
        private const val DISCLAIMER_REQUEST_CODE = 8

        private const val IS_CONNECTING_KEY = "is_connecting_to_help_space"
        private const val IS_LINK_NEEDS_TO_BE_HANDLED_KEY = "is_link_needs_to_be_handled_key"

        /**
         * Public intent extra. When true together with a link, the call starts straight from
         * onCreate.
         */
        const val FROM_CONTACT_LIST = "from_contact_list"
    }

    override fun supportsAnonymousLogin(): Boolean {
        return true
    }

    override fun requestAnonymousDisplayName(callback: (String) -> Unit) {
        // Throws when the intent has no data URI.
        getAnonymousDisplayName(
            intent.data ?: throw IllegalArgumentException("Required value was null."), callback
        )
    }

    /**
     * An empty string stands for no link.
     */
    override suspend fun getDeepLink(): String =
        intent.data?.toString() ?: ""


    override fun onLinkHandled() {
        isLinkNeedsToBeHandled = false
    }
}
