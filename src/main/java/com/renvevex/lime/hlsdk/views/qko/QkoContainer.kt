/*
 * Wraps a ConstraintLayout around a QkoSelectController and passes the view's current bounds with
 * each add, update and touch call. Touches go to the controller only while the pointer-selected
 * flag is set. Clearing the flag also dismisses the controller's selection.
 */
package com.renvevex.lime.hlsdk.views.qko

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.constraintlayout.widget.ConstraintLayout
import com.renvevex.lime.hlsdk.controllers.qko.QkoSelectController

class QkoContainer(
    context: Context,
    attrs: AttributeSet?
) : ConstraintLayout(context, attrs) {

    val qkoController = QkoSelectController(this)

    private var qkoPointerSelected = false

    /**
     * Rebuilt on every read so it always matches the current size; before the first layout it is
     * an empty 0x0 rect.
     */
    private val screenRect: Rect
        get() = Rect(0, 0, width, height)

    fun onQkoAdded(uid: String) {
        qkoController.onQkoAdded(uid, screenRect)
    }

    fun updateQko() {
        qkoController.updateQko(screenRect)
    }

    fun setQkoPointerSelected(qkoPointerSelected: Boolean) {
        this.qkoPointerSelected = qkoPointerSelected
        if (!qkoPointerSelected) {
            qkoController.dismissQkoSelection()
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (qkoPointerSelected) {
            qkoController.onTouchEvent(event, screenRect)
        } else {
            super.onTouchEvent(event)
        }
    }

}
