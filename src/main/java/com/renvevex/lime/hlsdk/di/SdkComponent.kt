package com.renvevex.lime.hlsdk.di

import android.content.Context
import com.renvevex.lime.hlsdk.client.workbox.HLWorkboxClient
import com.renvevex.lime.hlsdk.client.workbox.HLWorkboxMessagesClient
import com.renvevex.lime.hlsdk.message.ai.data.mapper.AiInternalMessageDeserializer
import com.renvevex.lime.hlsdk.message.di.MessageComponent
import com.renvevex.lime.hlsdk.message.di.ai.AiMapperModule
import com.renvevex.lime.hlsdk.message.di.ai.AiMessageComponent
import com.renvevex.lime.hlsdk.message.galdr.GaldrChatDataSource
import com.renvevex.lime.hlsdk.message.galdr.GaldrNetworkDataSource
import com.renvevex.lime.hlsdk.misc.LocalFileCache
import com.renvevex.lime.hlsdk.misc.PictureWorker
import com.renvevex.lime.hlsdk.misc.theme.AppNameRepository
import com.renvevex.lime.hlsdk.models.galdr.GaldrChatManagerFacade
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager
import dagger.BindsInstance
import dagger.Component
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope

/**
 * Root component
 */
@SdkScope
@Component(
    modules = [
        SdkModule::class,
        SubcomponentsModule::class,
        NetworkBindsModule::class,
        ViewModelBuilderModule::class,
        SdkBindingModule::class,
        AiMapperModule::class
    ]
)
/**
 * Root graph, built once by DaggerHolder.init with the application context. The subcomponent
 * factories below all derive from it.
 */
interface SdkComponent {

    /**
     * Provides the application context
     */
    fun context(): Context

    /**
     * Provides the external coroutine scope
     */
    fun externalScope(): CoroutineScope

    /**
     * Provides IO Dispatcher
     */
    fun ioDispathcher(): CoroutineDispatcher

    /**
     * Exposed so code outside injection can reach the repository through
     * DaggerHolder.sdkComponent.
     */
    fun applicationRepository(): AppNameRepository

    /**
     * Provides HL Workbox client
     */
    fun hlWorkboxClient(): HLWorkboxClient

    /**
     * Provides HL Workbox messages client
     */
    fun hlWorkboxMessagesClient(): HLWorkboxMessagesClient

    /**
     * Provides Galdr chat manager facade
     */
    fun galdrChatManagerFacade(): GaldrChatManagerFacade

    /**
     * Pluses to the service component
     */
    fun serviceComponent(): SdkServiceComponent.Factory

    /**
     * Pluses to activity component
     */
    fun activityComponent(): SdkActivityComponent.Factory

    /**
     * Pluses to message component
     */
    fun messageComponent(): MessageComponent.Factory

    /**
     * Pluses to AI message component
     */
    fun aiMessageComponent(): AiMessageComponent.Factory

    /**
     * Provides [GaldrNetworkDataSource] binded in [NetworkBindsModule]
     */
    fun galdrNetworkDataSource(): GaldrNetworkDataSource

    /**
     * Provides [GaldrChatDataSource] binded in [NetworkBindsModule]
     */
    fun galdrChatDataSource(): GaldrChatDataSource

    /**
     * Provides deserializer for the AI Message
     */
    fun aiInternalMessageDeserializer(): AiInternalMessageDeserializer

    /**
     * Exposed so code outside injection can reach the cache through DaggerHolder.sdkComponent.
     */
    fun localFileCache(): LocalFileCache

    /**
     * Exposed so code outside injection can reach the worker through DaggerHolder.sdkComponent.
     */
    fun pictureWorker(): PictureWorker

    // INJECTS

    /**
     * Injects [TelestrationManager]
     */
    fun inject(telestrationManager: TelestrationManager)

    /**
     * Only the context is bound as an instance. Every other binding comes from the listed modules.
     */
    @Component.Factory
    interface Factory {
        // DaggerHolder passes context.applicationContext here, so this Context is never an
        // Activity from that path.
        fun create(@BindsInstance applicationContext: Context): SdkComponent
    }
}
