/*
 * Adapts UploadAWSS3Worker_Factory to UploadAWSS3Worker.Factory, so code that builds the worker
 * passes only a Context and WorkerParameters while the delegate resolves the repository and the
 * credentials provider. Each static method wraps a new adapter in InstanceFactory.
 */
package com.renvevex.lime.workboxmessages.worker;

import android.content.Context;

import androidx.work.WorkerParameters;

import javax.inject.Provider;

public final class UploadAWSS3Worker_Factory_Impl implements UploadAWSS3Worker.Factory {
  private final UploadAWSS3Worker_Factory delegateFactory;

  UploadAWSS3Worker_Factory_Impl(UploadAWSS3Worker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public UploadAWSS3Worker create(Context appContext, WorkerParameters params) {
    // The delegate's get fetches both dependencies again on every call.
    return delegateFactory.get(appContext, params);
  }

  public static Provider<UploadAWSS3Worker.Factory> create(
      UploadAWSS3Worker_Factory delegateFactory) {
    return dagger.internal.InstanceFactory.create(new UploadAWSS3Worker_Factory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<UploadAWSS3Worker.Factory> createFactoryProvider(
      UploadAWSS3Worker_Factory delegateFactory) {
    return dagger.internal.InstanceFactory.create(new UploadAWSS3Worker_Factory_Impl(delegateFactory));
  }
}
