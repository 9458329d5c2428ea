package com.renvevex.lime.contactdata;

import androidx.paging.DataSource;

import com.renvevex.libballyhooj.model.Callable;

/**
 * Defers to the base create, whose fallback branch builds a FavoritesDataSource for this factory.
 */
public class FavoritesDataSourceFactory extends ContactDataSourceFactory {

    @Override
    public DataSource<Integer, Callable<?>> create() {
        return super.create();
    }
}
