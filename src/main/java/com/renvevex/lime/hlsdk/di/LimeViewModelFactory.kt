/*
 * Creates ViewModels from a Dagger map of providers keyed by class. It tries an exact key first,
 * then the first key that is assignable to the requested class.
 */
package com.renvevex.lime.hlsdk.di

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import javax.inject.Inject
import javax.inject.Provider

class LimeViewModelFactory @Inject constructor(
    private val creators: Map<Class<out ViewModel>, @JvmSuppressWildcards Provider<ViewModel>>
) : ViewModelProvider.Factory {

    override fun <T: ViewModel> create(modelClass: Class<T>): T {
        var creator = creators[modelClass]

        if (creator == null) {
            // Map iteration order decides which provider wins when several keys match.
            for ((key, value) in creators) {
                if (modelClass.isAssignableFrom(key)) {
                    creator = value
                    break
                }
            }
        }

        if (creator == null) {
            throw IllegalArgumentException("Unknown model class: $modelClass")
        }

        // Any exception thrown by the provider is rethrown wrapped in a RuntimeException.
        try {
            @Suppress("UNCHECKED_CAST")
            return creator!!.get() as T
        } catch (e: Exception) {
            throw RuntimeException(e)
        }
    }
}
