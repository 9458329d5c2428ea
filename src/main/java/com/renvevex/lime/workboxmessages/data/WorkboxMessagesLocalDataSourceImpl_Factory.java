/*
 * Provides WorkboxMessagesLocalDataSourceImpl objects built around an AppDatabase taken from an
 * injected Provider. get resolves the database and passes it to newInstance, which constructs a
 * new data source on each call.
 */
package com.renvevex.lime.workboxmessages.data;

import com.renvevex.lime.data.database.AppDatabase;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class WorkboxMessagesLocalDataSourceImpl_Factory implements Factory<WorkboxMessagesLocalDataSourceImpl> {
  /**
   * Not resolved until get runs, so creating the factory does not obtain the database.
   */
  private final Provider<AppDatabase> databaseProvider;

  public WorkboxMessagesLocalDataSourceImpl_Factory(Provider<AppDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public WorkboxMessagesLocalDataSourceImpl get() {
    return newInstance(databaseProvider.get());
  }

  public static WorkboxMessagesLocalDataSourceImpl_Factory create(
      Provider<AppDatabase> databaseProvider) {
    return new WorkboxMessagesLocalDataSourceImpl_Factory(databaseProvider);
  }

  /**
   * Static entry point for callers that already hold an AppDatabase.
   */
  public static WorkboxMessagesLocalDataSourceImpl newInstance(AppDatabase database) {
    return new WorkboxMessagesLocalDataSourceImpl(database);
  }
}
