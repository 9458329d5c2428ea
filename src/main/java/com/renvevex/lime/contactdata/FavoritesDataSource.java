package com.renvevex.lime.contactdata;

import com.renvevex.libballyhooj.client.models.PaginatedResult;
import com.renvevex.libballyhooj.model.Callable;
import com.renvevex.lime.hlsdk.client.HLClient;

import org.jdeferred2.Promise;

/**
 * Lists favorites, placing call-group favorites ahead of favorite contacts when shouldCheckGroups
 * allows it and using the empty dummy page otherwise. There is no showGroups flag here, and
 * showsGroups returns true even when the dummy page is used. Both searches read the page and
 * pageSize fields directly.
 */
public class FavoritesDataSource extends CallableDataSource {

    public FavoritesDataSource(String searchTerm) {
        super(searchTerm);
    }

    @Override
    public Promise<PaginatedResult<Callable<?>>, Throwable, Void> getGroupDeferred(String term, CorrectedPageInfo info) {
        if (shouldCheckGroups()) {
            return HLClient.INSTANCE.searchCallGroupFavorites(term, info.page, info.pageSize);
        } else {
            return getDummyGroups();
        }
    }

    @Override
    public Promise<PaginatedResult<Callable<?>>, Throwable, Void> getContactDeferred(String term, CorrectedPageInfo info) {
        return HLClient.INSTANCE.searchFavoriteContacts(term, info.page, info.pageSize);
    }

    @Override
    public boolean showsGroups() {
        return true;
    }
}
