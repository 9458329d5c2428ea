/*
 * Returns the activity's default ViewModel factory, looked up only when the function is invoked.
 */
package com.renvevex.lime.controllers

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/**
 * kotlin.jvm.functions.Function0 to lazily construct the ViewModel factory
 */
class DefaultViewModelFactoryProducer(
    private val activity: ComponentActivity
): Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory =
        activity.defaultViewModelProviderFactory
}
