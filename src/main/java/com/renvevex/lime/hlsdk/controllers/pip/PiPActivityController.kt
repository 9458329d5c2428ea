/*
 * Keeps an activity's picture-in-picture actions in step with the shared camera and mic state, and
 * turns taps on those actions into listener calls. Construction registers a broadcast receiver and
 * two state observers, then pushes the first params. Calling dispose undoes both registrations.
 * Every state change, and every assignment to cameraAvailable, rebuilds the whole action list and
 * applies it to the activity. A tapped action sends a broadcast back to this class, which forwards
 * the toggle to PiPControllerListener.
 */
package com.renvevex.lime.hlsdk.controllers.pip

import android.app.Activity
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Icon
import android.os.Build

import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.models.gss.CameraStateMachine
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.models.gss.MicStateMachine

import timber.log.Timber

class PiPActivityController(
    private val activity: Activity,
    private val controlsListener: PiPControllerListener
) {

    /**
     * Set by dispose. After that, rebuilds still return params but no longer push them to the
     * activity.
     */
    private var disposed: Boolean = false

    /**
     * Decides whether the camera action is offered. Each assignment rebuilds the params on API 26
     * and later, where PiP params exist.
     */
    var cameraAvailable: Boolean = false
        set(value) {
            field = value
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                updatePictureInPictureParams()
            }
        }

    /**
     * Both observers ignore the delivered value and rebuild from the state machines' current
     * values.
     */
    private val micObserver = Observer<Boolean> {
        Timber.d("On mic state updated: %s", it)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            updatePictureInPictureParams()
        }
    }

    private val cameraObserver = Observer<Boolean> {
        Timber.d("On camera state updated: %s", it)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            updatePictureInPictureParams()
        }
    }

    private val pipActionBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent or a different action is ignored. A missing extra reads as 0, which
            // matches no control type.
            if (intent?.action == PIP_ACTION) {
                when (intent.getIntExtra(EXTRA_CONTROL_TYPE, 0)) {
                    CONTROL_TYPE_CAMERA -> handleCameraAction()
                    CONTROL_TYPE_MIC -> handleMicAction()
                }
            }
        }
    }

    /**
     * Read from HLGssVideoManager on every access rather than cached.
     */
    private val micStateMachine: MicStateMachine
        get() = HLGssVideoManager.micStateMachine

    private val cameraStateMachine: CameraStateMachine
        get() = HLGssVideoManager.cameraStateMachine

    init {
        Timber.d("init")
        ContextCompat.registerReceiver(
            activity,
            pipActionBroadcastReceiver,
            IntentFilter(PIP_ACTION),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )

        // observeForever is not bound to a lifecycle, so these observers stay registered until
        // dispose removes them.
        micStateMachine.shouldMicBeOn.observeForever(micObserver)
        cameraStateMachine.shouldCameraBeOn.observeForever(cameraObserver)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            updatePictureInPictureParams()
        }
    }

    fun dispose() {
        Timber.d("dispose()")
        disposed = true
        activity.unregisterReceiver(pipActionBroadcastReceiver)
        micStateMachine.shouldMicBeOn.removeObserver(micObserver)
        cameraStateMachine.shouldCameraBeOn.removeObserver(cameraObserver)
    }

    fun onLeaveScreen() {
        Timber.d("onLeaveScreen")
        // Only API 26 to 30 enter PiP here. From API 31 the params enable auto-enter, so the
        // system enters PiP by itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            Timber.d("onLeaveScreen -> enterPictureInPictureMode")
            // The params are rebuilt so the PiP window starts with the current actions.
            activity.enterPictureInPictureMode(updatePictureInPictureParams())
        }
    }

    private fun handleCameraAction() {
        Timber.d("handleCameraAction() called")
        controlsListener.toggleCameraControl()
    }

    private fun handleMicAction() {
        Timber.d("handleMicAction() called")
        controlsListener.toggleMicControl()
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun updatePictureInPictureParams(): PictureInPictureParams {
        Timber.d("updatePictureInPictureParams() called")
        val actions = mutableListOf<RemoteAction>()
        // For example, with the camera on and the mic menu available there are two actions: camera
        // first (request code 33), then mic. With neither available the list is empty.
        if (cameraAvailable) {
            // A null value counts as off, through the == true checks below.
            val isCameraOn = cameraStateMachine.shouldCameraBeOn.value
            Timber.d("updatePictureInPictureParams: camera is on=%s", isCameraOn)
            actions.add(
                createRemoteAction(
                    iconResId = if (isCameraOn == true) R.drawable.hltheme_ic_camera_front_on else R.drawable.hltheme_ic_camera_front_off,
                    titleResId = R.string.stream_me,
                    requestCode = if (isCameraOn == true) REQUEST_CODE_CAMERA_ACTION_ON else REQUEST_CODE_CAMERA_ACTION_OFF,
                    controlType = CONTROL_TYPE_CAMERA,
                )
            )
        }

        // A null menu availability hides the mic action.
        if (micStateMachine.micMenuAvailable.value == true) {
            val isMicOn = micStateMachine.shouldMicBeOn.value
            Timber.d("updatePictureInPictureParams: mic is on=%s", isMicOn)
            actions.add(
                createRemoteAction(
                    iconResId = if (isMicOn == true) R.drawable.hltheme_ic_mic_on else R.drawable.hltheme_ic_mic_off,
                    titleResId = if (micStateMachine.shouldMicBeOn.value == true) R.string.mute else R.string.unmute,
                    requestCode = if (isMicOn == true) REQUEST_CODE_MIC_ACTION_ON else REQUEST_CODE_MIC_ACTION_OFF,
                    controlType = CONTROL_TYPE_MIC,
                )
            )
        }

        val builder = PictureInPictureParams.Builder().setActions(actions)

        // Auto-enter and seamless resize exist only from API 31.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setAutoEnterEnabled(true)
                .setSeamlessResizeEnabled(true)
        }

        val params = builder.build()

        // Params are still built and returned when the activity is going away or after dispose,
        // but they are applied only while it is alive.
        if (!activity.isDestroyed && !activity.isFinishing && !disposed) {
            activity.setPictureInPictureParams(params)
        }
        return params
    }

    /**
     * Each action sends a PIP_ACTION broadcast within this package, carrying the control type the
     * receiver dispatches on. FLAG_UPDATE_CURRENT replaces the extras of an existing pending
     * intent with the same request code.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createRemoteAction(
        iconResId: Int,
        titleResId: Int,
        requestCode: Int,
        controlType: Int,
    ): RemoteAction {
        // The title string is also used as the content description.
        return RemoteAction(
            Icon.createWithResource(activity, iconResId),
            activity.getString(titleResId),
            activity.getString(titleResId),
            PendingIntent.getBroadcast(
                activity,
                requestCode,
                Intent(PIP_ACTION)
                    .setPackage(activity.packageName)
                    .putExtra(EXTRA_CONTROL_TYPE, controlType),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        )
    }

    companion object {
        /**
         * The receiver filter and the action intents share this action. The receiver is registered
         * as not exported, and the intents name this package.
         */
        private const val PIP_ACTION: String = "com.renvevex.lime.pip_action"
        private const val EXTRA_CONTROL_TYPE: String = "com.renvevex.lime.pip_control_type"

        /**
         * Sent as EXTRA_CONTROL_TYPE and matched in the receiver's when.
         */
        private const val CONTROL_TYPE_CAMERA: Int = 1
        private const val CONTROL_TYPE_MIC: Int = 2

        /**
         * On and off states use separate request codes, so each state gets its own PendingIntent:
         * camera uses 33 and 35, mic uses 34 and 36.
         */
        private const val REQUEST_CODE_CAMERA_ACTION_ON: Int = 33
        private const val REQUEST_CODE_CAMERA_ACTION_OFF: Int = 35

        private const val REQUEST_CODE_MIC_ACTION_ON: Int = 34
        private const val REQUEST_CODE_MIC_ACTION_OFF: Int = 36
    }
}
