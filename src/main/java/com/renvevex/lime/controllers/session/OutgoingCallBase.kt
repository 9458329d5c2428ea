/*
 * Base activity for outgoing-call screens that plays a looping call sound, swaps between a
 * progress indicator and an end-call button, and closes itself once a minimized call appears.
 * onCreate builds the media player and then subscribes to view-model and client LiveData, whose
 * observers drive the sound and the views. Subclasses must assign the lateinit view fields before
 * those observers deliver values or state is restored, or access throws. Losing the network
 * cancels the call unless a datacenter-switch setting is stored, and anonymous joins get their
 * display name from the meet URI or from an input dialog.
 */
package com.renvevex.lime.controllers.session

import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.viewModels
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.DialogFragment
import com.renvevex.lime.ActivityMonitor
import com.renvevex.lime.R
import com.renvevex.lime.fragments.HLDialogFragment
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.model.HLConnectionStatus
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil
import com.renvevex.lime.misc.AnimUtils
import com.renvevex.lime.misc.PictureManager
import timber.log.Timber

/**
 * Duration passed to both cross-fades between the progress and end-call containers.
 */
private const val FADE_ANIMATION_DURATION = 300

/**
 * A base class for any outgoing call state. So contains all the plumbing for playing music and
 * handling animation.
 */
abstract class OutgoingCallBase : ConnectingToSessionActivity<OutgoingCallBaseViewModel>() {
    /**
     * Created in onCreate and stopped and released in onDestroy, so it lives exactly as long as
     * the activity.
     */
    private lateinit var mMediaPlayer: MediaPlayer
    protected lateinit var mProgressContainer: ProgressBar
    protected lateinit var mEndCallButtonContainer: View
    protected lateinit var mLabel: TextView
    protected lateinit var mTextView: TextView

    /**
     * On restore, every state except OUTGOING_CALL_STARTED shows the progress view instead of the
     * end-call button.
     */
    enum class OutgoingCallState { STARTING_CALL, OUTGOING_CALL_STARTED, CALL_INITIATED, CALL_STARTED }

    override val viewModel: OutgoingCallBaseViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        createMediaPlayer()

        // Listen for changes to: mediaPlayerPlay, shouldShowProgress, minimizedCall
        observerViewModel()
    }

    private fun observerViewModel() {
        // Play the media player whenever we taken an action that starts a call.
        viewModel.mediaPlayerPlay.observe(this, {
            // The isPlaying checks keep a repeated true value from restarting the sound and a
            // repeated false from stopping an idle player.
            if (it) {
                if (!mMediaPlayer.isPlaying) mMediaPlayer.start()
            } else {
                if (mMediaPlayer.isPlaying) mMediaPlayer.stop()
            }
        })

        // Should we show the progress views or the End Call button?
        // Listen for changes to shouldShowProgress value.
        viewModel.shouldShowProgress.observe(this, {
            if (it) {
                AnimUtils.crossFadeViews(mEndCallButtonContainer,
                    mProgressContainer, FADE_ANIMATION_DURATION)
            } else {
                AnimUtils.crossFadeViews(mProgressContainer,
                    mEndCallButtonContainer, FADE_ANIMATION_DURATION)
            }
        })

        // If user taps mini view we need to close this activity.
        HLClient.minimizedCall.observe(this, {
            // A non-null value means a minimized call now exists, so this full-screen activity is
            // no longer needed.
            if (it != null) {
                Timber.d("mini view is not null, so finishing activity")
                finish()
            }
        })
    }

    private fun createMediaPlayer() {
        mMediaPlayer = MediaPlayer.create(this, R.raw.outgoing_call)
        // Looping keeps the call sound repeating until the view model signals a stop.
        mMediaPlayer.isLooping = true
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // A null state counts as STARTING_CALL, so progress is shown; for example
        // OUTGOING_CALL_STARTED takes the else branch, hiding progress and showing the end-call
        // button.
        when (viewModel.mOutgoingCallState ?: OutgoingCallState.STARTING_CALL) {
            OutgoingCallState.STARTING_CALL,
            OutgoingCallState.CALL_INITIATED,
            OutgoingCallState.CALL_STARTED -> {
                mProgressContainer.visibility = View.VISIBLE
                mEndCallButtonContainer.visibility = View.GONE
            }
            else -> {
                mProgressContainer.visibility = View.GONE
                mEndCallButtonContainer.visibility = View.VISIBLE
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stopping before release ends playback; after release this player cannot be used again.
        mMediaPlayer.stop()
        mMediaPlayer.release()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        super.onBackPressed()
        // The app name may be null because the repository is read with a safe call.
        cancelCall(R.string.CALL_ENDED, appNameRepository?.appName)
    }

    fun onCancelCall(view: View) {
        viewModel.onCancelCall()
    }

    protected open fun setupUI() {
        val avatarView = findViewById<AppCompatImageView>(R.id.avatar_image)
        PictureManager.getInstance().loadImageIntoView(viewModel.mContactAvatarUrl, avatarView)
    }

    /**
     * This overload always shows the toast and finishes, even if the activity is already
     * finishing.
     */
    protected fun endCall(@StringRes toastMessage: Int, vararg formatArgs: Any) {
        showToast(toastMessage, *formatArgs)
        finish()
    }

    /**
     * A single String argument resolves to this overload, which skips both the toast and finish
     * when the activity is already finishing, avoiding a duplicate toast.
     */
    protected fun endCall(@StringRes toastMessage: Int, status: String) {
        if (!isFinishing) {
            showToast(toastMessage, status)
            finish()
        }
    }

    /**
     * Only CONNECTING is treated as a lost network; every other status is ignored here.
     */
    override fun onHLConnectionStatusChanged(status: HLConnectionStatus) {
        when (status) {
            HLConnectionStatus.CONNECTING -> {
                onLostNetwork()
            }
            else -> {
            }
        }
    }

    private fun onLostNetwork() {
        // A missing or empty setting means no datacenter switch has happened, so the call is
        // cancelled and the user told.
        if (SharedPrefsUtil.readSharedSetting(this, "hl_switch_datacenter", "").isNullOrEmpty()) { // Only cancel call if user has NOT yet switched datacenter.
            HLClient.cancelCall()
            showToast(R.string.NETWORK_UNAVAILABLE)
        }
    }

    /** Returns the anonymous name either by asking with an input dialog or taking it from the meet uri */
    protected fun getAnonymousDisplayName(url: Uri, callback: (String) -> Unit) {
        // require throws IllegalArgumentException when anonymous login is not supported.
        require(supportsAnonymousLogin()) { "Requesting anon display name while not supporting anon login" }
        // With no name in the URI this is an empty string, which then prefills the dialog or is
        // passed on directly.
        val name = ActivityMonitor.getDisplayNameFromMeetUri(url).orEmpty()
        if (ActivityMonitor.shouldAskForNameFromMeetUri(url)) {
            showNameInputDialog(name, callback)
        } else {
            callback(name)
        }
    }

    private fun showNameInputDialog(name: String, callback: (String) -> Unit) {
        // First dismiss any existing dialog with the same tag
        (supportFragmentManager.findFragmentByTag("anonymous_name_input") as? DialogFragment)?.dismiss()

        // Start a new dialog for text input
        val changeNameDialogFragment = HLDialogFragment.newChangeAccountStringInstance(
            name, null, "",
            R.string.start_call,
            getString(R.string.before_start_enter_name), false,
            -1, R.string.name_empty_error, false
        )
        // The callback runs only on the positive button, receiving the edited text; dismissing the
        // dialog otherwise never calls it.
        changeNameDialogFragment.setHlDialogListener(
            object : HLDialogFragment.SimpleHLDialogListener() {
                override fun onDialogPositiveClick(dialogFragment: HLDialogFragment) {
                    callback(dialogFragment.changedAccountString)
                }
            })
        // Reusing the tag from the lookup above lets the next call dismiss this dialog before
        // showing a new one.
        changeNameDialogFragment.show(supportFragmentManager, "anonymous_name_input")
    }
}
