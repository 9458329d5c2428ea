/*
 * Runs the outgoing-call screen for a single contact or for a group of users. The companion
 * factories build intents that always carry a workbox id, plus either the contact's id, name and
 * avatar URL or an array of users. The setupViewModel override copies those extras into the view
 * model. onCreate binds the views and reacts to three view-model events, clearing each handled
 * event through its matching consumed call. The multi-user flag lives in the activity and survives
 * recreation through the saved instance state, and setupUI shows a group icon instead of the base
 * avatar when it is set.
 */
package com.renvevex.lime.controllers.session

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.activity.viewModels
import androidx.appcompat.widget.AppCompatImageView

import com.renvevex.libballyhooj.client.models.User
import com.renvevex.lime.R
import com.renvevex.lime.annotation.CallHandling
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager
import com.renvevex.lime.services.CallHandlingServiceType

import java.io.Serializable

/**
 * This is used to display/set the UI for outgoing calls.
 */
@CallHandling(service = CallHandlingServiceType.NOOP)
class OutgoingCallActivity : OutgoingCallBase() {

    //---------------------------------------------------------------------------------------------
    override val viewModel: OutgoingCallViewModel by viewModels()

    /**
     * Set to true only when the users array holds more than one user, and saved and restored with
     * the instance state.
     */
    private var isMultiUserCall = false

    //---------------------------------------------------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_connecting_to_help_space)

        mLabel = findViewById(R.id.call_label)
        mProgressContainer = findViewById(R.id.join_call_progress)
        mEndCallButtonContainer = findViewById(R.id.hangup_button)
        mTextView = findViewById(R.id.contact_display_name)

        // The help-space text is hidden, and "calling" is shown until the caller data arrives.
        findViewById<View>(R.id.help_space_text).visibility = View.GONE
        mTextView.text = getString(R.string.calling)

        viewModel.showJoiningCallMessage.observe(this) { shouldShow ->
            if (shouldShow) {
                mLabel.text = getString(R.string.joining_call)
            } else {
                mLabel.text = null
            }
        }

        // The event is consumed right after handling, so a later observer does not redraw the
        // caller UI again from the same stale value.
        viewModel.setupCallUiEvent.observe(this) { isDataAvailable ->
            if (isDataAvailable) {
                setupCallerUI()
                viewModel.onSetupCallerUiEventConsumed()
            }
        }

        viewModel.finishOutgoingCallEvent.observe(this) { shouldFinishActivity ->
            if (shouldFinishActivity) {
                // The event is marked consumed after finish(), so it is not acted on a second
                // time.
                finish()
                viewModel.onFinishOutgoingCallEventConsumed()
            }
        }

        // The caller UI is drawn at once with whatever contact name the view model holds at this
        // point, which may be empty.
        setupCallerUI()
    }

    //---------------------------------------------------------------------------------------------
    override fun setupViewModel(savedInstanceState: Bundle?) {
        super.setupViewModel(savedInstanceState)
        setupUserData()
    }

    //---------------------------------------------------------------------------------------------
    private fun setupUserData() {
        //Get the caller name and id
        intent.extras?.let { bundle ->
            @Suppress("UNCHECKED_CAST")
            val users = bundle.getSerializable(ARG_USERS) as Array<User>?
            if (users == null || users.isEmpty()) {
                // This is the fallback when no users array was passed, and each missing extra
                // becomes an empty string.
                viewModel.mContactId = bundle.getString(ARG_CONTACT_ID, "")
                viewModel.mContactName = bundle.getString(ARG_CONTACT_NAME, "")
                viewModel.mContactAvatarUrl = bundle.getString(ARG_CONTACT_AVATAR_URL, "")
            } else {
                // The first user's id is used even for a group. For example, with users Ann, Bo
                // and Cy, the id is Ann's, the name becomes "Ann,Bo,Cy", and no avatar URL is set.
                viewModel.mContactId = users[0].id.toString()
                if (users.size > 1) {
                    viewModel.mContactName = getContactNamesFromUsers(users)
                    isMultiUserCall = true
                } else {
                    viewModel.mContactName = users[0].name
                    viewModel.mContactAvatarUrl = users[0].avatarUrl
                }
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // A missing key reads as false, which gives the single-contact layout.
        isMultiUserCall = savedInstanceState.getBoolean(SAVED_STATE_MULTI_USERS)

        // A null state is treated as a call that is still starting.
        val outgoingCallState =
            viewModel.mOutgoingCallState ?: OutgoingCallState.STARTING_CALL
        when (outgoingCallState) {
            OutgoingCallState.STARTING_CALL -> {
                mTextView.text = getString(R.string.calling)
            }
            // Both started states already have caller data, so the name and avatar are redrawn.
            OutgoingCallState.OUTGOING_CALL_STARTED, OutgoingCallState.CALL_INITIATED -> {
                setupCallerUI()
            }
            else -> {
                // do nothing
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(SAVED_STATE_MULTI_USERS, isMultiUserCall)
    }

    //---------------------------------------------------------------------------------------------
    private fun setupCallerUI() {
        mTextView.text = viewModel.mContactName
        setupUI()
    }

    //---------------------------------------------------------------------------------------------
    override fun setupUI() {
        // The group icon is resolved through ThemeManager, so the themed drawable is the one
        // displayed.
        if (isMultiUserCall) {
            (findViewById<AppCompatImageView>(R.id.avatar_image)).setImageResource(
                ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_icon_group)
            )
        } else {
            super.setupUI()
        }
    }

    //---------------------------------------------------------------------------------------------
    private fun getContactNamesFromUsers(users: Array<User>): String {
        val names = users.map { it.name }
        // Names are joined with a bare comma and no space, so ["Ann", "Bo"] becomes "Ann,Bo".
        return names.joinToString(",")
    }

    //---------------------------------------------------------------------------------------------
    override fun goToProperMainScreen(unreachableUserBundle: Bundle?) {
        // A positive workbox id just closes the screen, while -1 or 0 falls through to the base
        // navigation.
        if (getWorkboxId() > 0) {
            finish()
        } else {
            super.goToProperMainScreen(unreachableUserBundle)
        }
    }

    //---------------------------------------------------------------------------------------------
    override fun getWorkboxId(): Int {
        // This returns -1 when the extra is missing, which matches NO_WORKBOX_ID.
        return intent.getIntExtra(ARG_WORKBOX_ID, -1)
    }

    //---------------------------------------------------------------------------------------------
    companion object {

        private const val ARG_USERS = "users"

        private const val ARG_CONTACT_ID = "id"

        private const val ARG_CONTACT_NAME = "name"

        private const val ARG_WORKBOX_ID = "workboxId"

        private const val ARG_CONTACT_AVATAR_URL = "avatarUrl"

        /**
         * This is the sentinel written by every factory that has no workbox.
         */
        private const val NO_WORKBOX_ID = -1

        private const val SAVED_STATE_MULTI_USERS = "saved_state_multi_users"

        /**
         * This overload delegates with NO_WORKBOX_ID, so goToProperMainScreen takes the base path.
         */
        fun getSingleContactIntent(
            context: Context,
            id: String,
            name: String,
            avatarUrl: String
        ): Intent = getSingleContactIntent(context, NO_WORKBOX_ID, id, name, avatarUrl)

        fun getSingleContactIntent(
            context: Context,
            workboxId: Int,
            id: String,
            name: String,
            avatarUrl: String
        ) : Intent {
            return createIntent(context, workboxId).apply {
                putExtra(ARG_CONTACT_ID, id)
                putExtra(ARG_CONTACT_NAME, name)
                putExtra(ARG_CONTACT_AVATAR_URL, avatarUrl)
            }
        }

        fun getMultipleUsersIntent(
            context: Context,
            users: Array<User>?
        ): Intent {
            return createIntent(context, NO_WORKBOX_ID).apply {
                // The array is stored as a Serializable, and setupUserData reads it back with an
                // unchecked cast to Array<User>.
                putExtra(ARG_USERS, users as Serializable?)
            }
        }

        private fun createIntent(
            context: Context,
            workboxId: Int
        ): Intent {
            // Every intent gets the workbox id extra here, whichever factory built it.
            return Intent(context, OutgoingCallActivity::class.java).apply {
                putExtra(
                    ARG_WORKBOX_ID,
                    workboxId
                )
            }
        }
    }
}
