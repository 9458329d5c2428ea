/*
 * Returns the activity's ViewModelStore, fetched each time the function is invoked.
 */
package com.renvevex.lime.controllers

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProducer(
    private val activity: ComponentActivity,
) : Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
