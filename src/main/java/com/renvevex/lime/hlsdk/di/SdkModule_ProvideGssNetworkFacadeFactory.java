/*
 * Supplies the GssNetworkFacade from SdkModule. get() and the static provide method reach the
 * module by the same path, and create() reuses the single stateless instance.
 */
package com.renvevex.lime.hlsdk.di;

import com.renvevex.lime.hlsdk.models.gss.GssNetworkFacade;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SdkModule_ProvideGssNetworkFacadeFactory implements Factory<GssNetworkFacade> {
  @Override
  public GssNetworkFacade get() {
    return provideGssNetworkFacade();
  }

  public static SdkModule_ProvideGssNetworkFacadeFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static GssNetworkFacade provideGssNetworkFacade() {
    // A null from the module fails here with a NullPointerException instead of reaching the code
    // that receives the injected value.
    return Preconditions.checkNotNullFromProvides(SdkModule.provideGssNetworkFacade());
  }

  private static final class InstanceHolder {
    private static final SdkModule_ProvideGssNetworkFacadeFactory INSTANCE = new SdkModule_ProvideGssNetworkFacadeFactory();
  }
}
