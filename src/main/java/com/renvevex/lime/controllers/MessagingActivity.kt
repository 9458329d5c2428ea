/*
 * Shows the chat for a session whose id comes in the intent, or, when no id is given, a list to
 * pick a contact from. onCreate reads the extras and, on a fresh start or when the spinner was
 * still showing at save time, fetches the session through HLClient and puts a SessionChatFragment
 * into the container. That fragment is tagged with the session id, so repeated loads from
 * enterprise update events never stack a second chat. Back presses go first to the current
 * fragment if it implements IOnBackPressedListener.
 */
package com.renvevex.lime.controllers

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import com.renvevex.libballyhooj.client.models.GaldrSession
import com.renvevex.lime.R
import com.renvevex.lime.fragments.EnterpriseDirectoryCollectionFragment
import com.renvevex.lime.fragments.TeamContactCollectionFragment
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.events.OnEnterpriseUpdatedEvent
import com.renvevex.lime.hlsdk.client.events.RefreshUserEvent
import com.renvevex.lime.hlsdk.controllers.IOnBackPressedListener
import com.renvevex.lime.hlsdk.core.android_util.setupSystemBarsInsets
import com.renvevex.lime.hlsdk.models.HLPermissions
import com.renvevex.lime.message.SessionChatFragment
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber

class MessagingActivity : ClientActivity() {

    companion object {
        const val ARGUMENT_SESSION_ID = "SESSION_ID"
        const val ARGUMENT_SESSION_MESSAGE_ID = "SESSION_MESSAGE_ID"
        const val SAVE_STATE_SHOW_SPINNER = "save_state_show_spinner"
    }

    private var sessionId: String? = null
    private var sessionMessageId: String? = null
    private var showSpinner = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_messaging)
        sessionId = intent.getStringExtra(ARGUMENT_SESSION_ID)
        sessionMessageId = intent.getStringExtra(ARGUMENT_SESSION_MESSAGE_ID)

        // With no saved state the comparison is null != false, so the spinner shows; a saved true
        // also shows it, and only a saved false hides it.
        showSpinner(savedInstanceState?.getBoolean(SAVE_STATE_SHOW_SPINNER, false) != false)
        // After a restore with the spinner hidden, the content had already loaded and the fragment
        // manager brings it back, so loading again is skipped.
        if (savedInstanceState == null || showSpinner) {
            if (sessionId != null) {
                setupMessageViewWithCheck(sessionId!!)
            } else {
                setupFindMessageView()
            }
        }

        setupBasicActionBar(R.string.CHAT_TITLE)
        setupSystemBarsInsets(findViewById(R.id.toolbar_actionbar_messaging), findViewById(R.id.fragment_container))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(SAVE_STATE_SHOW_SPINNER, showSpinner)
        super.onSaveInstanceState(outState)
    }

    @Subscribe
    fun onEnterpriseUpdatedEvent(event: OnEnterpriseUpdatedEvent?) {
        // The tag check in setupMessageViewWithCheck keeps a repeat event from replacing a chat
        // that is already shown.
        if (event != null && sessionId != null) {
            setupMessageViewWithCheck(sessionId!!)
        }
    }

    fun setupMessageViewWithCheck(sessionId: String) {
        // setupMessageView commits the chat fragment with the session id as its tag, which is what
        // this lookup finds.
        val existingFragment = supportFragmentManager.findFragmentByTag(sessionId)
        if (existingFragment != null) {
            return
        }

        // When the client is not authenticated, nothing is loaded and the spinner stays visible.
        if (HLClient.authenticated()) {
            val promise = HLClient.getSessionById(sessionId)
            promise.done { session -> setupMessageView(session) }
        }
    }

    private fun setupMessageView(session: GaldrSession) {
        Timber.d("setupMessageView for session: ${session.id}")
        // The session callback can arrive after the activity is destroyed, so it must not touch
        // views or fragments then.
        if (isDestroyed) {
            return
        }
        showSpinner(false)

        // Allowing state loss lets the commit go through when the callback lands after
        // onSaveInstanceState; a missing message id is passed as an empty string.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, SessionChatFragment.newInstance(session, sessionMessageId ?: ""), session.id)
            .commitAllowingStateLoss()
    }

    private fun setupFindMessageView() {
        val args = bundleOf(
            "type" to 1
        )

        showSpinner(false)
        // The directory permission decides which of the two list fragments is added.
        if (currentUserHasDirectory()) {
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, EnterpriseDirectoryCollectionFragment::class.java, args)
                .commit()
        } else {
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, TeamContactCollectionFragment::class.java, args)
                .commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                super.finish()
                true
            } else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    private fun currentUserHasDirectory(): Boolean {
        return HLPermissions.check("directory")
    }

    private fun showSpinner(show: Boolean) {
        // The field is kept in step with the view so onSaveInstanceState stores the visibility
        // that is actually shown.
        findViewById<View>(R.id.loading_spinner).isVisible = show
        showSpinner = show
    }


    override fun onUserRefreshed(event: RefreshUserEvent) {

    }

    override fun onBackPressed() {
        val singleFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
        // A fragment returns true to consume the press; otherwise the default back handling runs.
        if (singleFragment != null && singleFragment is IOnBackPressedListener) {
            val handled = singleFragment.onBackPressed()
            if (handled) {
                return
            }
        }

        super.onBackPressed()
    }
}
