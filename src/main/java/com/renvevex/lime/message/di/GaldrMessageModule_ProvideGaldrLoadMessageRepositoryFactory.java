/*
 * Supplies a LoadMessageRepository built by GaldrMessageModule.provideGaldrLoadMessageRepository
 * from session data, a ResourceRepository, the Galdr chat data source and the chat manager facade.
 * Each get call resolves the four providers in that order and calls the module method anew. The
 * ResourceRepository comes through its own provider, so whether it is the same object other
 * consumers see depends on that provider, not on this class.
 */
package com.renvevex.lime.message.di;

import com.renvevex.lime.hlsdk.message.LoadMessageRepository;
import com.renvevex.lime.hlsdk.message.ResourceRepository;
import com.renvevex.lime.hlsdk.message.galdr.GaldrChatDataSource;
import com.renvevex.lime.hlsdk.models.galdr.GaldrChatManagerFacade;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class GaldrMessageModule_ProvideGaldrLoadMessageRepositoryFactory implements Factory<LoadMessageRepository> {
  private final Provider<SessionData> sessionDataProvider;

  private final Provider<ResourceRepository> resourceRepositoryProvider;

  private final Provider<GaldrChatDataSource> galdrChatDataSourceProvider;

  private final Provider<GaldrChatManagerFacade> galdrChatManagerProvider;

  public GaldrMessageModule_ProvideGaldrLoadMessageRepositoryFactory(
      Provider<SessionData> sessionDataProvider,
      Provider<ResourceRepository> resourceRepositoryProvider,
      Provider<GaldrChatDataSource> galdrChatDataSourceProvider,
      Provider<GaldrChatManagerFacade> galdrChatManagerProvider) {
    this.sessionDataProvider = sessionDataProvider;
    this.resourceRepositoryProvider = resourceRepositoryProvider;
    this.galdrChatDataSourceProvider = galdrChatDataSourceProvider;
    this.galdrChatManagerProvider = galdrChatManagerProvider;
  }

  @Override
  public LoadMessageRepository get() {
    // All four providers are resolved before the module method runs, so an exception from any of
    // them stops construction and no partial repository is built.
    return provideGaldrLoadMessageRepository(sessionDataProvider.get(), resourceRepositoryProvider.get(), galdrChatDataSourceProvider.get(), galdrChatManagerProvider.get());
  }

  public static GaldrMessageModule_ProvideGaldrLoadMessageRepositoryFactory create(
      Provider<SessionData> sessionDataProvider,
      Provider<ResourceRepository> resourceRepositoryProvider,
      Provider<GaldrChatDataSource> galdrChatDataSourceProvider,
      Provider<GaldrChatManagerFacade> galdrChatManagerProvider) {
    return new GaldrMessageModule_ProvideGaldrLoadMessageRepositoryFactory(sessionDataProvider, resourceRepositoryProvider, galdrChatDataSourceProvider, galdrChatManagerProvider);
  }

  public static LoadMessageRepository provideGaldrLoadMessageRepository(SessionData sessionData,
      ResourceRepository resourceRepository, GaldrChatDataSource chatDataSource,
      GaldrChatManagerFacade chatManagerFacade) {
    // Null from the module method raises a NullPointerException here.
    return Preconditions.checkNotNullFromProvides(GaldrMessageModule.provideGaldrLoadMessageRepository(sessionData, resourceRepository, chatDataSource, chatManagerFacade));
  }
}
