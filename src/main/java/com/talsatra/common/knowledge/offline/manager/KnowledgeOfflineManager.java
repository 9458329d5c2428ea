package com.talsatra.common.knowledge.offline.manager;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.common.bus.FBEventBus;
import com.talsatra.common.bus.events.knowledge.KnowledgeMediaItemDownloadedEvent;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeBaseEntity;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseUriEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeImageEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureStepEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeSnippetEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeVideoEntityDB;
import com.talsatra.common.knowledge.offline.converters.EntityTypeToSubPathConverter;
import com.talsatra.common.knowledge.offline.enums.OfflineDownloadStatus;
import com.talsatra.common.managers.FBDownloadManager;
import com.talsatra.common.managers.PersistenceManager;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.quickBlox.messages.image.AnnotationsInfo;
import com.talsatra.common.utils.AndroidUtils;
import com.talsatra.common.utils.FileUtils;
import com.talsatra.common.utils.ImageManager;
import com.talsatra.common.utils.JavaUtils;
import com.talsatra.common.utils.KnowledgeUtil;
import com.talsatra.common.utils.Toaster;
import com.talsatra.fieldbitcommon.R;
import com.google.android.gms.common.util.CollectionUtils;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Manager to download, store and obtain knowledge entities locally on the device
 */
public class KnowledgeOfflineManager extends FBDownloadManager {

    /**
     * Relative to the app's external files dir. Thumbnail and annotation icon paths also start
     * with it.
     */
    public static final String KNOWLEDGE_ROOT_DIR = "Knowledge";
    private static final String TAG = "KnowledgeOfflineManager";

    private ScheduledExecutorService mExecutorService;

    //Is location where knowledge files exist (inside download dir location)
    private File mKnowledgeOfflineDirFile;


    // ----------------------------- Init functions -----------------------------------------------

    private static class KnowledgeOfflineManagerHolder {
        /**
         * The holder class is loaded on the first getInstance call, which gives lazy, thread-safe
         * creation of the single instance.
         */
        public static final KnowledgeOfflineManager INSTANCE = new KnowledgeOfflineManager();
    }

    private KnowledgeOfflineManager() {
        // One thread serves both deletions and the delayed completion replays in downloadFile.
        mExecutorService = Executors.newScheduledThreadPool(1);
    }

    public static KnowledgeOfflineManager getInstance() {
        return KnowledgeOfflineManagerHolder.INSTANCE;
    }

    // --------------------------- Event listener functions ---------------------------------------


    @Override
    protected void onDownloadReceiverReceive(Context context, Intent intent) {
        super.onDownloadReceiverReceive(context, intent);
        // -1 when the broadcast carries no download id.
        long refId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, INVALID_DOWNLOAD_REF_ID);
        Log.d(TAG, "onDownloadReceiverReceive: " + refId);
        onDownloadReceive(refId);
    }

    /**
     * Handles download done event from download manager
     *
     * @param refId id we got from download manager (see {@link #downloadFile} onwards)
     */
    private void onDownloadReceive(long refId) {
        // The serial executor moves the DB lookup off the receiver and handles completions one at
        // a time, in arrival order.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            DataBaseManager.KnowledgeEntitiesManager knowledgeManager =
                    DataBaseManager.getInstance().getKnowledgeEntitiesDbManager();
            knowledgeManager.getKnowledgeBaseEntityItemByDownloadRefId(refId, item -> {
                if (item == null)
                    return;

                //Just mark as downloaded
                knowledgeManager.updateOfflineDownloadStatusAsync(item.getItemId(), OfflineDownloadStatus.COMPLETE);
                handleContainerItemsDownloadIfNeeded(item);
                FBEventBus.getBus().post(new KnowledgeMediaItemDownloadedEvent(item.getItemId()));
            });
        });
    }

    /**
     * When we have downloaded image/video/sound that belongs to snippet or procedure we have to
     * update container also (see {@link #updateProcedureDownloadStatusIdNeeded}
     * and {@link #updateSnippetDownloadStatusIdNeeded}).
     * We do not directly handle steps, but its parent procedure
     *
     * @param currentItem item that we know is downloaded
     */
    private void handleContainerItemsDownloadIfNeeded(KnowledgeBaseEntityDB currentItem) {
        DataBaseManager dataBaseManager = DataBaseManager.getInstance();
        dataBaseManager.getKnowledgeEntitiesDbManager().getKnowledgeBaseEntityByIdAsync(currentItem.getParentId(), container -> {
            if (container == null)
                return;

            //If step, handle it parent
            if (container.getType().equals("PROCEDURE_STEP")) {
                // Step items are never marked complete themselves. Passing the step as the current
                // item looks up the step's parent, so a file inside a step climbs one level to its
                // procedure.
                handleContainerItemsDownloadIfNeeded(container);
                return;
            }

            // Guards the unboxing below. Comparing a null Integer with 1 would throw a
            // NullPointerException.
            if (container.getOfflineDownloadStatus() == null)
                return;

            switch (container.getType()) {
                case "SNIPPET":
                    // Only containers still at 1 (requested) are re-evaluated. Containers at 0 or
                    // already at 2 are left as they are.
                    if (container.getOfflineDownloadStatus() == OfflineDownloadStatus.IN_PROGRESS) {
                        updateSnippetDownloadStatusIdNeeded(container.getItemId());
                    }
                    break;
                case "PROCEDURE":
                    if (container.getOfflineDownloadStatus() == OfflineDownloadStatus.IN_PROGRESS) {
                        updateProcedureDownloadStatusIdNeeded(container.getItemId());
                    }
                    break;
            }
        });
    }

    private void updateSnippetDownloadStatusIdNeeded(int snippetId) {
        DataBaseManager dataBaseManager = DataBaseManager.getInstance();
        DataBaseManager.KnowledgeEntitiesManager knowledgeDbManager = dataBaseManager.getKnowledgeEntitiesDbManager();
        //Check all snippet children
        knowledgeDbManager.getFullEntityItemsBySnippetIdAsync(snippetId, children -> {
            //All must be downloaded
            for (KnowledgeBaseEntityDB child : children) {
                // Non-uri children such as text do not block completion. Any uri child whose
                // status is null or not 2 stops the check, so only the callback for the last
                // finished file promotes the snippet to 2.
                if (child instanceof KnowledgeBaseUriEntityDB) {
                    if (child.getOfflineDownloadStatus() == null ||
                            child.getOfflineDownloadStatus() != OfflineDownloadStatus.COMPLETE) {
                        return;
                    }
                }
            }

            //Update snippet to done
            knowledgeDbManager.updateOfflineStatusAndDownloadRefIdAsync(snippetId,
                    OfflineDownloadStatus.COMPLETE, null,null);
        });
    }

    private void updateProcedureDownloadStatusIdNeeded(int procedureId) {
        DataBaseManager dataBaseManager = DataBaseManager.getInstance();
        DataBaseManager.KnowledgeEntitiesManager knowledgeDbManager = dataBaseManager.getKnowledgeEntitiesDbManager();
        //Check all procedure step children
        knowledgeDbManager.getProcedureStepsByProcedureIdAsync(procedureId, steps -> {
            //All must be downloaded
            for (KnowledgeProcedureStepEntityDB step : steps) {
                // Same rule as for snippets, but across the items of every step. One unfinished
                // file in any step keeps the procedure at 1.
                for (KnowledgeBaseEntityDB child : step.getStepItems()) {
                    if (child instanceof KnowledgeBaseUriEntityDB) {
                        if (child.getOfflineDownloadStatus() == null ||
                                child.getOfflineDownloadStatus() != OfflineDownloadStatus.COMPLETE) {
                            return;
                        }
                    }
                }
            }

            //Update procedure to done
            knowledgeDbManager.updateOfflineStatusAndDownloadRefIdAsync(procedureId,
                    OfflineDownloadStatus.COMPLETE, null,null);
        });
    }

    // -------------------------- Runnable functions for offline directory. -----------------

    @Override
    protected void createOfflineDirs() {
        super.createOfflineDirs();
        // mkdir is not recursive, so the Knowledge dir must exist before its entity dirs.
        // "document" must exist before its sub dirs. mkdir on an existing dir just returns false,
        // so repeated calls are harmless.
        File knowledgeRootDirFile = createKnowledgeDir(getOfflineDirsAsFile());
        createEntityDirs(knowledgeRootDirFile);
        // Must follow createEntityDirs, which creates "document".
        createDocumentEntitySubDirs(new File(knowledgeRootDirFile, "document"));
    }

    @Override
    protected File getOfflineDirsAsFile() {
        return BaseTalsaTraApplication.getContext().getExternalFilesDir(null);
    }

    private File createKnowledgeDir(File rootDirFile) {
        File knowledgeRootDir = new File(rootDirFile, KNOWLEDGE_ROOT_DIR);
        knowledgeRootDir.mkdir();
        mKnowledgeOfflineDirFile = knowledgeRootDir;
        return knowledgeRootDir;
    }

    private void createEntityDirs(File knowledgeRootDirFile) {
        String[] entityDirs = new String[]{"audio", "video", "image", "document"};

        for (String dir : entityDirs) {
            File entityDir = new File(knowledgeRootDirFile, dir);
            entityDir.mkdir();
        }
    }

    private void createDocumentEntitySubDirs(File documentDir) {
        String[] subDirs = new String[]{"pdf", "excel",
                "word", "power_point", "text",
                "other"};

        for (String dir : subDirs) {
            File subDir = new File(documentDir, dir);
            subDir.mkdir();
        }
    }

    // ----------------------------- Delete functions for offline knowledge files -----------------------------------------------


    /**
     * Deletes offline files of the entity if it is not in use by an active procedure
     *
     * @param baseEntity base entity for entity item
     * @param onlyUI     if true the offline status of the entity in DB is updated as well
     */
    public void deleteOfflineItem(KnowledgeBaseUriEntityDB baseEntity, boolean onlyUI) {
        int entityId = baseEntity.getItemId();
        Log.d(TAG, "deleteOfflineItem - " + entityId);

        DataBaseManager dataBaseManager = DataBaseManager.getInstance();
        dataBaseManager.getKnowledgeEntitiesDbManager().checkKnowledgeEntityFileIsSafeToDelete(entityId, isSafeToDelete -> {
            if (!isSafeToDelete) {
                // The file is kept. With onlyUI, the row is rewritten with its current status and
                // ref id, and false as the last argument.
                if (onlyUI)
                    DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().updateOfflineStatusAndDownloadRefIdAsync(entityId, baseEntity.getOfflineDownloadStatus(), baseEntity.getOfflineDownloadRefId(), false);
                Log.d(TAG, "deleteOfflineItems, item is in use by active procedure: " + entityId);
                return;
            }

            deleteOfflineFileForEntity(baseEntity, onlyUI);
        });
    }

    /**
     * Deletes offline files of the entity without checking whether it is in use
     */
    public void forceDeleteOfflineEntityFiles(KnowledgeBaseUriEntityDB baseEntity, boolean onlyUI) {
        deleteOfflineFileForEntity(baseEntity, onlyUI);
    }

    private void deleteOfflineFileForEntity(KnowledgeBaseUriEntityDB baseEntity, boolean onlyUI){
        Log.d(TAG, "deleteOfflineFileForEntity - " + baseEntity.getItemId());

        // The thumbnail is removed regardless of onlyUI and before the main file.
        checkAdditionalDataToDelete(baseEntity);

        // Only with onlyUI is the row reset to 0 (not offline) with ref id -1. With false, as used
        // by downloadFile before a fresh download, the DB row is left for the caller to update.
        if (onlyUI)
            DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().updateOfflineStatusAndDownloadRefIdAsync(baseEntity.getItemId(), OfflineDownloadStatus.NOT_STARTED, INVALID_DOWNLOAD_REF_ID, false);

        // Passes the stored ref id on so the old request does not linger after the file is gone.
        // Skipped when no request was ever recorded.
        if (baseEntity.getOfflineDownloadRefId() != null) {
            removeDownloadManagerQueryByRefId(baseEntity.getOfflineDownloadRefId());
        }

        // The file name is "<id>.<extension>". For example, id 42 with extension "pdf" gives
        // "42.pdf" under the entity's sub path in the Knowledge dir, or under mBaseDirPath when the
        // entity has no sub path.
        String offlineUri = getUriForKnowledgeEntity(baseEntity, StorgeLocation.EXTERNAL_FILES_PATH);
        File offlineFile = offlineUri != null ? getFullOfflineItemFile(offlineUri)
                : new File(mBaseDirPath, baseEntity.getItemId() + "." + baseEntity.getExtension());
        offlineFile.delete();
        if(baseEntity instanceof KnowledgeImageEntityDB || baseEntity instanceof KnowledgeVideoEntityDB) {
            ImageManager.removeItemFromCache(Uri.fromFile(offlineFile).toString());
        }
    }

    /**
     * Delete offline snippet items if needed for this snippet
     *
     * @param snippetItem snippet that needs to be worked on
     * @param onlyUI      if true the offline status of the items in DB is updated as well
     */
    private void deleteOfflineSnippetItems(KnowledgeSnippetEntityDB snippetItem, boolean onlyUI) {
        // The snippet row is always reset to 0 with ref id -1 here, whatever onlyUI is. Its
        // children follow the onlyUI rule.
        DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().updateOfflineStatusAndDownloadRefIdSync(snippetItem.getItemId(), OfflineDownloadStatus.NOT_STARTED, INVALID_DOWNLOAD_REF_ID, false);
        // Uses the sync query because this already runs off the main thread. The usage check stays
        // on for every child.
        deleteOfflineItemsSync(DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().getFullEntityItemsBySnippetIdSync(snippetItem.getItemId()), onlyUI, false);
    }

    /**
     * Delete offline procedure items if needed for this procedure
     *
     * @param procedureEntity procedure that needs to be worked on
     * @param onlyUI          if true the offline status of the procedure and its items in DB is updated as well
     */
    private void deleteOfflineProcedureItems(KnowledgeProcedureEntityDB procedureEntity, boolean onlyUI) {
        Log.d(TAG, "deleteOfflineProcedureItems - " + procedureEntity.getItemId());
        List<KnowledgeProcedureStepEntityDB> steps = DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().getProcedureSteps(procedureEntity.getItemId());
        List<KnowledgeBaseEntityDB> entities = new ArrayList<>();
        for (KnowledgeProcedureStepEntityDB stepEntity : steps) {
            entities.addAll(stepEntity.getStepItems());
        }

        deleteOfflineItemsSync(entities, onlyUI, false);
        // Children are handled first. The procedure row is reset to 0 only when onlyUI is set.
        if(onlyUI)
            DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().updateOfflineStatusAndDownloadRefIdAsync(procedureEntity.getItemId(), OfflineDownloadStatus.NOT_STARTED, INVALID_DOWNLOAD_REF_ID, false);
    }


    /**
     * Delete files for knowledge items with ids {@code itemsIds}
     * We have operation of getBaseEntitiesByIds so we can check if we have any snippets, procedures and we should delete their items
     */
    public void deleteOfflineItemsByIds(List<String> itemsIds, boolean onlyUI){
        DataBaseManager dataBaseManager = DataBaseManager.getInstance();

        dataBaseManager.getKnowledgeEntitiesDbManager().getBaseEntitiesByIds(itemsIds, (knowledgeBaseEntityDBS -> {
            deleteOfflineItems(knowledgeBaseEntityDBS, onlyUI);
        }));
    }

    /**
     * Delete offline items using background thread
     *
     * @param items  items that need to be checked for deletion
     * @param onlyUI if true the offline status of the items in DB is updated as well
     */
    public void deleteOfflineItems(List<KnowledgeBaseEntityDB> items, boolean onlyUI) {
        deleteOfflineItems(items, onlyUI, false);
    }

    /**
     * Delete offline items using background thread
     *
     * @param items              items that need to be checked for deletion
     * @param onlyUI             if true the offline status of the items in DB is updated as well
     * @param skipUsageCheckInDb false when we want to check for every item if it is used or not in DB, true if we dont want to check that and directly remove item files
     */
    public void deleteOfflineItems(List<KnowledgeBaseEntityDB> items, boolean onlyUI, boolean skipUsageCheckInDb) {
        // The pool has one thread, so deletion batches run one after another in submission order.
        mExecutorService.execute(() -> {
            deleteOfflineItemsSync(items, onlyUI, skipUsageCheckInDb);
        });
    }

    public void deleteOfflineItemsSync(List<KnowledgeBaseEntityDB> items, boolean onlyUI, boolean skipUsageCheckInDb) {
        // A null list is a no-op. Elements are expected to be non-null.
        if (items == null) {
            return;
        }

        for (KnowledgeBaseEntityDB entity : items) {
            Log.d(TAG, "deleteOfflineItemsSync - " + entity.getItemId());

            // Containers are dispatched first. Entities that are neither containers nor uri
            // entities are skipped.
            if (entity instanceof KnowledgeSnippetEntityDB) {
                deleteOfflineSnippetItems((KnowledgeSnippetEntityDB) entity, onlyUI);
                continue;
            }

            if (entity instanceof KnowledgeProcedureEntityDB) {
                deleteOfflineProcedureItems((KnowledgeProcedureEntityDB) entity, onlyUI);
                continue;
            }

            if (entity instanceof KnowledgeBaseUriEntityDB) {
                int entityId = entity.getItemId();

                //Dont check if available in DB, trust that entities are proper
                if (skipUsageCheckInDb) {
                    // No usage check, so files of an active procedure can be removed too.
                    deleteOfflineFileForEntity((KnowledgeBaseUriEntityDB) entity, onlyUI);
                } else {
                    DataBaseManager dataBaseManager = DataBaseManager.getInstance();
                    // The file is removed inside this callback, not in the loop itself, so the
                    // deletion may finish after this method returns.
                    dataBaseManager.getKnowledgeEntitiesDbManager().checkKnowledgeEntityFileIsSafeToDelete(entityId, isSafeToDelete -> {
                        //We can not delete procedure files we want to keep working on
                        if (!isSafeToDelete) {
                            if (onlyUI)
                                DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().updateOfflineStatusAndDownloadRefIdAsync(entityId, entity.getOfflineDownloadStatus(), entity.getOfflineDownloadRefId(), false);
                            Log.d(TAG, "deleteOfflineItems, item is in use by active procedure: " + entityId);
                            return;
                        }

                        deleteOfflineFileForEntity((KnowledgeBaseUriEntityDB) entity, onlyUI);
                    });
                }
            }
        }
    }

    /**
     * Checks addition data that is needed to be removed from the device and removes it (such as downloaded thumbnail)
     *
     * @param baseEntity baseEntity that may have additional data that should be deleted
     */
    private void checkAdditionalDataToDelete(KnowledgeBaseUriEntityDB baseEntity) {
        if (shouldThumbnailBeStoredOffline(baseEntity)) {
            deleteEntityThumbnail(baseEntity);
        }
    }

    /**
     * Deletes downloaded thumbnail for {@code baseEntity}
     *
     * @param baseEntity baseEntity for thumbnail that should be deleted
     */
    public void deleteEntityThumbnail(KnowledgeBaseUriEntityDB baseEntity) {
        // Thumbnail files have no extension. For example, id 42 maps to "Knowledge/thumbnail/42".
        String uri = getUriForThumbnail(baseEntity.getItemId());
        File imageFile = getFullOfflineItemFile(uri);
        imageFile.delete();
        ImageManager.removeItemFromCache(Uri.fromFile(imageFile).toString());
    }

    /**
     * Does this entity type has thumbnails or not
     *
     * @param knowledgeBaseEntityDB item
     * @return true if has thumbnails, otherwise false
     */
    public static boolean shouldThumbnailBeStoredOffline(KnowledgeBaseEntityDB knowledgeBaseEntityDB) {
        // Only videos and images have thumbnails to store or delete.
        return knowledgeBaseEntityDB instanceof KnowledgeVideoEntityDB ||
                knowledgeBaseEntityDB instanceof KnowledgeImageEntityDB;
    }

    // ----------------------------- Download/getting functions for offline knowledge files -----------------------------------------------

    /**
     * Enqueues the entity file for download together with its additional data and marks it as requested in DB
     *
     * @param baseEntity knowledge base entity to download
     * @return true if download request was successful, otherwise false
     */
    public boolean enqueueKnowledgeUriEntityForDownload(KnowledgeBaseUriEntityDB baseEntity) {
        if (baseEntity == null)
            return false;

        // Returns -1 on any failed precondition. When the file is already downloaded, it returns
        // the ref id already stored.
        long refId = downloadFile(baseEntity);

        // On a negative ref id, nothing else is enqueued and the DB row is not touched.
        if (refId < 0)
            return false;

        // Thumbnail and annotation icons are requested only once the main file was enqueued.
        checkAdditionalDownloadDataForEntity(baseEntity);
        DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().updateOfflineStatusAndDownloadRefIdAsync(baseEntity.getItemId(), OfflineDownloadStatus.IN_PROGRESS, refId, null);
        return true;
    }

    private void enqueueKnowledgeSnippetEntitiesForDownload(KnowledgeSnippetEntityDB snippet) {
        DataBaseManager dataBaseManager = DataBaseManager.getInstance();
        dataBaseManager.getKnowledgeEntitiesDbManager().getFullEntityItemsBySnippetIdAsync(snippet.getItemId(), items ->
                enqueueKnowledgeContainerEntitiesForDownload(items, snippet));
    }

    private void enqueueKnowledgeProcedureEntitiesForDownload(KnowledgeProcedureEntityDB procedureEntity) {
        DataBaseManager dataBaseManager = DataBaseManager.getInstance();
        dataBaseManager.getKnowledgeEntitiesDbManager().getProcedureStepsByProcedureIdAsync(procedureEntity.getItemId(), steps -> {
            List<KnowledgeBaseEntityDB> entities = new ArrayList<>();
            for (KnowledgeProcedureStepEntityDB stepEntity : steps) {
                entities.addAll(stepEntity.getStepItems());
            }

            enqueueKnowledgeContainerEntitiesForDownload(entities, procedureEntity);
        });
    }

    private void checkAdditionalDownloadDataForEntity(KnowledgeBaseUriEntityDB baseEntity) {
        downloadThumbnailIfNeeded(baseEntity);
        downloadAnnotationsIfNeeded(baseEntity);
    }

    public void downloadThumbnailIfNeeded(KnowledgeBaseUriEntityDB entity) {
        if (shouldThumbnailBeStoredOffline(entity)) {
            // Skipped when the thumbnail is empty or already a local url. It is enqueued with no
            // network flags, title or description.
            if (!TextUtils.isEmpty(entity.getThumbnail()) && !ImageManager.isLocalUrlFormat(entity.getThumbnail())) {
                downloadFile(entity.getThumbnail(), getUriForThumbnail(entity.getItemId()), null, null);
            }
        }
    }

    private void downloadAnnotationsIfNeeded(KnowledgeBaseUriEntityDB entity) {
        if (entity instanceof KnowledgeImageEntityDB) {
            AnnotationsInfo annotationsInfo = ((KnowledgeImageEntityDB) entity).getAnnotationsInfo();
            if (annotationsInfo == null) {
                return;
            }

            // getAnnotations() is expected to be non-null once annotationsInfo is present.
            String[] iconAnnotationsUrls = annotationsInfo.getAnnotations().getIconAnnotationsUrls();
            for (String url : iconAnnotationsUrls) {
                // Equal URLs always map to the same file, named by url.hashCode(). For example,
                // "Knowledge/image/annotation_icons/<hash>".
                String appLocalUri = getUriForAnnotationIcon(url);
                // Icons already on disk are not requested again.
                if (offlineFileExists(appLocalUri)) {
                    continue;
                }
                downloadFile(url, appLocalUri, null, null);
            }
        }
    }

    /**
     * Enqueues child entities of a container for download and updates the container status:
     * 1 (requested) if there are media items to download, otherwise 2 (downloaded).
     *
     * @param items  child items of the container
     * @param parent container of these entities
     * @return true if all good, otherwise false
     */
    public boolean enqueueKnowledgeContainerEntitiesForDownload(List<KnowledgeBaseEntityDB> items, KnowledgeBaseEntityDB parent) {
        Log.d(TAG, "enqueueKnowledgeContainerEntitiesForDownload, containerId=" + parent.getItemId() + ", items size=" + items.size());
        //Without media items the container is marked as downloaded right away
        if (checkKnowledgeEntitiesContainMediaItems(items)) {
            // The container is set to 1 before its children are enqueued. Each finished child then
            // runs handleContainerItemsDownloadIfNeeded, which promotes it to 2.
            DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().updateOfflineStatusAndDownloadRefIdAsync(parent.getItemId(), OfflineDownloadStatus.IN_PROGRESS, null, true);
            return enqueueKnowledgeUriEntitiesForDownload(items);
        } else {
            // A container with only non-media children, or no children at all, is complete at
            // once.
            DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().updateOfflineStatusAndDownloadRefIdAsync(parent.getItemId(), OfflineDownloadStatus.COMPLETE, null, true);
        }

        return true;
    }

    private boolean checkKnowledgeEntitiesContainMediaItems(List<KnowledgeBaseEntityDB> items) {
        for (KnowledgeBaseEntityDB item : items) {
            // Only direct uri entities count. Nested snippets or procedures do not make the
            // container a media container.
            if (item instanceof KnowledgeBaseUriEntityDB)
                return true;
        }
        return false;
    }

    /**
     * Enqueues for download the uri entities that have a remote uri, together with their thumbnails and annotations.
     * Snippets and procedures among the items have their children enqueued separately.
     *
     * @param items knowledge base entities
     * @return true if any uri entity was enqueued, otherwise false
     */
    public boolean enqueueKnowledgeUriEntitiesForDownload(List<KnowledgeBaseEntityDB> items) {
        List<KnowledgeBaseEntityDB> filesToDownload = new ArrayList<>();

        for (KnowledgeBaseEntityDB entity : items) {
            // Nested containers are enqueued asynchronously with their own status handling. They
            // are not counted in filesToDownload, so the return value can be false even when they
            // were enqueued.
            if (entity instanceof KnowledgeSnippetEntityDB) {
                enqueueKnowledgeSnippetEntitiesForDownload((KnowledgeSnippetEntityDB) entity);
                continue;
            }

            if (entity instanceof KnowledgeProcedureEntityDB) {
                enqueueKnowledgeProcedureEntitiesForDownload((KnowledgeProcedureEntityDB) entity);
                continue;
            }

            if (entity instanceof KnowledgeBaseUriEntityDB) {
                // Entities without a remote uri cannot be fetched and are skipped.
                if (TextUtils.isEmpty(((KnowledgeBaseUriEntityDB) entity).getRemoteUri()))
                    continue;

                filesToDownload.add(entity);
            }
        }

        if (filesToDownload.size() < 1)
            return false;

        // Here extra data is requested before the main file, so thumbnails and icons are queued
        // even if the main download fails.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            DataBaseManager dataBaseManager = DataBaseManager.getInstance();
            DataBaseManager.KnowledgeEntitiesManager knowledgeEntitiesManager = dataBaseManager.getKnowledgeEntitiesDbManager();
            for (KnowledgeBaseEntityDB baseEntity : filesToDownload) {
                KnowledgeBaseUriEntityDB entity = (KnowledgeBaseUriEntityDB) baseEntity;
                checkAdditionalDownloadDataForEntity(entity);

                long refId = downloadFile(entity);
                // Only a positive ref id is recorded. A result of 0 is treated like a failure
                // here.
                if (refId > 0) {
                    knowledgeEntitiesManager.updateOfflineStatusAndDownloadRefIdSync(baseEntity.getItemId(), OfflineDownloadStatus.IN_PROGRESS, refId, null);
                }
            }
        });

        return true;
    }

    /**
     * Checks whether any of the procedures among the items is used by relevant ticket tasks
     * and if so shows an offline warning to the user
     *
     * @param items items that is to be considered to be downloaded offline
     */
    public void checkEntitiesForProcedureOfflineWarning(List<KnowledgeBaseEntityDB> items) {
        List<Integer> itemIds = new ArrayList<>();
        for (KnowledgeBaseEntityDB item : items) {
            // Only procedures are checked for the warning.
            if (item instanceof KnowledgeProcedureEntityDB) {
                itemIds.add(item.getItemId());
            }
        }

        if (!itemIds.isEmpty()) {
            checkProceduresForOfflineWarning(itemIds);
        }
    }

    public void checkProceduresForOfflineWarning(List<Integer> itemIds) {
        DataBaseManager dataBaseManager = DataBaseManager.getInstance();
        dataBaseManager.checkRelevantTicketTasksForProcedures(itemIds, hasRelevantTicketTasks -> {
            if (hasRelevantTicketTasks) {
                Toaster.show(R.string.offline_message_warning);
            }
        });
    }

    /**
     * Downloads entity file if needed, if file already exists it is not downloaded again. File is always saved
     * with name == id of item in DB.
     *
     * @param entity entity of knowledge base uri entity we want to download
     * @return ref id of downloaded file, that is id that download manager created when downloading
     * file, can be -1 if not success or inner conditions are not met
     */
    private long downloadFile(KnowledgeBaseUriEntityDB entity) {
        if (entity == null)
            return INVALID_DOWNLOAD_REF_ID;

        Log.d(TAG, "downloadFile - " + entity.getItemId());

        // Preconditions: writable external storage and enough free space for entity.getSize().
        if (!AndroidUtils.isExternalStorageWritable())
            return INVALID_DOWNLOAD_REF_ID;

        if (!KnowledgeUtil.isAvailableExternalMemory(entity.getSize()).first)
            return INVALID_DOWNLOAD_REF_ID;

        // Offline directories are created lazily on the first download when the base path is still
        // unset.
        if (mBaseDirPath == null)
            createOfflineDirs();

        // Path relative to the app's external files dir, built from the entity's sub path plus
        // "<id>.<extension>". It is null when the entity fits no known type.
        String uri = getUriForKnowledgeEntity(entity, KnowledgeOfflineManager.StorgeLocation.EXTERNAL_FILES_PATH);

        //Check if file already downloaded, if downloaded return reference id that is already in DB
        if (entity.getOfflineDownloadStatus() != null && entity.getOfflineDownloadStatus() == OfflineDownloadStatus.COMPLETE && offlineFileExists(uri)) {
            Log.d(TAG, "download file: already present: " + entity.getName());
            // Callers write status 1 with this same ref id after this returns. The delayed replay
            // of the completion path then sets the item back to 2 and re-checks its parent
            // container, as a real download would. It runs on the single-thread executor, so it is
            // queued behind any pending deletions.
            mExecutorService.schedule(() -> {
                onDownloadReceive(entity.getOfflineDownloadRefId());
            }, 1, TimeUnit.SECONDS);

            return entity.getOfflineDownloadRefId();
        }
        Log.d(TAG, "download file location: " + uri);

        //Since we may already have file that was downloaded previously, here we should make sure file does not exist
        deleteOfflineFileForEntity(entity, false);


        // Network flags are read from the current persistence settings on every request.
        int networkTypes = getNetworkFlagByItem(entity);
        Log.d(TAG, "network flags: " + networkTypes);

        String itemUri = entity.getRemoteUri();
        Log.d(TAG, "item uri: " + itemUri);

        return downloadFile(itemUri, uri, networkTypes, entity.getName(), entity.getDescription());
    }

    /**
     * Returns network flags that should be used when downloading the item, based on settings for offline use
     * that we have in persistence manager.
     *
     * @param entity item that we should download
     * @return WIFI and MOBILE flags if the item type is allowed over mobile data and wifi is not required, otherwise WIFI flag
     */
    private int getNetworkFlagByParams(KnowledgeBaseUriEntityDB entity, List<String> fileUses, boolean preferWifi) {
        // The Wi-Fi preference overrides the per-type list. Otherwise a type listed in fileUses,
        // matched by exact string, also allows mobile data. For example, with preferWifi false and
        // "VIDEO" in the list, a "VIDEO" entity gets WIFI | MOBILE.
        if (preferWifi) {
            return DownloadManager.Request.NETWORK_WIFI;
        }

        for (String use : fileUses) {
            if (use.equals(entity.getType())) {
                return DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE;
            }
        }

        return DownloadManager.Request.NETWORK_WIFI;
    }

    private int getNetworkFlagByItem(KnowledgeBaseUriEntityDB item) {
        PersistenceManager persistenceManager = PersistenceManager.getInstance();
        return getNetworkFlagByParams(item, persistenceManager.getKnowledgeOfflineDataUse(), persistenceManager.getKnowledgeOfflineSyncOverWifi());
    }

    @Override
    protected DownloadManager.Request setDestinationUri(DownloadManager.Request request, String uri) {
        // The null type means the download manager writes to getExternalFilesDir(null)/uri. That
        // is the same root getFullOfflineItemFile resolves against.
        return request.setDestinationInExternalFilesDir(BaseTalsaTraApplication.getContext(), null, uri);
    }

    public void clear() {
        Log.d(TAG, "clear");
        // Queued requests are removed before the directory is deleted. mKnowledgeOfflineDirFile is
        // set only by createKnowledgeDir.
        removeDownloadManagerQuery();
        FileUtils.deleteFile(mKnowledgeOfflineDirFile);
    }

    // -------------------------- Getting local url functions -----------------


    public static String getExternalCachePath(String fileName, String extension) {
        // Null until the base download dir has been set.
        String downloadDirPath = FBDownloadManager.getInstance().getBaseDirPath();
        if (downloadDirPath == null) {
            return null;
        }
        // For example, base "/x", name "42" and extension "mp4" give "/x/42.mp4".
        return downloadDirPath + File.separator + fileName + "." + extension;
    }

    /**
     * Returns local url for item, path is based on its type, subtype and id. Knowledge entity must have id, otherwise it is impossible to search it in local files
     *
     * @param item            knowledge base entity that should be checked
     * @param storgeLocalcion WHERE to search for item
     * @return path to object or null if path can not be created
     */
    public static String getUriForKnowledgeEntity(KnowledgeBaseUriEntityDB item, @StorgeLocation int storgeLocalcion) {
        Integer entityId = item.getItemId();
        String entityExtension = item.getExtension();

        switch (storgeLocalcion) {
            case StorgeLocation.EXTERNAL_CACHE_PATH: {
                return getExternalCachePath(String.valueOf(entityId), entityExtension);
            }

            case StorgeLocation.EXTERNAL_FILES_PATH: {
                //Figure out path to file have it based on its type, subtype and id. If we are not able to generate subpath
                //return null, since it is faulty entity if it does not fit into any type we have
                String entityPath = EntityTypeToSubPathConverter.convert(item);
                if (entityPath == null)
                    return null;

                // Appended with no separator, so the converter's sub path must end with one.
                entityPath += entityId + "." + entityExtension;
                return entityPath;
            }

            default: {
                return null;
            }
        }
    }


    public static String getUriForAnnotationIcon(String url){
        return KNOWLEDGE_ROOT_DIR + File.separator + "image"
                + File.separator + "annotation_icons" + File.separator + url.hashCode();
    }

    /**
     * Uri for knowledge item thumbnails
     *
     * @return path for thumbnails
     */
    public static String getUriForThumbnail(int entityId){
        return KNOWLEDGE_ROOT_DIR + File.separator + "thumbnail" + File.separator + entityId;
    }

    private boolean offlineFileExists(String location) {
        File file = getFullOfflineItemFile(location);
        return file.exists();
    }

    public static File getFullOfflineItemFile(String location){
        // Resolves a relative location such as "Knowledge/thumbnail/42" against the app's external
        // files dir.
        return new File(Uri.withAppendedPath(Uri.fromFile(BaseTalsaTraApplication
                .getContext()
                .getExternalFilesDir(null)), location)
                .getPath());
    }

    /**
     * An int-def marker checked only at compile time. Any int still compiles, and unknown values
     * make getUriForKnowledgeEntity return null.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface StorgeLocation {
        int EXTERNAL_CACHE_PATH = 0;
        int EXTERNAL_FILES_PATH = 1;
    }


    // -------------------------- Special cases of rules -----------------

    /**
     * Called when we have changed rule for downloading file so pending requests of the given types
     * are enqueued again
     *
     * @param knowledgeTypes list of types whose pending download requests should be enqueued again
     */
    public void rechargeDownloadRequestBasedOnNewSyncRule(List<String> knowledgeTypes) {
        Log.d(TAG, "rechargeDownloadRequestBasedOnNewSyncRule for types = [" + knowledgeTypes + "]");
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            // Maps the ref id of each in-progress request to its uri.
            Map<Long, String> checkRequests = FBDownloadManager.getInstance().checkCurrentProceedRequests();
            if (JavaUtils.isNullOrEmpty(checkRequests)) {
                return;
            }
            Log.d(TAG, "found existed requests in download manager: " + checkRequests);

            DataBaseManager dataBaseManager = DataBaseManager.getInstance();
            List<KnowledgeBaseEntityDB> baseEntities = dataBaseManager.getKnowledgeEntitiesDbManager()
                    .getBaseEntityBasedOnOfflineDownloadRef(new ArrayList<>(checkRequests.keySet()), knowledgeTypes);
            if(CollectionUtils.isEmpty(baseEntities)){
                return;
            }

            Log.d(TAG, "found related items in DB: " + baseEntities);

            for (KnowledgeBaseEntityDB baseEntity : baseEntities) {
                if(baseEntity instanceof KnowledgeBaseUriEntityDB){
                    // Entities were matched by ref id, so the stored ref id is present here.
                    long refId = baseEntity.getOfflineDownloadRefId();
                    KnowledgeBaseUriEntityDB entity = ((KnowledgeBaseUriEntityDB) baseEntity);
                    //Use the uri of the pending request for the new download
                    entity.setUri(checkRequests.get(refId));
                    // The new request takes network flags from the updated settings.
                    boolean success = enqueueKnowledgeUriEntityForDownload(entity);
                    if(success){
                        //If we added new download request to download manager remove old one
                        FBDownloadManager.getInstance().removeDownloadManagerQueryByRefId(refId);
                    }
                }
            }
        });
    }

    /**
     * Called when we need to check for offline entities that are removed and delete them
     * from device
     *
     * @param items items that need to be checked against DB offline items and that need to be updated
     */
    public void deleteOfflineFilesForRemovedKnowledgeEntities(List<KnowledgeBaseEntity> items) {
        DataBaseManager dataBaseManager = DataBaseManager.getInstance();

        List<String> knowledgeIds = KnowledgeUtil.getKnowledgeItemsIds(items);
        // Runs on the caller's thread. onlyUI is false, so DB status rows are not reset, and files
        // in use by an active procedure are kept.
        List<KnowledgeBaseEntityDB> entitiesThatHasBeenDeleted = dataBaseManager.getKnowledgeEntitiesDbManager().getBaseEntitiesByIdsAvailableOffline(knowledgeIds);
        deleteOfflineItemsSync(entitiesThatHasBeenDeleted, false, false);
    }

}
