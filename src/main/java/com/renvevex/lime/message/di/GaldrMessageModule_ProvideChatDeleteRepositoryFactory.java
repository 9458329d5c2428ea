/*
 * Supplies a ChatDeleteRepository by pulling session data, the Galdr chat data source and the
 * Galdr network data source from their providers on each get call. It passes them, in that order,
 * to GaldrMessageModule.provideChatDeleteRepository. The factory holds only the providers and
 * caches nothing, so repeated get calls invoke the module method each time.
 */
package com.renvevex.lime.message.di;

import com.renvevex.lime.hlsdk.message.galdr.GaldrChatDataSource;
import com.renvevex.lime.hlsdk.message.galdr.GaldrNetworkDataSource;
import com.renvevex.lime.message.ChatDeleteRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class GaldrMessageModule_ProvideChatDeleteRepositoryFactory implements Factory<ChatDeleteRepository> {
  private final Provider<SessionData> sessionDataProvider;

  private final Provider<GaldrChatDataSource> galdrChatDataSourceProvider;

  private final Provider<GaldrNetworkDataSource> galdrNetworkDataSourceProvider;

  public GaldrMessageModule_ProvideChatDeleteRepositoryFactory(
      Provider<SessionData> sessionDataProvider,
      Provider<GaldrChatDataSource> galdrChatDataSourceProvider,
      Provider<GaldrNetworkDataSource> galdrNetworkDataSourceProvider) {
    this.sessionDataProvider = sessionDataProvider;
    this.galdrChatDataSourceProvider = galdrChatDataSourceProvider;
    this.galdrNetworkDataSourceProvider = galdrNetworkDataSourceProvider;
  }

  @Override
  public ChatDeleteRepository get() {
    return provideChatDeleteRepository(sessionDataProvider.get(), galdrChatDataSourceProvider.get(), galdrNetworkDataSourceProvider.get());
  }

  public static GaldrMessageModule_ProvideChatDeleteRepositoryFactory create(
      Provider<SessionData> sessionDataProvider,
      Provider<GaldrChatDataSource> galdrChatDataSourceProvider,
      Provider<GaldrNetworkDataSource> galdrNetworkDataSourceProvider) {
    return new GaldrMessageModule_ProvideChatDeleteRepositoryFactory(sessionDataProvider, galdrChatDataSourceProvider, galdrNetworkDataSourceProvider);
  }

  /**
   * Static entry point usable without providers, for example when the three dependencies are
   * already at hand.
   */
  public static ChatDeleteRepository provideChatDeleteRepository(SessionData sessionData,
      GaldrChatDataSource chatDataSource, GaldrNetworkDataSource galdrNetworkDataSource) {
    // A null result from the module method is rejected with a NullPointerException before it
    // reaches any caller of get.
    return Preconditions.checkNotNullFromProvides(GaldrMessageModule.provideChatDeleteRepository(sessionData, chatDataSource, galdrNetworkDataSource));
  }
}
