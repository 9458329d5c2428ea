/*
 * Static helpers for knowledge library items. They decide how an item is opened, check the user's
 * knowledge permissions, and convert between raw server entities, local database entities, image
 * chat messages and add-item request payloads. They also merge sync results into the local
 * database and filter entity lists in place. The class has no instance state, and many methods
 * work through shared singletons such as DataBaseManager, FBStateManager, PersistenceManager and
 * KnowledgeOfflineManager. Sync results flow through
 * findAlreadyAddedBaseEntitiesAndRemoveThemFromAddedList, then handleAlreadyAddedBaseEntities,
 * then the inserts, updates and deletes in processRetrievedEntitiesResult. Procedure status
 * changes drive offline media through usage counts: forwarding raises them, and finishing lowers
 * them and deletes offline files for entries that fell below one.
 */
package com.talsatra.common.utils;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import androidx.core.util.Pair;

import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeAnnotationsData;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeAudio;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeBaseEntity;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeDocument;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeFolder;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeImage;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeProcedure;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeProcedureAction;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeProcedureStep;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeSnippet;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeText;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeVideo;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAssetArSceneEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAssetEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAudioEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseUriEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeCustomFieldsEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeDocumentEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeFolderEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeImageEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeSnippetEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeTextDb;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeVideoEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.request.KnowledgeAddAudioPayload;
import com.talsatra.common.communication.knowledgeServerInterface.request.KnowledgeAddDocumentPayload;
import com.talsatra.common.communication.knowledgeServerInterface.request.KnowledgeAddFolderPayload;
import com.talsatra.common.communication.knowledgeServerInterface.request.KnowledgeAddImagePayload;
import com.talsatra.common.communication.knowledgeServerInterface.request.KnowledgeAddProcedurePayload;
import com.talsatra.common.communication.knowledgeServerInterface.request.KnowledgeAddSnippetPayload;
import com.talsatra.common.communication.knowledgeServerInterface.request.KnowledgeAddTextPayload;
import com.talsatra.common.communication.knowledgeServerInterface.request.KnowledgeAddVideoPayload;
import com.talsatra.common.communication.raw.RawRequestManager;
import com.talsatra.common.communication.ticketServerInterface.requests.entities.FieldValue;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTask;
import com.talsatra.common.job.knowledge.GetAllAssetsJob;
import com.talsatra.common.job.knowledge.OfflineSyncJob;
import com.talsatra.common.job.logic.ClearTicketTaskActionsMediaJob;
import com.talsatra.common.knowledge.offline.manager.KnowledgeOfflineManager;
import com.talsatra.common.managers.FBStateManager;
import com.talsatra.common.managers.PersistenceManager;
import com.talsatra.common.model.BaseField;
import com.talsatra.common.model.Field;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.quickBlox.messages.image.AnnotationsInfo;
import com.talsatra.common.quickBlox.messages.image.DiagramChatMessage;
import com.talsatra.common.quickBlox.messages.image.HQImageChatMessage;
import com.talsatra.common.quickBlox.messages.image.ImageChatMessage;
import com.talsatra.common.utils.logic.TicketTaskDownloadManager;
import com.talsatra.common.utils.s3uploader.S3Manager;
import com.talsatra.fieldbitcommon.R;
import com.google.android.gms.common.util.ArrayUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.gson.Gson;
import com.renvevex.lime.hlsdk.core.android_util.NetworkAndInternetStateManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class KnowledgeUtil {
    private static final String TAG = "KnowledgeUtil";

    /**
     * Lower-case extensions in the array form that filterOutEntitiesByAllowedFileExtensions
     * accepts as its allowed list.
     */
    public static final String[] QUICK_KNOWLEDGE_ALLOWED_EXTENSIONS = new String[]{"jpg", "jpeg", "png", "svg"};

    /**
     * Orders entities by ascending id using the id's compareTo. It is used both to sort the added
     * list and as the matching rule for JavaUtils.intersectSortedLists, so entities are compared
     * by id alone.
     */
    public static final Comparator<KnowledgeBaseEntity> DEFAULT_KNOWLEDGE_BASE_ENTITY_COMPARATOR = (o1, o2) -> o1.getId().compareTo(o2.getId());

    /**
     * Matched case-insensitively against custom field names in getDescriptionAsFieldValueListItem,
     * so a field named "Description" also qualifies.
     */
    private static final String DESCRIPTION_CUSTOM_FILED_NAME = "description";


    /**
     * High-quality images and items already stored offline never need a secure link, whatever
     * their type.
     */
    public static boolean isSecureLinkRequired(boolean isHQIMage, KnowledgeBaseEntityDB itemToOpen) {
        if (isHQIMage) {
            return false;
        }
        if (itemToOpen.isAvailableOffline()) {
            return false;
        }

        // A link is required only when S3Manager reports that an auth cookie is needed and the
        // item is audio, video, or a document whose subtype is PDF or TEXT. The instanceof check
        // guards the cast, so a DOCUMENT-typed item of another class yields false. Example: an
        // online WORD document returns false even when cookies are required.
        String itemModelType = itemToOpen.getType();
        return S3Manager.getInstance().isAuthCookieRequired() && (
                JavaUtils.equals(itemModelType, "AUDIO")
                        || JavaUtils.equals(itemModelType, "VIDEO")
                        || (JavaUtils.equals(itemModelType, "DOCUMENT")
                        && itemToOpen instanceof KnowledgeDocumentEntityDB
                        && (JavaUtils.equals(((KnowledgeDocumentEntityDB) itemToOpen).getSubType(), "PDF")
                        || JavaUtils.equals(((KnowledgeDocumentEntityDB) itemToOpen).getSubType(), "TEXT"))
                )
        );
    }

    public static Intent getOpenItemIntentByExtension(String path, boolean isOffline) {
        // The first matching extension wins, so the order of these checks decides the intent for
        // ambiguous paths. Anything unmatched falls through to the generic intent.
        return ExtUtil.isAudio(path) ? IntentUtil.getAudioIntent(path, isOffline) :
                ExtUtil.isVideo(path) ? IntentUtil.getVideoIntent(path, isOffline) :
                        ExtUtil.isImage(path) ? IntentUtil.getImageIntent(path, isOffline) :
                                ExtUtil.isPpt(path) ? IntentUtil.getPptIntent(path, isOffline) :
                                        ExtUtil.isExcel(path) ? IntentUtil.getExcelIntent(path, isOffline) :
                                                ExtUtil.isWord(path) ? IntentUtil.getWordIntent(path, isOffline) :
                                                        ExtUtil.isPdf(path) ? IntentUtil.getPdfIntent(path, isOffline) :
                                                                ExtUtil.isTxt(path) ? IntentUtil.getTextIntent(path, isOffline) :
                                                                        IntentUtil.getAllIntent(path, isOffline)
        ;
    }

    public static void showErrorToast(KnowledgeBaseEntityDB itemToOpen) {
        // The raw type string is the fallback label. Document subtypes replace it with a readable
        // word, and an unlisted subtype keeps the type. An EXCEL document produces "excel", while
        // an image keeps its type string.
        String itemModelType = itemToOpen.getType();

        if (itemToOpen instanceof KnowledgeDocumentEntityDB) {
            switch (((KnowledgeDocumentEntityDB) itemToOpen).getSubType()) {
                case "PDF":
                    itemModelType = "pdf";
                    break;
                case "TEXT":
                    itemModelType = "text";
                    break;
                case "WORD":
                    itemModelType = "word";
                    break;
                case "POWER_POINT":
                    itemModelType = "power point";
                    break;
                case "EXCEL":
                    itemModelType = "excel";
                    break;
                case "OTHER":
                    itemModelType = "unknown";
                    break;
                default:
                    break;
            }
        }
        // The label is lowercased before formatting, so a fallback type such as VIDEO appears as
        // video. The same message is both logged and shown as a toast.
        String errorMessage = ResourcesManager.getString(R.string.knowledge_item_open_failed, itemModelType.toLowerCase());
        Log.e(TAG, errorMessage);
        Toaster.show(errorMessage);
    }

    /**
     * Returns whether enough free external storage exists and, when it does not, the amount that
     * failed the check. The configured minimum is checked first, then the required size. Each is
     * compared with the whole free space, not with free space minus the other.
     */
    public static Pair<Boolean, Long> isAvailableExternalMemory(long requiredSize) {
        final long externalMemorySize = AndroidUtils.getAvailableExternalMemorySize();
        final long minimalFreeStorage = PersistenceManager.getInstance().getKnowledgeOfflineMinimumFreeStorage();

        // Example: with 500 free and a minimum of 1000 the result is (false, 1000). With 5000
        // free, minimum 1000 and required 8000 it is (false, 8000). With 5000 free, minimum 1000
        // and required 3000 it is (true, 0).
        if (minimalFreeStorage > externalMemorySize) {
            return new Pair<>(false, minimalFreeStorage);
        }

        if (externalMemorySize < requiredSize) {
            return new Pair<>(false, requiredSize);
        }

        return new Pair<>(true, 0L);
    }

    /**
     * Collects parent ids as strings, skipping items with no parent or with a parent id of 0.
     * Duplicates are kept, so two items in the same folder contribute that folder's id twice.
     */
    public static List<String> getKnowledgeItemsParentsIds(List<KnowledgeBaseEntity> knowledgeAssets) {
        final List<String> parentsIDs = new ArrayList<>();
        for (KnowledgeBaseEntity knowledgeAsset : knowledgeAssets) {
            if (knowledgeAsset.getParentId() == null || knowledgeAsset.getParentId() == 0) {
                continue;
            }

            parentsIDs.add(String.valueOf(knowledgeAsset.getParentId()));
        }
        return parentsIDs;
    }

    /**
     * Same rule as getKnowledgeItemsParentsIds, applied to database entities.
     */
    public static List<String> getKnowledgeDBItemsParentsIds(List<KnowledgeBaseEntityDB> knowledgeAssets) {
        final List<String> parentsIDs = new ArrayList<>();
        for (KnowledgeBaseEntityDB knowledgeAsset : knowledgeAssets) {
            if (knowledgeAsset.getParentId() == null || knowledgeAsset.getParentId() == 0) {
                continue;
            }

            parentsIDs.add(String.valueOf(knowledgeAsset.getParentId()));
        }
        return parentsIDs;
    }

    /**
     * Produces one string id per item in input order, including duplicates.
     */
    public static List<String> getKnowledgeItemsIds(List<KnowledgeBaseEntity> knowledgeAssets) {
        final List<String> parentsIDs = new ArrayList<>(knowledgeAssets.size());
        for (KnowledgeBaseEntity knowledgeAsset : knowledgeAssets) {
            parentsIDs.add(String.valueOf(knowledgeAsset.getId()));
        }
        return parentsIDs;
    }

    /**
     * Reads the database item id from getItemId rather than a raw entity id, and keeps it as an
     * Integer.
     */
    public static List<Integer> getKnowledgeItemsIdsInt(List<KnowledgeBaseEntityDB> knowledgeAssets) {
        final List<Integer> parentsIDs = new ArrayList<>(knowledgeAssets.size());
        for (KnowledgeBaseEntityDB knowledgeAsset : knowledgeAssets) {
            parentsIDs.add(knowledgeAsset.getItemId());
        }
        return parentsIDs;
    }

    /**
     * Takes URI entities but reads them through the base database type, since only getItemId is
     * needed. The output is string ids in input order.
     */
    public static List<String> getKnowledgeDBUriItemsIds(List<KnowledgeBaseUriEntityDB> knowledgeAssets) {
        final List<String> parentsIDs = new ArrayList<>(knowledgeAssets.size());
        for (KnowledgeBaseEntityDB knowledgeAsset : knowledgeAssets) {
            parentsIDs.add(String.valueOf(knowledgeAsset.getItemId()));
        }
        return parentsIDs;
    }

    public static ImageChatMessage convertToImageChatMessage(KnowledgeImageEntityDB imageEntity, boolean isOfflineLinksEnabled) {
        ImageChatMessage msg;
        // The image subtype chooses the message class. Unrecognized subtypes fall back to the
        // high-quality message, the same as HQIMAGE.
        switch (imageEntity.getSubType()) {
            case "IMAGE":
                msg = new ImageChatMessage(0);
                break;
            case "HQIMAGE":
                msg = new HQImageChatMessage(0);
                break;
            case "DIAGRAM":
                msg = new DiagramChatMessage(0);
                break;
            default:
                msg = new HQImageChatMessage(0);
        }

        // Without annotation data the message gets no original size, annotations or layer
        // descriptions. When annotation data is present, its annotations object is updated in
        // place with the image's offline flag before it is attached.
        KnowledgeAnnotationsData annotationData = imageEntity.getAnnotationData();
        if (annotationData != null) {
            msg.setOriginalImageSize(annotationData.getOriginalImageWidth(), annotationData.getOriginalImageHeight());
            AnnotationsInfo annotationsInfo = annotationData.getAnnotationsInfo();

            if (annotationsInfo != null) {
                annotationsInfo.setAvailableOffline(imageEntity.isAvailableOffline());
            }
            msg.setAnnotationsInfo(annotationsInfo);
            msg.setLayersDescription(annotationData.getAnnotationsLayersDescriptions());
        }

        // Each conversion gets a fresh random message id, so converting the same image twice
        // yields two distinct messages.
        msg.setMessageQBId(UUID.randomUUID().toString());

        // With offline links enabled, the marker URL is the view URI prepared for the item's
        // offline state; otherwise it is the remote URI. The original remote URL is set from the
        // remote URI in both cases.
        msg.setMarkerImageUrl(isOfflineLinksEnabled ? IntentUtil.prepareUri(imageEntity.getUriForView(), imageEntity.isAvailableOffline()).toString() : imageEntity.getRemoteUri());
        msg.setImageDescription(imageEntity.getDescription());
        msg.setOriginalRemoteUrl(imageEntity.getRemoteUri());
        return msg;
    }

    public static ImageChatMessage convertSceneToImageChatMessage(KnowledgeAssetArSceneEntityDB assetArSceneEntityDB) {
        // A scene always becomes a high-quality image message with a fresh random id. Only the
        // image URL and description are copied, with no annotations or original remote URL.
        ImageChatMessage msg = new HQImageChatMessage(0);
        msg.setMessageQBId(UUID.randomUUID().toString());
        msg.setMarkerImageUrl(assetArSceneEntityDB.getImageUrl());
        msg.setImageDescription(assetArSceneEntityDB.getDescription());
        return msg;

    }

    public static boolean hasKnowledgeEditorPermissions() {
        // Editor rights come from either EDIT_KNOWLEDGE or MANAGE_KNOWLEDGE, and an empty
        // permission list yields false.
        List<String> userPermissions = FBStateManager.getInstance().getUserPermissions();
        for (String userPermission : userPermissions) {
            if ("EDIT_KNOWLEDGE".equals(userPermission) || "MANAGE_KNOWLEDGE".equals(userPermission)) {
                return true;
            }
        }
        return false;
    }

    public static boolean canUserShareAsset() {
        // Sharing follows the editor rule exactly.
        return hasKnowledgeEditorPermissions();
    }

    public static boolean hasKnowledgeManagerPermissions() {
        // Only MANAGE_KNOWLEDGE counts here, so a user holding just EDIT_KNOWLEDGE is not a
        // manager.
        List<String> userPermissions = FBStateManager.getInstance().getUserPermissions();
        for (String userPermission : userPermissions) {
            if ("MANAGE_KNOWLEDGE".equals(userPermission)) {
                return true;
            }
        }
        return false;
    }

    public static boolean canUserTakeOwnership(KnowledgeAssetEntityDB asset) {
        // Taking ownership needs manager rights. It is refused for a null asset, or for one the
        // current user already owns.
        if (asset == null) {
            return false;
        }
        if (asset.getOwnerId() == FBStateManager.getInstance().getUserData().getUserId()) {
            return false;
        }
        return hasKnowledgeManagerPermissions();
    }

    public static boolean canUserDeleteItem(KnowledgeAssetEntityDB asset) {
        // The asset's owner may always delete it, regardless of permissions. Anyone else needs
        // manager rights, and a null asset is never deletable.
        if (asset == null) {
            return false;
        }
        if (asset.getOwnerId() == FBStateManager.getInstance().getUserData().getUserId()) {
            return true;
        }
        return hasKnowledgeManagerPermissions();
    }

    public static List<KnowledgeBaseEntityDB> convertRawEntitiesToDB(List<KnowledgeBaseEntity> retrievedSyncEntities) {
        // Produces one output entry per input, in the same order.
        final List<KnowledgeBaseEntityDB> entities = new ArrayList<>(retrievedSyncEntities.size());
        final DataBaseManager.KnowledgeEntitiesManager knowledgeEntitiesDbManager = DataBaseManager.getInstance().getKnowledgeEntitiesDbManager();

        for (KnowledgeBaseEntity knowledgeBaseEntity : retrievedSyncEntities) {
            // Dispatches on the type string to the matching mapper. Each item's runtime class must
            // match its type string, or the cast throws ClassCastException. TEXT, DATAPULSE and
            // any unrecognized type go through the generic base mapper.
            switch (knowledgeBaseEntity.getType()) {
                case "AUDIO":
                    entities.add(knowledgeEntitiesDbManager.getKnowledgeAudioMapper().fromRawEntityToDB((KnowledgeAudio) knowledgeBaseEntity));
                    break;
                case "IMAGE":
                    entities.add(knowledgeEntitiesDbManager.getKnowledgeImageMapper().fromRawEntityToDB((KnowledgeImage) knowledgeBaseEntity));
                    break;
                case "FOLDER":
                    entities.add(knowledgeEntitiesDbManager.getKnowledgeFolderMapper().fromRawEntityToDB((KnowledgeFolder) knowledgeBaseEntity));
                    break;
                case "SNIPPET":
                    entities.add(knowledgeEntitiesDbManager.getKnowledgeSnippetMapper().fromRawEntityToDB((KnowledgeSnippet) knowledgeBaseEntity));
                    break;
                case "DOCUMENT":
                    entities.add(knowledgeEntitiesDbManager.getKnowledgeDocumentMapper().fromRawEntityToDB((KnowledgeDocument) knowledgeBaseEntity));
                    break;
                case "VIDEO":
                    entities.add(knowledgeEntitiesDbManager.getKnowledgeVideoMapper().fromRawEntityToDB((KnowledgeVideo) knowledgeBaseEntity));
                    break;
                case "TEXT":
                    entities.add(knowledgeEntitiesDbManager.getKnowledgeBaseEntityMapper().fromRawEntityToDB(knowledgeBaseEntity));
                    break;
                case "PROCEDURE":
                    entities.add(knowledgeEntitiesDbManager.getProceduresMapper().fromRawEntityToDB((KnowledgeProcedure) knowledgeBaseEntity));
                    break;
                case "PROCEDURE_STEP":
                    entities.add(knowledgeEntitiesDbManager.getProcedureStepsMapper().fromRawEntityToDB((KnowledgeProcedureStep) knowledgeBaseEntity));
                    break;
                case "PROCEDURE_ACTION":
                    entities.add(knowledgeEntitiesDbManager.getProcedureActionsMapper().fromRawEntityToDB((KnowledgeProcedureAction) knowledgeBaseEntity));
                    break;
                case "DATAPULSE":
                default:
                    entities.add(knowledgeEntitiesDbManager.getKnowledgeBaseEntityMapper().fromRawEntityToDB(knowledgeBaseEntity));
                    break;
            }
        }
        return entities;
    }

    public static SpannableString getStepTitle(Context ctx, String name, boolean isMandatory) {
        // A mandatory step gets the mandatory suffix resource, coloured red. An optional step gets
        // a single space, so the 20dp size span still covers a one-character range after the name.
        String mandatoryString = isMandatory ? ctx.getString(R.string.mandatory_suffix) : " ";
        SpannableString ss = new SpannableString(name + mandatoryString);

        // The spans start right after the name. Example: for an optional step named "Check valve"
        // (11 characters), the span runs from 11 to 12 and covers the trailing space.
        int start = name.length();
        try {
            if (isMandatory) {
                ss.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.red_4)), start, start + mandatoryString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            int mandatoryTextSize = UnitConvertor.notBuggyDpToPx(20);
            ss.setSpan(new AbsoluteSizeSpan(mandatoryTextSize), start, start + mandatoryString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        } catch (Exception e) {
            // If a resource lookup or span creation fails, the error is logged and the string is
            // returned with whatever spans were already set.
            Log.e(TAG, "Failed to create step mandatory label:", e);
        }
        return ss;
    }

    /**
     * Calls when procedure status set to FORWARDED
     */
    public static void handleProcedureForwardedKnowledgeMedia(TicketTask assignedProcedure) {
        // Only offline procedures track knowledge media usage, and online ones return here
        // unchanged. For offline ones the usage counts are raised first, then the offline sync job
        // is scheduled.
        if (!assignedProcedure.isOffline()) {
            return;
        }
        DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().incrementProcedureKnowledgeEntitiesUsages(assignedProcedure);
        OfflineSyncJob.scheduleJob();
    }


    /**
     * Calls when procedure reached final status
     */
    public static void handleTaskFinishedKnowledgeMedia(TicketTask assignedProcedure) {
        // For offline procedures the usage counts are lowered, and the callback receives the
        // resulting usage map so unused items can be cleaned up. The sync job is then scheduled
        // and this task's pending downloads are cancelled.
        if (assignedProcedure.isOffline()) {
            DataBaseManager.getInstance().getKnowledgeEntitiesDbManager()
                    .decrementProcedureKnowledgeEntitiesUsages(assignedProcedure, usagesMap -> handleRemovedKnowledgeItems(assignedProcedure, usagesMap));
            OfflineSyncJob.scheduleJob();
            TicketTaskDownloadManager.getInstance().cancelAllPendingDownloadsForProcedure(assignedProcedure.getTaskUuid());
        }

        // The action media clean-up job is scheduled for every finished task, online or offline.
        ClearTicketTaskActionsMediaJob.scheduleJob(assignedProcedure.getTaskUuid());
    }

    private static void handleRemovedKnowledgeItems(TicketTask task, Map<Integer, Integer> usagesMap) {
        // Picks ids whose usage count fell below one; for example, a map {12=0, 15=2} yields [12].
        // Only those ids go to the database lookup. Only the ids it reports as absent from the
        // local database have their offline files deleted, after being resolved to the task's
        // media items.
        final List<Integer> noLongerRequiredIds = new ArrayList<>();
        for (Map.Entry<Integer, Integer> integerIntegerEntry : usagesMap.entrySet()) {
            if (integerIntegerEntry.getValue() < 1) {
                noLongerRequiredIds.add(integerIntegerEntry.getKey());
            }
        }
        Log.d(TAG, "handleRemovedKnowledgeItems, procedure items no longer in use: " + noLongerRequiredIds);
        // An empty selection skips the database lookup entirely.
        if (!CollectionUtils.isEmpty(noLongerRequiredIds)) {
            DataBaseManager.getInstance().getKnowledgeEntitiesDbManager()
                    .findKnowledgeEntitiesAbsentInLocalDB(noLongerRequiredIds, idsAbsentInLocalDb -> {
                        Log.d(TAG, "handleRemovedKnowledgeItems, knowledge items to delete: " + idsAbsentInLocalDb);
                        KnowledgeOfflineManager.getInstance().deleteOfflineItems(task.getKnowledgeMediaItemsByIds(idsAbsentInLocalDb), false, true);
                    });
        }
    }

    public static boolean checkKnowledgeImageCanBeOpened(KnowledgeImageEntityDB image) {
        // An image can be opened if it is stored offline, the network is available, or its remote
        // URI is already cached. Only when all three fail does it show the network-unavailable
        // snackbar and return false.
        if (!image.isAvailableOffline()
                && !NetworkAndInternetStateManager.INSTANCE.getNetworkAvailable()
                && !ImageManager.isImageCached(image.getRemoteUri())) {
            SnackBarUtil.INSTANCE.showNetworkUnavailableSnackBarWithCheck();
            return false;
        }
        return true;
    }

    public static boolean checkImageCanBeOpened(KnowledgeBaseEntityDB image, String url) {
        // Applies the same rule as checkKnowledgeImageCanBeOpened, but to an explicit URL. An
        // empty or null URL returns false at once, without the snackbar.
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        if (!image.isAvailableOffline()
                && !NetworkAndInternetStateManager.INSTANCE.getNetworkAvailable()
                && !ImageManager.isImageCached(url)
        ) {
            SnackBarUtil.INSTANCE.showNetworkUnavailableSnackBarWithCheck();
            return false;
        }
        return true;
    }

    public static KnowledgeAddAudioPayload convertToAudionPayload(KnowledgeAudioEntityDB audioEntityDB) {
        // Builds the add-audio request, sending the length as a string and the custom fields
        // without null values.
        return new KnowledgeAddAudioPayload(audioEntityDB.getThumbnail(), audioEntityDB.getRemoteUri(),
                audioEntityDB.getParentId(), audioEntityDB.getDescription(), audioEntityDB.getName(),
                String.valueOf(audioEntityDB.getLength()), getFieldsAsFieldValues(audioEntityDB));
    }

    public static KnowledgeAddDocumentPayload convertToDocumentPayload(KnowledgeDocumentEntityDB document) {
        return new KnowledgeAddDocumentPayload(document.getRemoteUri(), document.getParentId(),
                document.getDescription(), document.getName(), document.getSubType(),
                getFieldsAsFieldValues(document), document.getSize());
    }

    public static KnowledgeAddImagePayload convertToImagePayload(KnowledgeImageEntityDB img) {
        // The annotation data is serialized to JSON text with Gson and sent alongside size, type,
        // subtype, location and capture time.
        return new KnowledgeAddImagePayload(img.getThumbnail(), img.getRemoteUri(),
                img.getParentId(), img.getDescription(), img.getName(),
                new Gson().toJson(img.getAnnotationData()),
                getFieldsAsFieldValues(img), img.getSize(),
                img.getType(), img.getSubType(), img.getLocation(), img.getLocationTakenTime());
    }

    public static KnowledgeAddVideoPayload convertToVideoPayload(KnowledgeVideoEntityDB video) {
        // As with audio, the video length is sent as a string, and location and capture time are
        // added.
        return new KnowledgeAddVideoPayload(video.getThumbnail(), video.getRemoteUri(),
                video.getParentId(), video.getDescription(), video.getName(),
                String.valueOf(video.getLength()), getFieldsAsFieldValues(video), video.getSize(),
                video.getLocation(), video.getLocationTakenTime());
    }

    public static KnowledgeAddSnippetPayload convertToSnippetPayload(KnowledgeSnippetEntityDB snippet) {
        // Snippets pass an empty string as the second argument, the position that carries the
        // remote URI in the audio and image payloads above.
        return new KnowledgeAddSnippetPayload(snippet.getThumbnail(), "", snippet.getParentId(),
                snippet.getDescription(), snippet.getName(), getFieldsAsFieldValues(snippet));
    }

    public static KnowledgeAddProcedurePayload convertToProcedurePayload(KnowledgeProcedureEntityDB procedure) {
        // Procedures and texts send only thumbnail, parent, description, name and custom fields,
        // with no URI or size.
        return new KnowledgeAddProcedurePayload(procedure.getThumbnail(), procedure.getParentId(),
                procedure.getDescription(), procedure.getName(), getFieldsAsFieldValues(procedure));
    }

    public static KnowledgeAddTextPayload convertToTextPayload(KnowledgeTextDb text) {
        return new KnowledgeAddTextPayload(text.getThumbnail(), text.getParentId(),
                text.getDescription(), text.getName(), getFieldsAsFieldValues(text));
    }

    public static KnowledgeAddFolderPayload convertToFolderPayload(KnowledgeFolderEntityDB folderEntityDB) {
        // Folders pass null in the position that carries the thumbnail in the other payloads, and
        // send no custom fields.
        return new KnowledgeAddFolderPayload(null, folderEntityDB.getParentId(), folderEntityDB.getDescription(), folderEntityDB.getName());
    }

    public static List<FieldValue> getFieldsAsFieldValues(KnowledgeCustomFieldsEntityDB baseModel) {
        final List<FieldValue> fields = new ArrayList<>();
        // Never returns null: a null model, or one with no fields, gives an empty list.
        if (baseModel == null || CollectionUtils.isEmpty(baseModel.getFields())) {
            return fields;
        }
        for (BaseField modelField : baseModel.getFields()) {
            // Fields whose value is null are skipped, so only fields that hold a value are sent.
            if (modelField.getValue() == null) {
                continue;
            }
            fields.add(modelField.toFieldValue());

        }
        return fields;
    }

    public static List<FieldValue> getDescriptionAsFieldValueListItem(String body) {
        // A null body returns null before any custom fields are read.
        if (body == null) {
            return null;
        }
        List<Field> ticketCustomFields = TicketUtils.getCustomFields(null, true);
        if (!CollectionUtils.isEmpty(ticketCustomFields)) {
            for (Field field : ticketCustomFields) {
                // The first ticket custom field of type TEXT whose name matches description is
                // converted and given the body as its value.
                if (JavaUtils.equals(field.getType(), "TEXT") && DESCRIPTION_CUSTOM_FILED_NAME.equalsIgnoreCase(field.getName())) {
                    FieldValue fieldValue = field.toFieldValue();
                    fieldValue.setValue(body);
                    // The result is a one-element immutable list, so callers cannot add further
                    // values to it.
                    return Collections.singletonList(fieldValue);
                }
            }
        }
        // When no matching field exists the result is also null, not an empty list.
        return null;
    }

    /**
     * Finds received added items that already exist in the local DB, removes them from the added list
     * and returns them. The added list is sorted by id in place.
     */
    public static List<KnowledgeBaseEntity> findAlreadyAddedBaseEntitiesAndRemoveThemFromAddedList(List<KnowledgeBaseEntity> addedItems) {
        // A null or empty input returns a new empty list without querying the database.
        if (addedItems == null || addedItems.isEmpty()) {
            return new ArrayList<>();
        }
        final List<Integer> recivedIds = new ArrayList<>(addedItems.size());
        for (KnowledgeBaseEntity addedItem : addedItems) {
            recivedIds.add(addedItem.getId());
        }

        // Local ids are wrapped in placeholder entities that carry only an id, so they can be
        // compared with the received entities by the id comparator.
        final List<Integer> baseEntitiesIds = DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().getBaseEntitiesIds(true);
        List<KnowledgeBaseEntity> existedMockItems = new ArrayList<>(baseEntitiesIds.size());
        for (Integer baseEntitiesId : baseEntitiesIds) {
            KnowledgeBaseEntity knowledgeBaseEntity = new KnowledgeBaseEntity();
            knowledgeBaseEntity.setId(baseEntitiesId);
            existedMockItems.add(knowledgeBaseEntity);
        }

        // The added list is sorted in place by id before the intersection, so callers see it
        // reordered.
        Collections.sort(addedItems, DEFAULT_KNOWLEDGE_BASE_ENTITY_COMPARATOR);
        final List<KnowledgeBaseEntity> alreadyExists = JavaUtils.intersectSortedLists(addedItems, existedMockItems, DEFAULT_KNOWLEDGE_BASE_ENTITY_COMPARATOR);
        // Whatever the intersection returns is removed from the caller's added list, so that list
        // must be mutable. Example: if the intersection yields the entities with ids 3 and 9, a
        // list sorted to [3, 7, 9] ends as [7].
        addedItems.removeAll(alreadyExists);
        return alreadyExists;
    }

    /**
     * Returns the already added items whose local DB entries are older than {@code thresholdTimestamp}.
     */
    public static List<KnowledgeBaseEntity> handleAlreadyAddedBaseEntities(List<KnowledgeBaseEntity> alreadyAddedItems, long thresholdTimestamp) {
        // A null or empty input returns a new empty list without querying the database.
        if (alreadyAddedItems == null || alreadyAddedItems.isEmpty()) {
            return new ArrayList<>();
        }
        final List<String> checkIds = new ArrayList<>(alreadyAddedItems.size());
        for (KnowledgeBaseEntity addedItem : alreadyAddedItems) {
            checkIds.add(String.valueOf(addedItem.getId()));
        }

        // Ids are sent to the database as strings. Only ids whose local entries are older than the
        // threshold come back.
        final List<Integer> baseEntitiesIds = DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().getBaseEntitiesIdsThatAreOlderThanTimestamp(checkIds, thresholdTimestamp, true);
        // The developer toast reports how many checked items are old enough to count as edits. For
        // five checked items with none old enough, it shows "0/5 ..." and an empty list is
        // returned.
        if (baseEntitiesIds == null || baseEntitiesIds.isEmpty()) {
            Toaster.showForDev("0/" + checkIds.size() +  " items were already added but should be treated as edited!");
            return new ArrayList<>();
        }

        // A partial match, such as 3 of 5, is reported as "3/5 ..." and processing continues with
        // those 3.
        if (baseEntitiesIds.size() < checkIds.size()) {
            Toaster.showForDev(baseEntitiesIds.size() + "/" + checkIds.size() + " items were already added but should be treated as edited!");
        }

        final List<KnowledgeBaseEntity> oldExistedMockItems = new ArrayList<>(baseEntitiesIds.size());
        for (Integer baseEntitiesId : baseEntitiesIds) {
            KnowledgeBaseEntity knowledgeBaseEntity = new KnowledgeBaseEntity();
            knowledgeBaseEntity.setId(baseEntitiesId);
            oldExistedMockItems.add(knowledgeBaseEntity);
        }

        // The old ids are wrapped as id-only placeholders and intersected with the input by id, so
        // only the already added items selected by the threshold are returned.
        return JavaUtils.intersectSortedLists(alreadyAddedItems, oldExistedMockItems, KnowledgeUtil.DEFAULT_KNOWLEDGE_BASE_ENTITY_COMPARATOR);
    }

    /**
     * Stores the retrieved sync results in the local DB. Added entities that already exist locally
     * and are older than the threshold timestamp are treated as updates.
     *
     * @param retrievedSyncEntities entities newly added to knowledge library of the assigned user.
     * @param retrievedSyncUpdates  entities edited that are known to the assigned user
     * @param retrievedSyncRemoved  entities deleted from the library and should not be available anymore by the assigned user
     * @param thresholdTimestamp    timestamp to detect "newly" added entities that are not actually new
     *                              (looked up in local DB using Entity ID)
     */
    public static void processRetrievedEntitiesResult(List<KnowledgeBaseEntity> retrievedSyncEntities, List<KnowledgeBaseEntity> retrievedSyncUpdates,
                                                      List<KnowledgeBaseEntity> retrievedSyncRemoved, long thresholdTimestamp) {

        // Already existing items are taken out of the added list first, and those older than the
        // threshold are appended to the updates list. Existing items that are not older end up in
        // neither list. Both lists are changed in place.
        retrievedSyncUpdates.addAll(handleAlreadyAddedBaseEntities(findAlreadyAddedBaseEntitiesAndRemoveThemFromAddedList(retrievedSyncEntities), thresholdTimestamp));

        // Image URIs are refreshed for the whole update list, including the reclassified items,
        // before any row is written.
        DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().updateImagesUrisForEntitiesIfNeeded(retrievedSyncUpdates);

        // The remaining new items are inserted into the base entities first. The log line prints
        // the second element of the result pair.
        Log.d(TAG, DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().insertKnowledgeBaseEntitiesSync(retrievedSyncEntities).second);

        // A separate copy of the remaining added items is handed to insertKnowledgeEntitiesSync,
        // so it does not receive the caller's list instance.
        final List<KnowledgeBaseEntity> extraKnowledgeEntities = new ArrayList<>();
        for (KnowledgeBaseEntity retrievedSyncEntity : retrievedSyncEntities) {
            extraKnowledgeEntities.add(retrievedSyncEntity);
        }
        Log.d(TAG, DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().insertKnowledgeEntitiesSync(extraKnowledgeEntities).second);

        // Updates are written through the base method and then the entity method, mirroring the
        // insert order above.
        DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().updateKnowledgeBaseEntitiesSync(retrievedSyncUpdates);
        DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().updateKnowledgeEntitiesSync(retrievedSyncUpdates);

        // For removed items, offline files are deleted first, while the database rows still exist,
        // and then the rows are deleted.
        if (retrievedSyncRemoved != null && !retrievedSyncRemoved.isEmpty()) {
            KnowledgeOfflineManager.getInstance().deleteOfflineFilesForRemovedKnowledgeEntities(retrievedSyncRemoved);
            Log.d(TAG, DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().deleteKnowledgeEntitiesSync(retrievedSyncRemoved).second);
        }

        // Listeners are notified once, and only if any of the three lists is non-empty after
        // reclassification. An added list emptied by reclassification, with no updates or
        // removals, triggers no notification.
        if (!retrievedSyncEntities.isEmpty() || !retrievedSyncUpdates.isEmpty() || (retrievedSyncRemoved != null && !retrievedSyncRemoved.isEmpty())) {
            DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().onKnowledgeEntitiesUpdated();
        }
    }

    public static void downloadTextFilesForEntities(List<KnowledgeBaseEntity> entities) {
        // Only KnowledgeText entities whose body is a URL are changed: the body is replaced by the
        // downloaded text and the URL flag is cleared. Files are read one entity after another,
        // each call returning the file's contents.
        for (KnowledgeBaseEntity entity : entities) {
            if (entity instanceof KnowledgeText) {
                KnowledgeText textEntity = (KnowledgeText) entity;
                if (textEntity.isBodyUrl()) {
                    try {
                        Log.d(TAG, "download text file: " + textEntity.getBody());
                        textEntity.setBody(RawRequestManager.INSTANCE.readTextFile(textEntity.getBody()));
                        textEntity.setBodyIsUrl(false);
                    } catch (Exception e) {
                        // A failed read is logged and leaves the body and flag unchanged, so the
                        // entity still holds the URL and a later call tries it again. The loop
                        // then continues with the next entity.
                        Log.e(TAG, "downloadTextFilesForEntities failed for " + textEntity.getBody(), e);
                    }
                }
            }
        }
    }

    public static void downloadTextFilesForDBEntities(List<KnowledgeBaseEntityDB> entities) {
        // The database variant keeps the text URL in the description field, and checks every
        // entity for the URL flag, not only texts.
        for (KnowledgeBaseEntityDB entity : entities) {
            if (entity.isBodyUrl()) {
                try {
                    Log.d(TAG, "download text file: " + entity.getDescription());
                    entity.setDescription(RawRequestManager.INSTANCE.readTextFile(entity.getDescription()));
                    entity.setBodyIsUrl(false);
                } catch (Exception e) {
                    // As in the raw variant, a failure leaves the URL and flag in place and moves
                    // on to the next entity.
                    Log.e(TAG, "downloadTextFilesForEntities failed for " + entity.getDescription(), e);
                }
            }
        }
    }

    public static void resetAssets() {
        // All stored assets are deleted asynchronously. The delta reset and refetch run only in
        // the completion callback.
        DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().deleteAllAssetsAsync(mutationResult -> {
            // reset delta after delete is completed, not before start
            PersistenceManager.getInstance().setKnowledgeAssetsDeltaTime(0L, false);
            // The jobs are scheduled after the delta time is set to 0, so they start from the
            // reset value.
            GetAllAssetsJob.scheduleJobs();
        });
    }

    public static void filterOutEntitiesByType(List<KnowledgeBaseEntityDB> entitiesDB, String[] options) {
        // Removes, in place, every entity whose type equals any of the options, so the options
        // name what to exclude. Example: {"FOLDER", "VIDEO"} drops folders and videos and keeps
        // everything else. The list must support Iterator.remove.
        Iterator<KnowledgeBaseEntityDB> iterator = entitiesDB.iterator();
        KnowledgeBaseEntityDB entity;
        while (iterator.hasNext()) {
            entity = iterator.next();
            for (String option : options) {
                if (entity.getType().equals(option)) {
                    iterator.remove();
                    // Stops at the first match, because a second iterator.remove for the same
                    // element would throw IllegalStateException.
                    break;
                }
            }
        }
    }

    public static void filterOutEntitiesByAllowedSubType(List<KnowledgeBaseEntityDB> entitiesDB, String[] options) {
        // Here the options are the allowed subtypes, and a null or empty array keeps every entity.
        if (options == null || options.length == 0) {
            return;
        }
        Iterator<KnowledgeBaseEntityDB> iterator = entitiesDB.iterator();
        while (iterator.hasNext()) {
            KnowledgeBaseEntityDB entity = iterator.next();
            String subType = null;
            if (entity instanceof KnowledgeDocumentEntityDB) {
                subType = ((KnowledgeDocumentEntityDB) entity).getSubType();
            } else if (entity instanceof KnowledgeImageEntityDB) {
                subType = ((KnowledgeImageEntityDB) entity).getSubType();

            }

            // Folders are always kept. Documents and images stay only if their subtype is listed,
            // and any other entity type has no subtype and is removed. Example: with {"PDF"}, a
            // folder and a PDF document stay, while a WORD document and an audio item are removed.
            if (!(entity instanceof KnowledgeFolderEntityDB)
                    && (
                    subType == null
                            || !Arrays.asList(options).contains(subType)
            )
            ) {
                iterator.remove();
            }
        }
    }

    public static void filterOutEntitiesByAllowedFileExtensions(List<KnowledgeBaseEntityDB> entitiesDB, String[] allowedExtensions) {
        // A null or empty array keeps every entity.
        if (allowedExtensions == null || allowedExtensions.length == 0) {
            return;
        }
        Iterator<KnowledgeBaseEntityDB> iterator = entitiesDB.iterator();
        while (iterator.hasNext()) {
            KnowledgeBaseEntityDB entity = iterator.next();
            if (entity instanceof KnowledgeFolderEntityDB) {
                continue;
            }
            // A non-folder entity stays only if it is a URI entity with a non-empty extension
            // found in the allowed array. With QUICK_KNOWLEDGE_ALLOWED_EXTENSIONS, an entity whose
            // extension is png stays and one whose extension is pdf is removed.
            if (entity instanceof KnowledgeBaseUriEntityDB) {
                String extension = ((KnowledgeBaseUriEntityDB) entity).obtainExtension();
                if (!TextUtils.isEmpty(extension)
                        && ArrayUtils.contains(allowedExtensions, extension)
                ) {
                    continue;
                }
            }

            //not a folder, file without extension or not of allowed by extension type - filter out
            iterator.remove();
        }
    }
}
