/*
 * Dagger factory that builds a LimeViewModelFactory from a provider of its
 * class-to-view-model-provider map.
 */
package com.renvevex.lime.hlsdk.di;

import androidx.lifecycle.ViewModel;

import dagger.internal.Factory;

import java.util.Map;

import javax.inject.Provider;

public final class LimeViewModelFactory_Factory implements Factory<LimeViewModelFactory> {
  private final Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> creatorsProvider;

  public LimeViewModelFactory_Factory(
      Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> creatorsProvider) {
    this.creatorsProvider = creatorsProvider;
  }

  /**
   * Reads the map from the provider on each call and returns a new LimeViewModelFactory over it.
   */
  @Override
  public LimeViewModelFactory get() {
    return newInstance(creatorsProvider.get());
  }

  public static LimeViewModelFactory_Factory create(
      Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> creatorsProvider) {
    return new LimeViewModelFactory_Factory(creatorsProvider);
  }

  /**
   * Builds a factory directly from a map the caller already holds, with no provider involved.
   */
  public static LimeViewModelFactory newInstance(
      Map<Class<? extends ViewModel>, Provider<ViewModel>> creators) {
    return new LimeViewModelFactory(creators);
  }
}
