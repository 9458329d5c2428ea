package com.renvevex.lime.hlsdk.misc.extensions

import android.graphics.drawable.AnimatedVectorDrawable
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup.MarginLayoutParams
import android.widget.CompoundButton
import android.widget.TextView
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

/**
 * Set [View] visibility to View.VISIBLE
 */
fun View.show() {
    visibility = View.VISIBLE
}

/**
 * Set [View] visibility to View.GONE
 */
fun View.hide() {
    visibility = View.GONE
}

/**
 * Set text size from a given dimen resource
 * @param dimenRes R.dimen.*
 */
fun TextView.setTextSizeDimen(@DimenRes dimenRes: Int) {
    // getDimension already returns pixels, so the unit must be PX. Using SP would scale the size a
    // second time.
    setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(dimenRes))
}

/**
 * Set [View] layout params margins. If no parameter is passed, the existing margin will be kept.
 * @param left left margin in pixels
 * @param top top margin in pixels
 * @param right right margin in pixels
 * @param bottom bottom margin in pixels
 */
fun View.setMargins(
    left: Int = (layoutParams as? MarginLayoutParams)?.leftMargin ?: 0,
    top: Int = (layoutParams as? MarginLayoutParams)?.topMargin ?: 0,
    right: Int = (layoutParams as? MarginLayoutParams)?.rightMargin ?: 0,
    bottom: Int = (layoutParams as? MarginLayoutParams)?.bottomMargin ?: 0
) {
    // This cast is unchecked. The defaults only fall back to 0 when layoutParams is not a
    // MarginLayoutParams, and in that case this line throws anyway.
    layoutParams = (layoutParams as MarginLayoutParams).apply {
        setMargins(left, top, right, bottom)
    }
}

/**
 * Add a foreground ripple to the given [View]
 */
fun View.addForegroundRipple() {
    val outValue = TypedValue()
    context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
    foreground = ContextCompat.getDrawable(context, outValue.resourceId)
}

/**
 * Set the checked state of a [CompoundButton] without triggering a listener.
 * @param listener the listener to reassign after changing the checked state.
 */
fun CompoundButton.checkSilently(checked: Boolean, listener: CompoundButton.OnCheckedChangeListener) {
    // The listener is cleared first so setting isChecked does not invoke it. The listener passed
    // in then replaces whatever listener was set before.
    setOnCheckedChangeListener(null)
    isChecked = checked
    setOnCheckedChangeListener(listener)
}

/**
 * Sets drawable left, right, top, bottom on this [TextView].
 * Calling this method also makes sure,
 * intrinsic bounds of each received drawable is set,
 * and compound padding is set if needed.
 * If an AnimatedVectorDrawable is available it will be started.
 */
fun TextView.setDrawables(
    @DrawableRes left: Int = 0,
    @DrawableRes top: Int = 0,
    @DrawableRes right: Int = 0,
    @DrawableRes bottom: Int = 0
) {
    // A resource id of 0 leaves that side without a drawable. compoundDrawables then holds null
    // there, which the type check skips.
    setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom)
    compoundDrawables.forEach {
        if (it is AnimatedVectorDrawable) {
            it.start()
        }
    }
}
