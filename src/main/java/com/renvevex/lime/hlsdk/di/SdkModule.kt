/*
 * Supplies the SDK component's Dagger bindings for coroutines, the network and workbox facades,
 * app names, GSS mapping and resources, and AI message parsing. Every binding except the GSS
 * resource repository is @SdkScope, so each is built once per component and shared.
 * HLNetworkFacade and both workbox interfaces all resolve to the same HLClient.
 */
package com.renvevex.lime.hlsdk.di

import android.content.Context
import com.google.gson.Gson
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.HLNetworkFacade
import com.renvevex.lime.hlsdk.client.workbox.HLWorkboxClient
import com.renvevex.lime.hlsdk.client.workbox.HLWorkboxMessagesClient
import com.renvevex.lime.hlsdk.message.ResourceRepository
import com.renvevex.lime.hlsdk.message.ai.data.mapper.AiInternalMessageDeserializer
import com.renvevex.lime.hlsdk.message.gss.DefaultGssMessageMapper
import com.renvevex.lime.hlsdk.message.gss.GssMessageMapper
import com.renvevex.lime.hlsdk.message.gss.GssNetworkDataSource
import com.renvevex.lime.hlsdk.message.gss.GssResourceRepository
import com.renvevex.lime.hlsdk.misc.LocalFileCache
import com.renvevex.lime.hlsdk.misc.theme.AppNameRepository
import com.renvevex.lime.hlsdk.misc.theme.AppNameRepositoryImplementation
import com.renvevex.lime.hlsdk.models.galdr.GaldrChatManagerFacade
import com.renvevex.lime.hlsdk.models.gss.GssNetworkFacade
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import dagger.Module
import dagger.Provides
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlin.jvm.JvmStatic

/**
 * Dagger module for the main SDK component.
 */
@Module
object SdkModule {
    /**
     * One scope is shared across the SDK. The SupervisorJob keeps a failing child coroutine from
     * cancelling its siblings or the scope, and work runs on the Default pool unless a caller
     * switches.
     */
    @SdkScope
    @JvmStatic
    @Provides
    fun provideCoroutineScope(): CoroutineScope {
        return CoroutineScope(SupervisorJob() + Dispatchers.Default)
    }

    /**
     * Bound without a qualifier, so any CoroutineDispatcher injected from this component is the IO
     * pool.
     */
    @SdkScope
    @JvmStatic
    @Provides
    fun provideIoDispatcher(): CoroutineDispatcher {
        return Dispatchers.IO
    }

    @SdkScope
    @JvmStatic
    @Provides
    fun provideGssNetworkFacade(): GssNetworkFacade = HLGssVideoManager

    @SdkScope
    @JvmStatic
    @Provides
    fun provideHLNetworkFacade(): HLNetworkFacade = HLClient

    /**
     * getGaldrChatManager() runs once per component, and later injections reuse that first result.
     */
    @SdkScope
    @JvmStatic
    @Provides
    fun provideGaldrChatManagerFacade(): GaldrChatManagerFacade = HLClient.getGaldrChatManager()

    /**
     * Needs a Context binding elsewhere in the graph, or Dagger fails at compile time.
     */
    @SdkScope
    @JvmStatic
    @Provides
    fun provideAppNameRepository(context: Context): AppNameRepository = AppNameRepositoryImplementation(context)

    @SdkScope
    @JvmStatic
    @Provides
    fun provideHLWorkboxClient(): HLWorkboxClient {
        return HLClient
    }

    @SdkScope
    @JvmStatic
    @Provides
    fun provideHLWorkboxMessagesClient(): HLWorkboxMessagesClient {
        return HLClient
    }

    @Gss
    @SdkScope
    @JvmStatic
    @Provides
    fun provideGssMessageMapper() : GssMessageMapper = DefaultGssMessageMapper()

    // =========== AI data mapping ===========
    @SdkScope
    @JvmStatic
    @Provides
    fun providePureGson(): Gson = Gson()

    @SdkScope
    @JvmStatic
    @Provides
    fun provideAiInternalMessageDeserializer(@AiChat gson: Gson): AiInternalMessageDeserializer = AiInternalMessageDeserializer(gson)

    // ============ GSS resources ============
    @Gss
    @JvmStatic
    @Provides
    fun provideGssResourceRepository(
        networkDataSource: GssNetworkDataSource,
        localFileCache: LocalFileCache,
    ): ResourceRepository = GssResourceRepository(networkDataSource, localFileCache)
}
