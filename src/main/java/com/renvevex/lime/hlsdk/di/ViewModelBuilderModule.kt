/*
 * Binds LimeViewModelFactory as the ViewModelProvider.Factory, so injecting the generic factory
 * yields that class.
 */
package com.renvevex.lime.hlsdk.di

import androidx.lifecycle.ViewModelProvider
import dagger.Binds
import dagger.Module

@Module
internal abstract class ViewModelBuilderModule {
    @Binds
    abstract fun bindViewModelFactory(factory: LimeViewModelFactory): ViewModelProvider.Factory
}
