/*
 * Dagger factory that provides S3CredentialsProvider from the TalsatraModule singleton and needs
 * no dependencies. create() returns one shared factory held in a lazily loaded holder class. Each
 * get() calls the module method again, and a null result throws.
 */
package com.renvevex.lime.di;

import com.renvevex.lime.workboxmessages.worker.S3CredentialsProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class TalsatraModule_BindS3CredentialsProviderFactory implements Factory<S3CredentialsProvider> {
  @Override
  public S3CredentialsProvider get() {
    return bindS3CredentialsProvider();
  }

  public static TalsatraModule_BindS3CredentialsProviderFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static S3CredentialsProvider bindS3CredentialsProvider() {
    return Preconditions.checkNotNullFromProvides(TalsatraModule.INSTANCE.bindS3CredentialsProvider());
  }

  private static final class InstanceHolder {
    private static final TalsatraModule_BindS3CredentialsProviderFactory INSTANCE = new TalsatraModule_BindS3CredentialsProviderFactory();
  }
}
