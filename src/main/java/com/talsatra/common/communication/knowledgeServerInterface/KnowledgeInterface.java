/*
 * Retrofit service interface that maps Java methods onto the server's HTTP endpoints for knowledge
 * items (files, folders, snippets, assets, procedures) and spatial AR scenes and nodes. Each
 * method only builds a retrofit2 Call; nothing is sent until the caller executes or enqueues it.
 * Relative paths are resolved against the base URL of the Retrofit instance that creates the
 * implementation. Almost every response is wrapped in ServerResponse, except getProcedureFromFile,
 * which reads a KnowledgeProcedure body directly from an absolute URL. List endpoints take a query
 * map, and each map entry becomes one query parameter.
 */
package com.talsatra.common.communication.knowledgeServerInterface;

import com.talsatra.common.communication.baseResponses.ServerResponse;
import com.talsatra.common.communication.knowledgeServerInterface.entity.FolderSizeResult;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeAsset;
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
import com.talsatra.common.communication.knowledgeServerInterface.request.spatial.SceneArFileUpdatePayload;
import com.talsatra.common.communication.knowledgeServerInterface.request.spatial.SetNodeAlertPayload;
import com.talsatra.common.communication.knowledgeServerInterface.request.spatial.UploadScenePayload;
import com.talsatra.common.communication.knowledgeServerInterface.response.KnowledgeLinkResponse;
import com.talsatra.common.communication.knowledgeServerInterface.response.SpatialNodeCommentsData;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface KnowledgeInterface {

    /**
     * Returns the sharing configuration.
     */
    @GET("knowledge/sharingConfiguration")
    Call<ServerResponse<KnowledgeSharingConfiguration>> getSharingConfiguration();


    /**
     * Deletes a knowledge item.
     */
    @DELETE("knowledge/file/{id}")
    Call<ServerResponse<Void>> deleteItem(@Path("id") Integer itemId);

    /**
     * Deletes a folder.
     */
    @DELETE("knowledge/folder/{id}")
    Call<ServerResponse<Void>> deleteFolder(@Path("id") Integer folderId);


    /**
     * Get a specific knowledge item
     */
    @GET("knowledge/{id}")
    Call<ServerResponse<KnowledgeBaseEntity>> getKnowledgeItem(@Path("id") Integer itemId);

    /**
     * Adds a datapulse file.
     */
    @POST("knowledge/datapulse")
    Call<ServerResponse<KnowledgeDatapulse>> addDatapulse(@Body KnowledgeAddDatapulsePayload textData);

    /**
     * Adds an image file.
     */
    @POST("knowledge/image")
    Call<ServerResponse<KnowledgeImage>> addImage(@Body KnowledgeAddImagePayload imageData);

    /**
     * Adds a video file.
     */
    @POST("knowledge/video")
    Call<ServerResponse<KnowledgeVideo>> addVideo(@Body KnowledgeAddVideoPayload videoData);

    /**
     * Adds an audio file.
     */
    @POST("knowledge/audio")
    Call<ServerResponse<KnowledgeAudio>> addAudio(@Body KnowledgeAddAudioPayload audioData);

    /**
     * Adds a document file.
     */
    @POST("knowledge/document")
    Call<ServerResponse<KnowledgeDocument>> addDocument(@Body KnowledgeAddDocumentPayload documentData);

    /**
     * Adds an asset file
     */
    @POST("knowledge/asset")
    Call<ServerResponse<KnowledgeAsset>> addAsset(@Body KnowledgeAddAssetPayload assetData);

    /**
     * Add a new ar scene to the given asset
     */
    @POST("spatial/{assetId}/scene")
    Call<ServerResponse<SceneUploadResponseWrapper>> addAssetArScene(@Path("assetId") int assetId, @Body AddArScenePayload arSceneData);

    /**
     * Adds a folder
     */
    @POST("knowledge/folder")
    Call<ServerResponse<KnowledgeFolder>> addFolder(@Body KnowledgeAddFolderPayload folderData);


    /**
     * Loads a procedure from the given file URL, sending the given cookie.
     */
    @GET
    Call<KnowledgeProcedure> getProcedureFromFile(@Header("Cookie") String sessionCookie, @Url String fileUrl);

    /**
     * Changes a folder.
     */
    @PUT("knowledge/folder/{id}")
    Call<ServerResponse<KnowledgeFolder>> editFolder(@Path("id") Integer folderId, @Body KnowledgeAddFolderPayload folderData);

    /**
     * Changes a datapulse file.
     */
    @PUT("knowledge/datapulse/{id}")
    Call<ServerResponse<KnowledgeDatapulse>> editDatapulse(@Path("id") Integer datapulseId, @Body KnowledgeAddDatapulsePayload textData);

    /**
     * Changes a text file
     */
    @PUT("knowledge/text/{id}")
    Call<ServerResponse<KnowledgeText>> editText(@Path("id") Integer itemId, @Body KnowledgeAddTextPayload textData);

    /**
     * Changes an image file.
     */
    @PUT("knowledge/image/{id}")
    Call<ServerResponse<KnowledgeImage>> editImage(@Path("id") Integer imageId, @Body KnowledgeAddImagePayload imageData);

    /**
     * Changes an audio file.
     */
    @PUT("knowledge/audio/{id}")
    Call<ServerResponse<KnowledgeAudio>> editAudio(@Path("id") Integer audioId, @Body KnowledgeAddAudioPayload audioData);

    /**
     * Changes a procedure file.
     */
    @PUT("knowledge/procedure/{id}")
    Call<ServerResponse<KnowledgeProcedure>> editProcedure(@Path("id") Integer procedureId,
                                              @Body KnowledgeAddProcedurePayload procedureData);

    /**
     * Changes a video file.
     */
    @PUT("knowledge/video/{id}")
    Call<ServerResponse<KnowledgeVideo>> editVideo(@Path("id") Integer videoId, @Body KnowledgeAddVideoPayload videoData);

    /**
     * Changes a document file.
     */
    @PUT("knowledge/document/{id}")
    Call<ServerResponse<KnowledgeDocument>> editDocument(@Path("id") Integer documentId, @Body KnowledgeAddDocumentPayload documentData);

    /**
     * Changes an asset file.
     */
    @PUT("knowledge/asset/{id}")
    Call<ServerResponse<KnowledgeAsset>> updateAsset(@Path("id") Integer assetId, @Body KnowledgeAddAssetPayload assetData);

    /**
     * Get assets within the given radius around a location
     */
    @GET("knowledge/getAssetByGPS")
    Call<ServerResponse<KnowledgeAssetsWrapper>> getAssetsByGPS(
            @Query("lat") double latitude,
            @Query("lon") double longitude,
            @Query("radius") int radius
    );

    /**
     * Adds a snippet file.
     */
    @POST("knowledge/snippet")
    Call<ServerResponse<KnowledgeSnippet>> addSnippet(@Body KnowledgeAddSnippetPayload snippetData);

    /**
     * Changes a snippet file.
     */
    @PUT("knowledge/snippet/{id}")
    Call<ServerResponse<KnowledgeSnippet>> editSnippet(@Path("id") Integer snippetId, @Body KnowledgeAddSnippetPayload snippetData);

    /**
     * Gets all snippet items.
     */
    @GET("knowledge/snippetItems")
    Call<ServerResponse<KnowledgeEntityItemsWrapper>> getAllContainerItems(@QueryMap Map<String, String> queryParams);

    /**
     * Gets all items of a specific snippet.
     */
    @GET("knowledge/snippet/{id}")
    Call<ServerResponse<KnowledgeEntityItemsWrapper>> getAllItemsOfSnippet(@Path("id") Integer snippetId,
                                                                          @QueryMap Map<String, String> queryParams);

    /**
     * Gets all snippet items within a folder.
     */
    @GET("knowledge/folder/{id}/snippetItems")
    Call<ServerResponse<KnowledgeEntityItemsWrapper>> getAllContainerItemsOfFolder(@Path("id") Integer folderId,
                                                             @QueryMap Map<String, String> queryParams);
    /**
     * Searches the knowledge section with the given query parameters.
     */
    @GET("knowledge/search")
    Call<ServerResponse<KnowledgeEntityItemsWrapper>> searchEntities(@QueryMap Map<String, String> queryParams);

    /**
     * Returns the items of the root folder.
     */
    @GET("knowledge/folder")
    Call<ServerResponse<KnowledgeEntityItemsWrapper>> getRootFolderItems(@QueryMap Map<String, String> queryParams);

    /**
     * Get all items that are inside a folder
     */
    @GET("knowledge/folder/{id}")
    Call<ServerResponse<KnowledgeEntityItemsWrapper>> getAllItemsOfFolder(@Path("id") Integer folderId,
                                                             @QueryMap Map<String, String> queryParams);

    @HTTP(method = "DELETE", path = "knowledge/deleteMultiple", hasBody = true)
    Call<ServerResponse<Void>> deleteItems(@Body KnowledgeBatchDeletePayload payload);

    /**
     * Fetches one AR scene by its scene id and returns the same SceneUploadResponseWrapper type
     * that addAssetArScene, updateArScene and resetArScene return.
     */
    @GET("spatial/scene/{id}")
    Call<ServerResponse<SceneUploadResponseWrapper>> getArScene(@Path("id") int sceneId);

    /**
     * Sends an UploadScenePayload to the same path that getArScene reads, using PUT, and receives
     * the resulting scene wrapper.
     */
    @PUT("spatial/scene/{id}")
    Call<ServerResponse<SceneUploadResponseWrapper>> updateArScene(@Path("id") int sceneId,
                                                                   @Body UploadScenePayload uploadScenePayload);

    /**
     * Uploads AR file information for a scene to its ARinfo sub-path. The wrapper's type argument
     * is Void, so no payload is expected back.
     */
    @PUT("spatial/scene/{id}/ARinfo")
    Call<ServerResponse<Void>> uploadSceneArFile(@Path("id") int sceneId, @Body SceneArFileUpdatePayload uploadFileInfo);

    /**
     * Takes the same SceneArFileUpdatePayload type as uploadSceneArFile but targets the scene's
     * migrate sub-path. It also returns no payload.
     */
    @PUT("spatial/scene/{id}/migrate")
    Call<ServerResponse<Void>>updateSceneAfterMigration(@Path("id") int sceneId, @Body SceneArFileUpdatePayload updateSceneInfoObject);

    /**
     * Returns the asset as a KnowledgeAsset, whereas getKnowledgeItem returns the general
     * KnowledgeBaseEntity type for any item.
     */
    @GET("knowledge/asset/{id}")
    Call<ServerResponse<KnowledgeAsset>> getAsset(@Path("id") Integer assetId);

    /**
     * Lists assets from the plural "assets" path, with filtering and paging left to whatever
     * entries the caller puts in the query map.
     */
    @GET("knowledge/assets")
    Call<ServerResponse<KnowledgeEntityItemsWrapper>> getAssets(@QueryMap Map<String, String> queryParams);

    /**
     * Shares the spatial/{id}/scene path with addAssetArScene. Here GET lists the asset's scenes
     * as linked items, while POST on the same path creates a scene.
     */
    @GET("spatial/{id}/scene")
    Call<ServerResponse<KnowledgeLinkedItemsWrapper>> getAssetArScenes(@Path("id") Integer assetId,
                                                                       @QueryMap Map<String, String> queryParams);

    /**
     * PUT with no body. The scene id in the path is the only input, and the reset scene comes back
     * in the usual scene wrapper.
     */
    @PUT("spatial/resetScene/{id}")
    Call<ServerResponse<SceneUploadResponseWrapper>> resetArScene(@Path("id") int sceneId);

    /**
     * Requests size information for one folder, returned as a FolderSizeResult.
     */
    @GET("knowledge/folderSize/{id}")
    Call<ServerResponse<FolderSizeResult>> getFolderSize(@Path("id") Integer folderId);

    /**
     * The payload names the items and their new owner. The server sends back no payload.
     */
    @POST("knowledge/changeOwner")
    Call<ServerResponse<Void>> changeKnowledgeItemOwner(@Body KnowledgeItemsChangeOwnerPayload payload);

    /**
     * Requests the edit permission data for one knowledge item, returned as
     * UsersPermissionForKnowledgeItem.
     */
    @GET("knowledge/canEdit/{id}")
    Call<ServerResponse<UsersPermissionForKnowledgeItem>> canEdit(@Path("id") Integer knowledgeItemId);

    /**
     * Sets the alert state of a spatial node from a SetNodeAlertPayload. Nodes are addressed by
     * their own id, not by a scene or asset id.
     */
    @PUT("spatial/node/{id}/alert")
    Call<ServerResponse<Void>> setNodeAlert(@Path("id") int nodeId, @Body SetNodeAlertPayload setNodeAlertPayload);

    /**
     * PUT with no body that joins the node's comments channel. It returns SpatialNodeCommentsData,
     * the same type that updateNodeCommentsChannelParticipants returns.
     */
    @PUT("spatial/node/{id}/comments/join")
    Call<ServerResponse<SpatialNodeCommentsData>> joinNodeCommentsChannel(@Path("id") int nodeId);

    /**
     * Issues a GET, so it reads the current participants of the node's comments channel and sends
     * nothing to change them.
     */
    @GET("spatial/node/{id}/comments/participants")
    Call<ServerResponse<SpatialNodeCommentsData>> updateNodeCommentsChannelParticipants(@Path("id") int nodeId);

    /**
     * Applies several actions in one request and returns a KnowledgeTimestampResponse instead of
     * the affected entities.
     */
    @POST("knowledge/action/batch")
    Call<ServerResponse<KnowledgeTimestampResponse>> postBatchAction(@Body KnowledgeBatchActionPayload payload);

    /**
     * Applies one action to a single item and returns that item as a KnowledgeBaseEntity.
     */
    @POST("knowledge/action/{id}")
    Call<ServerResponse<KnowledgeBaseEntity>> postAction(@Path("id") Integer knowledgeId, @Body KnowledgeActionPayload payload);

    /**
     * Lists the favourited items. Its result type is the same as the other list endpoints', so the
     * same parsing code can handle any of them.
     */
    @GET("knowledge/favorites")
    Call<ServerResponse<KnowledgeEntityItemsWrapper>> getAllFavouritedEntities(@QueryMap Map<String, String> queryParams);

    /**
     * Lists items across the knowledge section, with scope and paging controlled by the query map.
     */
    @GET("knowledge/all")
    Call<ServerResponse<KnowledgeEntityItemsWrapper>> getAllItems(@QueryMap Map<String, String> queryParams);

    /**
     * Creates links between the items named in the request and returns a KnowledgeLinkResponse.
     */
    @POST("knowledge/linkItems")
    Call<ServerResponse<KnowledgeLinkResponse>> linkKnowledgeItems(@Body KnowledgeItemsLinkRequest payload);

    /**
     * Reads the items linked to one knowledge item. The wrapper type is the same one
     * getAssetArScenes uses.
     */
    @GET("knowledge/linkItems/{id}")
    Call<ServerResponse<KnowledgeLinkedItemsWrapper>> getLinkedItems(@Path("id") Integer knowledgeId, @QueryMap Map<String, String> queryParams);

    /**
     * Fetches a procedure by id inside a ServerResponse. getProcedureFromFile, by contrast, parses
     * the procedure straight from a file URL and needs a session cookie.
     */
    @GET("knowledge/procedure/{id}")
    Call<ServerResponse<KnowledgeProcedure>> getProcedure(@Path("id") Integer procedureId);
}
