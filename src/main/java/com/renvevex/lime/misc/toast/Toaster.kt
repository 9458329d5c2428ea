/*
 * Builds a short Snackbar on the given container from any ToastMessage variant, resolving resource
 * IDs, with the optional parameter, through the container's context, then anchors and shows it.
 */
package com.renvevex.lime.misc.toast

import android.view.View

import com.google.android.material.snackbar.Snackbar

object Toaster {

    fun handleToast(container: View, message: ToastMessage, anchor: View? = null) {
        val snackbar = when (message) {
            is ToastMessage.MessageResource -> Snackbar.make(
                container,
                container.context.getString(message.resourceId),
                Snackbar.LENGTH_SHORT
            )

            is ToastMessage.MessageParamResource -> Snackbar.make(
                container,
                container.context.getString(message.resourceId, message.param),
                Snackbar.LENGTH_SHORT
            )

            is ToastMessage.MessageString -> Snackbar.make(
                container,
                message.string,
                Snackbar.LENGTH_SHORT
            )
        }
        // A null anchor leaves the Snackbar at its default position; a non-null anchor places it
        // above that view.
        snackbar.setAnchorView(anchor).show()
    }
}
