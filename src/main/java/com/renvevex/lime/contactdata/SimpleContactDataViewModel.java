package com.renvevex.lime.contactdata;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.renvevex.libballyhooj.model.Callable;

public class SimpleContactDataViewModel extends ViewModel {
    private LiveData<PagedList<Callable<?>>> callables;
    private SimpleContactDataSourceFactory simpleContactDataSourceFactory;

    public SimpleContactDataViewModel() {

        // Placeholders depend on the total count reported by loadInitial. Prefetch 0 loads a page
        // only when access reaches the loaded edge.
        PagedList.Config config = new PagedList.Config.Builder()
                .setPageSize(50)                //The number of items to load at once from the DataSource.
                .setPrefetchDistance(0)     //How far from the edge of the loaded data an access must be to trigger further loading.
                .setEnablePlaceholders(true)    //To enable placeholder
                .build();

        simpleContactDataSourceFactory = new SimpleContactDataSourceFactory();

        callables = new LivePagedListBuilder<Integer, Callable<?>>(simpleContactDataSourceFactory, config)
                .build();
    }

    public LiveData<PagedList<Callable<?>>> getCallables() {
        return callables;
    }

    /**
     * Sets the term first because the replacement source reads it at create. The LiveData then
     * emits a new list.
     */
    public void invalidateDataSource(String searchTerm) {
        simpleContactDataSourceFactory.setSearchTerm(searchTerm);
        simpleContactDataSourceFactory.invalidateLatestSource();
    }
}
