/*
 * Builds UploadAWSS3Worker objects from a per-call Context and WorkerParameters plus two injected
 * dependencies, a WorkboxMessagesRepository and an S3CredentialsProvider. get resolves both
 * Providers and hands everything to newInstance, which calls the worker constructor with the
 * arguments in the same order.
 */
package com.renvevex.lime.workboxmessages.worker;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.renvevex.lime.workboxmessages.WorkboxMessagesRepository;

import javax.inject.Provider;

public final class UploadAWSS3Worker_Factory {
  private final Provider<WorkboxMessagesRepository> messagesRepositoryProvider;

  /**
   * Holds the S3CredentialsProvider dependency inside a javax Provider, so get must call its get
   * method to obtain the actual S3CredentialsProvider object passed to the worker.
   */
  private final Provider<S3CredentialsProvider> s3CredentialsProvider;

  public UploadAWSS3Worker_Factory(Provider<WorkboxMessagesRepository> messagesRepositoryProvider,
      Provider<S3CredentialsProvider> s3CredentialsProvider) {
    this.messagesRepositoryProvider = messagesRepositoryProvider;
    this.s3CredentialsProvider = s3CredentialsProvider;
  }

  public UploadAWSS3Worker get(Context appContext, WorkerParameters params) {
    // The repository provider is resolved before the credentials provider, following Java's
    // left-to-right argument evaluation.
    return newInstance(appContext, params, messagesRepositoryProvider.get(), s3CredentialsProvider.get());
  }

  public static UploadAWSS3Worker_Factory create(
      Provider<WorkboxMessagesRepository> messagesRepositoryProvider,
      Provider<S3CredentialsProvider> s3CredentialsProvider) {
    return new UploadAWSS3Worker_Factory(messagesRepositoryProvider, s3CredentialsProvider);
  }

  public static UploadAWSS3Worker newInstance(Context appContext, WorkerParameters params,
      WorkboxMessagesRepository messagesRepository, S3CredentialsProvider s3CredentialsProvider) {
    return new UploadAWSS3Worker(appContext, params, messagesRepository, s3CredentialsProvider);
  }
}
