/*
 * Adds InCallViewModel to the class-keyed ViewModel provider map, the kind of map that
 * LimeViewModelFactory reads.
 */
package com.renvevex.lime.hlsdk.di

import androidx.lifecycle.ViewModel
import com.renvevex.lime.hlsdk.controllers.InCallViewModel
import dagger.Binds
import dagger.Module
import dagger.multibindings.IntoMap

@Module
interface SdkBindingModule {

    @Binds
    @IntoMap
    @ViewModelKey(InCallViewModel::class)
    fun bindViewModel(viewmodel: InCallViewModel): ViewModel
}
