/*
 * Builds and runs requests against a server of knowledge items (folders, snippets, media,
 * documents, procedures, assets and spatial scenes) through the Retrofit interface the base
 * manager exposes as mServerInterface. The methods come in three styles. Builder methods fill a
 * caller-supplied query map with delta-sync filters and return an unexecuted Call. Blocking
 * methods execute a call on the calling thread and either return a parsed value or boolean, or
 * hand the Response to a RequestCallback so a JobResponseListener is notified before they return.
 * Asynchronous methods enqueue the call with a RequestCallback that reports to an
 * IClientResponseListener. Some success paths also write results into local storage through
 * DataBaseManager or PersistenceManager before the caller hears back.
 */
package com.talsatra.common.communication.knowledgeServerInterface;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.talsatra.common.communication.baseResponses.ServerResponse;
import com.talsatra.common.communication.callbacks.RequestCallback;
import com.talsatra.common.communication.callbacks.job.JobResponseListener;
import com.talsatra.common.communication.errors.RequestError;
import com.talsatra.common.communication.knowledgeServerInterface.entity.FolderSizeResult;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeAsset;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeAssetArScene;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeAssetsWrapper;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeAudio;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeBaseEntity;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeDatapulse;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeDocument;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeEntityItemsWrapper;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeFolder;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeImage;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeLinkedItemsWrapper;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeProcedure;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeSharingConfiguration;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeSnippet;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeText;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeTimestampResponse;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeVideo;
import com.talsatra.common.communication.knowledgeServerInterface.entity.SceneUploadResponseWrapper;
import com.talsatra.common.communication.knowledgeServerInterface.entity.UsersPermissionForKnowledgeItem;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAssetArSceneEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAssetEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAssetSceneNodeEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAudioEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeCustomFieldsEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeDocumentEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeFolderEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeImageEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeSnippetEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeTextDb;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeVideoEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.request.AddArScenePayload;
import com.talsatra.common.communication.knowledgeServerInterface.request.KnowledgeActionPayload;
import com.talsatra.common.communication.knowledgeServerInterface.request.KnowledgeAddAssetPayload;
import com.talsatra.common.communication.knowledgeServerInterface.request.KnowledgeAddAudioPayload;
import com.talsatra.common.communication.knowledgeServerInterface.request.KnowledgeAddDatapulsePayload;
import com.talsatra.common.communication.knowledgeServerInterface.request.KnowledgeAddDocumentPayload;
import com.talsatra.common.communication.knowledgeServerInterface.request.KnowledgeAddFolderPayload;
import com.talsatra.common.communication.knowledgeServerInterface.request.KnowledgeAddImagePayload;
import com.talsatra.common.communication.knowledgeServerInterface.request.KnowledgeAddProcedurePayload;
import com.talsatra.common.communication.knowledgeServerInterface.request.KnowledgeAddSnippetPayload;
import com.talsatra.common.communication.knowledgeServerInterface.request.KnowledgeAddTextPayload;
import com.talsatra.common.communication.knowledgeServerInterface.request.KnowledgeAddVideoPayload;
import com.talsatra.common.communication.knowledgeServerInterface.request.KnowledgeBatchActionPayload;
import com.talsatra.common.communication.knowledgeServerInterface.request.KnowledgeBatchDeletePayload;
import com.talsatra.common.communication.knowledgeServerInterface.request.KnowledgeItemsChangeOwnerPayload;
import com.talsatra.common.communication.knowledgeServerInterface.request.KnowledgeItemsLinkRequest;
import com.talsatra.common.communication.knowledgeServerInterface.request.SharingOptions;
import com.talsatra.common.communication.knowledgeServerInterface.request.spatial.SceneArFileUpdatePayload;
import com.talsatra.common.communication.knowledgeServerInterface.request.spatial.SetNodeAlertPayload;
import com.talsatra.common.communication.knowledgeServerInterface.request.spatial.UploadScenePayload;
import com.talsatra.common.communication.knowledgeServerInterface.response.KnowledgeLinkResponse;
import com.talsatra.common.communication.knowledgeServerInterface.response.SpatialNodeCommentsData;
import com.talsatra.common.communication.managers.base.AbsRequestManager;
import com.talsatra.common.communication.ticketServerInterface.requests.entities.FieldValue;
import com.talsatra.common.managers.PersistenceManager;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.utils.KnowledgeUtil;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.Toaster;
import com.talsatra.common.utils.s3uploader.S3Manager;
import com.talsatra.fieldbitcommon.R;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.gson.TypeAdapterFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The type parameter fixes which Retrofit interface mServerInterface is. Every endpoint used below
 * is declared on KnowledgeInterface, so a subclass can supply a wider interface without changing
 * these methods.
 */
public class KnowledgeRequestManager<T extends KnowledgeInterface> extends AbsRequestManager<T> {

    private static final String TAG = "KnowledgeRequestManager";

    // keys for query parameters
    public static final String KEY_FOLDER_ID = "parent";
    /**
     * Query key for the entity-type filter. Its value is the type names joined with
     * DELIMITER_FOR_ENTITIES_TYPES, so {"IMAGE", "VIDEO"} is sent as IMAGE,VIDEO. It is sent only
     * when at least one type is given.
     */
    public static final String KEY_ENTITIES_TYPES = "type";
    /**
     * Lower bound of the delta window. Every delta helper below writes it, even when the value is
     * 0.
     */
    public static final String KEY_DELTA_TIME = "last_update";
    /**
     * Upper bound of the delta window. It is written only when the caller passes something other
     * than DELTA_TIME_END_NOT_SET.
     */
    public static final String KEY_DELTA_TIME_END = "last_update_end";
    /**
     * Pagination keys. Of the helpers in this class, only generateParamsForGetEntitiesDeltas
     * writes them; the request-call builders leave paging to whatever the caller already put into
     * the map.
     */
    public static final String KEY_PAGE_NUMBER = "page";
    public static final String KEY_PAGE_SIZE = "page_size";
    public static final String KEY_SEARCH_QUERY = "query";
    /**
     * Query key for the comma-joined snippet id list that addSnippetIdsParam builds for the
     * container-items request.
     */
    public static final String KEY_SNIPPET_IDS = "ids";

    /**
     * Sent as the parent value of a search when the folder id is zero or negative, so the search
     * is not limited to one folder.
     */
    public static final String VALUE_SEARCH_IN_ALL_ENTITIES = "-1";
    /**
     * Both delimiters are a comma. They are kept separate so the type list and the id list can
     * change format independently.
     */
    private static final String DELIMITER_FOR_ENTITIES_TYPES = ",";
    private static final String DELIMITER_FOR_SNIPPET_IDS = ",";
    private static final String DELIMITER_FOR_COMMA_SEPARATED = ",";
    /**
     * Sentinel meaning "no end bound". Because the check compares against 0, a real end time of
     * exactly 0 cannot be sent; last_update_end is simply left out.
     */
    public static final int DELTA_TIME_END_NOT_SET = 0;

    /**
     * All arguments go to the base class. The request methods below depend on the mServerInterface
     * it provides, already typed as T.
     */
    public KnowledgeRequestManager(OkHttpClient client, String baseUrl,
                                   Class serverInterfaceClass, List<TypeAdapterFactory> typeAdapterFactories) {
        super(client, baseUrl, serverInterfaceClass, typeAdapterFactories);
    }

    /**
     * Builds a new map holding the delta window plus pagination. For example, deltaTime 1000,
     * deltaTimeEnd 0, page 2, size 50 and null types give {last_update=1000, page=2,
     * page_size=50}. Unlike the WithoutPaginationParams helpers, it starts from an empty ArrayMap
     * rather than adding to a caller's map.
     */
    private Map<String, String> generateParamsForGetEntitiesDeltas(
            long deltaTime, long deltaTimeEnd, int pageNumber, int pageSize, String[] types) {
        Map<String, String> queryParams = new ArrayMap<>();
        queryParams.put(KEY_DELTA_TIME, String.valueOf(deltaTime));
        // A zero end time leaves the key out entirely, so the server gets an open-ended window
        // rather than an end of 0.
        if (deltaTimeEnd != DELTA_TIME_END_NOT_SET) {
            // to set filter if last_update_end init otherwise doesn't set param
            queryParams.put(KEY_DELTA_TIME_END, String.valueOf(deltaTimeEnd));
        }
        queryParams.put(KEY_PAGE_NUMBER, String.valueOf(pageNumber));
        queryParams.put(KEY_PAGE_SIZE, String.valueOf(pageSize));

        // A null or empty types array adds no type key, so no type filter is applied.
        if (types != null && types.length > 0) {
            queryParams.put(KEY_ENTITIES_TYPES,
                    TextUtils.join(DELIMITER_FOR_ENTITIES_TYPES, types));
        }
        return queryParams;
    }

    /**
     * Adds the delta filters to the caller's map and returns the unexecuted Call, so the caller
     * decides whether to execute it, for instance through executeGetEntitiesRequestSync, or to
     * enqueue it. The map must be non-null and mutable, because it is written to in place.
     */
    public Call<ServerResponse<KnowledgeEntityItemsWrapper>> getAllItemsRequestCall(
            Map<String, String> queryParams,
            long deltaTime, long deltaTimeEnd, String[] types) {
        Log.i(TAG, "getAllItemsRequestCall() called with: queryParams = [" + queryParams + "], deltaTime = [" + deltaTime + "], deltaTimeEnd = [" + deltaTimeEnd + "], itemTypes = [" + types + "]");
        // Keys already in the map with the same names are overwritten. Paging keys the caller set
        // stay untouched and travel with the request.
        addParamsForGetEntitiesDeltasWithoutPaginationParams(queryParams,
                deltaTime, deltaTimeEnd, types);

        return mServerInterface.getAllItems(queryParams);
    }

    /**
     * Same parameter handling as getAllItemsRequestCall, but aimed at the root-folder endpoint, so
     * no folder id is needed.
     */
    public Call<ServerResponse<KnowledgeEntityItemsWrapper>> getAllRootFolderItemsRequestCall(
            Map<String, String> queryParams,
            long deltaTime, long deltaTimeEnd, String[] types) {
        Log.i(TAG, "getAllRootFolderItemsRequestCall() called with: queryParams = [" + queryParams + "], deltaTime = [" + deltaTime + "], deltaTimeEnd = [" + deltaTimeEnd + "], itemTypes = [" + types + "]");
        addParamsForGetEntitiesDeltasWithoutPaginationParams(queryParams,
                deltaTime, deltaTimeEnd, types);

        return mServerInterface.getRootFolderItems(queryParams);
    }

    /**
     * The folder id goes into the endpoint call as its own argument, while the delta and type
     * filters travel in the query map.
     */
    public Call<ServerResponse<KnowledgeEntityItemsWrapper>> getAllItemsOfFolderRequestCall(
            int folderId,
            Map<String, String> queryParams,
            long deltaTime, long deltaTimeEnd, String[] types) {
        Log.i(TAG, "getAllItemsOfFolderRequestCall() called with: folderId = [" + folderId + "], queryParams = [" + queryParams + "], deltaTime = [" + deltaTime + "], deltaTimeEnd = [" + deltaTimeEnd + "], itemTypes = [" + types + "]");
        addParamsForGetEntitiesDeltasWithoutPaginationParams(queryParams,
                deltaTime, deltaTimeEnd, types);

        return mServerInterface.getAllItemsOfFolder(folderId, queryParams);
    }

    /**
     * Takes no filters and returns the unexecuted Call. Unlike the folder listing builders, it
     * does not touch any query map.
     */
    public Call<ServerResponse<FolderSizeResult>> getFolderSize(int folderId) {
        Log.i(TAG, "getFolderSize() called with: folderId = [" + folderId + "]");
        return mServerInterface.getFolderSize(folderId);
    }

    /**
     * Passes null for types, so linked items are never narrowed by type. Only the delta window is
     * added to the map.
     */
    public Call<ServerResponse<KnowledgeLinkedItemsWrapper>> getLinkedItemsRequestCall(
            int itemId,
            Map<String, String> queryParams,
            long deltaTime, long deltaTimeEnd) {
        Log.i(TAG, "getLinkedItemsRequestCall() called with: itemId = [" + itemId + "], queryParams = [" + queryParams + "], deltaTime = [" + deltaTime + "], deltaTimeEnd = [" + deltaTimeEnd + "]");
        addParamsForGetEntitiesDeltasWithoutPaginationParams(queryParams,
                deltaTime, deltaTimeEnd, null);

        return mServerInterface.getLinkedItems(itemId, queryParams);
    }

    /**
     * Uses the same filtering as getLinkedItemsRequestCall, with no type filter, but targets the
     * asset's AR-scene endpoint for the given item id.
     */
    public Call<ServerResponse<KnowledgeLinkedItemsWrapper>> getAssetScenesRequestCall(
            int itemId,
            Map<String, String> queryParams,
            long deltaTime, long deltaTimeEnd) {
        Log.i(TAG, "getAssetScenesRequestCall() called with: itemId = [" + itemId + "], queryParams = [" + queryParams + "], deltaTime = [" + deltaTime + "], deltaTimeEnd = [" + deltaTimeEnd + "]");
        addParamsForGetEntitiesDeltasWithoutPaginationParams(queryParams,
                deltaTime, deltaTimeEnd, null);

        return mServerInterface.getAssetArScenes(itemId, queryParams);
    }

    /**
     * The snippet id travels as the endpoint argument, and the map carries the delta window and
     * the optional type list.
     */
    public Call<ServerResponse<KnowledgeEntityItemsWrapper>> getAllItemsOfSnippetRequestCall(
            int snippetId,
            Map<String, String> queryParams,
            long deltaTime, long deltaTimeEnd, String[] types) {
        Log.i(TAG, "getAllItemsOfSnippetRequestCall() called with: snippetId = [" + snippetId + "], queryParams = [" + queryParams + "], deltaTime = [" + deltaTime + "], deltaTimeEnd = [" + deltaTimeEnd + "], itemTypes = [" + types + "]");
        addParamsForGetEntitiesDeltasWithoutPaginationParams(queryParams,
                deltaTime, deltaTimeEnd, types);

        return mServerInterface.getAllItemsOfSnippet(snippetId, queryParams);
    }

    /**
     * Blocking fetch of one item by id, which is then stored locally. The returned entity is read
     * back from the database, not taken from the network result, so the caller gets the stored
     * row. A non-2xx response returns null without touching storage. Transport failures surface as
     * IOException from execute().
     */
    public KnowledgeBaseEntityDB syncKnowledgeItem(final int procedureId) throws IOException {
        Call<ServerResponse<KnowledgeBaseEntity>> call =
                mServerInterface.getKnowledgeItem(procedureId);
        Response<ServerResponse<KnowledgeBaseEntity>> response = call.execute();
        if (response.isSuccessful()) {
            // The insert methods take lists, so the single result is wrapped in an immutable
            // one-element list.
            List<KnowledgeBaseEntity> procedures = Collections.singletonList(response.body().getResult());
            // Both inserts run synchronously and finish before the lookup below, so the read sees
            // the row just written.
            DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().insertKnowledgeBaseEntitiesSync(procedures);
            DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().insertKnowledgeEntitiesSync(procedures);
            return DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().getBaseEntityByIdSync(procedureId);
        } else {
            return null;
        }
    }

    /**
     * Asynchronous counterpart for procedures. On success the procedure is stored through
     * insertKnowledgeProcedureAsync, and listener.success receives the value that method hands to
     * its callback, not the raw network object. This means the listener fires only after the
     * database step completes.
     */
    public void syncKnowledgeProcedure(final int procedureId, final IClientResponseListener<KnowledgeProcedureEntityDB> listener) {
        Log.i(TAG, "syncKnowledgeProcedure() called with: procedureId = [" + procedureId + "]");
        Call<ServerResponse<KnowledgeProcedure>> call =
                mServerInterface.getProcedure(procedureId);
        Callback<ServerResponse<KnowledgeProcedure>> responseCallback = new RequestCallback<>(new AbsOnResponseListener<KnowledgeProcedure>() {
            @Override
            public void onRequestSucceed(final KnowledgeProcedure result) {
                if (result != null) {
                    DataBaseManager.getInstance()
                            .getKnowledgeEntitiesDbManager()
                            .insertKnowledgeProcedureAsync(result, listener::success);
                }
            }

            @Override
            public void onRequestFailed(RequestError handledError) {
                // The base listener's failure handling runs first, then the caller's listener gets
                // the same error. The listener is called without a null check, so it must be
                // non-null.
                super.onRequestFailed(handledError);
                listener.error(handledError);
            }
        });
        call.enqueue(responseCallback);
    }

    /**
     * Lists container items of one folder. It follows the same map-mutation contract as the other
     * request-call builders.
     */
    public Call<ServerResponse<KnowledgeEntityItemsWrapper>> getAllContainersItemsOfFolderRequestCall(
            int folderId,
            Map<String, String> queryParams,
            long deltaTime, long deltaTimeEnd, String[] types) {
        Log.i(TAG, "getAllContainersItemsOfFolderRequestCall() called with: folderId = [" + folderId + "], queryParams = [" + queryParams + "], deltaTime = [" + deltaTime + "], deltaTimeEnd = [" + deltaTimeEnd + "], itemTypes = [" + types + "]");
        addParamsForGetEntitiesDeltasWithoutPaginationParams(queryParams,
                deltaTime, deltaTimeEnd, types);

        return mServerInterface.getAllContainerItemsOfFolder(folderId, queryParams);
    }

    /**
     * Overload that targets the folder-less container endpoint. Instead of a path id, the snippet
     * ids are added to the query alongside the delta and type filters.
     */
    public Call<ServerResponse<KnowledgeEntityItemsWrapper>> getAllContainersItemsOfFolderRequestCall(
            int[] snippetIds,
            Map<String, String> queryParams,
            long deltaTime, long deltaTimeEnd, String[] types) {
        Log.i(TAG, "getAllContainersItemsOfFolderRequestCall() called with: snippetIds = [" + snippetIds + "], queryParams = [" + queryParams + "], deltaTime = [" + deltaTime + "], deltaTimeEnd = [" + deltaTimeEnd + "], itemTypes = [" + types + "]");
        addParamsForGetEntitiesDeltasWithoutPaginationParams(queryParams,
                deltaTime, deltaTimeEnd, types);

        // Runs after the delta filters are written. An ids key already in the caller's map
        // survives only when snippetIds is null or empty, because nothing is written in that case.
        addSnippetIdsParam(snippetIds, queryParams);

        return mServerInterface.getAllContainerItems(queryParams);
    }

    /**
     * all ids - with commas
     */
    private void addSnippetIdsParam(int[] snippetIds, Map<String, String> queryParams) {
        // Turns the ids into strings and joins them. For example, {4, 9, 15} becomes ids=4,9,15.
        // With a null or empty array the map is left unchanged.
        if (snippetIds != null && snippetIds.length > 0) {
            String[] params = new String[snippetIds.length];
            int index = 0;
            for (int snippetId : snippetIds) {
                params[index++] = String.valueOf(snippetId);
            }
            queryParams.put(KEY_SNIPPET_IDS, TextUtils.join(DELIMITER_FOR_SNIPPET_IDS, params));
        }
    }

    /**
     * Favourites use the same filter set as the plain listing. No folder or search keys are added.
     */
    public Call<ServerResponse<KnowledgeEntityItemsWrapper>> getAllFavouritedEntitiesRequestCall(
            Map<String, String> queryParams, long deltaTime, long deltaTimeEnd, String[] types
    ) {
        Log.i(TAG, "getAllFavouritedEntitiesRequestCall() called with: queryParams = [" + queryParams + "], deltaTime = [" + deltaTime + "], deltaTimeEnd = [" + deltaTimeEnd + "], itemTypes = [" + types + "]");
        addParamsForGetEntitiesDeltasWithoutPaginationParams(queryParams, deltaTime, deltaTimeEnd, types);
        return mServerInterface.getAllFavouritedEntities(queryParams);
    }

    /**
     * The int folderId is boxed when passed to the search helper, so it is never null here and a
     * parent key is always sent. A folder id of 0 or less becomes VALUE_SEARCH_IN_ALL_ENTITIES.
     */
    public Call<ServerResponse<KnowledgeEntityItemsWrapper>> getSearchEntitiesRequestCall(
            int folderId, String searchTerm,
            Map<String, String> queryParams,
            long deltaTime, long deltaTimeEnd, String[] types) {
        Log.i(TAG, "getSearchEntitiesRequestCall() called with: folderId = [" + folderId + "], searchTerm = [" + searchTerm + "], queryParams = [" + queryParams + "], deltaTime = [" + deltaTime + "], deltaTimeEnd = [" + deltaTimeEnd + "], itemTypes = [" + types + "]");
        addParamsForSearchEntitiesDeltasWithoutPaginationParams(queryParams,
                deltaTime, deltaTimeEnd, types, folderId, searchTerm);

        return mServerInterface.searchEntities(queryParams);
    }

    /**
     * Executes a listing Call on the calling thread, then passes the finished Response to
     * RequestCallback.onResponse. This is the same Retrofit Callback entry point an enqueued call
     * would reach, so both paths interpret the response identically. The listener may be null. An
     * IOException from execute() is thrown to the caller and never reaches the listener.
     */
    public void executeGetEntitiesRequestSync(Call<ServerResponse<KnowledgeEntityItemsWrapper>> call,
                                              JobResponseListener<KnowledgeEntityItemsWrapper> listener) throws IOException {
        Log.i(TAG, "executeGetEntitiesRequestSync()");
        Response<ServerResponse<KnowledgeEntityItemsWrapper>> response = call.execute();
        RequestCallback<KnowledgeEntityItemsWrapper> requestCallback = new RequestCallback<>(
                new AbsOnResponseListener<KnowledgeEntityItemsWrapper>() {
                    @Override
                    public void onRequestSucceed(KnowledgeEntityItemsWrapper result) {
                        Log.i(TAG, "KnowledgeRequestManager.getAllItemsSynced() - onRequestSucceed().");
                        if (listener != null) {
                            listener.onRequestSucceed(result);
                        }
                    }

                    @Override
                    public void onRequestFailed(RequestError handledError) {
                        Log.e(TAG, "KnowledgeRequestManager.getAllItemsSynced() - onRequestFailed(): " + handledError.getMessage());
                        if (listener != null) {
                            listener.onRequestFailed(handledError);
                        }
                    }
                });
        // Called directly, with no executor, so the listener's methods run before this method
        // returns and on the same thread.
        requestCallback.onResponse(call, response);
    }

    /**
     * Same synchronous execute-then-dispatch pattern as executeGetEntitiesRequestSync, typed for a
     * single procedure result.
     */
    public void executeGetProcedureRequestSync(Call<ServerResponse<KnowledgeProcedure>> call,
                                              JobResponseListener<KnowledgeProcedure> listener) throws IOException {
        Log.i(TAG, "executeGetProcedureRequestSync()");
        Response<ServerResponse<KnowledgeProcedure>> response = call.execute();
        RequestCallback<KnowledgeProcedure> requestCallback = new RequestCallback<>(
                new AbsOnResponseListener<KnowledgeProcedure>() {
                    @Override
                    public void onRequestSucceed(KnowledgeProcedure result) {
                        Log.i(TAG, "KnowledgeRequestManager.executeGetProcedureRequestSync() - onRequestSucceed().");
                        if (listener != null) {
                            listener.onRequestSucceed(result);
                        }
                    }

                    @Override
                    public void onRequestFailed(RequestError handledError) {
                        Log.e(TAG, "KnowledgeRequestManager.executeGetProcedureRequestSync() - onRequestFailed(): " + handledError.getMessage());
                        if (listener != null) {
                            listener.onRequestFailed(handledError);
                        }
                    }
                });
        requestCallback.onResponse(call, response);
    }


    /**
     * Shorthand for the full helper below with DELTA_TIME_END_NOT_SET, so last_update_end is never
     * sent.
     */
    private void addParamsForGetEntitiesDeltasWithoutPaginationParams(Map<String, String> queryParams,
                                                                      long deltaTime, String[] types) {
        addParamsForGetEntitiesDeltasWithoutPaginationParams(queryParams, deltaTime, DELTA_TIME_END_NOT_SET, types);
    }

    /**
     * Shared by every request-call builder. It writes last_update unconditionally, last_update_end
     * only when it is non-zero, and type only when types is non-empty. It leaves all other keys in
     * the map as they are.
     */
    private void addParamsForGetEntitiesDeltasWithoutPaginationParams(Map<String, String> queryParams,
                                                                      long deltaTime, long deltaTimeEnd, String[] types) {
        queryParams.put(KEY_DELTA_TIME, String.valueOf(deltaTime));
        if (deltaTimeEnd != DELTA_TIME_END_NOT_SET) {
            // to set filter if last_update_end init otherwise doesn't set param
            queryParams.put(KEY_DELTA_TIME_END, String.valueOf(deltaTimeEnd));
        }

        if (types != null && types.length > 0) {
            queryParams.put(KEY_ENTITIES_TYPES,
                    TextUtils.join(DELIMITER_FOR_ENTITIES_TYPES, types));
        }
    }

    /**
     * Adds the delta filters and then the search-specific keys. A null folderId, as passed by
     * getAllAssetsRequestCall, sends no parent key. A folderId of 12 sends parent=12, and 0 sends
     * parent=-1.
     */
    private void addParamsForSearchEntitiesDeltasWithoutPaginationParams(Map<String, String> queryParams,
                                                                         long deltaTime, long deltaTimeEnd,
                                                                         String[] types, Integer folderId,
                                                                         String searchTerm) {
        addParamsForGetEntitiesDeltasWithoutPaginationParams(queryParams,
                deltaTime, deltaTimeEnd, types);

        if (folderId != null) {
            String folderIdValue = folderId > 0 ? String.valueOf(folderId) : VALUE_SEARCH_IN_ALL_ENTITIES;
            queryParams.put(KEY_FOLDER_ID, folderIdValue);
        }
        // A null term adds no query key. Any non-null term is passed through unchanged.
        if (searchTerm != null) {
            queryParams.put(KEY_SEARCH_QUERY, searchTerm);
        }
    }

    /**
     * Blocking create. The executed response goes to RequestCallback.onResponse, so the listener
     * is notified before the method returns. On failure the original payload is attached to the
     * error, which lets whoever handles the listener see what was sent.
     */
    public void addImage(final KnowledgeAddImagePayload payload,
                         final JobResponseListener<KnowledgeBaseEntity> listener) throws IOException {
        Call<ServerResponse<KnowledgeImage>> call = mServerInterface.addImage(payload);
        Response<ServerResponse<KnowledgeImage>> response = call.execute();
        RequestCallback<KnowledgeImage> requestCallback = new RequestCallback<>(
            new AbsRequestManager.FBAbsOnResponseListener<KnowledgeImage>(null) {
                @Override
                public void onRequestSucceed(KnowledgeImage result) {
                    Log.i(TAG, "onRequestSucceed() called with: result = [" + result + "]");
                    if (listener != null) {
                        listener.onRequestSucceed(result);
                    }
                }

                @Override
                public void onRequestFailed(RequestError requestError) {
                    Log.e(TAG, "onRequestFailed() called with: requestError = [" + requestError + "]");
                    if (listener != null) {
                        // The payload is attached only when an error object exists. The listener
                        // is still called, with the null error, if there is none.
                        if (requestError != null) {
                            requestError.setPayloadObject(payload);
                        }
                        listener.onRequestFailed(requestError);
                    }
                }
            });
        requestCallback.onResponse(call, response);
    }

    /**
     * Same create flow as addImage for videos. It attaches the payload to a failure before
     * notifying the listener.
     */
    public void addVideo(final KnowledgeAddVideoPayload payload,
                         final JobResponseListener<KnowledgeBaseEntity> listener) throws IOException {
        Call<ServerResponse<KnowledgeVideo>> call = mServerInterface.addVideo(payload);
        Response<ServerResponse<KnowledgeVideo>> response = call.execute();
        RequestCallback<KnowledgeVideo> requestCallback = new RequestCallback<>(
            new AbsRequestManager.FBAbsOnResponseListener<KnowledgeVideo>(null) {
                @Override
                public void onRequestSucceed(KnowledgeVideo result) {
                    Log.i(TAG, "onRequestSucceed() called with: result = [" + result + "]");
                    if (listener != null) {
                        listener.onRequestSucceed(result);
                    }
                }

                @Override
                public void onRequestFailed(RequestError requestError) {
                    Log.e(TAG, "onRequestFailed() called with: requestError = [" + requestError + "]");
                    if (listener != null) {
                        if (requestError != null) {
                            requestError.setPayloadObject(payload);
                        }
                        listener.onRequestFailed(requestError);
                    }
                }
            });
        requestCallback.onResponse(call, response);
    }

    /**
     * Unlike addImage and addVideo, this builds the payload here from the individual fields, so
     * the same payload instance is the one attached to a failure error.
     */
    public void addDocument(
            String documentUrl, Integer parentId, String description,
            String name, String subType, List<FieldValue> fieldValues, long documentSize,
            final JobResponseListener<KnowledgeBaseEntity> listener) throws IOException {
        Log.d(TAG, "addDocument() called with: url = [" + documentUrl + "], parentId = [" + parentId + "], description = [" + description + "], name = [" + name + "], subType = [" + subType + "], fields = [" + fieldValues + "], size = [" + documentSize + "], listener = [" + listener + "]");
        KnowledgeAddDocumentPayload payload = new KnowledgeAddDocumentPayload(
                documentUrl, parentId, description, name, subType, fieldValues, documentSize
        );
        Call<ServerResponse<KnowledgeDocument>> call = mServerInterface.addDocument(payload);
        Response<ServerResponse<KnowledgeDocument>> response = call.execute();
        RequestCallback<KnowledgeDocument> requestCallback = new RequestCallback<>(
                new AbsRequestManager.FBAbsOnResponseListener<KnowledgeDocument>(null) {
                    @Override
                    public void onRequestSucceed(KnowledgeDocument result) {
                        Log.i(TAG, "onRequestSucceed() called with: result = [" + result + "]");
                        if (listener != null) {
                            listener.onRequestSucceed(result);
                        }
                    }

                    @Override
                    public void onRequestFailed(RequestError requestError) {
                        Log.e(TAG, "onRequestFailed() called with: requestError = [" + requestError + "]");
                        if (listener != null) {
                            if (requestError != null) {
                                requestError.setPayloadObject(payload);
                            }
                            listener.onRequestFailed(requestError);
                        }
                    }
                });
        requestCallback.onResponse(call, response);
    }

    /**
     * Same blocking create flow for audio. The success result is passed on typed as the base
     * entity expected by the listener.
     */
    public void addAudio(final KnowledgeAddAudioPayload payload,
                         final JobResponseListener<KnowledgeBaseEntity> listener) throws IOException {
        Call<ServerResponse<KnowledgeAudio>> call = mServerInterface.addAudio(payload);
        Response<ServerResponse<KnowledgeAudio>> response = call.execute();
        RequestCallback<KnowledgeAudio> requestCallback = new RequestCallback<>(
                new AbsRequestManager.FBAbsOnResponseListener<KnowledgeAudio>(null) {
                    @Override
                    public void onRequestSucceed(KnowledgeAudio result) {
                        Log.i(TAG, "onRequestSucceed() called with: result = [" + result + "]");
                        if (listener != null) {
                            listener.onRequestSucceed(result);
                        }
                    }

                    @Override
                    public void onRequestFailed(RequestError requestError) {
                        Log.e(TAG, "onRequestFailed() called with: requestError = [" + requestError + "]");
                        if (listener != null) {
                            if (requestError != null) {
                                requestError.setPayloadObject(payload);
                            }
                            listener.onRequestFailed(requestError);
                        }
                    }
                });
        requestCallback.onResponse(call, response);
    }

    /**
     * Blocking delete of a single item. The server returns no body type (Void), so a successful
     * listener always receives null. The failure path does not attach the entity id to the error.
     */
    public void deleteKnowledgeItem(Integer entityId,
                                    final JobResponseListener<KnowledgeBaseEntity> listener) throws IOException {
        Log.d(TAG, "deleteKnowledgeItem() called with: entityId = [" + entityId + "]");
        Call<ServerResponse<Void>> call = mServerInterface.deleteItem(entityId);
        Response response = call.execute();
        RequestCallback<Void> requestCallback = new RequestCallback<Void>(
                new AbsRequestManager.FBAbsOnResponseListener<Void>(null) {
                    @Override
                    public void onRequestSucceed(Void result) {
                        Log.i(TAG, "onRequestSucceed() called with: result = [" + response + "]");
                        if (listener != null) {
                            listener.onRequestSucceed(null);
                        }
                    }

                    @Override
                    public void onRequestFailed(RequestError requestError) {
                        Log.e(TAG, "onRequestFailed() called with: requestError = [" + requestError + "]");
                        if (listener != null) {
                            listener.onRequestFailed(requestError);
                        }
                    }
                });
        requestCallback.onResponse(call, response);
    }

    /**
     * Batch variant of deleteKnowledgeItem. All ids go in one KnowledgeBatchDeletePayload, so the
     * server answers once for the whole set and the listener is notified once.
     */
    public void deleteKnowledgeItems(int[] ids,
                                     final JobResponseListener<Void> listener) throws IOException {
        android.util.Log.d(TAG, "deleteKnowledgeItems() called with: ids = [" + ids + "], listener = [" + listener + "]");
        Call<ServerResponse<Void>> call = mServerInterface.deleteItems(new KnowledgeBatchDeletePayload(ids));
        Response response = call.execute();
        RequestCallback<Void> requestCallback = new RequestCallback<Void>(
                new AbsRequestManager.FBAbsOnResponseListener<Void>(null) {
                    @Override
                    public void onRequestSucceed(Void result) {
                        Log.i(TAG, "onRequestSucceed() called with: result = [" + response + "]");
                        if (listener != null) {
                            listener.onRequestSucceed(null);
                        }
                    }

                    @Override
                    public void onRequestFailed(RequestError requestError) {
                        Log.e(TAG, "onRequestFailed() called with: requestError = [" + requestError + "]");
                        if (listener != null) {
                            listener.onRequestFailed(requestError);
                        }
                    }
                });
        requestCallback.onResponse(call, response);
    }

    /**
     * Blocking form of postAction. It sends an action name with a boolean value for one entity,
     * and the listener receives the entity the server returns.
     */
    public void postActionSync(int entityId, String actionType, boolean actionValue,
                               final JobResponseListener<KnowledgeBaseEntity> listener) throws IOException {
        Log.i(TAG, "postActionSync() called with: entityId = [" + entityId + "], actionType = [" + actionType + "], value = [" + actionValue + "], listener = [" + listener + "]");
        KnowledgeActionPayload payload = new KnowledgeActionPayload(actionValue, actionType);
        Call<ServerResponse<KnowledgeBaseEntity>> call = mServerInterface.postAction(entityId, payload);
        Response<ServerResponse<KnowledgeBaseEntity>> response = call.execute();
        RequestCallback<KnowledgeBaseEntity> requestCallback = new RequestCallback<>(
                new AbsOnResponseListener<KnowledgeBaseEntity>() {
                    @Override
                    public void onRequestSucceed(KnowledgeBaseEntity result) {
                        Log.i(TAG, "onRequestSucceed() called with: result = [" + result + "]");
                        if (listener != null) {
                            listener.onRequestSucceed(result);
                        }
                    }

                    @Override
                    public void onRequestFailed(RequestError requestError) {
                        Log.e(TAG, "onRequestFailed() called with: requestError = [" + requestError + "]");
                        if (listener != null) {
                            listener.onRequestFailed(requestError);
                        }
                    }
                });
        requestCallback.onResponse(call, response);
    }

    /**
     * Asynchronous form. The listener is invoked without null checks on both paths, so it must be
     * non-null. Failure first runs the base listener's handling and then notifies the caller.
     */
    public void postAction(IClientResponseListener<KnowledgeBaseEntity> listener,
                           int entityId, String actionType, boolean newState) {
        Log.i(TAG, "postAction() called with: listener = [" + listener + "], entityId = [" + entityId + "], actionType = [" + actionType + "], value = [" + newState + "]");
        KnowledgeActionPayload actionPayload = new KnowledgeActionPayload(newState, actionType);
        Call<ServerResponse<KnowledgeBaseEntity>> call = this.mServerInterface.postAction(entityId, actionPayload);
        Callback<ServerResponse<KnowledgeBaseEntity>> responseCallback = new RequestCallback<>(new AbsOnResponseListener<KnowledgeBaseEntity>() {
            @Override
            public void onRequestSucceed(KnowledgeBaseEntity result) {
                Log.i(TAG, "KnowledgeRequestManager.postAction() - onRequestSucceed() called with: result = [" + result + "]");
                listener.success(result);
            }

            @Override
            public void onRequestFailed(RequestError handledError) {
                Log.e(TAG, "KnowledgeRequestManager.postAction() - onRequestFailed(): " + handledError.getMessage());
                super.onRequestFailed(handledError);
                listener.error(handledError);
            }
        });
        call.enqueue(responseCallback);
    }

    /**
     * Blocking batch action. One payload carries every id plus the action and value, and success
     * yields a KnowledgeTimestampResponse rather than the updated entities.
     */
    public void postBatchActionSync(int[] entitiesIdsArr, String actionType, boolean actionValue,
                                    final JobResponseListener<KnowledgeTimestampResponse> listener) throws IOException {
        Log.i(TAG, "postBatchActionSync() called with: entitiesIdsArr = [" + entitiesIdsArr + "], actionType = [" + actionType + "], value = [" + actionValue + "], listener = [" + listener + "]");
        KnowledgeBatchActionPayload payload = new KnowledgeBatchActionPayload(entitiesIdsArr, actionValue, actionType);
        Call<ServerResponse<KnowledgeTimestampResponse>> call = mServerInterface.postBatchAction(payload);
        Response<ServerResponse<KnowledgeTimestampResponse>> response = call.execute();

        RequestCallback<KnowledgeTimestampResponse> requestCallback = new RequestCallback<>(new AbsOnResponseListener<KnowledgeTimestampResponse>() {
            @Override
            public void onRequestSucceed(KnowledgeTimestampResponse result) {
                Log.i(TAG, "onRequestSucceed() called with: result = [" + result + "]");
                if (listener != null) {
                    listener.onRequestSucceed(result);
                }
            }

            @Override
            public void onRequestFailed(RequestError requestError) {
                Log.e(TAG, "onRequestFailed() called with: requestError = [" + requestError + "]");
                if (listener != null) {
                    listener.onRequestFailed(requestError);
                }
            }
        });
        requestCallback.onResponse(call, response);
    }

    /**
     * Asynchronous batch action. Like postAction, it needs a non-null listener, because success
     * and error call it directly.
     */
    public void postBatchAction(IClientResponseListener<KnowledgeTimestampResponse> listener,
                                int[] entitiesIdsArr,
                                String actionType,
                                boolean newState) {
        Log.i(TAG, "postBatchAction() called with: listener = [" + listener + "], entitiesIdsArr = [" + entitiesIdsArr + "], actionType = [" + actionType + "], value = [" + newState + "]");
        KnowledgeBatchActionPayload payload = new KnowledgeBatchActionPayload(entitiesIdsArr, newState, actionType);
        Call<ServerResponse<KnowledgeTimestampResponse>> call = this.mServerInterface.postBatchAction(payload);
        Callback<ServerResponse<KnowledgeTimestampResponse>> responseCallback = new RequestCallback<>(new AbsOnResponseListener<KnowledgeTimestampResponse>() {
            @Override
            public void onRequestSucceed(KnowledgeTimestampResponse result) {
                Log.i(TAG, "onRequestSucceed() called with: result = [" + result + "]");
                listener.success(result);
            }

            @Override
            public void onRequestFailed(RequestError handledError) {
                Log.e(TAG, "onRequestFailed(): " + handledError.getMessage());
                super.onRequestFailed(handledError);
                listener.error(handledError);
            }
        });
        call.enqueue(responseCallback);
    }

    /**
     * Downloads a procedure file from a URL, not through the ServerResponse envelope. It returns
     * null when the network check fails, when execute() throws IOException, or when Retrofit gives
     * no body, which it does for non-2xx responses. The S3 auth cookie is sent only when S3Manager
     * says one is required; otherwise null is passed.
     */
    public KnowledgeProcedure getProcedureFromUrl(String procedureUrl) {
        Log.d(TAG, "getProcedureFromUrl: " + procedureUrl);
        if (!checkNetworkAvailability()) {
            return null;
        }
        Call<KnowledgeProcedure> call = mServerInterface.getProcedureFromFile(
                S3Manager.getInstance().isAuthCookieRequired() ?
                        S3Manager.getInstance().getAuthCookieStr() : null,
                procedureUrl);
        try {
            return call.execute().body();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Routes an edit to the typed method by the item's type string. Each case casts to the
     * matching DB class, so a type string that disagrees with the runtime class throws
     * ClassCastException. There are no cases for FOLDER or other types, so those report "Not
     * supported type" through the listener, which must then be non-null.
     */
    public void editKnowledgeItem(KnowledgeCustomFieldsEntityDB item, IClientResponseListener<KnowledgeBaseEntity> listener) {
        switch (item.getType()) {
            case "SNIPPET":
                editSnippet(item.getItemId(), KnowledgeUtil.convertToSnippetPayload((KnowledgeSnippetEntityDB) item), listener);
                break;
            case "TEXT":
                editText(item.getItemId(), KnowledgeUtil.convertToTextPayload((KnowledgeTextDb) item), listener);
                break;
            case "AUDIO":
                editAudio(item.getItemId(), KnowledgeUtil.convertToAudionPayload((KnowledgeAudioEntityDB) item), listener);
                break;

            case "IMAGE":
                editImage(item.getItemId(), KnowledgeUtil.convertToImagePayload((KnowledgeImageEntityDB) item), listener);
                break;
            case "VIDEO":
                editVideo(item.getItemId(), KnowledgeUtil.convertToVideoPayload((KnowledgeVideoEntityDB) item), listener);
                break;

            case "DOCUMENT":
                editDocument(item.getItemId(), KnowledgeUtil.convertToDocumentPayload((KnowledgeDocumentEntityDB) item), listener);
                break;
            case "PROCEDURE":
                editProcedure(item.getItemId(), KnowledgeUtil.convertToProcedurePayload((KnowledgeProcedureEntityDB) item), listener);
                break;
            default:
                listener.error(new RequestError("Not supported type"));
                break;
        }
    }

    /**
     * Asynchronous edit. When the network check fails, the listener gets the no-internet error
     * right away and no call is made. Otherwise success and failure go to the listener if it is
     * non-null.
     */
    public void editDocument(int itemId, KnowledgeAddDocumentPayload payload, final IClientResponseListener<KnowledgeBaseEntity> listener) {
        if (!checkNetworkAvailability()) {
            if (listener != null) {
                listener.error(RequestError.getNoInternetError());
            }
            return;
        }
        Callback<ServerResponse<KnowledgeDocument>> requestCallback = new RequestCallback<>(
                new AbsRequestManager.FBAbsOnResponseListener<KnowledgeDocument>(null) {
                    @Override
                    public void onRequestSucceed(KnowledgeDocument updatedDocument) {
                        Log.i(TAG, "editDocument onRequestSucceed() called with: result = [" + updatedDocument + "]");
                        if (listener != null) {
                            listener.success(updatedDocument);
                        }
                    }

                    @Override
                    public void onRequestFailed(RequestError requestError) {
                        Log.e(TAG, "editDocument onRequestFailed() called with: requestError = [" + requestError + "]");
                        if (listener != null) {
                            listener.error(requestError);
                        }
                    }
                });
        // The call is created after the callback and enqueued at once, so the result arrives later
        // through requestCallback.
        Call<ServerResponse<KnowledgeDocument>> call = mServerInterface.editDocument(itemId, payload);
        call.enqueue(requestCallback);
    }

    /**
     * Same offline short-circuit and callback wiring as editDocument, for images.
     */
    public void editImage(int itemId, KnowledgeAddImagePayload payload, final IClientResponseListener<KnowledgeBaseEntity> listener) {
        if (!checkNetworkAvailability()) {
            if (listener != null) {
                listener.error(RequestError.getNoInternetError());
            }
            return;
        }
        Callback<ServerResponse<KnowledgeImage>> requestCallback = new RequestCallback<>(
                new AbsRequestManager.FBAbsOnResponseListener<KnowledgeImage>(null) {
                    @Override
                    public void onRequestSucceed(KnowledgeImage updatedImage) {
                        Log.i(TAG, "editImage onRequestSucceed() called with: result = [" + updatedImage + "]");
                        if (listener != null) {
                            listener.success(updatedImage);
                        }
                    }

                    @Override
                    public void onRequestFailed(RequestError requestError) {
                        Log.e(TAG, "editImage onRequestFailed() called with: requestError = [" + requestError + "]");
                        if (listener != null) {
                            listener.error(requestError);
                        }
                    }
                });
        Call<ServerResponse<KnowledgeImage>> call = mServerInterface.editImage(itemId, payload);
        call.enqueue(requestCallback);
    }

    /**
     * Same pattern as editDocument, for videos.
     */
    public void editVideo(int itemId, KnowledgeAddVideoPayload payload, final IClientResponseListener<KnowledgeBaseEntity> listener) {
        if (!checkNetworkAvailability()) {
            if (listener != null) {
                listener.error(RequestError.getNoInternetError());
            }
            return;
        }
        Callback<ServerResponse<KnowledgeVideo>> requestCallback = new RequestCallback<>(
                new AbsRequestManager.FBAbsOnResponseListener<KnowledgeVideo>(null) {
                    @Override
                    public void onRequestSucceed(KnowledgeVideo updatedVideo) {
                        Log.i(TAG, "editVideo onRequestSucceed() called with: result = [" + updatedVideo + "]");
                        if (listener != null) {
                            listener.success(updatedVideo);
                        }
                    }

                    @Override
                    public void onRequestFailed(RequestError requestError) {
                        Log.e(TAG, "editVideo onRequestFailed() called with: requestError = [" + requestError + "]");
                        if (listener != null) {
                            listener.error(requestError);
                        }
                    }
                });
        Call<ServerResponse<KnowledgeVideo>> call = mServerInterface.editVideo(itemId, payload);
        call.enqueue(requestCallback);
    }

    /**
     * Same pattern as editDocument, for audio items.
     */
    public void editAudio(int itemId, KnowledgeAddAudioPayload payload, final IClientResponseListener<KnowledgeBaseEntity> listener) {
        if (!checkNetworkAvailability()) {
            if (listener != null) {
                listener.error(RequestError.getNoInternetError());
            }
            return;
        }
        Callback<ServerResponse<KnowledgeAudio>> requestCallback = new RequestCallback<>(
                new AbsRequestManager.FBAbsOnResponseListener<KnowledgeAudio>(null) {
                    @Override
                    public void onRequestSucceed(KnowledgeAudio updatedAudio) {
                        Log.i(TAG, "editAudio onRequestSucceed() called with: result = [" + updatedAudio + "]");
                        if (listener != null) {
                            listener.success(updatedAudio);
                        }
                    }

                    @Override
                    public void onRequestFailed(RequestError requestError) {
                        Log.e(TAG, "editAudio onRequestFailed() called with: requestError = [" + requestError + "]");
                        if (listener != null) {
                            listener.error(requestError);
                        }
                    }
                });
        Call<ServerResponse<KnowledgeAudio>> call = mServerInterface.editAudio(itemId, payload);
        call.enqueue(requestCallback);
    }

    /**
     * Same pattern as editDocument, for snippets. editKnowledgeItem routes SNIPPET items here.
     */
    public void editSnippet(int itemId, KnowledgeAddSnippetPayload payload, final IClientResponseListener<KnowledgeBaseEntity> listener) {
        if (!checkNetworkAvailability()) {
            if (listener != null) {
                listener.error(RequestError.getNoInternetError());
            }
            return;
        }
        Callback<ServerResponse<KnowledgeSnippet>> requestCallback = new RequestCallback<>(
                new AbsRequestManager.FBAbsOnResponseListener<KnowledgeSnippet>(null) {
                    @Override
                    public void onRequestSucceed(KnowledgeSnippet updatedSnippet) {
                        Log.i(TAG, "editSnippet onRequestSucceed() called with: result = [" + updatedSnippet + "]");
                        if (listener != null) {
                            listener.success(updatedSnippet);
                        }
                    }

                    @Override
                    public void onRequestFailed(RequestError requestError) {
                        Log.e(TAG, "editSnippet onRequestFailed() called with: requestError = [" + requestError + "]");
                        if (listener != null) {
                            listener.error(requestError);
                        }
                    }
                });
        Call<ServerResponse<KnowledgeSnippet>> call = mServerInterface.editSnippet(itemId, payload);
        call.enqueue(requestCallback);
    }

    /**
     * Same edit pattern for datapulse items. editKnowledgeItem has no DATAPULSE case, so this is
     * reached only by calling it directly.
     */
    public void editDatapulse(int itemId, KnowledgeAddDatapulsePayload payload, final IClientResponseListener<KnowledgeBaseEntity> listener) {
        if (!checkNetworkAvailability()) {
            if (listener != null) {
                listener.error(RequestError.getNoInternetError());
            }
            return;
        }
        Callback<ServerResponse<KnowledgeDatapulse>> requestCallback = new RequestCallback<>(
                new AbsRequestManager.FBAbsOnResponseListener<KnowledgeDatapulse>(null) {
                    @Override
                    public void onRequestSucceed(KnowledgeDatapulse updateKnowledgeDatapulse) {
                        Log.i(TAG, "editDatapulse onRequestSucceed() called with: result = [" + updateKnowledgeDatapulse + "]");
                        if (listener != null) {
                            listener.success(updateKnowledgeDatapulse);
                        }
                    }

                    @Override
                    public void onRequestFailed(RequestError requestError) {
                        Log.e(TAG, "editDatapulse onRequestFailed() called with: requestError = [" + requestError + "]");
                        if (listener != null) {
                            listener.error(requestError);
                        }
                    }
                });
        Call<ServerResponse<KnowledgeDatapulse>> call = mServerInterface.editDatapulse(itemId, payload);
        call.enqueue(requestCallback);
    }

    /**
     * Same edit pattern for folders. The asynchronous dispatcher editKnowledgeItem has no FOLDER
     * case, but editKnowledgeItemSync builds a folder payload itself.
     */
    public void editFolder(int itemId, KnowledgeAddFolderPayload payload, final IClientResponseListener<KnowledgeBaseEntity> listener) {
        if (!checkNetworkAvailability()) {
            if (listener != null) {
                listener.error(RequestError.getNoInternetError());
            }
            return;
        }
        Callback<ServerResponse<KnowledgeFolder>> requestCallback = new RequestCallback<>(
                new AbsRequestManager.FBAbsOnResponseListener<KnowledgeFolder>(null) {
                    @Override
                    public void onRequestSucceed(KnowledgeFolder updatedKnowledgeFolder) {
                        Log.i(TAG, "editFolder onRequestSucceed() called with: result = [" + updatedKnowledgeFolder + "]");
                        if (listener != null) {
                            listener.success(updatedKnowledgeFolder);
                        }
                    }

                    @Override
                    public void onRequestFailed(RequestError requestError) {
                        Log.e(TAG, "editFolder onRequestFailed() called with: requestError = [" + requestError + "]");
                        if (listener != null) {
                            listener.error(requestError);
                        }
                    }
                });
        Call<ServerResponse<KnowledgeFolder>> call = mServerInterface.editFolder(itemId, payload);
        call.enqueue(requestCallback);
    }

    /**
     * Same edit pattern for procedures. editKnowledgeItem routes PROCEDURE items here.
     */
    public void editProcedure(int itemId, KnowledgeAddProcedurePayload payload, final IClientResponseListener<KnowledgeBaseEntity> listener) {
        if (!checkNetworkAvailability()) {
            if (listener != null) {
                listener.error(RequestError.getNoInternetError());
            }
            return;
        }
        Callback<ServerResponse<KnowledgeProcedure>> requestCallback = new RequestCallback<>(
                new AbsRequestManager.FBAbsOnResponseListener<KnowledgeProcedure>(null) {
                    @Override
                    public void onRequestSucceed(KnowledgeProcedure updatedProcedure) {
                        Log.i(TAG, "editProcedure onRequestSucceed() called with: result = [" + updatedProcedure + "]");
                        if (listener != null) {
                            listener.success(updatedProcedure);
                        }
                    }

                    @Override
                    public void onRequestFailed(RequestError requestError) {
                        Log.e(TAG, "editProcedure onRequestFailed() called with: requestError = [" + requestError + "]");
                        if (listener != null) {
                            listener.error(requestError);
                        }
                    }
                });
        Call<ServerResponse<KnowledgeProcedure>> call = mServerInterface.editProcedure(itemId, payload);
        call.enqueue(requestCallback);
    }

    /**
     * Same edit pattern for text items. editKnowledgeItem routes TEXT items here.
     */
    public void editText(int itemId, KnowledgeAddTextPayload payload, final IClientResponseListener<KnowledgeBaseEntity> listener) {
        if (!checkNetworkAvailability()) {
            if (listener != null) {
                listener.error(RequestError.getNoInternetError());
            }
            return;
        }
        Callback<ServerResponse<KnowledgeText>> requestCallback = new RequestCallback<>(
                new AbsRequestManager.FBAbsOnResponseListener<KnowledgeText>(null) {
                    @Override
                    public void onRequestSucceed(KnowledgeText updateKnowledgeText) {
                        Log.i(TAG, "editText onRequestSucceed() called with: result = [" + updateKnowledgeText + "]");
                        if (listener != null) {
                            listener.success(updateKnowledgeText);
                        }
                    }

                    @Override
                    public void onRequestFailed(RequestError requestError) {
                        Log.e(TAG, "editText onRequestFailed() called with: requestError = [" + requestError + "]");
                        if (listener != null) {
                            listener.error(requestError);
                        }
                    }
                });
        Call<ServerResponse<KnowledgeText>> call = mServerInterface.editText(itemId, payload);
        call.enqueue(requestCallback);
    }

    /**
     * Blocking owner change for several items at once. It returns true only when the response is
     * 2xx, has a body, and that body carries no error response. Any other outcome is false, and
     * IOException propagates.
     */
    public boolean changeKnowledgeItemsOwner(int[] entitiesIdsArr, int authorId) throws IOException {
        Log.d(TAG, "changeKnowledgeItemsOwner() called with: ids = [" + Arrays.toString(entitiesIdsArr) + "]");
        KnowledgeItemsChangeOwnerPayload payload = new KnowledgeItemsChangeOwnerPayload(entitiesIdsArr, authorId);
        Call<ServerResponse<Void>> call = mServerInterface.changeKnowledgeItemOwner(payload);
        Response<ServerResponse<Void>> response = call.execute();
        return response.isSuccessful() && response.body() != null &&
                response.body().getErrorResponse() == null;
    }

    /**
     * Asks the server for the current user's permissions on one item through the canEdit endpoint.
     * Offline, it reports the no-internet error synchronously and makes no request.
     */
    public void getKnowledgeItemPermission(int entityId, IClientResponseListener<UsersPermissionForKnowledgeItem> listener) {
        if (!checkNetworkAvailability()) {
            if (listener != null) {
                listener.error(RequestError.getNoInternetError());
            }
            return;
        }

        Callback<ServerResponse<UsersPermissionForKnowledgeItem>> requestCallback = new RequestCallback<>(
                new FBAbsOnResponseListener<UsersPermissionForKnowledgeItem>(null) {
                    @Override
                    public void onRequestSucceed(UsersPermissionForKnowledgeItem result) {
                        if (listener != null) {
                            listener.success(result);
                        }
                    }

                    @Override
                    public void onRequestFailed(RequestError handledError) {
                        if (listener != null) {
                            listener.error(handledError);
                        }
                    }
                });
        Call<ServerResponse<UsersPermissionForKnowledgeItem>> call = mServerInterface.canEdit(entityId);
        call.enqueue(requestCallback);
    }

    /**
     * Blocking dispatcher by type string. Most types execute their edit call and return the server
     * envelope. SPATIAL_SCENE instead updates the scene and wraps the resulting scene, possibly
     * null, in a new ServerResponse. Unknown types throw UnsupportedOperationException. No network
     * check is done here, so transport failures arrive as IOException.
     */
    public ServerResponse<? extends KnowledgeBaseEntity> editKnowledgeItemSync(final KnowledgeBaseEntityDB item) throws Exception {
        switch (item.getType()) {
            case "SNIPPET":
                return executeUpdateKnowledgeItemRequestSync(mServerInterface.editSnippet(item.getItemId(),
                        KnowledgeUtil.convertToSnippetPayload((KnowledgeSnippetEntityDB) item)));
            case "SPATIAL_SCENE":
                return new ServerResponse<>(updateArSceneDetails(
                        (KnowledgeAssetArSceneEntityDB<KnowledgeAssetSceneNodeEntityDB>) item));
            case "TEXT":
                return executeUpdateKnowledgeItemRequestSync(mServerInterface.editText(item.getItemId(),
                        KnowledgeUtil.convertToTextPayload((KnowledgeTextDb) item)));
            case "AUDIO":
                return executeUpdateKnowledgeItemRequestSync(mServerInterface.editAudio(item.getItemId(),
                        KnowledgeUtil.convertToAudionPayload((KnowledgeAudioEntityDB) item)));
            case "IMAGE":
                return executeUpdateKnowledgeItemRequestSync(mServerInterface.editImage(item.getItemId(),
                        KnowledgeUtil.convertToImagePayload((KnowledgeImageEntityDB) item)));
            case "VIDEO":
                return executeUpdateKnowledgeItemRequestSync(mServerInterface.editVideo(item.getItemId(),
                        KnowledgeUtil.convertToVideoPayload((KnowledgeVideoEntityDB) item)));
            case "DOCUMENT":
                return executeUpdateKnowledgeItemRequestSync(mServerInterface.editDocument(item.getItemId(),
                        KnowledgeUtil.convertToDocumentPayload((KnowledgeDocumentEntityDB) item)));
            case "PROCEDURE":
                return executeUpdateKnowledgeItemRequestSync(mServerInterface.editProcedure(item.getItemId(),
                        KnowledgeUtil.convertToProcedurePayload((KnowledgeProcedureEntityDB) item)));
            case "FOLDER":
                return executeUpdateKnowledgeItemRequestSync(mServerInterface.editFolder(item.getItemId(),
                        KnowledgeUtil.convertToFolderPayload((KnowledgeFolderEntityDB) item)));
            default:
                throw new UnsupportedOperationException("Unsupported class type: " + item.getType());

        }
    }

    /**
     * Executes the call and returns the body as is. For a non-2xx response Retrofit returns a null
     * body, so callers must treat null as failure.
     */
    private <T extends KnowledgeBaseEntity> ServerResponse<T> executeUpdateKnowledgeItemRequestSync(
            Call<ServerResponse<T>> call) throws IOException {
        Log.i(TAG, "executeUpdateKnowledgeItemRequestSync()");
        Response<ServerResponse<T>> response = call.execute();
        return response.body();
    }

    /*Assets*/

    public Call<ServerResponse<KnowledgeEntityItemsWrapper>> getAllAssetsRequestCall(Map<String,
            String> queryParams, long deltaTime, long deltaTimeEnd, String searchTerm, String[] types) {
        // Passes null as the folder id, so asset searches never get a parent key; only the delta,
        // type and search-term filters are added.
        Log.i(TAG, "getAllAssetsRequestCall() called with: queryParams = [" + queryParams + "], deltaTime = [" + deltaTime + "], deltaTimeEnd = [" + deltaTimeEnd + "], searchTerm = [" + searchTerm + "], itemTypes = [" + types + "]");
        addParamsForSearchEntitiesDeltasWithoutPaginationParams(queryParams,
                deltaTime, deltaTimeEnd, types, null, searchTerm);
        return mServerInterface.getAssets(queryParams);
    }

    /**
     * Although it takes a JobResponseListener, this create is asynchronous: it enqueues the call
     * and returns immediately. Offline, onRequestFailed receives the no-internet error at once and
     * no request is made.
     */
    public void addAsset(String name, String address, double latitude, double longitude, String id,
                         String locationTimezone, SharingOptions sharingOptions, JobResponseListener<KnowledgeAsset> listener) {
        Log.d(TAG, "addAsset() called with: name = [" + name + "], address = [" + address + "], latitude = [" + latitude + "], longitude = [" + longitude + "], listener = [" + listener + "]");
        if (!checkNetworkAvailability()) {
            if (listener != null) {
                listener.onRequestFailed(RequestError.getNoInternetError());
            }
            return;
        }
        KnowledgeAddAssetPayload payload = new KnowledgeAddAssetPayload(
                name, address, latitude, longitude, id, locationTimezone, sharingOptions);
        Call<ServerResponse<KnowledgeAsset>> call = mServerInterface.addAsset(payload);
        RequestCallback<KnowledgeAsset> requestCallback = new RequestCallback<>(
            new FBAbsOnResponseListener<KnowledgeAsset>(null) {
                @Override
                public void onRequestSucceed(KnowledgeAsset result) {
                    if (listener != null) {
                        listener.onRequestSucceed(result);
                    }
                }

                @Override
                public void onRequestFailed(RequestError handledError) {
                    if (listener != null) {
                        listener.onRequestFailed(handledError);
                    }
                }
            });
        call.enqueue(requestCallback);
    }

    /**
     * Returns the unexecuted Call so the caller chooses how to run it. getAssetByIdSync is the
     * blocking variant.
     */
    public Call<ServerResponse<KnowledgeAsset>> getAssetByIdCall(int assetId) {
        return mServerInterface.getAsset(assetId);
    }

    /**
     * Blocking fetch that returns the whole envelope on 2xx, or null otherwise. The envelope's own
     * error response is not checked here.
     */
    public ServerResponse<KnowledgeAsset> getAssetByIdSync(int knowledgeItemId) throws IOException {
        Call<ServerResponse<KnowledgeAsset>> call = mServerInterface.getAsset(knowledgeItemId);
        Response<ServerResponse<KnowledgeAsset>> response = call.execute();
        return response.isSuccessful() ? response.body() : null;
    }

    /**
     * Sends a payload built from the stored asset to its item id. It returns the server's updated
     * asset only when the response is 2xx with a body and a result; otherwise it returns null.
     */
    public KnowledgeAsset updateAssetSync(final KnowledgeAssetEntityDB asset) throws IOException {
        Call<ServerResponse<KnowledgeAsset>> call = mServerInterface.updateAsset(
                asset.getItemId(), new KnowledgeAddAssetPayload(asset));
        Response<ServerResponse<KnowledgeAsset>> response = call.execute();
        return response.isSuccessful() && response.body() != null &&
                response.body().getResult() != null ? response.body().getResult() : null;
    }

    /**
     * Blocking location search. It returns null, not an empty list, when the response fails or
     * when the result or its asset list is missing or empty. On success the assets are copied into
     * a new list typed as the base entity.
     */
    public List<KnowledgeBaseEntity> getAssetsByGPS(double latitude, double longitude, int radius) throws IOException {
        Log.d(TAG, "getAssetsByGPS() called with: latitude = [" + latitude + "], longitude = [" + longitude + "], radius = [" + radius + "]");
        Call<ServerResponse<KnowledgeAssetsWrapper>> call = mServerInterface.getAssetsByGPS(latitude, longitude, radius);
        Response<ServerResponse<KnowledgeAssetsWrapper>> response = call.execute();
        return response.isSuccessful() && response.body() != null &&
                response.body().getResult() != null &&
                !CollectionUtils.isEmpty(response.body().getResult().getAssets())
                ? new ArrayList<>(response.body().getResult().getAssets()) :
                null;
    }

    /**
     * Sends links and unlinks for one item in a single request. On success the local database is
     * updated with the linked ids the server reports, before the listener is told. On failure a
     * toast is shown, then the listener gets the error.
     */
    public void linkKnowledgeItems(int knowledgeItemId, String sceneUiId, final List<Integer> linkedItemsIds,
                                   final List<Integer> unlinkedItemsIds, final IClientResponseListener<KnowledgeLinkResponse> listener) {
        if (!checkNetworkAvailability()) {
            if (listener != null) {
                listener.error(RequestError.getNoInternetError());
            }
            return;
        }
        Callback<ServerResponse<KnowledgeLinkResponse>> requestCallback = new RequestCallback<>(
                new AbsRequestManager.FBAbsOnResponseListener<KnowledgeLinkResponse>(null) {

                    @Override
                    public void onRequestSucceed(KnowledgeLinkResponse result) {
                        DataBaseManager.getInstance().getKnowledgeEntitiesDbManager()
                                .linkKnowledgeItems(knowledgeItemId, result.getLinkedItemsIds());
                        if (listener != null) {
                            listener.success(result);
                        }
                    }

                    @Override
                    public void onRequestFailed(RequestError error) {
                        // Error code 812 shows the fixed localized string resource instead of the
                        // server's message. Every other code shows the error's own message.
                        if (error.getErrorCode() == 812) {
                            Toaster.show(R.string.knowledge_sync_before_update_required_error);
                        } else {
                            Toaster.show(error.getMessage());
                        }
                        if (listener != null) {
                            listener.error(error);
                        }
                    }
                });

        Call<ServerResponse<KnowledgeLinkResponse>> call = mServerInterface.linkKnowledgeItems(
                new KnowledgeItemsLinkRequest(knowledgeItemId, linkedItemsIds, unlinkedItemsIds));
        call.enqueue(requestCallback);
    }

    // Spatial Scene

    @Nullable
    public KnowledgeAssetArScene addArScene(int assetId, String name, String content, String sceneUrl,
                                            String prevUrl, List<Long> anchorIds, List<Long> nodeIds,
                                            String fileHash) throws IOException {
        // Blocking scene creation for an asset. Offline, it returns null without sending anything.
        // It also returns null for a non-2xx response, a missing body or a missing result, so null
        // covers every failure except IOException.
        if (checkNetworkAvailability()) {
            AddArScenePayload payload = new AddArScenePayload(assetId, name, content, sceneUrl, prevUrl, anchorIds, nodeIds, fileHash);
            Call<ServerResponse<SceneUploadResponseWrapper>> call = mServerInterface.addAssetArScene(assetId, payload);
            Response<ServerResponse<SceneUploadResponseWrapper>> response = call.execute();
            return response.isSuccessful() && response.body() != null
                    && response.body().getResult() != null
                    ? response.body().getResult().getScene() : null;
        } else {
            return null;
        }
    }

    /**
     * Returns false when offline or when the reset is not 2xx, has no body, or carries an error
     * response.
     */
    public boolean resetArScene(int sceneId) throws IOException {
        if (checkNetworkAvailability()) {
            Call<ServerResponse<SceneUploadResponseWrapper>> call = mServerInterface.resetArScene(sceneId);
            Response<ServerResponse<SceneUploadResponseWrapper>> response = call.execute();
            return response.isSuccessful() && response.body() != null
                    && response.body().getErrorResponse() == null;
        } else {
            return false;
        }
    }

    /**
     * Builds the upload payload from the local scene and delegates to editArScene. Offline, it
     * returns null without building the payload.
     */
    @Nullable
    public KnowledgeAssetArScene updateArScene(
            KnowledgeAssetArSceneEntityDB<KnowledgeAssetSceneNodeEntityDB> arScene) throws IOException {
        if (checkNetworkAvailability()) {
            UploadScenePayload payload = new UploadScenePayload(arScene);
            return editArScene(arScene, payload);
        } else {
            return null;
        }
    }

    /**
     * Shared by updateArScene and updateArSceneDetails. updateSceneNodes runs on the wrapper
     * before the scene is taken out, so whatever it adjusts is already applied to the returned
     * scene. Any unsuccessful or empty response gives null.
     */
    @Nullable
    private KnowledgeAssetArScene editArScene(KnowledgeAssetArSceneEntityDB<KnowledgeAssetSceneNodeEntityDB> arScene, UploadScenePayload payload) throws IOException {
        Call<ServerResponse<SceneUploadResponseWrapper>> call =
                mServerInterface.updateArScene(arScene.getItemId(), payload);
        Response<ServerResponse<SceneUploadResponseWrapper>> response = call.execute();
        if (response.isSuccessful() && response.body() != null && response.body().getResult() != null) {
            SceneUploadResponseWrapper wrapper = response.body().getResult();
            wrapper.updateSceneNodes();
            return wrapper.getScene();
        } else {
            return null;
        }
    }

    /**
     * Sends the new file URI to the post-migration endpoint. It returns true only for a 2xx
     * response whose body has no error response.
     */
    public boolean migrateArScene(int sceneId, String uri) throws IOException {
        Call<ServerResponse<Void>> call =
                mServerInterface.updateSceneAfterMigration(sceneId, new SceneArFileUpdatePayload(uri));
        Response<ServerResponse<Void>> response = call.execute();
        return response.isSuccessful() && response.body() != null
                && response.body().getErrorResponse() == null;
    }

    /**
     * Same success rule as migrateArScene, but it targets the scene-file upload endpoint.
     */
    public boolean updateSceneArFile(int sceneId, String uri) throws IOException {
        Call<ServerResponse<Void>> call =
                mServerInterface.uploadSceneArFile(sceneId, new SceneArFileUpdatePayload(uri));
        Response<ServerResponse<Void>> response = call.execute();
        return response.isSuccessful() && response.body() != null
                && response.body().getErrorResponse() == null;
    }

    /**
     * Same as updateArScene without the network check. It is used by editKnowledgeItemSync, where
     * a failure shows up as null wrapped in the returned ServerResponse.
     */
    @Nullable
    private KnowledgeAssetArScene updateArSceneDetails(
            KnowledgeAssetArSceneEntityDB<KnowledgeAssetSceneNodeEntityDB> arScene) throws IOException {
        UploadScenePayload payload = new UploadScenePayload(arScene);
        return editArScene(arScene, payload);
    }

    /**
     * Blocking scene fetch. It applies updateSceneNodes before returning the scene, as editArScene
     * does. Being offline, an unsuccessful response or an empty result all fall through to null.
     */
    @Nullable
    public KnowledgeAssetArScene getSpatialArScene(int sceneId) throws IOException {
        if (checkNetworkAvailability()) {
            Call<ServerResponse<SceneUploadResponseWrapper>> call = mServerInterface.getArScene(sceneId);
            Response<ServerResponse<SceneUploadResponseWrapper>> response = call.execute();
            if (response.isSuccessful() && response.body() != null &&
                    response.body().getResult() != null) {
                SceneUploadResponseWrapper wrapper = response.body().getResult();
                wrapper.updateSceneNodes();
                return wrapper.getScene();
            }
        }
        return null;
    }

    /**
     * Fetches the sharing configuration asynchronously. On success it is saved through
     * PersistenceManager before the listener is called, so readers of the persisted value see it
     * by then. Offline, it reports the no-internet error without a request.
     */
    public void getSharingConfiguration(final IClientResponseListener<KnowledgeSharingConfiguration> listener) {
        if (!checkNetworkAvailability()) {
            if (listener != null) {
                listener.error(RequestError.getNoInternetError());
            }
            return;
        }
        Call<ServerResponse<KnowledgeSharingConfiguration>> call =
                mServerInterface.getSharingConfiguration();
        RequestCallback<KnowledgeSharingConfiguration> requestCallback = new RequestCallback<>(
                new FBAbsOnResponseListener<KnowledgeSharingConfiguration>(null) {
                    @Override
                    public void onRequestSucceed(KnowledgeSharingConfiguration result) {
                        PersistenceManager.getInstance().setKnowledgeSharingConfiguration(result);
                        if (listener != null) {
                            listener.success(result);
                        }
                    }

                    @Override
                    public void onRequestFailed(RequestError handledError) {
                        if (listener != null) {
                            listener.error(handledError);
                        }
                    }
                });
        call.enqueue(requestCallback);
    }

    /**
     * Blocking toggle of a node's alert flag. It returns true only for a 2xx response whose body
     * has no error response.
     */
    public boolean setNodeAlert(int nodeId, boolean enabled) throws IOException {
        Call<ServerResponse<Void>> call = mServerInterface.setNodeAlert(nodeId, new SetNodeAlertPayload(enabled));
        Response<ServerResponse<Void>> response = call.execute();
        return response.isSuccessful() && response.body() != null &&
                response.body().getErrorResponse() == null;
    }

    /**
     * Blocking request that returns the channel data only when the response is 2xx, has a body,
     * and carries no error response; otherwise it returns null.
     */
    public SpatialNodeCommentsData joinNodeCommentsChannel(int nodeId) throws IOException {
        Call<ServerResponse<SpatialNodeCommentsData>> call = mServerInterface.joinNodeCommentsChannel(nodeId);
        Response<ServerResponse<SpatialNodeCommentsData>> response = call.execute();
        return response.isSuccessful() && response.body() != null &&
                response.body().getErrorResponse() == null ?
                response.body().getResult() : null;
    }

    /**
     * Same success rule and null-on-failure as joinNodeCommentsChannel, aimed at the
     * participant-update endpoint.
     */
    public SpatialNodeCommentsData updateNodeCommentsChannelParticipants(int nodeId) throws IOException {
        Call<ServerResponse<SpatialNodeCommentsData>> call = mServerInterface.updateNodeCommentsChannelParticipants(nodeId);
        Response<ServerResponse<SpatialNodeCommentsData>> response = call.execute();
        return response.isSuccessful() && response.body() != null &&
                response.body().getErrorResponse() == null ?
                response.body().getResult() : null;
    }

}
