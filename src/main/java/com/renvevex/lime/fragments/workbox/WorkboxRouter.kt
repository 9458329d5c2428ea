/*
 * Starts ContainerActivity screens for a workbox and passes only its id. The display intent also
 * carries an add_to_back_stack flag, which defaults to true.
 */
package com.renvevex.lime.fragments.workbox

import android.content.Context
import com.renvevex.lime.controllers.container.ContainerActivity
import com.renvevex.lime.workbox.Workbox

class WorkboxRouter {

    /**
     * addToBackStack is sent under the key "add_to_back_stack", so whatever reads it must use the
     * same key.
     */
    fun openWorkbox(context: Context, workbox: Workbox, addToBackStack: Boolean = true) {
        context.startActivity(
            ContainerActivity.createWorkboxDisplayIntent(context, workbox.id)
                .putExtra("add_to_back_stack", addToBackStack)
        )
    }

    fun openWorkboxDetails(context: Context, workbox: Workbox) {
        context.startActivity(
            ContainerActivity.createWorkboxDetailsIntent(context, workbox.id)
        )
    }
}
