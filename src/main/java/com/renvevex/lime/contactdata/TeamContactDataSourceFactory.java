/*
 * Its base create builds an EnterpriseContactDataSource, passing along the showGroups flag fixed
 * at construction.
 */
package com.renvevex.lime.contactdata;

import androidx.paging.DataSource;

import com.renvevex.libballyhooj.model.Callable;

public class TeamContactDataSourceFactory extends ContactDataSourceFactory {

    final boolean showGroups;
    public TeamContactDataSourceFactory(boolean showGroups) {
        this.showGroups = showGroups;
    }

    @Override
    public DataSource<Integer, Callable<?>> create() {
        return super.create();
    }
}
