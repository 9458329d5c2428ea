/*
 * Supplies a SendMessageRepository built by GssMessageModule.provideGssMessageRepository from a
 * single GssNetworkDataSource. get() resolves the data source provider and delegates to the static
 * method. That method rejects a null module result through Preconditions.checkNotNullFromProvides,
 * which throws a NullPointerException.
 */
package com.renvevex.lime.hlsdk.message.di;

import com.renvevex.lime.hlsdk.message.SendMessageRepository;
import com.renvevex.lime.hlsdk.message.gss.GssNetworkDataSource;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class GssMessageModule_ProvideGssMessageRepositoryFactory implements Factory<SendMessageRepository> {
  private final Provider<GssNetworkDataSource> networkDataSourceProvider;

  public GssMessageModule_ProvideGssMessageRepositoryFactory(
      Provider<GssNetworkDataSource> networkDataSourceProvider) {
    this.networkDataSourceProvider = networkDataSourceProvider;
  }

  @Override
  public SendMessageRepository get() {
    return provideGssMessageRepository(networkDataSourceProvider.get());
  }

  public static GssMessageModule_ProvideGssMessageRepositoryFactory create(
      Provider<GssNetworkDataSource> networkDataSourceProvider) {
    return new GssMessageModule_ProvideGssMessageRepositoryFactory(networkDataSourceProvider);
  }

  public static SendMessageRepository provideGssMessageRepository(
      GssNetworkDataSource networkDataSource) {
    return Preconditions.checkNotNullFromProvides(GssMessageModule.provideGssMessageRepository(networkDataSource));
  }
}
