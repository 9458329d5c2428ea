/*
 * Forwards to SdkModule.provideGssMessageMapper with a null check. The factory carries no state,
 * so the one instance kept in InstanceHolder serves every create() call.
 */
package com.renvevex.lime.hlsdk.di;

import com.renvevex.lime.hlsdk.message.gss.GssMessageMapper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SdkModule_ProvideGssMessageMapperFactory implements Factory<GssMessageMapper> {
  @Override
  public GssMessageMapper get() {
    return provideGssMessageMapper();
  }

  public static SdkModule_ProvideGssMessageMapperFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static GssMessageMapper provideGssMessageMapper() {
    // checkNotNullFromProvides throws NullPointerException when the module returns null.
    return Preconditions.checkNotNullFromProvides(SdkModule.provideGssMessageMapper());
  }

  private static final class InstanceHolder {
    private static final SdkModule_ProvideGssMessageMapperFactory INSTANCE = new SdkModule_ProvideGssMessageMapperFactory();
  }
}
