/*
 * Tells Dagger which implementation to supply for the workboxmessages local data source, network
 * data source and repository. Each binding carries @AppScope, so one instance of each
 * implementation is shared within that scope.
 */
package com.renvevex.lime.workboxmessages.di

import com.renvevex.lime.hlsdk.di.AppScope
import com.renvevex.lime.workboxmessages.WorkboxMessagesRepository
import com.renvevex.lime.workboxmessages.WorkboxMessagesRepositoryImpl
import com.renvevex.lime.workboxmessages.data.WorkboxMessagesLocalDataSource
import com.renvevex.lime.workboxmessages.data.WorkboxMessagesLocalDataSourceImpl
import com.renvevex.lime.workboxmessages.data.WorkboxMessagesNetworkDataSource
import com.renvevex.lime.workboxmessages.data.WorkboxMessagesNetworkDataSourceImpl
import dagger.Binds
import dagger.Module

@Module
internal interface InternalWorkboxMessagesModule {
    @Binds
    @AppScope
    fun bindWorkboxMessagesLocalDataSource(impl: WorkboxMessagesLocalDataSourceImpl): WorkboxMessagesLocalDataSource

    @Binds
    @AppScope
    fun bindWorkboxMessagesNetworkDataSource(impl: WorkboxMessagesNetworkDataSourceImpl): WorkboxMessagesNetworkDataSource

    /**
     * The delete worker receives its repository through this binding.
     */
    @Binds
    @AppScope
    fun bindWorkboxMessagesRepository(impl: WorkboxMessagesRepositoryImpl): WorkboxMessagesRepository
}
