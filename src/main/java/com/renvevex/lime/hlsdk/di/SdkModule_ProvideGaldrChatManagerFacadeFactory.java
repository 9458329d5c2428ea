/*
 * Hands out SdkModule's GaldrChatManagerFacade with no dependencies; get() forwards to the static
 * provide method, which throws if the module returns null.
 */
package com.renvevex.lime.hlsdk.di;

import com.renvevex.lime.hlsdk.models.galdr.GaldrChatManagerFacade;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SdkModule_ProvideGaldrChatManagerFacadeFactory implements Factory<GaldrChatManagerFacade> {
  @Override
  public GaldrChatManagerFacade get() {
    return provideGaldrChatManagerFacade();
  }

  public static SdkModule_ProvideGaldrChatManagerFacadeFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static GaldrChatManagerFacade provideGaldrChatManagerFacade() {
    return Preconditions.checkNotNullFromProvides(SdkModule.provideGaldrChatManagerFacade());
  }

  /**
   * The holder class is initialized only on the first create() call, so the single factory
   * instance is built lazily and only once.
   */
  private static final class InstanceHolder {
    private static final SdkModule_ProvideGaldrChatManagerFacadeFactory INSTANCE = new SdkModule_ProvideGaldrChatManagerFacadeFactory();
  }
}
