/*
 * Exposes SdkModule's CoroutineScope to Dagger through one shared factory instance. The factory
 * takes no inputs, so create() returns the holder's single instance and get() forwards to the
 * module with a null check.
 */
package com.renvevex.lime.hlsdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlinx.coroutines.CoroutineScope;

public final class SdkModule_ProvideCoroutineScopeFactory implements Factory<CoroutineScope> {
  @Override
  public CoroutineScope get() {
    return provideCoroutineScope();
  }

  public static SdkModule_ProvideCoroutineScopeFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CoroutineScope provideCoroutineScope() {
    return Preconditions.checkNotNullFromProvides(SdkModule.provideCoroutineScope());
  }

  private static final class InstanceHolder {
    private static final SdkModule_ProvideCoroutineScopeFactory INSTANCE = new SdkModule_ProvideCoroutineScopeFactory();
  }
}
