/*
 * Provides the send and load message repositories for the chat under the @Gss qualifier. Both are
 * built on the same GssNetworkDataSource cast to GssBasedNetworkDataSource, and each is created
 * once per GssChatScope.
 */
package com.renvevex.lime.hlsdk.message.di

import com.renvevex.lime.hlsdk.di.Gss
import com.renvevex.lime.hlsdk.di.GssChatScope
import com.renvevex.lime.hlsdk.message.LoadMessageRepository
import com.renvevex.lime.hlsdk.message.ResourceRepository
import com.renvevex.lime.hlsdk.message.SendMessageRepository
import com.renvevex.lime.hlsdk.message.gss.GssBasedNetworkDataSource
import com.renvevex.lime.hlsdk.message.gss.GssLoadMessageRepository
import com.renvevex.lime.hlsdk.message.gss.GssMessageMapper
import com.renvevex.lime.hlsdk.message.gss.GssMessageRepository
import com.renvevex.lime.hlsdk.message.gss.GssNetworkDataSource
import dagger.Module
import dagger.Provides
import kotlin.jvm.JvmStatic

@Module
object GssMessageModule {
  @Gss
  @Provides
  @GssChatScope
  @JvmStatic
  fun provideGssMessageRepository(networkDataSource: GssNetworkDataSource): SendMessageRepository {
    // The cast throws ClassCastException during injection if the bound GssNetworkDataSource is not
    // a GssBasedNetworkDataSource.
    return GssMessageRepository(networkDataSource  as GssBasedNetworkDataSource )
  }

  @Gss
  @Provides
  @GssChatScope
  @JvmStatic
  fun provideGssLoadMessageRepository(
      @Gss repository: ResourceRepository,
      networkDataSource: GssNetworkDataSource,
      @Gss messageMapper: GssMessageMapper):LoadMessageRepository{

    // The constructor takes its arguments in this order: data source, @Gss resource repository,
    // @Gss message mapper.
    return GssLoadMessageRepository(networkDataSource as GssBasedNetworkDataSource, repository, messageMapper)
  }
}
