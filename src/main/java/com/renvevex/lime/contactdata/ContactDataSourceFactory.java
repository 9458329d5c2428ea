/*
 * Builds the CallableDataSource for a paged contact list, choosing its class by this factory's
 * runtime type, and keeps the newest one for invalidation. A new search term only takes effect
 * once invalidation makes Paging call create again.
 */
package com.renvevex.lime.contactdata;

import androidx.paging.DataSource;

import com.renvevex.libballyhooj.model.Callable;

public abstract class ContactDataSourceFactory extends DataSource.Factory<Integer, Callable<?>> {

    protected String searchTerm;
    protected CallableDataSource latestSource;

    {
        searchTerm = "";
    }

    @Override
    public DataSource<Integer, Callable<?>> create() {
        // Any subclass not matched here, FavoritesDataSourceFactory included, gets a
        // FavoritesDataSource.
        if (this instanceof TeamContactDataSourceFactory) {
            latestSource = new EnterpriseContactDataSource(searchTerm, ((TeamContactDataSourceFactory) this).showGroups);
        } else if (this instanceof PersonalContactDataSourceFactory) {
            latestSource = new PersonalContactDataSource(searchTerm);
        } else if (this instanceof EnterpriseDirectoryDataSourceFactory) {
            latestSource = new EnterpriseDirectoryDataSource(searchTerm);
        } else {
            latestSource = new FavoritesDataSource(searchTerm);
        }
        return latestSource;
    }

    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    public void invalidateLatestSource() {
        if (latestSource != null) {
            latestSource.invalidate();
        }
    }
}
