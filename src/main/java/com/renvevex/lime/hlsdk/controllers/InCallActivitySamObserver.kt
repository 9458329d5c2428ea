/*
 * Adapts a Kotlin function to a LiveData Observer by calling it with each changed value.
 */
package com.renvevex.lime.hlsdk.controllers

import androidx.lifecycle.Observer

internal class InCallActivitySamObserver<T>(
    private val function: (T) -> Unit
) : Observer<T> {
    override fun onChanged(argument: T) {
        function.invoke(argument)
    }
}
