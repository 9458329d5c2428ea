/*
 * Builds MediaCache objects from a Context, an S3CredentialsProvider and an OkHttpClient, each
 * held behind a provider. get() resolves all three and forwards them to newInstance in the order
 * the MediaCache constructor takes them. create() is a static wrapper around the constructor.
 */
package com.renvevex.lime.fragments.workbox.media;

import android.content.Context;

import com.renvevex.lime.workboxmessages.worker.S3CredentialsProvider;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class MediaCache_Factory implements Factory<MediaCache> {
  private final Provider<Context> contextProvider;

  private final Provider<S3CredentialsProvider> s3CredentialsProvider;

  private final Provider<OkHttpClient> customHttpClientProvider;

  public MediaCache_Factory(
      Provider<Context> contextProvider,
      Provider<S3CredentialsProvider> s3CredentialsProvider,
      Provider<OkHttpClient> customHttpClientProvider) {
    this.contextProvider = contextProvider;
    this.s3CredentialsProvider = s3CredentialsProvider;
    this.customHttpClientProvider = customHttpClientProvider;
  }

  @Override
  public MediaCache get() {
    // This method creates a new MediaCache on every call and does not keep the result.
    return newInstance(contextProvider.get(), s3CredentialsProvider.get(), customHttpClientProvider.get());
  }

  public static MediaCache_Factory create(Provider<Context> contextProvider,
      Provider<S3CredentialsProvider> s3CredentialsProvider,
      Provider<OkHttpClient> customHttpClientProvider) {
    return new MediaCache_Factory(contextProvider, s3CredentialsProvider, customHttpClientProvider);
  }

  /**
   * Usable directly when the three dependencies are already at hand, skipping the providers.
   */
  public static MediaCache newInstance(Context context, S3CredentialsProvider s3CredentialsProvider,
      OkHttpClient customHttpClient) {
    return new MediaCache(context, s3CredentialsProvider, customHttpClient);
  }
}
