/*
 * Only defers to the base create, whose type check builds an EnterpriseDirectoryDataSource for
 * this factory.
 */
package com.renvevex.lime.contactdata;

import androidx.paging.DataSource;

import com.renvevex.libballyhooj.model.Callable;

public class EnterpriseDirectoryDataSourceFactory extends ContactDataSourceFactory{
    @Override
    public DataSource<Integer, Callable<?>> create() {
        return super.create();
    }
}
