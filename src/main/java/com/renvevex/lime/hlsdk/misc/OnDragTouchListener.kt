/*
 * Lets a view be dragged by touch, moving its x and y to follow the finger while keeping it inside
 * its parent. The bounds come from the parent's size, taken at creation and again after every
 * global layout. A down event records the offset, move events reposition the view, and up or
 * cancel ends the drag. Each of these steps notifies the optional listener.
 */
package com.renvevex.lime.hlsdk.misc

import android.graphics.RectF
import android.view.MotionEvent
import android.view.View

class OnDragTouchListener(private val view: View, private val listener: OnDragActionListener? = null): View.OnTouchListener {
    private var dX = 0f
    private var dY = 0f
    private var isDragging = false
    private val parent: View? = view.parent as? View
    private var bounds = RectF()

    init {
        updateBounds()
        parent?.viewTreeObserver?.addOnGlobalLayoutListener {
            updateBounds()
        }
    }

    private fun updateBounds() {
        parent?.let {
            bounds.set(0f, 0f, it.width.toFloat(), it.height.toFloat())
        }
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return when (event.action) {
            // Returning true on down makes the view receive the move and up events that follow.
            MotionEvent.ACTION_DOWN -> if (!isDragging) startDragging(event).let { true } else false
            MotionEvent.ACTION_MOVE -> isDragging.also { if (it) moveView(event) }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> isDragging.also { if (it) stopDragging() }
            else -> false
        }
    }

    private fun startDragging(event: MotionEvent) {
        isDragging = true
        // Keeps the gap between the view position and the screen touch point, so the view does not
        // jump. For example, x 100 with rawX 300 gives dX -200, and a later rawX of 350 puts x at
        // 150.
        dX = view.x - event.rawX
        dY = view.y - event.rawY
        listener?.onDragStart(view)
    }

    private fun moveView(event: MotionEvent) {
        // The left edge stays between 0 and the parent width minus the view width, so the whole
        // view stays inside the parent.
        val newX = (event.rawX + dX).coerceIn(bounds.left, bounds.right - view.width)
        val newY = (event.rawY + dY).coerceIn(bounds.top, bounds.bottom - view.height)
        view.x = newX
        view.y = newY
        listener?.onDrag(view)
    }

    private fun stopDragging() {
        listener?.onDragEnd(view)
        isDragging = false
    }

    interface OnDragActionListener {
        fun onDragStart(view: View)
        fun onDrag(view: View)
        fun onDragEnd(view: View)
    }
}
