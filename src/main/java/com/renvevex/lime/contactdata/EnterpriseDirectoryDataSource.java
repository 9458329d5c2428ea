/*
 * Serves enterprise user search results without groups: the group search is always the empty dummy
 * page, so the merged list is filled from searchEnterpriseUsers with the corrected page number and
 * size, and showsGroups is constant false.
 */
package com.renvevex.lime.contactdata;

import com.renvevex.libballyhooj.client.models.PaginatedResult;
import com.renvevex.libballyhooj.model.Callable;
import com.renvevex.lime.hlsdk.client.HLClient;

import org.jdeferred2.Promise;

public class EnterpriseDirectoryDataSource extends CallableDataSource {

    public EnterpriseDirectoryDataSource(String searchTerm) {
        super(searchTerm);
    }

    @Override
    public Promise<PaginatedResult<Callable<?>>, Throwable, Void> getGroupDeferred(String term, CorrectedPageInfo info) {
        return getDummyGroups();
    }

    @Override
    public Promise<PaginatedResult<Callable<?>>, Throwable, Void> getContactDeferred(String term, CorrectedPageInfo info) {
        return HLClient.INSTANCE.searchEnterpriseUsers(term, info.getPage(), info.getPageSize());
    }

    @Override
    public boolean showsGroups() {
        return false;
    }
}
