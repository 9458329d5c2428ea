/*
 * Adapts ImageResizeViewModel_Factory to the ImageResizeViewModel.Factory interface, so callers
 * pass only a SavedStateHandle and the delegate fills in the PictureWorker. Both static methods
 * wrap one new adapter in an InstanceFactory, so each resulting provider returns that same adapter
 * every time; they differ only in the declared Provider type.
 */
package com.renvevex.lime.controllers.image_resize;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class ImageResizeViewModel_Factory_Impl implements ImageResizeViewModel.Factory {
  private final ImageResizeViewModel_Factory delegateFactory;

  ImageResizeViewModel_Factory_Impl(ImageResizeViewModel_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public ImageResizeViewModel create(SavedStateHandle handle) {
    return delegateFactory.get(handle);
  }

  public static Provider<ImageResizeViewModel.Factory> create(
      ImageResizeViewModel_Factory delegateFactory) {
    return InstanceFactory.create(new ImageResizeViewModel_Factory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<ImageResizeViewModel.Factory> createFactoryProvider(
      ImageResizeViewModel_Factory delegateFactory) {
    return InstanceFactory.create(new ImageResizeViewModel_Factory_Impl(delegateFactory));
  }
}
