/*
 * Shows the screen for an incoming call with answer and decline controls, or re-joins a missed
 * call whose session was stored earlier. onCreate takes one of three paths: a missed-call intent
 * decodes stored session JSON and hands it to the view model; a missing active entry in HLClient
 * closes the screen; otherwise the caller details are filled in and the call is either accepted at
 * once (notification flag) or offered with buttons. The view model's mJoiningCall flag decides
 * whether configureUI shows a progress view or the buttons. The setup methods stage text and
 * avatar fields that setupUI then copies into the views. The incoming-call notification is
 * cancelled on accept, on decline and in onDestroy.
 */
package com.renvevex.lime.controllers.session

import android.app.KeyguardManager
import android.app.NotificationManager
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.widget.AppCompatImageView
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.renvevex.lime.R
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.model.HLAuthenticatedUser
import com.renvevex.lime.hlsdk.client.model.LogLevel
import com.renvevex.lime.hlsdk.client.model.NoAnswerReason
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil
import com.renvevex.lime.hlsdk.models.galdr.state.HLVideoEntryInfo
import com.renvevex.lime.misc.NotificationUtil
import com.renvevex.lime.misc.PictureManager
import com.renvevex.lime.services.HLInCallService
import timber.log.Timber

/**
 * Intent extra keys read in onCreate. The session id extra is also the shared-prefs key under
 * which the missed session's JSON is looked up.
 */
const val ACCEPTED_CALL_FROM_NOTIFICATION = "acceptedCallFromNotification"
const val EXTRA_MISSED_CALL_NOTIFICATION_ID_LABEL = "hl_missed_call_notification_id_label"
const val EXTRA_MISSED_CALL_LABEL= "EXTRA_MISSED_CALL_LABEL"
const val EXTRA_SESSION_ID_LABEL= "EXTRA_SESSION_ID_LABEL"
class IncomingCallActivity: ConnectingToSessionActivity<IncomingCallViewModel>() {

    /**
     * Obtained through viewModels(), so mJoiningCall lives in the view model rather than in this
     * activity instance.
     */
    override val viewModel: IncomingCallViewModel by viewModels()

    private lateinit var mContactDisplayNameView: TextView
    private lateinit var mCallLabel: TextView
    private lateinit var mHelpSpaceView: TextView

    private lateinit var answerButton: View
    private lateinit var declineButton: View
    private lateinit var answerButtonLayout: View
    private lateinit var declineButtonLayout: View
    /**
     * Staged values that setupUI copies into the views. mHelpSpaceText stays empty unless
     * setupOwnerView runs.
     */
    private var mDisplayNameText  = ""
    private var mHelpSpaceText = ""
    private var mAvatarUrl: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_incoming_call)
        mContactDisplayNameView = findViewById(R.id.contact_display_name)
        mCallLabel = findViewById(R.id.call_label)
        mHelpSpaceView = findViewById(R.id.help_space_text)
        // Hidden by default. Only setupOwnerView makes it visible.
        mHelpSpaceView.visibility = View.GONE
        mJoinProgressView = findViewById(R.id.join_call_progress)
        answerButton = findViewById(R.id.button_accept)
        declineButton = findViewById(R.id.button_decline)
        answerButtonLayout = findViewById(R.id.button_accept_layout)
        declineButtonLayout = findViewById(R.id.button_decline_layout)

        // A non-secure keyguard is just dismissed. A secure one also gets FLAG_SHOW_WHEN_LOCKED so
        // the call screen can appear above the lock screen.
        val keyguardManager = getSystemService(KEYGUARD_SERVICE) as? KeyguardManager
        if (keyguardManager != null) {
            if (!keyguardManager.isKeyguardSecure) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
            } else {
                window.addFlags(
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                            or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                )
            }
        }

        // The missed-call path needs the flag set to true and a non-empty session id. It returns
        // early and skips the active-entry check below. A missing or empty id falls through to the
        // normal incoming-call path.
        if (intent != null && intent.getBooleanExtra(EXTRA_MISSED_CALL_LABEL, false)) {
            val sessionId = intent?.getStringExtra(EXTRA_SESSION_ID_LABEL)
            if (sessionId?.isNotEmpty() == true) {
                val callSession = intent.getStringExtra(EXTRA_SESSION_ID_LABEL)
                if (callSession != null) {
                    joinMissedCall(callSession)
                    // A value of -1 means no notification id was passed. Any other id cancels that
                    // missed-call notification.
                    val notificationId = intent.getIntExtra(EXTRA_MISSED_CALL_NOTIFICATION_ID_LABEL, -1)
                    if (notificationId != -1) {
                        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                        notificationManager.cancel(notificationId)
                    }
                }
                return
            }
        }

        // With no active entry there is no caller to show, so the screen closes.
        if (HLClient.activeHLVideoEntryInfo == null){
            finish()
            return
        }
        if (viewModel.isActiveSessionMyHelpSpace()) {
            setupOwnerView()
        }else {
            setupIncomingCallView(HLClient.activeHLVideoEntryInfo)
        }
        // The flag is cleared on the intent before accepting, so a later read of this intent does
        // not auto-accept again. acceptCall runs configureUI itself, which is why configureUI is
        // only called in the else branch.
        val hlAcceptedCallFromNotification = intent?.getBooleanExtra(ACCEPTED_CALL_FROM_NOTIFICATION, false)
        if (hlAcceptedCallFromNotification == true) {
            HLClient.sendUserLogEvent(LogLevel.INFO, "user accepted incoming call from notification.")
            intent?.putExtra(ACCEPTED_CALL_FROM_NOTIFICATION, false)
            acceptCall(null)
        } else {
            configureUI()
        }
    }

    /**
     * For the user's own help space, the name line shows a fixed title and the contact's name
     * moves to the help-space line.
     */
    private fun setupOwnerView() {
        mCallLabel.setText(R.string.incoming_call)
        mDisplayNameText = getString(R.string.title_activity_invite_to_my_help_space)
        mHelpSpaceText = HLClient.activeHLVideoEntryInfo?.contactDisplayName ?: ""
        mHelpSpaceView.visibility = View.VISIBLE
        mAvatarUrl = HLClient.activeHLVideoEntryInfo?.contactAvatarUrl ?: ""
        setupUI()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs however the screen closed, so no incoming-call notification outlives it.
        NotificationUtil.cancelIncomingCallNotification(this)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        super.onBackPressed()
        // Checked after super. Back closing the screen counts as declining the call.
        if (isFinishing) {
            declineCall(null)
        }
    }

    /**
     * If nothing is stored under the id, nothing happens and the layout keeps its defaults.
     * Malformed JSON is logged and the screen closes. Only JsonSyntaxException is caught here.
     */
    private fun joinMissedCall(sessionId: String) {
        HLClient.sendUserLogEvent(LogLevel.INFO, "user joined missed call.")
        val session = SharedPrefsUtil.readSharedSetting(this, sessionId, null)
        if (session != null) {
            val gson = Gson()
            try {
                val missedSession = gson.fromJson(session, HLVideoEntryInfo::class.java)
                viewModel.onUserTryingToJoinMissedCallSession(missedSession, this)
                setupIncomingCallView(missedSession)
                configureUI()
            } catch (e: JsonSyntaxException) {
                Timber.e(e)
                failedToJoinMissedSessionCall()
            }
        }
    }

    override fun onAuthenticationSuccess(info: HLAuthenticatedUser) {
        super.onAuthenticationSuccess(info)
        // Authentication success is passed on to the view model. Authentication failure closes the
        // screen, the same as a failed missed-call join.
        viewModel.onAuthenticationSuccess(this)
    }

    override fun onAuthenticationFailed(e: Throwable?) {
        super.onAuthenticationFailed(e)
        failedToJoinMissedSessionCall()
    }

    private fun failedToJoinMissedSessionCall() {
        finish()
    }

    fun acceptCall(view: View?) {
        Timber.d(">>>> acceptCall")
        NotificationUtil.cancelIncomingCallNotification(this)
        // Set before configureUI below, so the buttons hide and the progress view shows straight
        // away. createTaskStackForCall runs only once the accept promise is done.
        viewModel.mJoiningCall = true
        val promise = HLClient.acceptCall(HLInCallService::class.java)
        promise.done{
            createTaskStackForCall()
        }
        configureUI()
    }


    fun declineCall(view: View?) {
        Timber.d(">>>> declineCall")
        NotificationUtil.cancelIncomingCallNotification(this)
        // Sends CALL_DECLINED as the no-answer reason, shows a toast and then closes the screen.
        HLClient.declineCall(NoAnswerReason.CALL_DECLINED)
        showToast(R.string.CALL_ENDED, appNameRepository?.appName)
        finish()
    }

    private fun configureUI() {
        // Joining state: progress shown, buttons gone. Idle state: buttons shown, with listeners
        // that log the choice first. Re-setting the listeners replaces the earlier ones rather
        // than adding more.
        if (viewModel.mJoiningCall) {
            mCallLabel.text = resources.getString(R.string.joining_call)
            mJoinProgressView.visibility = View.VISIBLE
            answerButtonLayout.visibility = View.GONE
            declineButtonLayout.visibility = View.GONE
        } else {
            mCallLabel.setText(R.string.incoming_call)
            mJoinProgressView.visibility = View.INVISIBLE
            answerButtonLayout.visibility = View.VISIBLE
            declineButtonLayout.visibility = View.VISIBLE
            answerButton.setOnClickListener {
                HLClient.sendUserLogEvent(LogLevel.INFO, "user accepted incoming call in app")
                acceptCall(null)
            }
            declineButton.setOnClickListener {
                HLClient.sendUserLogEvent(LogLevel.INFO, "user declined incoming call in app")
                declineCall(null)
            }
        }
    }

    private fun setupIncomingCallView(hlVideoEntryInfo: HLVideoEntryInfo?) {
        // A null entry or an empty display name both fall back to the anonymous-user string. The
        // avatar URL is taken from the entry unchanged.
        if (hlVideoEntryInfo == null) {
            mDisplayNameText = getString(R.string.anonymous_user)
            mAvatarUrl = ""
        } else {
            val displayName = hlVideoEntryInfo.contactDisplayName
            mDisplayNameText = if (displayName.isEmpty()) {
                getString(R.string.anonymous_user)
            } else {
                displayName
            }
            mAvatarUrl = hlVideoEntryInfo.contactAvatarUrl
        }
        setupUI()
    }

    private fun setupUI() {
        mContactDisplayNameView.text = mDisplayNameText
        mHelpSpaceView.text = mHelpSpaceText
        // The avatar view is looked up on every call rather than held in a field.
        val mAvatarImageView = findViewById<AppCompatImageView>(R.id.avatar_image)
        PictureManager.getInstance().loadImageIntoView(mAvatarUrl, mAvatarImageView)
    }
}
