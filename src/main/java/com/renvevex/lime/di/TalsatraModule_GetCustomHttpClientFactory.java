/*
 * Dagger factory that builds an OkHttpClient by passing an S3CredentialsProvider to
 * TalsatraModule.getCustomHttpClient. On each get() it resolves the provider and asks the module
 * for a client again, and it throws if the module returns null. Unlike the no-argument credentials
 * factory, create() returns a new factory instance on every call.
 */
package com.renvevex.lime.di;

import com.renvevex.lime.workboxmessages.worker.S3CredentialsProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class TalsatraModule_GetCustomHttpClientFactory implements Factory<OkHttpClient> {
  private final Provider<S3CredentialsProvider> s3CredentialsProvider;

  public TalsatraModule_GetCustomHttpClientFactory(
      Provider<S3CredentialsProvider> s3CredentialsProvider) {
    this.s3CredentialsProvider = s3CredentialsProvider;
  }

  @Override
  public OkHttpClient get() {
    return getCustomHttpClient(s3CredentialsProvider.get());
  }

  public static TalsatraModule_GetCustomHttpClientFactory create(
      Provider<S3CredentialsProvider> s3CredentialsProvider) {
    return new TalsatraModule_GetCustomHttpClientFactory(s3CredentialsProvider);
  }

  // Lets callers pass a provider instance directly, without going through a factory.
  public static OkHttpClient getCustomHttpClient(S3CredentialsProvider s3CredentialsProvider) {
    return Preconditions.checkNotNullFromProvides(TalsatraModule.INSTANCE.getCustomHttpClient(s3CredentialsProvider));
  }
}
