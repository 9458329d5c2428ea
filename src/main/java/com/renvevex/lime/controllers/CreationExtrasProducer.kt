/*
 * Supplies ViewModel creation extras when invoked. It prefers the caller's producer and falls back
 * to the activity's default extras when none was given.
 */
package com.renvevex.lime.controllers

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * kotlin.jvm.functions.Function0 to lazily construct the ViewModel creation extras
 */
class CreationExtrasProducer(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity,
) : Function0<CreationExtras> {
    /**
     * A non-null producer is called again on every invoke, and its result is not cached.
     */
    override fun invoke(): CreationExtras =
        extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
