/*
 * Builds a LimeSingleViewModel for Dagger from a repository and a Context. get resolves both
 * providers on every call and passes them to newInstance, so each call constructs a new view
 * model, while create only wraps the providers.
 */
package com.renvevex.lime.controllers;

import android.content.Context;

import com.renvevex.lime.hlsdk.misc.theme.AppNameRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LimeSingleViewModel_Factory implements Factory<LimeSingleViewModel> {
  private final Provider<AppNameRepository> appNameRepositoryProvider;

  private final Provider<Context> contextProvider;

  public LimeSingleViewModel_Factory(Provider<AppNameRepository> appNameRepositoryProvider,
      Provider<Context> contextProvider) {
    this.appNameRepositoryProvider = appNameRepositoryProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public LimeSingleViewModel get() {
    return newInstance(appNameRepositoryProvider.get(), contextProvider.get());
  }

  public static LimeSingleViewModel_Factory create(
      Provider<AppNameRepository> appNameRepositoryProvider,
      Provider<Context> contextProvider) {
    return new LimeSingleViewModel_Factory(appNameRepositoryProvider, contextProvider);
  }

  /**
   * Usable without providers when both dependencies are already at hand.
   */
  public static LimeSingleViewModel newInstance(AppNameRepository appNameRepository,
      Context context) {
    return new LimeSingleViewModel(appNameRepository, context);
  }
}
