package com.renvevex.lime.controllers

import android.os.Bundle
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavBackStackEntry
import androidx.savedstate.SavedStateRegistryOwner

// Lazily builds a view model scoped to this back stack entry, created through the given producer
inline fun <reified VM : ViewModel> NavBackStackEntry.assistedViewModel(
    bundle: Bundle?,
    noinline viewModelProducer: (SavedStateHandle) -> VM
): Lazy<VM> = lazy {
  // The provider keys the instance by VM class, so the producer runs only when none exists for
  // this entry.
  ViewModelProvider(this, createSavedStateViewModelFactory(bundle, viewModelProducer)).get(VM::class.java)
}

inline fun <VM : ViewModel> SavedStateRegistryOwner.createSavedStateViewModelFactory(
    bundle: Bundle?,
    crossinline creator: (SavedStateHandle) -> VM
): ViewModelProvider.Factory =
    object : AbstractSavedStateViewModelFactory(this, bundle) {
      // The creator's VM is cast to the requested T unchecked. The provider asks for VM::class, so
      // the two always match here.
      @Suppress("UNCHECKED_CAST")
      override fun <T : ViewModel> create(key: String, modelClass: Class<T>, handle: SavedStateHandle): T {
        return creator(handle) as T
      }
    }
