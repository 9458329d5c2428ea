/*
 * Supplies HistoryWorkboxesV1ProviderImpl, which takes no dependencies, so the factory holds no
 * state and one shared factory instance serves every caller.
 */
package com.renvevex.lime.workbox.v1;

import dagger.internal.Factory;

public final class HistoryWorkboxesV1ProviderImpl_Factory implements Factory<HistoryWorkboxesV1ProviderImpl> {
  @Override
  public HistoryWorkboxesV1ProviderImpl get() {
    return newInstance();
  }

  public static HistoryWorkboxesV1ProviderImpl_Factory create() {
    // create() never allocates a factory and always returns the holder's instance. get() still
    // makes a new provider object on each call.
    return InstanceHolder.INSTANCE;
  }

  public static HistoryWorkboxesV1ProviderImpl newInstance() {
    return new HistoryWorkboxesV1ProviderImpl();
  }

  /**
   * The holder class delays creating the factory until create() first touches it, and JVM class
   * initialization makes that creation happen once and thread-safely.
   */
  private static final class InstanceHolder {
    private static final HistoryWorkboxesV1ProviderImpl_Factory INSTANCE = new HistoryWorkboxesV1ProviderImpl_Factory();
  }
}
