/*
 * Activity opened by a meet-link intent that carries the URL as an extra. It allows a help-space
 * connection only when that URL is present and non-empty, the activity is not finishing, no
 * connection is already in progress and the client is authenticated. Its own connect step is
 * empty.
 */
package com.renvevex.lime.controllers.session

import android.content.Context
import android.content.Intent
import android.text.TextUtils

import androidx.activity.viewModels

import com.renvevex.lime.annotation.CallHandling
import com.renvevex.lime.services.CallHandlingServiceType

@CallHandling(service = CallHandlingServiceType.NOOP)
class JoinLinkActivity : ConnectingToHelpSpaceActivity() {
    override val viewModel: JoinLinkViewModel by viewModels()

    override fun shouldConnectToHelpSpace(): Boolean {
        // The checks short-circuit left to right, so a null intent never reaches getStringExtra.
        return intent != null && !TextUtils.isEmpty(intent.getStringExtra(ARG_MEET_URL))
            && !isFinishing && !isConnectingToHelpSpace && hlClient.authenticated()
    }

    // Intentionally does nothing.
    @Override
    override fun connectToHelpSpace() {}

    companion object {
        private const val ARG_MEET_URL = "meet_url"

        /**
         * Builds the only intent shape shouldConnectToHelpSpace accepts: the URL under
         * ARG_MEET_URL.
         */
        fun createMeetIntent(context: Context, meetUrl: String): Intent {
            val intent = Intent(context, JoinLinkActivity::class.java)
            intent.putExtra(ARG_MEET_URL, meetUrl)
            return intent
        }
    }
}
