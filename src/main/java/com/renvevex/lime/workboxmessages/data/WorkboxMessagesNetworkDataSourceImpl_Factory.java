/*
 * Creates WorkboxMessagesNetworkDataSourceImpl objects around an HLWorkboxMessagesClient drawn
 * from a Provider. Each get call resolves the provider and passes the client to newInstance, which
 * builds a new data source rather than returning a stored one.
 */
package com.renvevex.lime.workboxmessages.data;

import com.renvevex.lime.hlsdk.client.workbox.HLWorkboxMessagesClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class WorkboxMessagesNetworkDataSourceImpl_Factory implements Factory<WorkboxMessagesNetworkDataSourceImpl> {
  private final Provider<HLWorkboxMessagesClient> clientProvider;

  public WorkboxMessagesNetworkDataSourceImpl_Factory(
      Provider<HLWorkboxMessagesClient> clientProvider) {
    this.clientProvider = clientProvider;
  }

  @Override
  public WorkboxMessagesNetworkDataSourceImpl get() {
    return newInstance(clientProvider.get());
  }

  public static WorkboxMessagesNetworkDataSourceImpl_Factory create(
      Provider<HLWorkboxMessagesClient> clientProvider) {
    return new WorkboxMessagesNetworkDataSourceImpl_Factory(clientProvider);
  }

  /**
   * Static entry point for constructing the data source from a client the caller already holds.
   */
  public static WorkboxMessagesNetworkDataSourceImpl newInstance(HLWorkboxMessagesClient client) {
    return new WorkboxMessagesNetworkDataSourceImpl(client);
  }
}
