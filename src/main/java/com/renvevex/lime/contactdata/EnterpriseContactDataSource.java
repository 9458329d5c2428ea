/*
 * Supplies enterprise contact searches to the merged group-then-contact list, with on-call group
 * users placed ahead of them only when enabled. Both searches receive the corrected page number
 * and size.
 */
package com.renvevex.lime.contactdata;

import com.renvevex.libballyhooj.client.models.PaginatedResult;
import com.renvevex.libballyhooj.model.Callable;
import com.renvevex.lime.hlsdk.client.HLClient;

import org.jdeferred2.Promise;

public class EnterpriseContactDataSource extends CallableDataSource {

    final boolean showGroups;

    public EnterpriseContactDataSource(String searchTerm, boolean showGroups) {
        super(searchTerm);
        this.showGroups = showGroups;
    }

    @Override
    public Promise<PaginatedResult<Callable<?>>, Throwable, Void> getGroupDeferred(String term, CorrectedPageInfo info) {
        // Groups need both the showGroups flag from the factory and shouldCheckGroups; otherwise
        // the empty dummy page leaves the list to contacts.
        if (shouldCheckGroups() && showGroups) {
            return HLClient.INSTANCE.searchOnCallGroupUsers(term, info.page, info.pageSize);
        } else {
            return getDummyGroups();
        }
    }

    @Override
    public Promise<PaginatedResult<Callable<?>>, Throwable, Void> getContactDeferred(String term, CorrectedPageInfo info) {
       return HLClient.INSTANCE.searchEnterpriseContacts(term, info.getPage(), info.getPageSize());
    }

    @Override
    public boolean showsGroups() {
        return showGroups;
    }
}
