/*
 * Supplies the HLWorkboxMessagesClient from SdkModule. get() delegates to the static provide
 * method, so injected and direct callers take the same path. create() returns one shared instance
 * because the factory holds no fields.
 */
package com.renvevex.lime.hlsdk.di;

import com.renvevex.lime.hlsdk.client.workbox.HLWorkboxMessagesClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SdkModule_ProvideHLWorkboxMessagesClientFactory implements Factory<HLWorkboxMessagesClient> {
  @Override
  public HLWorkboxMessagesClient get() {
    return provideHLWorkboxMessagesClient();
  }

  public static SdkModule_ProvideHLWorkboxMessagesClientFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static HLWorkboxMessagesClient provideHLWorkboxMessagesClient() {
    // A null from the module throws a NullPointerException here.
    return Preconditions.checkNotNullFromProvides(SdkModule.provideHLWorkboxMessagesClient());
  }

  private static final class InstanceHolder {
    private static final SdkModule_ProvideHLWorkboxMessagesClientFactory INSTANCE = new SdkModule_ProvideHLWorkboxMessagesClientFactory();
  }
}
