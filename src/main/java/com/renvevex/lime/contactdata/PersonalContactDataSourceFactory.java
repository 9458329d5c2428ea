package com.renvevex.lime.contactdata;

import androidx.paging.DataSource;

import com.renvevex.libballyhooj.model.Callable;

/**
 * Defers to the base create, whose type check builds a PersonalContactDataSource for this factory.
 */
public class PersonalContactDataSourceFactory extends ContactDataSourceFactory {

    @Override
    public DataSource<Integer, Callable<?>> create() {
        return super.create();
    }
}
