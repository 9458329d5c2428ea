package com.renvevex.lime.contactdata;

import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;

import com.renvevex.libballyhooj.model.Callable;

/**
 * Creates a SimpleContactDataSource for each Paging generation with the current search term,
 * standing apart from ContactDataSourceFactory. Each new source is posted to sourceLiveData and
 * kept in latestSource; setSearchTerm only affects the next source, so callers invalidate the
 * latest one afterward.
 */
public class SimpleContactDataSourceFactory extends DataSource.Factory<Integer, Callable<?>> {
    private MutableLiveData<CallableDataSource> sourceLiveData = new MutableLiveData<>();
    private String searchTerm;
    private CallableDataSource latestSource;

    {
        searchTerm = "";
    }

    @Override
    public DataSource<Integer, Callable<?>> create() {
        latestSource = new SimpleContactDataSource(searchTerm);
        sourceLiveData.postValue((SimpleContactDataSource)latestSource);
        return latestSource;
    }

    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    public void invalidateLatestSource(){
        if(latestSource!=null) {
            latestSource.invalidate();
        }
    }
}
