/*
 * Draws a selection frame, a delete icon and two resize dots over one knowledge overlay, and turns
 * drag, pinch and dot-drag gestures into changes to that overlay's telestration drawable.
 * applyModel stores the selected model and places the frame from its position rect at once, while
 * the handles are placed in a posted block. Dragging the frame shifts all four views by the same
 * delta and translates the drawable. Pinching or dragging a dot produces a scale factor; the
 * drawable applies it and may return a new model, which is fed back into applyModel. Each change
 * is queued as a REPLACE command on the lock session for the model's uid, and gesture starts and
 * ends are posted as analytics events.
 */
package com.renvevex.lime.hlsdk.views.qko

import android.content.Context
import android.graphics.PointF
import android.graphics.Rect
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.FrameLayout
import com.renvevex.libballyhooj.gss.TelestrationCommandGenerator
import com.renvevex.libballyhooj.gss.TelestrationType
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.controllers.qko.QkoSelectedModel
import com.renvevex.lime.hlsdk.events.AnalyticsEvent
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationDrawableKnowledge
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationQueue
import org.greenrobot.eventbus.EventBus

class QkoSelectedView(context: Context) : FrameLayout(context) {

    /**
     * Read from resources on first use and then cached; getDimension returns pixels.
     */
    private val deleteIconSize: Float by lazy {
        context.resources.getDimension(R.dimen.qko_select_overlay_delete_size)
    }

    private val deleteIconMargin: Float by lazy {
        context.resources.getDimension(R.dimen.qko_select_overlay_delete_margin)
    }

    private val dotHalfSize: Float by lazy {
        context.resources.getDimension(R.dimen.qko_select_overlay_resize_dot_size) / 2
    }

    /**
     * These four views are looked up by id on every access, so they only resolve after the layout
     * has been inflated in init.
     */
    private val frameBorder: FrameLayout
        get() = findViewById(R.id.selected_qko_frame)

    private val deleteOverlay: View
        get() = findViewById(R.id.delete_overlay)

    private val resizeDotTop: View
        get() = findViewById(R.id.resize_dot_top)

    private val resizeDotBottom: View
        get() = findViewById(R.id.resize_dot_bottom)

    /**
     * Bounds of this view itself, rebuilt on each read and passed to the drawable when it scales
     * or translates.
     */
    private val screenRect: Rect
        get() = Rect(0, 0, width, height)

    init {
        id = View.generateViewId()
        // Inflation must happen before setOnMoveListener, because that method attaches listeners
        // to the inflated frame and dots.
        inflate(context, R.layout.qko_selected_view, this)
        setOnMoveListener()
    }

    fun setOnDeleteClickListener(listener: View.OnClickListener) {
        deleteOverlay.setOnClickListener(listener)
    }

    /**
     * Receives callbacks from the two-finger detector; the dot listeners also call its
     * applyScaleFactor directly, so pinch and dot-drag share one scaling path.
     */
    private val scaleListener = object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            applyScaleFactor(detector.scaleFactor)
            // Returning true tells the detector the factor was used, so the next factor is
            // measured against the current span rather than the span at the start.
            return true
        }

        // Changes nothing on the drawable when there is no model, when the uid has no
        // telestration, or when the telestration is not a TelestrationDrawableKnowledge.
        fun applyScaleFactor(scaleFactor: Float) {
            model?.let { model ->
                TelestrationManager.getInstance().telestrationModelQKO.getTelestrationById(model.uid)?.let { telestrationById->
                    val telestrationDrawable =
                        telestrationById as? TelestrationDrawableKnowledge
                    telestrationDrawable?.let {
                        // If scaleWithDelta returns null, the frame keeps its place, but the pose
                        // is still sent.
                        it.scaleWithDelta(scaleFactor, screenRect)?.let(::applyModel)
                        updateGss(it)
                    }
                }
            }
            updateGssZIndex()
        }
    }

    /**
     * Last applied model; it stays null until applyModel runs, and until then no gesture sends any
     * telestration command.
     */
    private var model: QkoSelectedModel? = null

    /**
     * Created after init, but it is only read inside touch callbacks, which run after construction
     * has finished.
     */
    private val mScaleDetector = ScaleGestureDetector(context, scaleListener)

    /**
     * Example: a position of left 100, top 200, right 300, bottom 350 gives a 200x150 frame at
     * (100, 200); fractional sizes are truncated by toInt.
     */
    fun applyModel(model: QkoSelectedModel) {
        this.model = model
        val layoutParams = frameBorder.layoutParams as LayoutParams
        layoutParams.apply {
            width = (model.position.right - model.position.left).toInt()
            height = (model.position.bottom - model.position.top).toInt()
        }
        frameBorder.x = model.position.left
        frameBorder.y = model.position.top
        frameBorder.layoutParams = layoutParams
        post {
            // Example: with centerX 200, icon size 48 and margin 8, x = 200 - 24 + 4 = 180 and y =
            // 200 - 48 - 8 = 144, which places the icon above the frame.
            deleteOverlay.x = model.position.centerX() - deleteIconSize / 2 + deleteIconMargin / 2
            deleteOverlay.y = model.position.top - deleteIconSize - deleteIconMargin

            // Each dot is centered on a corner, bottom-left for the bottom dot and top-right for
            // the top dot, which matches the quadrant that each dot's listener accepts.
            resizeDotBottom.x = model.position.left - dotHalfSize
            resizeDotBottom.y = model.position.bottom - dotHalfSize

            resizeDotTop.x = model.position.right - dotHalfSize
            resizeDotTop.y = model.position.top - dotHalfSize
        }
    }

    /**
     * Converts the drawable's float pose to doubles and queues it as a REPLACE pose update under
     * the drawable's uid.
     */
    private fun updateGss(model: TelestrationDrawableKnowledge) {
        val command = TelestrationCommandGenerator.updatePose(
            TelestrationType.OVERLAY_IMAGES,
            model.uid,
            model.pose.map { it.toDouble() }.toTypedArray()
        )
        val session = HLGssVideoManager.lockManagerQKO.getLockSession(model.uid)
        session.addChange(command, TelestrationQueue.OperationType.REPLACE)
    }

    private fun setOnMoveListener() {
        frameBorder.setOnTouchListener(object : OnTouchListener {
            private var dX = 0f
            private var dY = 0f

            private var scalingGestureInProgress = false
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // The detector sees every event, including ones the switch ignores, so it can
                // follow the second pointer.
                mScaleDetector.onTouchEvent(event)
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        EventBus.getDefault().post(AnalyticsEvent("knowledge_overlay_moved", "start"))
                        // Stops ancestors from stealing the rest of this gesture; ACTION_UP lifts
                        // the block again.
                        v.parent.requestDisallowInterceptTouchEvent(true)
                        // Stores the offset from the finger to the frame's corner. Example: with
                        // frame x at 100 and rawX at 400, dX is -300, so a move to rawX 450 puts
                        // the frame at 150.
                        dX = v.x - event.rawX
                        dY = v.y - event.rawY
                        scalingGestureInProgress = false
                        // Touching the frame also raises the overlay's z-index, provided a model
                        // is set.
                        updateGssZIndex()
                    }
                    MotionEvent.ACTION_POINTER_DOWN -> {
                        EventBus.getDefault().post(AnalyticsEvent("knowledge_overlay_scaled", "start"))
                        scalingGestureInProgress = true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // Once a second finger has gone down, dragging stays off until ACTION_UP
                        // or the next ACTION_DOWN.
                        if (!scalingGestureInProgress) {
                            moveOverlayTo(event.rawX + dX, event.rawY + dY)
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        EventBus.getDefault().post(AnalyticsEvent("knowledge_overlay_moved", "end"))
                        if (scalingGestureInProgress) {
                            EventBus.getDefault().post(AnalyticsEvent("knowledge_overlay_scaled", "end"))
                        }
                        scalingGestureInProgress = false
                        // Lets ancestors intercept touches again once the gesture ends.
                        v.parent.requestDisallowInterceptTouchEvent(false)
                    }
                }
                return true
            }

            // Moves the frame to an absolute position and shifts the icon and dots by the same
            // delta, so their offsets from the frame stay the same.
            private fun moveOverlayTo(x: Float, y: Float) {
                val startPos = PointF(frameBorder.x, frameBorder.y)
                val endPos = PointF(x, y)
                frameBorder.x = x
                frameBorder.y = y

                // The deltas are taken from the frame's position before the move, so they equal
                // the step since the last event.
                val deltaX = endPos.x - startPos.x
                val deltaY = endPos.y - startPos.y

                deleteOverlay.x = deleteOverlay.x + deltaX
                deleteOverlay.y = deleteOverlay.y + deltaY

                resizeDotTop.x = resizeDotTop.x + deltaX
                resizeDotTop.y = resizeDotTop.y + deltaY

                resizeDotBottom.x = resizeDotBottom.x + deltaX
                resizeDotBottom.y = resizeDotBottom.y + deltaY

                model?.let { model ->
                    TelestrationManager.getInstance().telestrationModelQKO.getTelestrationById(model.uid)?.let { telestrationById ->

                        val telestrationDrawable =
                            telestrationById as? TelestrationDrawableKnowledge
                        // The drawable receives the frame's old and new top-left corners, measured
                        // in this view's pixels, together with the bounds, and its updated pose is
                        // then queued.
                        telestrationDrawable?.translate(startPos, endPos, screenRect)
                        telestrationDrawable?.let { updateGss(it) }
                    }
                }

            }
        })

        // Each dot scales only while the finger stays in its own quadrant around the frame center;
        // moves outside that quadrant are ignored, but they still update previousPoint.
        resizeDotTop.setOnTouchListener(DotResizeListener { center, point ->
            //only points to the top right of the center are valid
            point.x > center.x && point.y < center.y
        })

        resizeDotBottom.setOnTouchListener(DotResizeListener { center, point ->
            //only points to the bottom left of the center are valid
            point.x < center.x && point.y > center.y
        })

    }

    /**
     * Queues a REPLACE z-index command for the selected uid; does nothing while no model is set.
     */
    private fun updateGssZIndex() {
        model?.let { model ->
            val command = TelestrationCommandGenerator.updateZIndex(
                TelestrationType.OVERLAY_IMAGES,
                model.uid
            )
            val session = HLGssVideoManager.lockManagerQKO.getLockSession(model.uid)
            session.addChange(command, TelestrationQueue.OperationType.REPLACE)
        }
    }

    /**
     * Turns a one-finger drag on a dot into a scale factor: the finger's current distance from the
     * frame center divided by its distance at the previous event.
     */
    private inner class DotResizeListener(
        val isValidPoint: (PointF, PointF) -> Boolean
    ) : OnTouchListener {

        /**
         * Last raw touch point; it is null before the first ACTION_DOWN, so moves that arrive
         * without a down produce no scaling.
         */
        private var previousPoint: PointF? = null
        override fun onTouch(view: View, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    EventBus.getDefault().post(AnalyticsEvent("knowledge_overlay_scaled", "start"))
                    previousPoint = PointF(event.rawX, event.rawY)
                }

                MotionEvent.ACTION_MOVE -> {
                    val currentPoint = PointF(event.rawX, event.rawY)
                    calculateScaleFactorOnMove(currentPoint)
                    previousPoint = currentPoint
                }
                MotionEvent.ACTION_UP -> {
                    EventBus.getDefault().post(AnalyticsEvent("knowledge_overlay_scaled", "end"))
                }
            }
            return true
        }

        private fun calculateScaleFactorOnMove(currentPoint: PointF) {
            // The center is recomputed on every move because each scale step may resize and
            // reposition the frame through applyModel.
            val center = frameBorder.getViewCenterPoint()
            previousPoint?.let { prevPoint ->
                if (isValidPoint(center, currentPoint)) {
                    val previousDistance = prevPoint.distanceTo(center)
                    val currentDistance = currentPoint.distanceTo(center)

                    // Example: a previous distance of 100 and a current distance of 120 give a
                    // factor of 1.2 (the overlay grows); a current distance of 80 gives 0.8 (it
                    // shrinks).
                    val scaleDelta = currentDistance / previousDistance
                    scaleListener.applyScaleFactor(scaleDelta.toFloat())
                }
            }
        }

    }

}
