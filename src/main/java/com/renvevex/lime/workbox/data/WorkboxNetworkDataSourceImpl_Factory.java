/*
 * Creates WorkboxNetworkDataSourceImpl for Dagger from a single HLWorkboxClient provider: get()
 * resolves the client, and newInstance passes it to the constructor.
 */
package com.renvevex.lime.workbox.data;

import com.renvevex.lime.hlsdk.client.workbox.HLWorkboxClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class WorkboxNetworkDataSourceImpl_Factory implements Factory<WorkboxNetworkDataSourceImpl> {
  private final Provider<HLWorkboxClient> clientProvider;

  public WorkboxNetworkDataSourceImpl_Factory(Provider<HLWorkboxClient> clientProvider) {
    this.clientProvider = clientProvider;
  }

  @Override
  public WorkboxNetworkDataSourceImpl get() {
    // The client is fetched on every call, so each call makes a new data source. The client it
    // wraps is shared only if its provider returns a single instance.
    return newInstance(clientProvider.get());
  }

  public static WorkboxNetworkDataSourceImpl_Factory create(
      Provider<HLWorkboxClient> clientProvider) {
    return new WorkboxNetworkDataSourceImpl_Factory(clientProvider);
  }

  public static WorkboxNetworkDataSourceImpl newInstance(HLWorkboxClient client) {
    return new WorkboxNetworkDataSourceImpl(client);
  }
}
