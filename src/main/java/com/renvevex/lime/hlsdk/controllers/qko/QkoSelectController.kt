package com.renvevex.lime.hlsdk.controllers.qko

import android.graphics.PointF
import android.graphics.Rect
import android.view.MotionEvent
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout

import com.renvevex.libballyhooj.gss.TelestrationCommandGenerator
import com.renvevex.libballyhooj.gss.TelestrationType
import com.renvevex.lime.hlsdk.events.AnalyticsEvent
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationQueue
import com.renvevex.lime.hlsdk.models.renderer.telestration.selection.ScreenPositionHolder
import com.renvevex.lime.hlsdk.views.qko.QkoSelectedView

import org.greenrobot.eventbus.EventBus

import timber.log.Timber

/**
 * Controller responsible for managing the selection and interaction logic for
 * QKO elements in the video. It handles touch events to select a QKO, displays
 * a control frame around it, allows for deletion, and synchronizes its position
 * with the underlying telestration data.
 *
 * @property container The ConstraintLayout where UI elements like the selection
 *                     frame will be added.
 */
class QkoSelectController(private val container: ConstraintLayout) {

    private var qkoFrame: QkoSelectedView? = null
    /**
     * Can be set while qkoFrame is null, when no screen position was available.
     */
    var currentQkoUid: String? = null
        private set

    /**
     * Selects a newly added QKO and shows its selection frame, if its telestration
     * can report a screen position.
     *
     * @param uid The UID of the added QKO.
     * @param screenRect The bounds of the video display area.
     */
    fun onQkoAdded(uid: String, screenRect: Rect) {
        // The previous selection is dismissed first, so its lock session is stopped.
        dismissQkoSelection()
        val drawable = TelestrationManager.getInstance().telestrationModelQKO.getTelestrationById(uid)
        (drawable as? ScreenPositionHolder)?.let { holder ->
            holder.getScreenPosition(screenRect)?.let { selectedModel ->
                onQkoSelected(selectedModel)
            }
        }
        // Set after the position lookup, so the QKO stays current even when no frame can be
        // placed.
        currentQkoUid = uid
    }

    /**
     * Called when a QKO has been selected. It dismisses any previous selection,
     * sets the new selection, and prepares the UI for interaction (e.g., showing
     * the deletion frame and updating Z-index for GSS).
     *
     * @param model The selected QKO's data model.
     */
    private fun onQkoSelected(model: QkoSelectedModel) {
        Timber.d("onQkoSelected")
        // Dismiss first so the previous lock session is stopped and only one frame exists at a
        // time.
        dismissQkoSelection()
        currentQkoUid = model.uid
        createSelectedQkoView(model)
        updateZIndexForSelectedQKO(model)
    }

    /**
     * Brings the selected QKO's telestration element to the front of the Z-order
     * in the OpenGL renderer. This is achieved by setting its GSS Z-index to a high
     * value and adding a Z-index update command to the QKO's lock session.
     *
     * @param model The model of the QKO whose Z-index needs updating.
     */
    private fun updateZIndexForSelectedQKO(model: QkoSelectedModel) {
        val telestrationById = TelestrationManager.getInstance().telestrationModelQKO.getTelestrationById(model.uid)
        if (telestrationById != null) {
            // Int.MAX_VALUE puts this QKO above every other. The invalidate makes the renderer
            // re-sort.
            telestrationById.gssZIndex = Int.MAX_VALUE
            TelestrationManager.getInstance().telestrationModelQKO.invalidateOpenGLZIndex()

            // The z-index change goes through the QKO's lock session; REPLACE supersedes any
            // earlier queued z-index change.
            val lockSessionUIE = HLGssVideoManager.lockManagerQKO.getLockSession(model.uid)
            lockSessionUIE.addChange(
                TelestrationCommandGenerator.updateZIndex(
                    TelestrationType.OVERLAY_IMAGES,
                    model.uid
                ), TelestrationQueue.OperationType.REPLACE
            )
        }
    }

    /**
     * Dismisses the currently selected QKO. It stops any active GSS lock session
     * for the QKO, clears the current selection UID, and removes the selection
     * control frame from the view.
     */
    fun dismissQkoSelection() {
        Timber.d("dismissQkoSelection")
        // Safe to call repeatedly; with nothing selected it only clears state.
        currentQkoUid?.let {
            HLGssVideoManager.lockManagerQKO.stopSession(it)
        }
        currentQkoUid = null
        qkoFrame?.let {
            container.removeView(it)
            qkoFrame = null
        }
    }

    /**
     * Creates and displays the `QkoSelectedView`, which serves as the visual
     * frame and control interface for a selected QKO. It sets up listeners for
     * interactions like deletion.
     *
     * @param model The model representing the selected QKO.
     */
    private fun createSelectedQkoView(model: QkoSelectedModel) {
        Timber.d("createSelectedQkoView")
        val view = QkoSelectedView(container.context)
        container.addView(view)
        // Reads currentQkoUid at click time, not model.uid.
        view.setOnDeleteClickListener {
            Timber.d("Delete QKO: $currentQkoUid")
            EventBus.getDefault().post(AnalyticsEvent("knowledge_overlay_trash_can"))

            currentQkoUid?.let {
                // Deleted through the video manager first, then the local drawable is removed.
                HLGssVideoManager.deleteQKO(it)
                TelestrationManager.getInstance().telestrationModelQKO.removeTelestrationDrawableById(it)
            }

            dismissQkoSelection()
        }

        // addView without params gives the container's default layout params, so the cast holds.
        val params = view.layoutParams as ConstraintLayout.LayoutParams
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        params.height = ViewGroup.LayoutParams.MATCH_PARENT
        view.layoutParams = params

        // Positioned after the frame fills the container, so the model is placed within the full
        // container.
        view.applyModel(model)

        qkoFrame = view
    }

    /**
     * Handles touch events to select a QKO. If the touch is not on a QKO owned by
     * the local participant, any existing selection is dismissed.
     *
     * @param event The touch event from the user.
     * @param screenRect The bounds of the video display area used for coordinate transformations.
     * @return `true` if the touch was consumed to select a QKO, `false` otherwise.
     */
    fun onTouchEvent(event: MotionEvent, screenRect: Rect): Boolean {
        var isConsumed = false
        // Only ACTION_DOWN is handled. Other actions return false and leave the selection as it
        // is.
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val hitTest = TelestrationManager.getInstance().telestrationModelQKO.hitTest(
                    PointF(
                        event.x,
                        event.y
                    ), screenRect
                )
                // Only QKOs owned by the local participant can be selected. A hit on anyone else's
                // dismisses the current selection.
                if (hitTest != null && HLGssVideoManager.localParticipant.participantId == hitTest.owner) {
                    EventBus.getDefault().post(AnalyticsEvent("knowledge_overlay_selected"))
                    isConsumed = true
                    onQkoSelected(hitTest)
                } else {
                    isConsumed = false
                    dismissQkoSelection()
                }
            }
        }
        return isConsumed
    }

    /**
     * Updates the position and size of the selection frame for the currently
     * selected QKO so that the frame follows the QKO.
     *
     * @param screenRect The current bounds of the video display area.
     */
    fun updateQko(screenRect: Rect) {
        // No-op when nothing is selected, the drawable has no screen position, or no frame exists.
        currentQkoUid?.let {
            val drawable = TelestrationManager.getInstance().telestrationModelQKO.getTelestrationById(it)
            (drawable as? ScreenPositionHolder)?.let { holder ->
                holder.getScreenPosition(screenRect)?.let { selectedModel ->
                    qkoFrame?.applyModel(selectedModel)
                }
            }
        }
    }
}
