/*
 * Sets three fields on an already-built LimeApp from Dagger providers. The constructor or create
 * only stores the providers. injectMembers then calls get() on each provider in a fixed order:
 * worker factory, workbox manager, events processor. It hands each result to a static setter that
 * assigns the field directly. The setters can also be called on their own with a ready value.
 * Because fields are assigned directly, LimeApp must declare them non-private and visible in this
 * package.
 */
package com.renvevex.lime;

import com.renvevex.lime.misc.field_bit.HLWorkboxManager;
import com.renvevex.lime.services.WorkboxEventsProcessor;
import com.renvevex.lime.worker.LimeWorkerFactory;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * <p>
 * Used to inject dependencies into <code>LimeApp</code>.
 */
public final class LimeApp_MembersInjector implements MembersInjector<LimeApp> {
  private final Provider<LimeWorkerFactory> limeWorkerFactoryProvider;

  private final Provider<HLWorkboxManager> workboxManagerProvider;

  private final Provider<WorkboxEventsProcessor> workboxEvensProcessorProvider;

  public LimeApp_MembersInjector(Provider<LimeWorkerFactory> limeWorkerFactoryProvider,
      Provider<HLWorkboxManager> workboxManagerProvider,
      Provider<WorkboxEventsProcessor> workboxEvensProcessorProvider) {
    this.limeWorkerFactoryProvider = limeWorkerFactoryProvider;
    this.workboxManagerProvider = workboxManagerProvider;
    this.workboxEvensProcessorProvider = workboxEvensProcessorProvider;
  }

  public static MembersInjector<LimeApp> create(
      Provider<LimeWorkerFactory> limeWorkerFactoryProvider,
      Provider<HLWorkboxManager> workboxManagerProvider,
      Provider<WorkboxEventsProcessor> workboxEvensProcessorProvider) {
    return new LimeApp_MembersInjector(limeWorkerFactoryProvider, workboxManagerProvider, workboxEvensProcessorProvider);
  }

  @Override
  public void injectMembers(LimeApp instance) {
    // get() runs on every injection, so whether each field gets a fresh object or a shared one
    // depends on how the provider's binding is scoped.
    injectLimeWorkerFactory(instance, limeWorkerFactoryProvider.get());
    injectWorkboxManager(instance, workboxManagerProvider.get());
    injectWorkboxEvensProcessor(instance, workboxEvensProcessorProvider.get());
  }

  public static void injectLimeWorkerFactory(LimeApp instance,
      LimeWorkerFactory limeWorkerFactory) {
    instance.limeWorkerFactory = limeWorkerFactory;
  }

  public static void injectWorkboxManager(LimeApp instance, HLWorkboxManager workboxManager) {
    instance.workboxManager = workboxManager;
  }

  public static void injectWorkboxEvensProcessor(LimeApp instance,
      WorkboxEventsProcessor workboxEvensProcessor) {
    instance.workboxEvensProcessor = workboxEvensProcessor;
  }
}
