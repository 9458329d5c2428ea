/*
 * Supplies WorkboxLocalDataSourceImpl to Dagger by resolving an AppDatabase, an HLWorkboxClient
 * and a CustomFieldsHolder and passing them to the data source's constructor. The three providers
 * are stored at construction and read only inside get(). Each get() call therefore builds a new
 * data source from whatever the providers return at that moment.
 */
package com.renvevex.lime.workbox.data;

import com.renvevex.lime.customfields.storage.CustomFieldsHolder;
import com.renvevex.lime.data.database.AppDatabase;
import com.renvevex.lime.hlsdk.client.workbox.HLWorkboxClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class WorkboxLocalDataSourceImpl_Factory implements Factory<WorkboxLocalDataSourceImpl> {
  private final Provider<AppDatabase> databaseProvider;

  private final Provider<HLWorkboxClient> clientProvider;

  private final Provider<CustomFieldsHolder> customFieldsHolderProvider;

  public WorkboxLocalDataSourceImpl_Factory(Provider<AppDatabase> databaseProvider,
      Provider<HLWorkboxClient> clientProvider,
      Provider<CustomFieldsHolder> customFieldsHolderProvider) {
    this.databaseProvider = databaseProvider;
    this.clientProvider = clientProvider;
    this.customFieldsHolderProvider = customFieldsHolderProvider;
  }

  @Override
  public WorkboxLocalDataSourceImpl get() {
    // Resolves the database, then the client, then the holder, one provider call each. That order
    // must stay aligned with newInstance and the constructor it forwards to.
    return newInstance(databaseProvider.get(), clientProvider.get(), customFieldsHolderProvider.get());
  }

  public static WorkboxLocalDataSourceImpl_Factory create(
      Provider<AppDatabase> databaseProvider, Provider<HLWorkboxClient> clientProvider,
      Provider<CustomFieldsHolder> customFieldsHolderProvider) {
    return new WorkboxLocalDataSourceImpl_Factory(databaseProvider, clientProvider, customFieldsHolderProvider);
  }

  /**
   * Static path that bypasses the providers when all three values are already in hand.
   */
  public static WorkboxLocalDataSourceImpl newInstance(AppDatabase database,
      HLWorkboxClient client, CustomFieldsHolder customFieldsHolder) {
    return new WorkboxLocalDataSourceImpl(database, client, customFieldsHolder);
  }
}
