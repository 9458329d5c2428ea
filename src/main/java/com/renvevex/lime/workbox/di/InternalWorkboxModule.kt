/*
 * Dagger bindings that map each workbox interface to its implementation: the two providers, the
 * network and local data sources, the repository, the custom-fields holder and the settings
 * holder. Every binding carries AppScope, so callers inject only the interface types and share one
 * instance per scoped component.
 */
package com.renvevex.lime.workbox.di

@dagger.Module
interface InternalWorkboxModule {
    /**
     * A scope on a Binds method makes Dagger keep a single implementation for the component;
     * without it each injection would get a new instance.
     */
    @com.renvevex.lime.hlsdk.di.AppScope
    @dagger.Binds
    fun bindWorkboxesV1Provider(impl: com.renvevex.lime.workbox.v1.WorkboxesV1ProviderImpl): com.renvevex.lime.workbox.v1.WorkboxesV1Provider

    @com.renvevex.lime.hlsdk.di.AppScope
    @dagger.Binds
    fun bindHistoryWorkboxesV1Provider(impl: com.renvevex.lime.workbox.v1.HistoryWorkboxesV1ProviderImpl): com.renvevex.lime.workbox.v1.HistoryWorkboxesV1Provider

    @com.renvevex.lime.hlsdk.di.AppScope
    @dagger.Binds
    fun bindWorkboxNetworkDataSource(impl: com.renvevex.lime.workbox.data.WorkboxNetworkDataSourceImpl): com.renvevex.lime.workbox.data.WorkboxNetworkDataSource

    @com.renvevex.lime.hlsdk.di.AppScope
    @dagger.Binds
    fun bindWorkboxLocalDataSource(impl: com.renvevex.lime.workbox.data.WorkboxLocalDataSourceImpl): com.renvevex.lime.workbox.data.WorkboxLocalDataSource

    @com.renvevex.lime.hlsdk.di.AppScope
    @dagger.Binds
    fun bindWorkboxRepository(impl: com.renvevex.lime.workbox.WorkboxRepositoryImpl): com.renvevex.lime.workbox.WorkboxRepository

    @com.renvevex.lime.hlsdk.di.AppScope
    @dagger.Binds
    fun bindCustomFieldsHolder(impl: com.renvevex.lime.customfields.storage.CustomFieldsHolderImpl): com.renvevex.lime.customfields.storage.CustomFieldsHolder

    @com.renvevex.lime.hlsdk.di.AppScope
    @dagger.Binds
    fun bindWorkboxSettingHolder(impl: com.renvevex.lime.workbox.util.WorkboxSettingHolderImpl): com.renvevex.lime.workbox.util.WorkboxSettingsHolder
}
