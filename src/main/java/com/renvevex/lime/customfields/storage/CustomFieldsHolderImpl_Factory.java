/*
 * Builds CustomFieldsHolderImpl objects for dependency injection: get() reads a Context from the
 * held provider on each call and passes it to newInstance, which constructs a new holder, so
 * callers never share one instance through this factory.
 */
package com.renvevex.lime.customfields.storage;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CustomFieldsHolderImpl_Factory implements Factory<CustomFieldsHolderImpl> {
  private final Provider<Context> contextProvider;

  public CustomFieldsHolderImpl_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public CustomFieldsHolderImpl get() {
    return newInstance(contextProvider.get());
  }

  public static CustomFieldsHolderImpl_Factory create(Provider<Context> contextProvider) {
    return new CustomFieldsHolderImpl_Factory(contextProvider);
  }

  public static CustomFieldsHolderImpl newInstance(Context context) {
    return new CustomFieldsHolderImpl(context);
  }
}
