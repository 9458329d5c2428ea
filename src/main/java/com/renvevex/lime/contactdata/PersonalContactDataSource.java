package com.renvevex.lime.contactdata;

import com.renvevex.libballyhooj.client.models.PaginatedResult;
import com.renvevex.libballyhooj.model.Callable;
import com.renvevex.lime.hlsdk.client.HLClient;

import org.jdeferred2.Promise;

/**
 * Serves the user's own contacts without groups: the group search is always the empty dummy page,
 * so all loaded items come from searchUserContacts with the corrected page number and size.
 */
public class PersonalContactDataSource extends CallableDataSource {

    public PersonalContactDataSource(String searchTerm) {
        super(searchTerm);
    }

    @Override
    public Promise<PaginatedResult<Callable<?>>, Throwable, Void> getGroupDeferred(String term, CorrectedPageInfo info) {
        return getDummyGroups();
    }

    @Override
    public Promise<PaginatedResult<Callable<?>>, Throwable, Void> getContactDeferred(String term, CorrectedPageInfo info) {
        return HLClient.INSTANCE.searchUserContacts(term, info.getPage(), info.getPageSize());
    }

    @Override
    public boolean showsGroups() {
        return false;
    }
}
