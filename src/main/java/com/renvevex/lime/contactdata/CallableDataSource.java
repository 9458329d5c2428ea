/*
 * Presents two paged server searches, groups first and then contacts, as one positional list for
 * the Paging library, with contacts shifted by totalGroups. Subclasses supply both searches. Each
 * requested position and size becomes a CorrectedPageInfo so a page-based endpoint can serve any
 * range, and the wanted items are sliced out by its offset. loadInitial blocks until the searches
 * finish and records both totals, which loadRange relies on to split positions. Failed searches
 * yield shorter or empty lists rather than errors.
 */
package com.renvevex.lime.contactdata;

import androidx.paging.PositionalDataSource;

import com.renvevex.libballyhooj.client.models.PaginatedResult;
import com.renvevex.libballyhooj.deferred.Errback;
import com.renvevex.libballyhooj.model.Callable;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.models.HLPermissions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.jdeferred2.DoneCallback;
import org.jdeferred2.FailCallback;
import org.jdeferred2.Promise;

import timber.log.Timber;

public abstract class CallableDataSource extends PositionalDataSource<Callable<?>> {

    /**
     * Written by the search callbacks and read by loadRange to split positions between groups and
     * contacts; both stay 0 until a search succeeds.
     */
    protected int totalGroups;
    protected int totalContacts;
    protected final String searchTerm;

    public CallableDataSource(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    public abstract Promise<PaginatedResult<Callable<?>>, Throwable, Void> getContactDeferred(String term, CorrectedPageInfo info);

    public abstract Promise<PaginatedResult<Callable<?>>, Throwable, Void> getGroupDeferred(String term, CorrectedPageInfo info);

    public abstract boolean showsGroups();

    @Override
    public void loadInitial(LoadInitialParams params, LoadInitialCallback<Callable<?>> callback) {
        // The latch holds this method until one of the callback paths below has counted down.
        CountDownLatch loadingLatch = new CountDownLatch(1);
        final List<Callable<?>> callables = new ArrayList<>();
        final CorrectedPageInfo cpi = new CorrectedPageInfo(0, params.pageSize);
        Promise<PaginatedResult<Callable<?>>, Throwable, Void> promise = getGroupDeferred(searchTerm, cpi);
        promise.then(
                (DoneCallback<PaginatedResult<Callable<?>>>) result -> {
                    Timber.d(">>>> 1");
                    totalGroups = result.getTotalEntries();
                    if (result.getEntries().size() > 0) {
                        callables.addAll(getListFromResults(result, cpi, params.pageSize));
                    }
                    // A short group page means groups run out inside this range, so contacts fill
                    // the rest. With pageSize 50 and 3 groups, startingPosition is 0, gettingCount
                    // is 47, and up to 47 contacts follow the 3 groups.
                    if (result.getEntries().size() < params.pageSize) {
                        int startingPosition = Math.max(0 - totalGroups, 0);
                        int gettingCount = ((0 - totalGroups) + params.pageSize) - startingPosition;
                        CorrectedPageInfo contactCPI = new CorrectedPageInfo(startingPosition, gettingCount);
                        Promise<PaginatedResult<Callable<?>>, Throwable, Void> contactPromise = getContactDeferred(searchTerm, contactCPI);
                        contactPromise.done((DoneCallback<PaginatedResult<Callable<?>>>) contactResult -> {
                            totalContacts = contactResult.getTotalEntries();
                            callables.addAll(getListFromResults(contactResult, contactCPI, params.pageSize - callables.size()));
                            loadingLatch.countDown();
                        });
                        contactPromise.fail(new FailCallback<Throwable>() {
                            @Override
                            public void onFail(Throwable result) {
                                loadingLatch.countDown();
                            }
                        });

                    } else {
                        // Groups fill the whole page, but the contact search still runs so its
                        // total is included in the size reported to Paging.
                        getContactDeferred(searchTerm, new CorrectedPageInfo(0, params.pageSize))
                                .done(contactResult -> {
                                    totalContacts = contactResult.getTotalEntries();
                                    loadingLatch.countDown();
                                })
                                .fail(error -> loadingLatch.countDown());
                    }
                },
                error -> {
                    Timber.e(error, "error getting contacts");
                    loadingLatch.countDown();

                });

        // An interrupt is only printed; the method carries on with whatever the callbacks have
        // added so far.
        try {
            loadingLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The reported total is groups plus contacts, with the list capped at pageSize.
        // PositionalDataSource throws IllegalArgumentException when list size and total break its
        // rules; that is logged and no result is delivered.
        if((totalContacts+totalGroups) != 0) {
            try {
                callback.onResult(callables.subList(0, Math.min(params.pageSize, callables.size())), 0, totalContacts + totalGroups);
            } catch (IllegalArgumentException e){
                Timber.e(e,"error getting initial data. Probably because of GAL-1666");
            }
        } else {
            callback.onResult(callables, 0,0);
        }
    }

    /**
     * Uses totalGroups from earlier loads to decide where the range starts. Every branch,
     * including failures, calls onResult, possibly with a short or empty list.
     */
    @Override
    public void loadRange(LoadRangeParams params, LoadRangeCallback<Callable<?>> callback) {
        List<Callable<?>> callables = new ArrayList<>();
        // The range lies past all groups, so only contacts are needed. With 3 groups,
        // startPosition 50 and loadSize 50, contacts start at 47, giving page 1 of size 97 sliced
        // from offset 47.
        if (params.startPosition >= totalGroups) {
            CorrectedPageInfo info = new CorrectedPageInfo(params.startPosition - totalGroups, params.loadSize);
            getContactDeferred(searchTerm, info)
                    .then((DoneCallback<PaginatedResult<Callable<?>>>) result -> {
                        callables.addAll(getListFromResults(result, info, params.loadSize));
                        callback.onResult(callables);

                    }, error -> {
                        callback.onResult(callables);

                    });
        } else {
            CorrectedPageInfo info = new CorrectedPageInfo(params.startPosition, params.loadSize);
            getGroupDeferred(searchTerm, info)
                    .then((DoneCallback<PaginatedResult<Callable<?>>>) result -> {
                                totalGroups = result.getTotalEntries();
                                if (result.getEntries().size() > 0) {
                                    callables.addAll(getListFromResults(result, info, params.loadSize));
                                }
                                // The check counts the whole returned page, including entries
                                // before the offset. With startPosition 40, loadSize 50 and 45
                                // groups, the page holds 45 entries at offset 40, so 5 groups are
                                // kept; contacts then start at 0 with gettingCount 45.
                                if (result.getEntries().size() < params.loadSize) {
                                    int startingPosition = Math.max(params.startPosition - totalGroups, 0);
                                    int gettingCount = ((params.startPosition - totalGroups) + params.loadSize) - startingPosition;
                                    CorrectedPageInfo contactInfo = new CorrectedPageInfo(startingPosition, gettingCount);
                                    getContactDeferred(searchTerm, contactInfo)
                                            .done(contactResult -> {
                                                totalContacts = contactResult.getTotalEntries();
                                                callables.addAll(getListFromResults(contactResult, contactInfo, params.loadSize - callables.size()));
                                                callback.onResult(callables);
                                            })
                                            .fail(error -> callback.onResult(callables));
                                } else {
                                    callback.onResult(callables);
                                }
                            },
                            new FailCallback<Throwable>() {
                                @Override
                                public void onFail(Throwable result) {
                                    Timber.e(result, "favs error");
                                    callback.onResult(callables);
                                }
                            });
        }
    }


    /**
     * True only when the current user is in an enterprise and holds the call_rollover permission.
     */
    boolean shouldCheckGroups() {
        return HLClient.INSTANCE.getCurrentUser().inEnterprise() && HLPermissions.check("call_rollover");
    }

    /**
     * Resolves to a result with no entries, so loaders add no groups and move on to contacts; a
     * failure is rethrown from its fail callback.
     */
    Promise<PaginatedResult<Callable<?>>, Throwable, Void> getDummyGroups() {
        Promise<PaginatedResult<Callable<?>>, Throwable, Void> listPromise = HLClient.INSTANCE.runBlock(() -> new PaginatedResult<Callable<?>>(new ArrayList<>(), 1, 0, 0, 0));
        listPromise.fail((Errback) result -> {
            throw (Exception) result;
        });
        return listPromise;
    }

    /**
     * Takes up to size entries from the page offset, clipped to the page length; an offset past
     * the entry count makes subList throw.
     */
    private List<Callable<?>> getListFromResults(PaginatedResult<Callable<?>> paginatedResult, CorrectedPageInfo cpi, int size) {
        return paginatedResult.getEntries().subList(cpi.getOffset(), Math.min(cpi.getOffset() + size, paginatedResult.getEntries().size()));
    }
}
