/*
 * Shows an enterprise disclaimer and records whether the user accepts or declines it. The text
 * comes from one of three places: a saved instance state, a bundle passed in the intent, or an
 * asynchronous HLClient.disclaimerGet call. Each path ends in setText, which sets gotDisclaimer so
 * that onSaveInstanceState keeps the shown text. A non-null meetUrl switches accept and decline to
 * the meeting-room calls and returns an activity result to the caller; otherwise the general
 * disclaimer calls are used. When deleteUser is set, declining takes two confirmation dialogs,
 * tracked by declineState, before decline runs.
 */
package com.renvevex.lime.controllers

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.widget.ContentLoadingProgressBar
import com.renvevex.lime.R
import com.renvevex.lime.fragments.HLDialogFragment
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.events.LogoutEvent
import com.renvevex.lime.hlsdk.client.events.RefreshUserEvent
import com.renvevex.lime.hlsdk.client.model.HLConnectionStatus
import com.renvevex.lime.hlsdk.core.android_util.setupSystemBarsInsets
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

class DisclaimerActivity : ClientActivity(), HLDialogFragment.HLDialogListener {
  /**
   * Set only from the fetched disclaimer or from saved state, so the intent-bundle path leaves it
   * false and a decline goes straight to decline().
   */
  private var deleteUser = false
  private var gotDisclaimer = false
  private var meetUrl: String? = null
  /**
   * Moved forward by onDecline and onSecondDecline, reset by a negative dialog click, and read by
   * onDialogPositiveClick; it survives recreation as its ordinal.
   */
  var declineState = DeclineState.NOT_DECLINING

  enum class DeclineState {
    NOT_DECLINING, DECLINED_ONCE, DECLINED_TWICE,
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_disclaimer)

    when {
      // Restoring is keyed on the enterprise name, which onSaveInstanceState writes only after
      // setText has run.
      savedInstanceState?.get(ENTERPRISE_NAME_KEY) != null -> {
        if (savedInstanceState.get(MEET_URL_KEY) != null) {
          meetUrl = savedInstanceState.getString(MEET_URL_KEY)
        }
        deleteUser = savedInstanceState.getBoolean(DELETE_USER_KEY)
        // The ordinal maps back through values(): DECLINED_TWICE is saved as 2 and restored as
        // values()[2], and a missing key gives 0, which is NOT_DECLINING.
        declineState = DeclineState.values()[savedInstanceState.getInt(DECLINE_STATE_KEY, 0)]
        setText(savedInstanceState.getString(ENTERPRISE_NAME_KEY), savedInstanceState.getString(DISCLAIMER_TEXT_KEY))
      }
      intent.getBundleExtra(DISCLAIMER_BUNDLE_KEY) != null -> intent.getBundleExtra(DISCLAIMER_BUNDLE_KEY)?.let {
        // meetUrl is read from the intent's top-level extras, not from the disclaimer bundle.
        meetUrl = intent.getStringExtra(MEET_URL_KEY)
        setText(it.getString(ENTERPRISE_NAME_KEY), it.getString(DISCLAIMER_TEXT_KEY))
      }
      else -> {
        findViewById<View>(R.id.progress_spinner).visibility = View.VISIBLE
        // Until this callback runs, gotDisclaimer stays false, so recreating the activity before
        // the reply saves nothing and fetches again.
        HLClient.disclaimerGet().done { disclaimer ->
          deleteUser = disclaimer.DELETE_USER_UPON_DECLINE
          setText(disclaimer.ENTERPRISE_NAME, disclaimer.DISCLAIMER_TEXT)
        }
      }
    }

    // The flag is set in another instance's onStart, and this instance's onStart has not run yet,
    // so a second copy created while one is started closes itself.
    if (isDisclaimerActive) {
      finish()
    }

    setupSystemBarsInsets(findViewById<View>(R.id.nested_scroll_view), findViewById<View>(R.id.linearLayout))
  }

  override fun onSaveInstanceState(outState: Bundle) {
    if (gotDisclaimer) {
      outState.putCharSequence(ENTERPRISE_NAME_KEY, findViewById<TextView>(R.id.enterprise_name).text)
      outState.putCharSequence(DISCLAIMER_TEXT_KEY, findViewById<TextView>(R.id.disclaimer_text).text)
      outState.putBoolean(DELETE_USER_KEY, deleteUser)
      outState.putInt(DECLINE_STATE_KEY, declineState.ordinal)
      // meetUrl is written only when it is non-null, which keeps the restored value equal to the
      // isConnectingToHelpSpace test.
      if (isConnectingToHelpSpace()) {
        outState.putString(MEET_URL_KEY, meetUrl)
      }
    }
    super.onSaveInstanceState(outState)
  }

  override fun onUserRefreshed(event: RefreshUserEvent) {
    Timber.d("onUserRefreshed")
  }

  override fun onHLConnectionStatusChanged(status: HLConnectionStatus) {
    if (status === HLConnectionStatus.CONNECTING) {
      Timber.d("re-establishing connection")
    }
  }

  override fun onBackPressed() {
    // Backing out of the general disclaimer logs the user out, while backing out of a meeting-room
    // disclaimer only closes the activity.
    if (!isConnectingToHelpSpace()) {
      EventBus.getDefault().post(LogoutEvent(false))
    }
    super.onBackPressed()
  }

  /**
   * Meeting-room declines finish at once with RESULT_CANCELED; accounts marked for deletion go
   * through two dialogs; all others decline directly.
   */
  fun onDecline(view: View?) {
    if (isConnectingToHelpSpace()) {
      HLClient.acceptMeetingRoomDisclaimer(meetUrl, false)
      setResult(RESULT_CANCELED)
      finish()
    } else if (deleteUser) {
      declineState = DeclineState.DECLINED_ONCE
      // The shared "decline_disclaimer" tag is what routes the positive button back to
      // onDialogPositiveClick.
      HLDialogFragment.newAlertInstanceWithCancel(
          R.string.disclaimer_delete_user_title, R.string.disclaimer_delete_user_message_one, R.string.erase_my_account)
          .show(supportFragmentManager, "decline_disclaimer")
    } else {
      decline()
    }
  }

  fun onSecondDecline() {
    declineState = DeclineState.DECLINED_TWICE
    HLDialogFragment.newAlertInstanceWithCancel(
        R.string.disclaimer_delete_user_title, R.string.disclaimer_delete_user_message_two, R.string.erase_my_account)
        .show(supportFragmentManager, "decline_disclaimer")
  }

  /**
   * Reports the decline to the server client and to the authentication manager before the activity
   * closes.
   */
  fun decline() {
    HLClient.acceptDisclaimer(false)
    HLClient.hlGaldrClient.authenticationManager.onDisclaimerDeclined()
    finish()
  }

  fun onAccept(view: View) {
    if (isConnectingToHelpSpace()) {
      val intent = Intent()
      // The caller receives the meeting URL back in the result together with RESULT_OK.
      intent.putExtra(MEET_URL_KEY, meetUrl)
      setResult(RESULT_OK, intent)
      HLClient.acceptMeetingRoomDisclaimer(meetUrl, true)
    } else {
      HLClient.acceptDisclaimer(true)
    }
    finish()
  }

  /**
   * Also hides the spinner and marks the text as loaded; it is reached from both synchronous paths
   * and the asynchronous fetch callback.
   */
  fun setText(enterpriseName: String?, disclaimer: String?) {
    findViewById<TextView>(R.id.enterprise_name).text = enterpriseName
    findViewById<TextView>(R.id.disclaimer_text).text = disclaimer
    findViewById<ContentLoadingProgressBar>(R.id.progress_spinner).hide()
    gotDisclaimer = true
  }

  fun isConnectingToHelpSpace(): Boolean {
    return meetUrl != null
  }

  override fun onStart() {
    super.onStart()
    // isDisclaimerActive is true only between this activity's onStart and onStop.
    isDisclaimerActive = true
  }

  override fun onStop() {
    super.onStop()
    isDisclaimerActive = false
  }

  override fun onDialogPositiveClick(dialogFragment: HLDialogFragment) {
    if (dialogFragment.tag == "decline_disclaimer") {
      // DECLINED_ONCE opens the second warning, and DECLINED_TWICE performs the decline itself.
      when (declineState) {
        DeclineState.DECLINED_ONCE -> onSecondDecline()
        DeclineState.DECLINED_TWICE -> decline()
        else -> Timber.e("illegal state")
      }
    }
  }

  override fun onDialogNegativeClick(dialogFragment: HLDialogFragment) {
    if (dialogFragment.tag == "decline_disclaimer") {
      // Cancelling either dialog resets the flow, so the next decline starts again at the first
      // warning.
      declineState = DeclineState.NOT_DECLINING
    }
  }

  companion object {
    /**
     * A companion field, so it is shared by every instance in the process.
     */
    var isDisclaimerActive = false
    const val DISCLAIMER_BUNDLE_KEY = "disclaimer_bundle"
    const val ENTERPRISE_NAME_KEY = "enterprise_name"
    const val MEET_URL_KEY = "meet_url"
    const val DISCLAIMER_TEXT_KEY = "disclaimer_text"
    const val DELETE_USER_KEY = "delete_user"
    const val DECLINE_STATE_KEY = "decline_state"
  }

  override fun supportsAnonymousLogin(): Boolean {
    return true
  }
}
