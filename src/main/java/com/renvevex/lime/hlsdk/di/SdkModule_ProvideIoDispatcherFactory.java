/*
 * Exposes the dispatcher returned by SdkModule.provideIoDispatcher as a Dagger Factory. create()
 * hands back one lazily built shared instance, and get() forwards to the module with a null check.
 */
package com.renvevex.lime.hlsdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlinx.coroutines.CoroutineDispatcher;

public final class SdkModule_ProvideIoDispatcherFactory implements Factory<CoroutineDispatcher> {
  @Override
  public CoroutineDispatcher get() {
    return provideIoDispatcher();
  }

  public static SdkModule_ProvideIoDispatcherFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CoroutineDispatcher provideIoDispatcher() {
    return Preconditions.checkNotNullFromProvides(SdkModule.provideIoDispatcher());
  }

  private static final class InstanceHolder {
    private static final SdkModule_ProvideIoDispatcherFactory INSTANCE = new SdkModule_ProvideIoDispatcherFactory();
  }
}
