/*
 * Dagger module that builds the per-session chat repositories from the SessionData bound into
 * SessionMessageComponent. The send and resource repositories take the session token, while the
 * load and delete repositories take the session id and users. The load repository receives the
 * @Galdr ResourceRepository from getGaldrResourceRepository, so the qualifiers on both must stay
 * matched. Every provider is @GaldrChatScope, so each component instance holds one repository of
 * each kind.
 */
package com.renvevex.lime.message.di

import com.renvevex.lime.hlsdk.di.Galdr
import com.renvevex.lime.hlsdk.di.GaldrChatScope
import com.renvevex.lime.hlsdk.message.LoadMessageRepository
import com.renvevex.lime.hlsdk.message.ResourceRepository
import com.renvevex.lime.hlsdk.message.SendMessageRepository
import com.renvevex.lime.hlsdk.message.galdr.GaldrChatDataSource
import com.renvevex.lime.hlsdk.message.galdr.GaldrLoadMessageRepository
import com.renvevex.lime.hlsdk.message.galdr.GaldrMessageRepository
import com.renvevex.lime.hlsdk.message.galdr.GaldrNetworkDataSource
import com.renvevex.lime.hlsdk.message.galdr.GaldrResourceRepository
import com.renvevex.lime.hlsdk.misc.LocalFileCache
import com.renvevex.lime.hlsdk.misc.PictureWorker
import com.renvevex.lime.hlsdk.models.galdr.GaldrChatManagerFacade
import com.renvevex.lime.message.ChatDeleteRepository
import dagger.Module
import dagger.Provides
import kotlinx.coroutines.CoroutineDispatcher

/**
 * MESSAGE MODULE
 * Provides the Galdr chat repositories built from the session data and data sources,
 * scoped to GaldrChatScope.
 */
@Module
object GaldrMessageModule {

    @Provides
    @GaldrChatScope
    @JvmStatic
    @Galdr
    fun provideGaldrNetworkRepository(
        sessionData: SessionData,
        galdrNetworkDataSource: GaldrNetworkDataSource,
        pictureWorker: PictureWorker,
        localFileCache: LocalFileCache,
        ioDispatcher: CoroutineDispatcher // Injected
    ): SendMessageRepository = GaldrMessageRepository(sessionData.sessionToken, galdrNetworkDataSource, pictureWorker, localFileCache, ioDispatcher)

    // Provides the Galdr-specific resource repository
    @Provides
    @GaldrChatScope
    @JvmStatic
    @Galdr
    fun getGaldrResourceRepository(
        sessionData: SessionData,
        galdrNetworkDataSource: GaldrNetworkDataSource,
        localFileCache: LocalFileCache,
        ioDispatcher: CoroutineDispatcher // Injected
    ): ResourceRepository = GaldrResourceRepository(sessionData.sessionToken, galdrNetworkDataSource, localFileCache, ioDispatcher)

    // Provides the Galdr-specific implementation for loading messages
    @Provides
    @GaldrChatScope
    @JvmStatic
    @Galdr
    fun provideGaldrLoadMessageRepository(
        sessionData: SessionData,
        @Galdr resourceRepository: ResourceRepository,
        galdrChatDataSource: GaldrChatDataSource,
        galdrChatManager: GaldrChatManagerFacade
    ): LoadMessageRepository = GaldrLoadMessageRepository(
        sessionData.sessionId,
        sessionData.initialMessage,
        sessionData.users,
        resourceRepository,
        galdrChatDataSource,
        galdrChatManager
    )

    @Provides
    @GaldrChatScope
    @JvmStatic
    fun provideChatDeleteRepository(
        sessionData: SessionData,
        galdrChatDataSource: GaldrChatDataSource,
        galdrNetworkDataSource: GaldrNetworkDataSource
    ): ChatDeleteRepository {
        // Only sessionId and users are passed here; the token and initial message are not used.
        return ChatDeleteRepository(sessionData.sessionId, sessionData.users, galdrChatDataSource, galdrNetworkDataSource)
    }
}
