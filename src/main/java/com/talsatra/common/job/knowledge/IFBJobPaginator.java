/*
 * Declares the callbacks for a paged endpoint job. An implementer gives the first page number, the
 * page size and their extras keys, makes the endpoint call for one page, and receives a notice for
 * each page, for completion and for a request error.
 */
package com.talsatra.common.job.knowledge;

import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.talsatra.common.communication.errors.RequestError;

import java.io.IOException;

public interface IFBJobPaginator<RESPONSE> {

    int getFirstPage();

    String getFirstPageKey();

    int getPageSize();

    String getPageSizeKey();

    void executeEndpointCall(int page, PersistableBundleCompat paginationExtras) throws IOException;

    void onPageRetrieved(int page, RESPONSE response);

    void onAllPagesRetrieved(RESPONSE response);

    void onError(RequestError requestError);
}
