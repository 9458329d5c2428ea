/*
 * Exposes WorkerModule's WorkManager binding to Dagger. get() resolves a Context, passes it to the
 * module's providesWorkManager, and checks the result before returning it.
 */
package com.renvevex.lime.workbox.di;

import android.content.Context;

import androidx.work.WorkManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class WorkerModule_ProvidesWorkManagerFactory implements Factory<WorkManager> {
  private final Provider<Context> contextProvider;

  public WorkerModule_ProvidesWorkManagerFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public WorkManager get() {
    return providesWorkManager(contextProvider.get());
  }

  public static WorkerModule_ProvidesWorkManagerFactory create(
      Provider<Context> contextProvider) {
    return new WorkerModule_ProvidesWorkManagerFactory(contextProvider);
  }

  public static WorkManager providesWorkManager(Context context) {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null, so
    // a missing WorkManager fails here rather than later where it is used. The module is reached
    // through its INSTANCE field.
    return Preconditions.checkNotNullFromProvides(WorkerModule.INSTANCE.providesWorkManager(context));
  }
}
