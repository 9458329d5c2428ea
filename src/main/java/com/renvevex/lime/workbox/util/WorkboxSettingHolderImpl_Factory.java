/*
 * Builds WorkboxSettingHolderImpl for Dagger from a Context provider; the context is resolved on
 * each get() and passed straight to the holder's constructor.
 */
package com.renvevex.lime.workbox.util;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class WorkboxSettingHolderImpl_Factory implements Factory<WorkboxSettingHolderImpl> {
  private final Provider<Context> contextProvider;

  public WorkboxSettingHolderImpl_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public WorkboxSettingHolderImpl get() {
    // Nothing is cached here: two get() calls produce two holders, each wrapping the Context
    // returned at that call.
    return newInstance(contextProvider.get());
  }

  public static WorkboxSettingHolderImpl_Factory create(Provider<Context> contextProvider) {
    return new WorkboxSettingHolderImpl_Factory(contextProvider);
  }

  public static WorkboxSettingHolderImpl newInstance(Context context) {
    return new WorkboxSettingHolderImpl(context);
  }
}
