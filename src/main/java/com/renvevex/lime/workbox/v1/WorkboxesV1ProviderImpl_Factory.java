/*
 * Produces WorkboxesV1ProviderImpl, which has no constructor arguments, through a stateless
 * factory kept as a single shared instance.
 */
package com.renvevex.lime.workbox.v1;

import dagger.internal.Factory;

public final class WorkboxesV1ProviderImpl_Factory implements Factory<WorkboxesV1ProviderImpl> {
  @Override
  public WorkboxesV1ProviderImpl get() {
    return newInstance();
  }

  public static WorkboxesV1ProviderImpl_Factory create() {
    // Returns the same factory object on every call; only get() allocates, producing a new
    // provider object each time.
    return InstanceHolder.INSTANCE;
  }

  public static WorkboxesV1ProviderImpl newInstance() {
    return new WorkboxesV1ProviderImpl();
  }

  /**
   * Lazily initialized on first access to create(), relying on the JVM's one-time class
   * initialization.
   */
  private static final class InstanceHolder {
    private static final WorkboxesV1ProviderImpl_Factory INSTANCE = new WorkboxesV1ProviderImpl_Factory();
  }
}
