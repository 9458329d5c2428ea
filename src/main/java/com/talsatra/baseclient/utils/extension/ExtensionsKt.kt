/*
 * Independent helpers for Android views, menus, cursors, collections and points; they share no
 * state, so the order of calls does not matter.
 */
@file:JvmName("ExtensionsKt")

package com.talsatra.baseclient.utils.extension

import android.database.Cursor
import android.graphics.PointF
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import com.talsatra.baseclient.R

fun View.hide() {
    visibility = View.GONE
}

fun View.invis() {
    visibility = View.INVISIBLE
}

fun View.show() {
    this.visibility = View.VISIBLE
}

fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

fun View.setVisibleWithInvis(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.INVISIBLE
}

val View.isVisible get() = this.visibility == View.VISIBLE

/**
 * Applies [action] to this view and all its descendants.
 */
fun View.forEachChildView(action: (View) -> Unit) {
    action(this)
    // The walk is pre-order, so a parent is visited before its children; a view that is not a
    // group ends the recursion.
    val group = this as? ViewGroup ?: return
    for (i in 0 until group.childCount) {
        group.getChildAt(i).forEachChildView(action)
    }
}

inline fun <T> Cursor.map(f: (Cursor) -> T): List<T> =
    try {
        val list = mutableListOf<T>()
        // use closes the cursor even if f throws, and the isClosed check ends the loop if f closes
        // it.
        use {
            while (!it.isClosed && it.moveToNext()) list.add(f(it))
        }
        list.toList()
    } catch (e: Exception) {
        mutableListOf()
    }

fun MenuItem.onMenuItemLongClickListener(menu: Menu, function: () -> Unit) {
    // A custom action view is what receives the long click; the item's icon is copied onto its
    // button.
    setActionView(R.layout.menu_action_icon_item)
    actionView?.findViewById<ImageButton>(R.id.item)?.setImageDrawable(icon)
    actionView?.setOnLongClickListener {
        function.invoke()
        true
    }
    actionView?.setOnClickListener {
        // The action view takes over normal clicks, so a short click is passed back to the item's
        // regular menu action.
        menu.performIdentifierAction(itemId, 0)
    }
}

fun MenuItem.setActionIcon(iconResId: Int) {
    if (actionView == null) {
        setIcon(iconResId)
    } else {
        actionView?.findViewById<ImageButton>(R.id.item)?.setImageResource(iconResId)
    }
}

infix fun <T> Collection<T>.deepEqualToIgnoreOrder(other: Collection<T>): Boolean {
    // Only membership is checked, so duplicate counts are ignored: [a,a,b] equals [a,b,b].
    return this === other ||
            (this.size == other.size && this.all { it -> it in other })
}

fun PointF.fixNaNValues() : Boolean {
    var changed = false
    if (x.isNaN()) {
        x = 0f
        changed = true
    }

    if (y.isNaN()) {
        y = 0f
        changed = true
    }
    return changed
}
