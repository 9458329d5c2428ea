/*
 * Assigns the two factory fields of a LimeSingleActivity from Dagger providers. create and the
 * constructor only store the providers. injectMembers fetches a value from each provider at call
 * time and writes it through the static inject methods, which can also be called directly with
 * ready instances.
 */
package com.renvevex.lime.controllers;

import androidx.lifecycle.ViewModelProvider;

import com.renvevex.lime.controllers.image_resize.ImageResizeViewModel;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LimeSingleActivity_MembersInjector implements MembersInjector<LimeSingleActivity> {
  private final Provider<ViewModelProvider.Factory> viewModelFactoryProvider;

  private final Provider<ImageResizeViewModel.Factory> imageResizeViewModelFactoryProvider;

  public LimeSingleActivity_MembersInjector(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider,
      Provider<ImageResizeViewModel.Factory> imageResizeViewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
    this.imageResizeViewModelFactoryProvider = imageResizeViewModelFactoryProvider;
  }

  public static MembersInjector<LimeSingleActivity> create(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider,
      Provider<ImageResizeViewModel.Factory> imageResizeViewModelFactoryProvider) {
    return new LimeSingleActivity_MembersInjector(viewModelFactoryProvider, imageResizeViewModelFactoryProvider);
  }

  /**
   * Each call asks both providers again, so whether the same factory instances are reused depends
   * on how each provider is scoped.
   */
  @Override
  public void injectMembers(LimeSingleActivity instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
    injectImageResizeViewModelFactory(instance, imageResizeViewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(LimeSingleActivity instance,
      ViewModelProvider.Factory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }

  public static void injectImageResizeViewModelFactory(LimeSingleActivity instance,
      ImageResizeViewModel.Factory imageResizeViewModelFactory) {
    instance.imageResizeViewModelFactory = imageResizeViewModelFactory;
  }
}
