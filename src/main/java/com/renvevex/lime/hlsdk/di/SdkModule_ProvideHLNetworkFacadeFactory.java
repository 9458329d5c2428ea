/*
 * Yields SdkModule's HLNetworkFacade through a stateless factory. create() returns the single
 * holder instance, and get() forwards to provideHLNetworkFacade, which rejects a null result.
 */
package com.renvevex.lime.hlsdk.di;

import com.renvevex.lime.hlsdk.client.HLNetworkFacade;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SdkModule_ProvideHLNetworkFacadeFactory implements Factory<HLNetworkFacade> {
  @Override
  public HLNetworkFacade get() {
    return provideHLNetworkFacade();
  }

  public static SdkModule_ProvideHLNetworkFacadeFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static HLNetworkFacade provideHLNetworkFacade() {
    return Preconditions.checkNotNullFromProvides(SdkModule.provideHLNetworkFacade());
  }

  /**
   * This class is loaded on first access to INSTANCE, so the factory object is created lazily and
   * only once.
   */
  private static final class InstanceHolder {
    private static final SdkModule_ProvideHLNetworkFacadeFactory INSTANCE = new SdkModule_ProvideHLNetworkFacadeFactory();
  }
}
