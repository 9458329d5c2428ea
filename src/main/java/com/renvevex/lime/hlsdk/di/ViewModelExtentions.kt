package com.renvevex.lime.hlsdk.di

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.savedstate.SavedStateRegistryOwner

/**
 * Provides an instance of a view model that is created the first time it is called. The instance
 * is retained as long as this ComponentActivity is alive.
 */
inline fun <reified VM : ViewModel> ComponentActivity.assistedViewModel(
    noinline viewModelProducer: (SavedStateHandle) -> VM
): Lazy<VM> = lazy {
    // Intent extras seed the SavedStateHandle defaults. They are read on first access, so the
    // intent must already be set.
    val factory = this
        .createSavedStateViewModelFactory(
            this.intent.extras,
            viewModelProducer
        )
    // The provider returns an existing retained VM if present, so the producer runs only when none
    // exists.
    return@lazy ViewModelProvider(this, factory)[VM::class.java]
}

/**
 * Provides an instance of a view model that is created the first time it is called. The instance
 * is retained as long as this Fragment is alive.
 */
inline fun <reified VM : ViewModel> Fragment.assistedViewModel(
    noinline viewModelProducer: (SavedStateHandle) -> VM
): Lazy<VM> = lazy {
    // Fragment arguments seed the defaults. Access only after the fragment is attached.
    val factory = this.createSavedStateViewModelFactory(this.arguments, viewModelProducer)
    return@lazy ViewModelProvider(this, factory)[VM::class.java]
}

fun <VM : ViewModel> SavedStateRegistryOwner.createSavedStateViewModelFactory(
    arguments: Bundle?,
    creator: (SavedStateHandle) -> VM
): ViewModelProvider.Factory {
    return object : AbstractSavedStateViewModelFactory(this, arguments) {
        /**
         * key and modelClass are ignored. The producer alone decides the instance.
         */
        override fun <T : ViewModel> create(key: String, modelClass: Class<T>, handle: SavedStateHandle): T =
            creator(handle) as T
    }
}
