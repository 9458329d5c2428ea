/*
 * Displays the disclaimer text without accept or decline actions. It reads the keys defined by
 * DisclaimerActivity. The text comes from saved state, an intent bundle, or an
 * HLClient.disclaimerGet fetch, and each path ends in setText. setText sets gotDisclaimer, which
 * decides whether onSaveInstanceState stores the text for recreation.
 */
package com.renvevex.lime.controllers

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.core.widget.ContentLoadingProgressBar
import com.renvevex.lime.R
import com.renvevex.lime.controllers.DisclaimerActivity.Companion.DISCLAIMER_BUNDLE_KEY
import com.renvevex.lime.controllers.DisclaimerActivity.Companion.DISCLAIMER_TEXT_KEY
import com.renvevex.lime.controllers.DisclaimerActivity.Companion.ENTERPRISE_NAME_KEY
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.events.RefreshUserEvent
import com.renvevex.lime.hlsdk.client.model.HLConnectionStatus
import com.renvevex.lime.hlsdk.core.android_util.setupSystemBarsInsets

class DisclaimerActivityReadOnly : ClientActivity() {
  /**
   * Stays false until setText runs, so the activity is not saved halfway through loading.
   */
  var gotDisclaimer = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_disclaimer_readonly)

    setupBasicActionBar(R.string.DISCLAIMER)

    when {
      // Restoring is keyed on the enterprise name, which is saved only once gotDisclaimer is true.
      savedInstanceState?.get(ENTERPRISE_NAME_KEY) != null -> setText(savedInstanceState.getString(ENTERPRISE_NAME_KEY),
          savedInstanceState.getString(DISCLAIMER_TEXT_KEY))
      intent.getBundleExtra(DISCLAIMER_BUNDLE_KEY) != null -> intent
          .getBundleExtra(DISCLAIMER_BUNDLE_KEY)
          ?.let { setText(it.getString(ENTERPRISE_NAME_KEY), it.getString(DISCLAIMER_TEXT_KEY)) }

      else -> {
        findViewById<View>(R.id.progress_spinner).visibility = View.VISIBLE
        // The fetch is asynchronous; the spinner stays visible until setText hides it.
        HLClient.disclaimerGet().done { disclaimer -> setText(disclaimer.ENTERPRISE_NAME, disclaimer.DISCLAIMER_TEXT) }
      }
    }

    setupSystemBarsInsets(findViewById<View>(R.id.toolbar_actionbar_disclaimer), findViewById<View>(R.id.disclaimer_scrollview))
  }

  override fun onSaveInstanceState(outState: Bundle) {
    // Reading the TextViews keeps whatever setText last displayed, whichever source it came from.
    if (gotDisclaimer) {
      outState.putCharSequence(ENTERPRISE_NAME_KEY, findViewById<TextView>(R.id.enterprise_name).text)
      outState.putCharSequence(DISCLAIMER_TEXT_KEY, findViewById<TextView>(R.id.disclaimer_text).text)
    }
    super.onSaveInstanceState(outState)
  }

  override fun onUserRefreshed(event: RefreshUserEvent) {
    TODO("not implemented")
  }

  override fun onHLConnectionStatusChanged(status: HLConnectionStatus) {
    TODO("not implemented")
  }

  override fun onBackPressed() {
    // Sets a cancelled result for the caller before the activity closes.
    setResult(RESULT_CANCELED)
    finish()
    super.onBackPressed()
  }

  // This method is called when an options menu item is selected
  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    val result: Boolean
    when (item.itemId) {
      // The toolbar's up arrow closes this screen and consumes the event.
      android.R.id.home -> {
        finish()
        result = true
      }
      else -> result = super.onOptionsItemSelected(item)
    }
    return result
  }

  /**
   * Fills both text views, hides the spinner and marks the text as loaded.
   */
  fun setText(enterpriseName: String?, disclaimer: String?) {
    findViewById<TextView>(R.id.enterprise_name).text = enterpriseName
    findViewById<TextView>(R.id.disclaimer_text).text = disclaimer
    findViewById<ContentLoadingProgressBar>(R.id.progress_spinner).hide()
    gotDisclaimer = true
  }
}
