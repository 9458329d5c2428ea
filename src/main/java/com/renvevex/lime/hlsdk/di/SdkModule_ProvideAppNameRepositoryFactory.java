/*
 * Supplies an AppNameRepository by fetching a Context from its provider on each get() call and
 * handing it to SdkModule.provideAppNameRepository, which must not return null.
 */
package com.renvevex.lime.hlsdk.di;

import android.content.Context;

import com.renvevex.lime.hlsdk.misc.theme.AppNameRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SdkModule_ProvideAppNameRepositoryFactory implements Factory<AppNameRepository> {
  private final Provider<Context> contextProvider;

  public SdkModule_ProvideAppNameRepositoryFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AppNameRepository get() {
    // Nothing is cached here, so every call asks the provider for a Context and calls the module
    // method again.
    return provideAppNameRepository(contextProvider.get());
  }

  public static SdkModule_ProvideAppNameRepositoryFactory create(
      Provider<Context> contextProvider) {
    return new SdkModule_ProvideAppNameRepositoryFactory(contextProvider);
  }

  public static AppNameRepository provideAppNameRepository(Context context) {
    return Preconditions.checkNotNullFromProvides(SdkModule.provideAppNameRepository(context));
  }
}
