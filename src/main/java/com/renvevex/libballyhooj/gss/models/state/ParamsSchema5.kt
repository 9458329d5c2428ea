/*
 * Adds a single observer id on top of ParamsSchema4, taken from the first element of the
 * "observers" array, and a multi-line text dump of the main fields for logging.
 */
package com.renvevex.libballyhooj.gss.models.state

import java.util.Locale

open class ParamsSchema5(params: Map<String, Any?>) : ParamsSchema4(params) {

/////// Observer:

    private var observerHolder : String? = null

    /**
     * Returns "" when no observer was given or the array was empty.
     */
    override var observerId: String get() = observerHolder ?: ""

        set(value) {
        observerHolder = value // THINK: keep only ONE observer;
    }

    init {
        // Only the first listed observer is kept
        (params["observers"] as Array<Any>?)?.run {
            if (this.isEmpty()) return@run
            observerHolder = this[0].toString()
        }
    }

    /**
     * Values are read through the properties, so subclass overrides show up in the output.
     */
    override fun toString(): String = StringBuilder(100)
        .append(">>>>>>> Params ${this::class.java.simpleName}\n")
        .append(String.format(Locale.US, "Photo Mode \t%s\n", usePhotoMode))
        .append(String.format(Locale.US, "Helper \t%s\n", helperId))
        .append(String.format(Locale.US, "Receiver \t%s\n", receiverId))
        .append(String.format(Locale.US, "Observer \t%s\n", observerId))
        .append(String.format(Locale.US, "Frozen \t%s\n", frozen))
        .append(String.format(Locale.US, "Photo State \t%s\n", usePhotoState))
        .toString()
}
