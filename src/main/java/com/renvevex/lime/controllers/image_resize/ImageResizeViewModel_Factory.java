/*
 * Builds ImageResizeViewModel instances from an injected PictureWorker provider and a
 * SavedStateHandle supplied per call, with get delegating to the static newInstance.
 */
package com.renvevex.lime.controllers.image_resize;

import androidx.lifecycle.SavedStateHandle;

import com.renvevex.lime.hlsdk.misc.PictureWorker;

import javax.inject.Provider;

public final class ImageResizeViewModel_Factory {
  private final Provider<PictureWorker> pictureWorkerProvider;

  public ImageResizeViewModel_Factory(Provider<PictureWorker> pictureWorkerProvider) {
    this.pictureWorkerProvider = pictureWorkerProvider;
  }

  public ImageResizeViewModel get(SavedStateHandle handle) {
    // Fetches a PictureWorker from the provider on every call; whether instances are shared
    // depends on how that provider is scoped.
    return newInstance(pictureWorkerProvider.get(), handle);
  }

  public static ImageResizeViewModel_Factory create(Provider<PictureWorker> pictureWorkerProvider) {
    return new ImageResizeViewModel_Factory(pictureWorkerProvider);
  }

  public static ImageResizeViewModel newInstance(PictureWorker pictureWorker,
      SavedStateHandle handle) {
    return new ImageResizeViewModel(pictureWorker, handle);
  }
}
