/*
 * Passes SdkModule's HLWorkboxClient to Dagger. With no inputs, every create() call shares one
 * factory, and each get() calls the module again behind a null check.
 */
package com.renvevex.lime.hlsdk.di;

import com.renvevex.lime.hlsdk.client.workbox.HLWorkboxClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SdkModule_ProvideHLWorkboxClientFactory implements Factory<HLWorkboxClient> {
  @Override
  public HLWorkboxClient get() {
    return provideHLWorkboxClient();
  }

  public static SdkModule_ProvideHLWorkboxClientFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static HLWorkboxClient provideHLWorkboxClient() {
    // This method adds no caching, so whether a fresh client comes back on each call depends only
    // on SdkModule.
    return Preconditions.checkNotNullFromProvides(SdkModule.provideHLWorkboxClient());
  }

  private static final class InstanceHolder {
    private static final SdkModule_ProvideHLWorkboxClientFactory INSTANCE = new SdkModule_ProvideHLWorkboxClientFactory();
  }
}
