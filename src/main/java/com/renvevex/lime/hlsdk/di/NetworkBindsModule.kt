/*
 * Binds the Galdr network and chat data source interfaces to their implementations under SdkScope,
 * so each injection point of either interface within that component shares one instance.
 */
package com.renvevex.lime.hlsdk.di

import com.renvevex.lime.hlsdk.message.galdr.GaldrChatDataSource
import com.renvevex.lime.hlsdk.message.galdr.GaldrChatDataSourceImpl
import com.renvevex.lime.hlsdk.message.galdr.GaldrNetworkDataSource
import com.renvevex.lime.hlsdk.message.galdr.GaldrNetworkDataSourceImpl
import dagger.Binds
import dagger.Module

@Module
interface NetworkBindsModule {

    @Binds
    @SdkScope
    fun bindGaldrNetworkDataSource(galdrNetworkDataSourceImpl: GaldrNetworkDataSourceImpl): GaldrNetworkDataSource

    @Binds
    @SdkScope
    fun bindGaldrChatDataSource(galdrChatDataSourceImpl: GaldrChatDataSourceImpl): GaldrChatDataSource
}
