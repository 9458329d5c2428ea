/*
 * Loads the post-call workbox for a call and then moves on to the screen that shows it. Each time
 * the activity starts, it checks whether the call has finished. If it has, it asks the view model
 * to obtain the workbox; if not, it posts a ReturnToCallEvent. While started, it collects the view
 * model's UI state and turns each one-shot event into navigation, then finishes itself. On failure
 * it opens PostCallActivity, and on success it opens the workbox display in ContainerActivity. The
 * call and workbox ids travel as intent extras, which become the defaults of the view model's
 * SavedStateHandle.
 */
package com.renvevex.lime.controllers.post_call_workbox

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.renvevex.lime.LimeApp
import com.renvevex.lime.controllers.EventBusActivity
import com.renvevex.lime.controllers.PostCallActivity
import com.renvevex.lime.controllers.container.ContainerActivity
import com.renvevex.lime.hlsdk.controllers.InCallActivity
import com.renvevex.lime.hlsdk.core.android_util.NetworkAndInternetStateManager
import com.renvevex.lime.hlsdk.events.ReturnToCallEvent
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import javax.inject.Inject
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

/**
 * Activity that loads the post-call workbox and then opens it.
 */
class WorkboxLoadingActivity : EventBusActivity() {

    /**
     * The view model is created lazily because viewModelFactory is a lateinit set only by
     * injection in onCreate. Reading viewModel before injection would throw.
     */
    internal val viewModel: WorkboxLoadingViewModel by lazy {
        val factory = object : AbstractSavedStateViewModelFactory(this, intent.extras) {
            override fun <T : ViewModel> create(
                key: String, modelClass: Class<T>, handle: SavedStateHandle
            ): T {
                return viewModelFactory.create(handle) as T
            }
        }
        ViewModelProvider(this, factory)[WorkboxLoadingViewModel::class.java]
    }

    @Inject
    lateinit var viewModelFactory: WorkboxLoadingViewModel.Factory

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate and before anything reads viewModel.
        LimeApp.appComponent.limeActivityComponent().create().inject(this)
        super.onCreate(savedInstanceState)
        lifecycleScope.launch {
            // Collection starts on each STARTED and is cancelled on stop, so navigation happens
            // only while the activity is visible.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.uiState.collect {
                    if (it.workboxObtainFailedEvent) {
                        startActivity(
                            PostCallActivity.createIntent(
                                this@WorkboxLoadingActivity,
                                viewModel.callId
                            )
                        )
                        // After reporting the event as consumed, the activity finishes so it does
                        // not remain in the back stack.
                        viewModel.onWorkboxObtainFailedEventConsumed()
                        finish() // finish this activity
                    }
                    // The event's value goes to the display intent together with the workbox and
                    // call ids held by the view model.
                    it.navigateToWorkboxEvent?.let {
                        startActivity(
                            ContainerActivity.createPostCallWorkboxDisplayIntent(
                                this@WorkboxLoadingActivity,
                                viewModel.workboxId,
                                it,
                                viewModel.callId
                            )
                        )
                        viewModel.onNavigateToWorkboxEventConsumed()
                        finish() // finish this activity
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // This check runs on every start, not just the first, so coming back to this screen
        // requests the workbox again.
        if (HLGssVideoManager.isCallFinished) {
            viewModel.obtainWorkbox()
        } else { // call is still active, so return to it
            Timber.d("Post call workbox screen opened while call is active " +
                    "-> return to call")
            EventBus.getDefault().post(ReturnToCallEvent())
        }
    }

    /**
     * Only a ReturnToCallEvent is handled here. With network available, it brings InCallActivity
     * forward, reusing an existing instance through FLAG_ACTIVITY_REORDER_TO_FRONT. Without
     * network, it loads the workbox instead.
     */
    override fun onEventNotConsumed(event: Any) {
        super.onEventNotConsumed(event)
        if (event is ReturnToCallEvent) {
            if (NetworkAndInternetStateManager.networkAvailable) {
                Timber.d("Return to call event not handled -> return to call manually")
                startActivity(Intent(this, InCallActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                ))
            } else {
                viewModel.obtainWorkbox()
            }
        }
    }

    companion object {
        const val ARG_WORKBOX_ID = "workbox_id"
        const val ARG_CALL_ID = "call_id"

        /**
         * This is the workbox id stored when createIntent is called without one.
         */
        const val NO_WORKBOX_ID = -1

        /**
         * callId may be null, and it is put into the intent unchanged.
         */
        fun createIntent(
            context: Context, callId: String?, workboxId: Int = NO_WORKBOX_ID
        ): Intent {
            val intent = Intent(context, WorkboxLoadingActivity::class.java)
            intent.putExtra(ARG_CALL_ID, callId)
            intent.putExtra(ARG_WORKBOX_ID, workboxId)
            return intent
        }
    }
}
