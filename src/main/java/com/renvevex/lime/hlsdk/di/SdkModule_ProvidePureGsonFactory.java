/*
 * Supplies the Gson built by SdkModule.providePureGson after checking it for null. The stateless
 * factory is kept as one instance in InstanceHolder and returned by every create() call.
 */
package com.renvevex.lime.hlsdk.di;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SdkModule_ProvidePureGsonFactory implements Factory<Gson> {
  @Override
  public Gson get() {
    return providePureGson();
  }

  public static SdkModule_ProvidePureGsonFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static Gson providePureGson() {
    return Preconditions.checkNotNullFromProvides(SdkModule.providePureGson());
  }

  private static final class InstanceHolder {
    private static final SdkModule_ProvidePureGsonFactory INSTANCE = new SdkModule_ProvidePureGsonFactory();
  }
}
