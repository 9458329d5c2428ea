/*
 * Adds four view models to the ViewModel multibinding map, each keyed by its own class, so code
 * reading that map by class gets a provider for each. Every @Binds here only upcasts, so each
 * concrete view model must itself be injectable, for example through an @Inject constructor.
 */
package com.renvevex.lime.di

import androidx.lifecycle.ViewModel
import com.renvevex.lime.controllers.LimeSingleViewModel
import com.renvevex.lime.fragments.workbox.active.ActiveWorkboxListViewModel
import com.renvevex.lime.fragments.workbox.history.HistoryWorkboxListViewModel
import com.renvevex.lime.hlsdk.di.ViewModelKey
import com.renvevex.lime.viewmodels.AppMainScreenViewModel
import dagger.Binds
import dagger.Module
import dagger.multibindings.IntoMap

@Module
interface WorkboxBindingModule {
    @Binds
    @IntoMap
    @ViewModelKey(ActiveWorkboxListViewModel::class)
    fun bindActiveListViewModel(viewmodel: ActiveWorkboxListViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(HistoryWorkboxListViewModel::class)
    fun bindHistoryListViewModel(viewmodel: HistoryWorkboxListViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(LimeSingleViewModel::class)
    fun bindLimeSingleViewModel(viewmodel: LimeSingleViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(AppMainScreenViewModel::class)
    fun bindAppMainScreenViewModel(viewmodel: AppMainScreenViewModel): ViewModel
}
