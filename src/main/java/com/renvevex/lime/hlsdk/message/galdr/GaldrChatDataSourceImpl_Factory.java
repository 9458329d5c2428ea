/*
 * Supplies GaldrChatDataSourceImpl objects through Dagger's Factory interface: a provider of
 * GaldrChatManagerFacade is stored at construction, and each get() call asks it for a facade and
 * passes that to newInstance, which builds a new data source.
 */
package com.renvevex.lime.hlsdk.message.galdr;

import com.renvevex.lime.hlsdk.models.galdr.GaldrChatManagerFacade;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class GaldrChatDataSourceImpl_Factory implements Factory<GaldrChatDataSourceImpl> {
  private final Provider<GaldrChatManagerFacade> galdrChatManagerFacadeProvider;

  public GaldrChatDataSourceImpl_Factory(
      Provider<GaldrChatManagerFacade> galdrChatManagerFacadeProvider) {
    this.galdrChatManagerFacadeProvider = galdrChatManagerFacadeProvider;
  }

  @Override
  public GaldrChatDataSourceImpl get() {
    return newInstance(galdrChatManagerFacadeProvider.get());
  }

  public static GaldrChatDataSourceImpl_Factory create(
      Provider<GaldrChatManagerFacade> galdrChatManagerFacadeProvider) {
    return new GaldrChatDataSourceImpl_Factory(galdrChatManagerFacadeProvider);
  }

  /**
   * Builds the object straight from a facade with no provider involved; get() also goes through
   * here.
   */
  public static GaldrChatDataSourceImpl newInstance(GaldrChatManagerFacade galdrChatManagerFacade) {
    return new GaldrChatDataSourceImpl(galdrChatManagerFacade);
  }
}
