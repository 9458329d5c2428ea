/*
 * Connects stored knowledge-base entities to the chat and upload screens. It opens items on the
 * device, shares them, turns them into chat messages or send requests, builds new knowledge items
 * from chat attachments, and answers ownership and permission questions. Opening goes through
 * openKnowledgeItem, which may first fetch a secure link asynchronously and then calls
 * openKnowledgeItemInternal to pick an intent by item type and document subtype. Forwarding goes
 * through createChatMessagesSendRequestBatchFromKnowledgeItems, which expands snippets, reloads
 * full entities and hands them to prepareChatMessagesRequests, where updateMessage stamps each
 * converted message. Upload flows fill a new KnowledgeItem from a chat message and end in
 * startUploadKnowledgeItemDetailsFragment, sometimes after a background size lookup that returns
 * to the UI thread.
 */
package com.talsatra.baseclient.knowledge.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.main_activity.FragmentNavigationManager;
import com.talsatra.baseclient.activities.main_activity.fragments.details.KnowledgeItemDetailsHeaderFragment;
import com.talsatra.baseclient.activities.main_activity.fragments.details.UploadKnowledgeItemDetailsFragment;
import com.talsatra.baseclient.dialogs.DialogFactory;
import com.talsatra.baseclient.managers.AnnotationsManager;
import com.talsatra.baseclient.utils.PdfChatItemHelper;
import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.common.adapters.ChatListUtils;
import com.talsatra.common.communication.errors.RequestError;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeAnnotationsData;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeAudio;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeDocument;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeImage;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeItem;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeVideo;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAssetArSceneEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAudioEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseUriEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeDocumentEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeFolderEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeImageEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureStepEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeSnippetEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeTextDb;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeVideoEntityDB;
import com.talsatra.common.communication.managers.RequestManager;
import com.talsatra.common.communication.managers.base.AbsRequestManager;
import com.talsatra.common.communication.userServerInterface.responses.SecureLinkResponse;
import com.talsatra.common.managers.AbsFragmentNavigationManager;
import com.talsatra.common.managers.FBStateManager;
import com.talsatra.common.managers.PersistenceManager;
import com.talsatra.common.managers.ProgressDialogManagerFactory;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.quickBlox.messages.AbsChatMessage;
import com.talsatra.common.quickBlox.messages.AbsUserChatMessage;
import com.talsatra.common.quickBlox.messages.AttachmentChatMessage;
import com.talsatra.common.quickBlox.messages.AttachmentChatMessageSendRequest;
import com.talsatra.common.quickBlox.messages.AudioChatMessage;
import com.talsatra.common.quickBlox.messages.BaseChatMessageSendRequest;
import com.talsatra.common.quickBlox.messages.DocumentChatMessage;
import com.talsatra.common.quickBlox.messages.MediaChatMessageSendRequest;
import com.talsatra.common.quickBlox.messages.PdfChatMessage;
import com.talsatra.common.quickBlox.messages.TextChatMessage;
import com.talsatra.common.quickBlox.messages.VideoChatMessage;
import com.talsatra.common.quickBlox.messages.image.ImageChatMessage;
import com.talsatra.common.quickBlox.messages.image.ImageChatMessageSendRequest;
import com.talsatra.common.utils.AndroidUtils;
import com.talsatra.common.utils.ExtUtil;
import com.talsatra.common.utils.ImageManager;
import com.talsatra.common.utils.IntentUtil;
import com.talsatra.common.utils.JavaUtils;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.ResourcesManager;
import com.talsatra.common.utils.Toaster;
import com.talsatra.common.utils.UnitConvertor;
import com.talsatra.common.utils.s3uploader.BitmapUtil;
import com.talsatra.common.utils.s3uploader.FileUtils;
import com.talsatra.common.utils.s3uploader.S3Manager;
import com.talsatra.common.utils.video.VideoManagerHelper;
import com.renvevex.lime.hlsdk.core.android_util.NetworkAndInternetStateManager;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;

/**
 * Holds only static helpers and no state beyond the log tag. Several methods delegate to the class
 * of the same simple name in the common utils package, which is always written with its full
 * package name so the call does not resolve to this class.
 */
public class KnowledgeUtil {

    /**
     * Log tag, also passed to prepareChatMessagesRequests by the batch builder so per-item
     * conversion failures are logged under this class.
     */
    private static final String TAG = "KnowledgeUtil";

    /**
     * Opens an item and returns a flag string for the caller. The flag is null when nothing more
     * is needed or when opening continues asynchronously; otherwise it is the value from
     * openKnowledgeItemInternal, such as "DOWNLOAD_BEFORE_OPEN_ERROR". When a secure link is
     * required, the method returns null at once and the item opens later in the link callback, so
     * the caller gets no flag for that path.
     */
    public static String openKnowledgeItem(Activity activity, AbsFragmentNavigationManager fragmentNavigationManager,
                                           String uriString, boolean isLocal, @NonNull KnowledgeBaseEntityDB knowledgeItem) {
        String specialFlag = null;
        // A null activity ends the call with null before any dialog is shown or any request
        // starts.
        if (activity == null) {
            return specialFlag;
        }
        // The common helper decides, from the local flag and the entity, whether the URI must be
        // exchanged for a signed link before opening.
        if (com.talsatra.common.utils.KnowledgeUtil.isSecureLinkRequired(isLocal, knowledgeItem)) {
            ProgressDialogManagerFactory.getProgressDialogManager().show(activity);
            // Only URI-bearing entities can supply a URI, falling back to their view URI when none
            // was passed. For any other entity the URI is cleared, so the link request is made
            // with null.
            if (knowledgeItem instanceof KnowledgeBaseUriEntityDB) {
                if (uriString == null) {
                    uriString = ((KnowledgeBaseUriEntityDB) knowledgeItem).getUriForView();
                }
            } else {
                uriString = null;
            }
            // The callback reopens through the internal method with the signed URL and isLocal set
            // to false, whatever flag the caller passed in.
            generateSecureLink(activity, knowledgeItem, uriString, uri -> openKnowledgeItemInternal(
                    activity, fragmentNavigationManager, uri, false, knowledgeItem));
        } else {
            // Without a secure link the item opens synchronously and its flag is returned
            // directly.
            specialFlag = openKnowledgeItemInternal(
                    activity, fragmentNavigationManager, uriString, isLocal, knowledgeItem);
        }
        return specialFlag;
    }

    /**
     * Shares the entity's remote URI as text through AndroidUtils.shareTextViaIntent. The local
     * URI is never read here, so an item that exists only on the device produces the error toast
     * instead.
     */
    public static void shareKnowledgeItem(@NonNull Activity activity,
                                          @NonNull KnowledgeBaseEntityDB knowledgeItem) {
        String uriString = null;
        // Entities without a URI leave uriString null, which the emptiness check below turns into
        // the error toast.
        if (knowledgeItem instanceof KnowledgeBaseUriEntityDB) {
            uriString = ((KnowledgeBaseUriEntityDB) knowledgeItem).getRemoteUri();
        }
        if (TextUtils.isEmpty(uriString)) {
            com.talsatra.common.utils.KnowledgeUtil.showErrorToast(knowledgeItem);
        } else {
            // When S3 access needs an auth cookie, the raw remote URI is first exchanged for a
            // signed link and the signed URL is shared. Otherwise the raw URI is shared
            // immediately.
            if (S3Manager.getInstance().isAuthCookieRequired()) {
                generateSecureLink(activity, knowledgeItem, uriString,
                        uri -> AndroidUtils.shareTextViaIntent(activity, uri));
            } else {
                AndroidUtils.shareTextViaIntent(activity, uriString);
            }
        }
    }

    /**
     * Requests a signed link for uriForView asynchronously and keeps the progress dialog up until
     * either callback runs. On success the signed URL is handed to onSuccessListener. On error the
     * item's error toast is shown and the listener is never called, so callers must not depend on
     * it running.
     */
    private static void generateSecureLink(@NonNull Activity activity,
                                           @NonNull KnowledgeBaseEntityDB knowledgeItem,
                                           String uriForView, Consumer<String> onSuccessListener) {
        ProgressDialogManagerFactory.getProgressDialogManager().show(activity);
        RequestManager.getInstance().getUserRequestManager().generateSecureLinkAsync(uriForView,
                new AbsRequestManager.IClientResponseListener<SecureLinkResponse>() {
                    @Override
                    public void success(SecureLinkResponse response) {
                        ProgressDialogManagerFactory.getProgressDialogManager().dismiss();
                        onSuccessListener.accept(response.getUrl());
                    }

                    @Override
                    public void error(RequestError requestError) {
                        ProgressDialogManagerFactory.getProgressDialogManager().dismiss();
                        com.talsatra.common.utils.KnowledgeUtil.showErrorToast(knowledgeItem);
                    }
                });
    }

    /**
     * Chooses how to open the item from its type string, and returns null on every path except a
     * remote office document. AUDIO and VIDEO get type-specific intents, DOCUMENT defers to
     * openKnowledgeDocumentOrGenerateIntent, and DATAPULSE builds nothing of its own. Any other
     * type goes to the extension-based intent below.
     */
    private static String openKnowledgeItemInternal(Activity activity, AbsFragmentNavigationManager fragmentNavigationManager,
                                                    String uriString, boolean isLocal, KnowledgeBaseEntityDB knowledgeItem) {
        Intent intent = null;
        if (knowledgeItem == null) {
            return null;
        }
        // A URI that is passed in, such as the signed URL from the secure-link callback, is kept.
        // Only a null URI falls back to the entity's view URI, and non-URI entities always end
        // with null.
        if (knowledgeItem instanceof KnowledgeBaseUriEntityDB) {
            if (uriString == null) {
                uriString = ((KnowledgeBaseUriEntityDB) knowledgeItem).getUriForView();
            }
        } else {
            uriString = null;
        }
        // getType() must be non-null, because a switch on a null String throws
        // NullPointerException.
        String type = knowledgeItem.getType();
        switch (type) {
            case "AUDIO":
                if (uriString != null) {
                    intent = IntentUtil.getAudioIntent(uriString, isLocal);
                }
                break;
            case "VIDEO":
                if (uriString != null) {
                    intent = IntentUtil.getVideoIntent(uriString, isLocal);
                }
                break;
            case "DOCUMENT": {
                // The cast relies on DOCUMENT entities being KnowledgeDocumentEntityDB instances;
                // a mismatch throws ClassCastException.
                KnowledgeDocumentEntityDB knowledgeDocument = (KnowledgeDocumentEntityDB) knowledgeItem;
                if (isLocal || !knowledgeDocument.isDocumentOfficeType()) { // the document has to be downloaded before opening it
                    // Example: a local WORD document yields the pair (Word intent, false), so the
                    // intent is started further down. A remote PDF is shown in the app and yields
                    // (null, true), so the method returns at once.
                    Pair<Intent, Boolean> documentIntentPair = openKnowledgeDocumentOrGenerateIntent(
                            activity, fragmentNavigationManager, knowledgeDocument, uriString, isLocal);
                    // second is a Boolean object, so it is checked for null before unboxing.
                    if (documentIntentPair.second != null && documentIntentPair.second) { // the document was opened
                        return null;
                    } else {
                        intent = documentIntentPair.first;
                    }
                } else {
                    // Returned for a remote document whose isDocumentOfficeType() is true. No
                    // intent is started, and the caller must act on the flag.
                    return "DOWNLOAD_BEFORE_OPEN_ERROR";
                }
                break;
            }
            // DATAPULSE only skips the type-specific step. With a non-null URI it still reaches
            // the extension-based fallback below.
            case "DATAPULSE":
                break;
        }
        // Fallback for types without an intent of their own and for documents whose subtype
        // produced none; the file extension in the URI selects the viewer intent.
        if (intent == null && uriString != null) {
            intent = com.talsatra.common.utils.KnowledgeUtil.getOpenItemIntentByExtension(uriString, isLocal);
        }
        if (intent != null) {
            // If no installed activity accepts the intent, the same error toast used for failed
            // secure links is shown.
            if (!AndroidUtils.startActivityWithCheck(activity, intent)) {
                com.talsatra.common.utils.KnowledgeUtil.showErrorToast(knowledgeItem);
            }
        }
        return null;
    }

    /**
     * Overload that takes the local flag from the entity's offline availability.
     */
    public static String openKnowledgeItem(Activity activity, AbsFragmentNavigationManager fragmentNavigationManager,
                                           String uriString, @NonNull KnowledgeBaseEntityDB knowledgeItem) {
        return openKnowledgeItem(activity, fragmentNavigationManager, uriString,
                knowledgeItem.isAvailableOffline(), knowledgeItem
        );
    }

    /**
     * Overload with no explicit URI, so the entity's view URI and offline flag are used.
     */
    public static String openKnowledgeItem(Activity activity, AbsFragmentNavigationManager fragmentNavigationManager,
                                           @NonNull KnowledgeBaseEntityDB knowledgeItem) {
        return openKnowledgeItem(activity, fragmentNavigationManager, null,
                knowledgeItem.isAvailableOffline(), knowledgeItem);
    }

    /**
     * Overload that reads the URI from the document entity itself.
     */
    private static Pair<Intent, Boolean> openKnowledgeDocumentOrGenerateIntent(Activity activity,
                                                                               AbsFragmentNavigationManager fragmentNavigationManager,
                                                                               KnowledgeDocumentEntityDB knowledgeDocument) {
        return openKnowledgeDocumentOrGenerateIntent(activity, fragmentNavigationManager,
                knowledgeDocument, knowledgeDocument.getUriForView());
    }

    /**
     * Delegates with the view URI and the offline availability, both read from the document
     * entity.
     */
    private static Pair<Intent, Boolean> openKnowledgeDocumentOrGenerateIntent(Activity activity,
                                                                               AbsFragmentNavigationManager fragmentNavigationManager,
                                                                               KnowledgeDocumentEntityDB knowledgeDocument,
                                                                               String uriString) {
        return openKnowledgeDocumentOrGenerateIntent(activity, fragmentNavigationManager,
                knowledgeDocument, knowledgeDocument.getUriForView(), knowledgeDocument.isAvailableOffline());
    }

    /**
     * Returns a Pair of an optional intent and whether the document was already opened inside the
     * app. Only a remote PDF is opened internally, through PdfChatItemHelper and the navigation
     * manager. Every other known subtype gets an external-viewer intent when the URI is non-null.
     * A null or unknown subtype yields (null, false).
     */
    private static Pair<Intent, Boolean> openKnowledgeDocumentOrGenerateIntent(Activity activity,
                                                                               AbsFragmentNavigationManager fragmentNavigationManager,
                                                                               KnowledgeDocumentEntityDB knowledgeDocument,
                                                                               String uriString,
                                                                               boolean isLocal) {
        // Boxed so it can go straight into the Pair. It starts as false and becomes true only in
        // the remote PDF branch.
        Boolean isOpenedInternal = false;
        Intent intent = null;
        String documentSubType = knowledgeDocument.getSubType();
        if (documentSubType != null) {
            switch (documentSubType) {
                case "TEXT":
                    if (uriString != null) {
                        intent = IntentUtil.getTextIntent(uriString, isLocal);
                    }
                    break;
                case "PDF":
                    // Local PDFs go to an external viewer intent, while remote PDFs open in the
                    // app's own PDF screen using the document name as title.
                    if (isLocal) {
                        if (uriString != null) {
                            intent = IntentUtil.getPdfIntent(uriString, isLocal);
                        }
                    } else {
                        PdfChatItemHelper.openPdfFromChat(activity, uriString, knowledgeDocument.getName(), fragmentNavigationManager);
                        isOpenedInternal = true;
                    }
                    break;
                case "EXCEL":
                    if (uriString != null) {
                        intent = IntentUtil.getExcelIntent(uriString, isLocal);
                    }
                    break;
                case "POWER_POINT":
                    if (uriString != null) {
                        intent = IntentUtil.getPptIntent(uriString, isLocal);
                    }
                    break;
                case "WORD":
                    if (uriString != null) {
                        intent = IntentUtil.getWordIntent(uriString, isLocal);
                    }
                    break;
            }
        }
        // The caller starts first only when second is false. When second is true, any intent is
        // ignored.
        return new Pair<>(intent, isOpenedInternal);
    }

    /**
     * Copies name, description, thumbnail, remote URI and local URI into a new video message.
     * User, send time and id are left for updateMessage.
     */
    @NonNull
    public static VideoChatMessage convertToAttachmentChatMessage(@NonNull KnowledgeVideoEntityDB knowledgeVideo) {
        VideoChatMessage videoChatMessage = new VideoChatMessage();
        videoChatMessage.setFileName(knowledgeVideo.getName());
        videoChatMessage.setDescription(knowledgeVideo.getDescription());
        videoChatMessage.setVideoThumbUrl(knowledgeVideo.getThumbnail());
        videoChatMessage.setAttachmentUrl(knowledgeVideo.getRemoteUri());
        videoChatMessage.setLocalUri(knowledgeVideo.getLocalUri());
        return videoChatMessage;
    }

    @NonNull
    public static AudioChatMessage convertToAttachmentChatMessage(@NonNull KnowledgeAudioEntityDB knowledgeAudio) {
        AudioChatMessage audioChatMessage = new AudioChatMessage();
        audioChatMessage.setFileName(knowledgeAudio.getName());
        audioChatMessage.setDescription(knowledgeAudio.getDescription());
        audioChatMessage.setAttachmentUrl(knowledgeAudio.getRemoteUri());
        audioChatMessage.setLocalUri(knowledgeAudio.getLocalUri());
        return audioChatMessage;
    }

    @NonNull
    private static TextChatMessage convertToTextChatMessage(@NonNull KnowledgeBaseEntityDB knowledgeEntityDB) {
        return new TextChatMessage(knowledgeEntityDB.getDescription());
    }

    @Nullable
    public static AttachmentChatMessage convertToAttachmentChatMessage(@NonNull KnowledgeDocumentEntityDB knowledgeDocument) {
        AttachmentChatMessage attachmentChatMessage = null;
        String documentSubType = knowledgeDocument.getSubType();
        if (documentSubType == null) {
            Log.e("convertToAttachmentChatMessage", "item with id " + knowledgeDocument.getItemId() + " has no subtype value");
            return null;
        }
        switch (documentSubType) {
            case "PDF":
                attachmentChatMessage = new PdfChatMessage();
                break;

            // Example: subtype "EXCEL" becomes a DocumentChatMessage whose subtype is "EXCEL", and
            // it then gets the same name, description and URIs as a PDF would.
            default:
                DocumentChatMessage documentChatMessage = new DocumentChatMessage();
                documentChatMessage.setSubType(documentSubType);
                attachmentChatMessage = documentChatMessage;
                break;
        }
        attachmentChatMessage.setFileName(knowledgeDocument.getName());
        attachmentChatMessage.setDescription(knowledgeDocument.getDescription());
        attachmentChatMessage.setAttachmentUrl(knowledgeDocument.getRemoteUri());
        attachmentChatMessage.setLocalUri(knowledgeDocument.getLocalUri());
        return attachmentChatMessage;
    }

    /**
     * Delegates to the common converter and passes isLayersEnabled through unchanged.
     */
    public static ImageChatMessage convertToImageChatMessage(@NonNull KnowledgeImageEntityDB knowledgeImage, boolean isLayersEnabled) {
        return com.talsatra.common.utils.KnowledgeUtil.convertToImageChatMessage(knowledgeImage, isLayersEnabled);
    }

    /**
     * AR scene assets go through the common scene converter rather than the image conversion.
     */
    public static ImageChatMessage convertToImageChatMessage(@NonNull KnowledgeAssetArSceneEntityDB assetArSceneEntityDB) {
        return com.talsatra.common.utils.KnowledgeUtil.convertSceneToImageChatMessage(assetArSceneEntityDB);
    }

    /**
     * Defaults to layers disabled. prepareChatMessagesRequests uses this form, while
     * convertToChatMessage asks for layers explicitly.
     */
    public static ImageChatMessage convertToImageChatMessage(@NonNull KnowledgeImageEntityDB knowledgeImage) {
        return convertToImageChatMessage(knowledgeImage, false);
    }

    @Nullable
    public static AbsUserChatMessage convertToChatMessage(@NonNull KnowledgeBaseEntityDB knowledgeItem) {
        AbsUserChatMessage absUserChatMessage = null;
        switch (knowledgeItem.getType()) {
            case "IMAGE":
                absUserChatMessage = convertToImageChatMessage((KnowledgeImageEntityDB) knowledgeItem, true);
                updateMessage(absUserChatMessage);
                break;
            case "AUDIO":
                absUserChatMessage = convertToAttachmentChatMessage((KnowledgeAudioEntityDB) knowledgeItem);
                updateMessage(absUserChatMessage);
                break;
            case "VIDEO":
                absUserChatMessage = convertToAttachmentChatMessage((KnowledgeVideoEntityDB) knowledgeItem);
                updateMessage(absUserChatMessage);
                break;
            case "TEXT":
                absUserChatMessage = convertToTextChatMessage(knowledgeItem);
                updateMessage(absUserChatMessage);
                break;
            case "DOCUMENT":
                absUserChatMessage = convertToAttachmentChatMessage((KnowledgeDocumentEntityDB) knowledgeItem);
                updateMessage(absUserChatMessage);
                break;
        }
        return absUserChatMessage;
    }

    public static void forwardSelectedItemsToTicket(@NonNull Fragment contextHolderFragment,
                                                    @NonNull FragmentNavigationManager knowledgeItemDetailsListener,
                                                    @NonNull String ticketId,
                                                    @NonNull List<KnowledgeBaseEntityDB> items) {
        // Starts the share activity built by the workbox manager from a new ArrayList of the
        // items, using the fragment's context. requireContext throws IllegalStateException if the
        // fragment is not attached.
        contextHolderFragment.startActivity(BaseTalsaTraApplication.getInstance().getHLWorkboxManager().getIntentForKnowledgeShare(contextHolderFragment.requireContext(), new ArrayList<>(items)));
    }

    /**
     * Builds one send batch from the selected items in three steps. Snippets are replaced by the
     * items they contain, the collected list is reloaded as full entities by the database manager,
     * and each entity is turned into a request by prepareChatMessagesRequests. A null input list
     * produces a batch built from an empty list.
     */
    public static BaseChatMessageSendRequest.AbsChatMessageSendRequestBatch createChatMessagesSendRequestBatchFromKnowledgeItems(
            List<KnowledgeBaseEntityDB> knowledgeItems
    ) {
        DataBaseManager.KnowledgeEntitiesManager manager
                = DataBaseManager.getInstance().getKnowledgeEntitiesDbManager();
        List<KnowledgeBaseEntityDB> entityDBS
                = new ArrayList<>();
        if (knowledgeItems != null) {
            // A single flag covers the whole batch, so at most one toast appears however many
            // snippets turn out empty.
            boolean isNeedToShowError
                    = false;
            for (KnowledgeBaseEntityDB knowledgeBaseEntityDB : knowledgeItems) {
                // Each type string must be non-null, since the switch below throws
                // NullPointerException on null.
                String type = knowledgeBaseEntityDB.getType();
                switch (type) {
                    case "SNIPPET": {
                        List<KnowledgeBaseEntityDB> knowledgeFullEntityItems
                                = handleSnippetAttached(knowledgeBaseEntityDB, manager);
                        // Example: forwarding an empty snippet plus one image adds only the image,
                        // then shows the cannot-forward-snippets toast once.
                        if (knowledgeFullEntityItems.isEmpty()) {
                            isNeedToShowError = true;
                        }
                        entityDBS.addAll(knowledgeFullEntityItems);
                        break;
                    }
                    default: {
                        entityDBS.add(knowledgeBaseEntityDB);
                        break;
                    }
                }
            }
            if (isNeedToShowError) {
                Toaster.show(ResourcesManager.getString(R.string.cannot_forward_snippets_without_items));
            }
        }
        // Conversion works on the entities returned by getFullEntitiesSync rather than on the
        // objects the caller passed in.
        List<KnowledgeBaseEntityDB> result = manager.getFullEntitiesSync(entityDBS);
        return new BaseChatMessageSendRequest.AbsChatMessageSendRequestBatch(
                prepareChatMessagesRequests(TAG, result)
        );
    }

    /**
     * Synchronously loads the full items that belong to the snippet's item id; an empty result
     * means the snippet has nothing to forward.
     */
    private static List<KnowledgeBaseEntityDB> handleSnippetAttached(KnowledgeBaseEntityDB knowledgeBaseEntityDB, DataBaseManager.KnowledgeEntitiesManager manager) {
        return manager.getFullEntityItemsBySnippetIdSync(knowledgeBaseEntityDB.getItemId());
    }

    /**
     * Turns each entity into a send request by type, after stamping its message through
     * updateMessage. Entities of other types are skipped. An exception while converting one entity
     * is logged under the given tag and skips only that entity, so one mismatched cast does not
     * abort the rest. Output order follows input order.
     */
    public static List<BaseChatMessageSendRequest> prepareChatMessagesRequests(String tag,
                                                                               List<KnowledgeBaseEntityDB> items) {
        List<BaseChatMessageSendRequest> sendRequests = new ArrayList<>();
        for (KnowledgeBaseEntityDB knowledgeItem
                : items) {
            try {
                BaseChatMessageSendRequest sendRequest = null;
                switch (knowledgeItem.getType()) {
                    case "IMAGE": {
                        // Images are converted with layers disabled, and their send request is
                        // built with the flag set to true, like the media and attachment requests.
                        KnowledgeImageEntityDB image
                                = (KnowledgeImageEntityDB) knowledgeItem;
                        ImageChatMessage imageChatMessage
                                = convertToImageChatMessage(image);
                        updateMessage(imageChatMessage);
                        sendRequest
                                = new ImageChatMessageSendRequest(imageChatMessage, true);

                        break;
                    }
                    case "AUDIO": {
                        KnowledgeAudioEntityDB audioEntityDB
                                = (KnowledgeAudioEntityDB) knowledgeItem;
                        AudioChatMessage audioChatMessage
                                = convertToAttachmentChatMessage(audioEntityDB);
                        updateMessage(audioChatMessage);
                        sendRequest
                                = new MediaChatMessageSendRequest(audioChatMessage, true);

                        break;
                    }
                    case "VIDEO": {
                        KnowledgeVideoEntityDB video
                                = (KnowledgeVideoEntityDB) knowledgeItem;
                        VideoChatMessage videoChatMessage
                                = convertToAttachmentChatMessage(video);
                        updateMessage(videoChatMessage);
                        sendRequest
                                = new MediaChatMessageSendRequest(videoChatMessage, true);
                        break;
                    }
                    case "TEXT": {
                        // TEXT entities must be KnowledgeTextDb instances; any other class throws
                        // here and is caught below.
                        KnowledgeTextDb knowledgeTextDb
                                = (KnowledgeTextDb) knowledgeItem;
                        TextChatMessage textChatMessage
                                = convertToTextChatMessage(knowledgeTextDb);
                        updateMessage(textChatMessage);
                        sendRequest
                                = new BaseChatMessageSendRequest(textChatMessage);
                        break;
                    }
                    case "DOCUMENT": {
                        KnowledgeDocumentEntityDB document
                                = (KnowledgeDocumentEntityDB) knowledgeItem;
                        AttachmentChatMessage attachmentChatMessage
                                = convertToAttachmentChatMessage(document);
                        updateMessage(attachmentChatMessage);
                        sendRequest
                                = new AttachmentChatMessageSendRequest(attachmentChatMessage, true);
                        break;
                    }
                }
                // Reached for types with no case above, which leave sendRequest null.
                if (sendRequest == null) {
                    continue;
                }
                sendRequests.add(sendRequest);
            } catch (Exception e) {
                // The message can be null, for example for some runtime exceptions; the throwable
                // is still logged with its stack trace.
                Log.e(tag, e.getMessage(), e);
            }
        }
        return sendRequests;
    }

    /**
     * Stamps a newly converted message as sent by the current user from this device type. It sets
     * the send time to one second before now, a new random UUID as the message id, and the
     * SentSuccessfully status. A null message is ignored, which covers documents without a
     * subtype.
     */
    private static void updateMessage(AbsUserChatMessage absUserChatMessage) {
        if (absUserChatMessage != null) {
            absUserChatMessage.updateUser();
            absUserChatMessage.setIsFromGlasses(false);
            // Example: a current time of 50_000 ms gives a send time of 49_000 ms.
            absUserChatMessage.setSendTime(System.currentTimeMillis() - 1000);
            // A fresh random UUID gives each converted copy its own id, even when the same entity
            // is converted twice.
            absUserChatMessage.setMessageQBId(UUID.randomUUID().toString());
            absUserChatMessage.setIsFromGlasses(false);
            absUserChatMessage.setDeviceType(
                    PersistenceManager.getInstance().getDeviceType());
            absUserChatMessage.setMessageSendStatus(
                    AbsChatMessage.MessageSendStatus.SentSuccessfully
            );
        }
    }

    /**
     * Sums on AsyncTask's thread pool the byte sizes that an offline download would take, then
     * reports through iDownloadOffline whether they fit. URI entities add their own size, snippets
     * add the sizes of their URI items, and procedures add the URI items of every step. Other
     * entities add nothing. The callback runs on the pool thread; only the shortage dialog is
     * posted to the UI thread.
     */
    public static void canDownloadOfflineItems(List<KnowledgeBaseEntityDB> knowledgeBaseEntityDBS,
                                               boolean showDialog,
                                               KnowledgeItemDetailsHeaderFragment.IDownloadOffline iDownloadOffline,
                                               Context context) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            long result = 0;
            for (KnowledgeBaseEntityDB knowledgeBaseEntityDB
                    : knowledgeBaseEntityDBS) {
                if (knowledgeBaseEntityDB instanceof KnowledgeBaseUriEntityDB) {
                    // Example: a 3 MB video plus a snippet whose only URI item is a 1 MB image
                    // totals 4 MB.
                    result += ((KnowledgeBaseUriEntityDB) knowledgeBaseEntityDB).getSize();
                } else if (knowledgeBaseEntityDB instanceof KnowledgeSnippetEntityDB) {
                    Integer id = knowledgeBaseEntityDB.getItemId();
                    List<KnowledgeBaseEntityDB> items = DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().getFullEntityItemsBySnippetIdSync(id);
                    for (KnowledgeBaseEntityDB baseEntityDB
                            : items) {
                        if (baseEntityDB instanceof KnowledgeBaseUriEntityDB) {
                            result += ((KnowledgeBaseUriEntityDB) baseEntityDB).getSize();
                        }
                    }
                } else if (knowledgeBaseEntityDB instanceof KnowledgeProcedureEntityDB) {
                    // Steps are loaded synchronously per procedure, and only URI items placed
                    // directly in a step count toward the total.
                    for (KnowledgeProcedureStepEntityDB stepEntityDB
                            : DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().getProcedureSteps(knowledgeBaseEntityDB.getItemId())) {
                        for (KnowledgeBaseEntityDB stepItem
                                : stepEntityDB.getStepItems()) {
                            if (stepItem instanceof KnowledgeBaseUriEntityDB) {
                                result += ((KnowledgeBaseUriEntityDB) stepItem).getSize();
                            }
                        }
                    }
                }
            }
            // The boolean passed on is the result of showExternalMemoryDialogIfNeeded for the
            // whole total, so one dialog at most is shown for the selection.
            iDownloadOffline.canDownloadOffline(showExternalMemoryDialogIfNeeded(result, showDialog, context));
        });
    }

    /**
     * Keeps the entities whose type string is PROCEDURE, cast to the procedure class, in input
     * order; null input gives an empty list.
     */
    public static List<KnowledgeProcedureEntityDB> filterProcedureEntities(List<KnowledgeBaseEntityDB> baseEntityDBS) {
        List<KnowledgeProcedureEntityDB> knowledgeProcedureEntityDBS
                = new ArrayList<>();
        if(baseEntityDBS != null) {
            for (KnowledgeBaseEntityDB knowledgeBaseEntityDB
                    : baseEntityDBS) {
                // The type is compared with equals on getType(), so every element needs a non-null
                // type.
                if (knowledgeBaseEntityDB.getType().equals("PROCEDURE")) {
                    knowledgeProcedureEntityDBS.add((KnowledgeProcedureEntityDB) knowledgeBaseEntityDB);
                }
            }
        }
        return knowledgeProcedureEntityDBS;
    }

    /**
     * Single-entity check using the entity's own stored size; the dialog and its rules are those
     * of showExternalMemoryDialogIfNeeded.
     */
    public static boolean canDownloadOfflineItem(KnowledgeBaseUriEntityDB knowledgeBaseUriEntityDB,
                                                 boolean showDialog,
                                                 Context context) {
        return showExternalMemoryDialogIfNeeded(knowledgeBaseUriEntityDB.getSize(), showDialog, context);
    }

    /**
     * Returns false only when the common helper reports too little external memory and showDialog
     * is true. In that case the unavailable-memory dialog is posted to the UI thread with the
     * pair's second value converted to GB. With showDialog false the result is true whatever the
     * space, so that flag also decides whether a shortage blocks the caller.
     */
    private static boolean showExternalMemoryDialogIfNeeded(long totalSize,
                                                            boolean showDialog,
                                                            Context context) {
        Pair<Boolean, Long> result = com.talsatra.common.utils.KnowledgeUtil.isAvailableExternalMemory(totalSize);
        if (!result.first && showDialog) {
            AndroidUtils.runOnUiThread(() -> {
                DialogFactory.createUnavailableExternalMemoryDialog(context, UnitConvertor.convertBytesIntoSize(result.second, "GB")).show();
            });
            return false;
        } else {
            return true;
        }
    }

    /**
     * Pass-through to the common helper's step title builder.
     */
    public static SpannableString getStepTitle(Context context, String num, boolean isStepIncomplete) {
        return com.talsatra.common.utils.KnowledgeUtil.getStepTitle(context, num, isStepIncomplete);
    }

    /**
     * Returns a comparator for sortBy, or null when sortBy is null; any unknown key sorts by name.
     * Only ORDER_IDX honors isDesc. LIKE, FAVORITE and UPDATED always put larger values first, and
     * NAME is always ascending.
     */
    public static Comparator<? super KnowledgeBaseEntityDB> getComparator(String sortBy, boolean isDesc) {
        if (sortBy == null) {
            return null;
        }
        Comparator<? super KnowledgeBaseEntityDB> comparator = null;
        switch (sortBy) {
            case "LIKE": {
                // Operands are reversed so items with more likes sort first.
                comparator = (o1, o2) -> {
                    Integer likesCount1 = o1.getLikesCount();
                    Integer likesCount2 = o2.getLikesCount();
                    return likesCount2.compareTo(likesCount1);
                };
                break;
            }
            case "FAVORITE": {
                // Boolean.compareTo orders false before true; reversing the operands puts
                // favorites first.
                comparator = (o1, o2) -> {
                    Boolean myFavorite1 = o1.isMyFavorite();
                    Boolean myFavorite2 = o2.isMyFavorite();
                    return myFavorite2.compareTo(myFavorite1);
                };
                break;
            }
            case "ORDER_IDX": {
                // direction is 1 for descending and -1 for ascending, read through a one-element
                // array inside the lambda.
                int[] direction
                        = new int[]{isDesc ? 1 : -1};

                comparator = (o1, o2) -> {
                    int left = o1.getOrderIndex() != null ? o1.getOrderIndex() : 0;
                    int right = o2.getOrderIndex() != null ? o2.getOrderIndex() : 0;
                    // Example: indexes 2 and 5 with isDesc false give 5.compareTo(2) times -1,
                    // which is -1, so 2 sorts first. With isDesc true, 5 sorts first. A null index
                    // counts as 0.
                    return Integer.valueOf(right).compareTo(left) * direction[0];
                };
                break;
            }
            case "UPDATED": {
                comparator = (o1, o2) -> {
                    // Operands are reversed so the most recently updated items come first.
                    Long updated1 = o1.getUpdated();
                    Long updated2 = o2.getUpdated();
                    return updated2.compareTo(updated1);
                };
                break;
            }
            case "NAME":
            default: {
                comparator = (o1, o2) -> {
                    // Lower-casing makes the order case-insensitive. Null or empty names become
                    // "", so they sort before all others.
                    String name1 = TextUtils.isEmpty(o1.getName()) ? "" : o1.getName().toLowerCase();
                    String name2 = TextUtils.isEmpty(o2.getName()) ? "" : o2.getName().toLowerCase();
                    return name1.compareTo(name2);
                };
                break;
            }
        }
        return comparator;
    }

    /**
     * Maps a file extension to a document subtype. Matching is case-sensitive, so "PDF" in
     * capitals reaches the default branch. An unknown extension leaves the subtype unchanged, logs
     * it and shows a developer-only toast. A null extension throws NullPointerException from the
     * string switch.
     */
    public static void setKnowledgeDocumentSubType(KnowledgeDocument doc, String fileExtension) {
        switch (fileExtension) {
            case "doc":
            case "docx":
                doc.setSubType("WORD");
                break;
            case "xls":
            case "xlsx":
            case "csv":
                doc.setSubType("EXCEL");
                break;
            case "ppt":
            case "pptx":
            case "ppa":
                doc.setSubType("POWER_POINT");
                break;
            case "pdf":
                doc.setSubType("PDF");
                break;
            case "txt":
                doc.setSubType("TEXT");
                break;
            default:
                Log.d(TAG, "setKnowledgeSubType: unknown file type - " + fileExtension);
                Toaster.showForDev("Unsupported file type!");
                break;
        }
    }

    /**
     * Generate thumbnail for knowledge item which is going to be uploaded,
     * and set a path to it in knowledge item.
     *
     * @param knowledgeItem entity for which thumbnail is going to be
     *                      created (for image, video knowledge items).
     * @param uriString     a path to picture (for image item) or video (for video item)
     *                      for which thumbnail is going to be created
     */
    public static void setThumbnail(Context context, KnowledgeItem knowledgeItem, String uriString) {
        // Only IMAGE and VIDEO items are changed; every other type keeps its thumbnail.
        if (knowledgeItem.getType().equals("IMAGE")) {

            KnowledgeImage knowledgeImage = (KnowledgeImage) knowledgeItem;
            // an image with annotations keeps its current thumbnail
            if (knowledgeImage.getAnnotationsInfo() == null) {
                // uriString is treated as a plain file path and turned into a file URI. The
                // thumbnail bitmap read from it is written to a temp file whose path becomes the
                // thumbnail. If that write gives no path, the original image path is used instead.
                Uri tempUri = BitmapUtil.writeBitmapToTempFile(FileUtils.getThumbnail(context, Uri.parse("file://" + uriString)));
                if (tempUri != null && tempUri.getPath() != null) {
                    knowledgeItem.setThumbnail(tempUri.getPath());
                } else {
                    knowledgeItem.setThumbnail(uriString);
                }
            }

        } else if (knowledgeItem.getType().equals("VIDEO")) {
            // A local video file that exists gets a frame thumbnail from VideoManagerHelper.
            // Anything else uses the cached local copy of the remote thumbnail.
            if (FileUtils.isLocal(uriString) && new File(uriString).exists()) {
                Uri uri = VideoManagerHelper.getThumbnail(uriString);
                if (uri != null) {
                    if (uri.getPath() != null) {
                        knowledgeItem.setThumbnail(uri.getPath());
                    }
                }
            } else {
                KnowledgeVideo knowledgeVideo = (KnowledgeVideo) knowledgeItem;
                knowledgeVideo.setThumbnail(
                        ImageManager.getLocalImagePathFromCache(knowledgeVideo.getRemoteThumbnail())
                );
            }
            // Last resort when neither step produced a path: a frame taken from the video is
            // stored in the image disk cache under uriString, and that file's path becomes the
            // thumbnail.
            if (TextUtils.isEmpty(knowledgeItem.getThumbnail())) {
                File file = ImageManager.getImageFileFromDiskCache(AndroidUtils.retrieveVideoFrameFromVideo(uriString), uriString);
                if (file != null) {
                    knowledgeItem.setThumbnail(file.getPath());
                }
            }

        }

    }

    /**
     * Compares the owner id with the logged-in user. A missing owner id is logged together with a
     * stack trace and treated as not owned.
     */
    public static boolean isOwnedByLoggedInUser(@NonNull KnowledgeBaseEntityDB knowledgeItem) {
        if (knowledgeItem.getOwnerId() == null) {
            Log.e(TAG, "isOwnedByLoggedInUser(), knowledgeItem.getOwnerId() == null\n"
                    + knowledgeItem.toString(), new RuntimeException("knowledgeItem.getOwnerId() == null"));
            return false;
        }
        return FBStateManager.getInstance().isLoggedInUser(knowledgeItem.getOwnerId());
    }

    /**
     * Supply watermark image for the image subtype, or 0 if the subtype has none
     */
    public static int getImageTypeWatermarkImage(KnowledgeImageEntityDB knowledgeImageEntityDB) {
        String subType = knowledgeImageEntityDB.getSubType();
        // subType must be non-null, because a string switch on null throws NullPointerException;
        // every subtype other than IMAGE returns 0.
        switch (subType) {
            case "IMAGE":
                return com.talsatra.fieldbitcommon.R.drawable.ic_ar_image;
        }
        return 0;
    }

    /**
     * Checks if annotation in json format contains annotation layer data
     *
     * @param knowledgeImageEntityDB - KnowledgeImage Entity from Room database
     * @return true - if annotation json contains at least one layer; false - if annotation json does not contain layer
     */
    public static boolean isKnowledgeImageEntityDBHasLayers(KnowledgeImageEntityDB knowledgeImageEntityDB) {
        if (knowledgeImageEntityDB == null)
            return false;
        // Delegates to the chat list check on the raw annotations JSON stored in the entity.
        return ChatListUtils.isAnnotationContainsLayers(knowledgeImageEntityDB.getAnnotationsInfo());
    }

    /**
     * Only the owner may edit item details; a null entity is never editable.
     */
    public static boolean isKnowledgeEntityDetailsEditable(@Nullable KnowledgeBaseEntityDB knowledgeBaseEntityDB) {
        if (knowledgeBaseEntityDB == null) {
            return false;
        }
        return isOwnedByLoggedInUser(knowledgeBaseEntityDB);
    }

    /**
     * Owners can always edit a container. Other users can edit it when its editing mode equals
     * USERS_CAN_EDIT.
     */
    public static boolean isKnowledgeContainerEditable(@Nullable KnowledgeBaseEntityDB knowledgeBaseEntityDB) {
        if (knowledgeBaseEntityDB == null) {
            return false;
        }

        if (isOwnedByLoggedInUser(knowledgeBaseEntityDB)) {
            return true;
        }

        return JavaUtils.equals(knowledgeBaseEntityDB.getEditingMode(), "USERS_CAN_EDIT");
    }

    /**
     * Linking is allowed for the owner, or for any user with knowledge editor permissions.
     */
    public static boolean isKnowledgeEntityLinkingAllowed(@Nullable KnowledgeBaseEntityDB knowledgeBaseEntityDB) {
        if (knowledgeBaseEntityDB == null) {
            return false;
        }

        return isOwnedByLoggedInUser(knowledgeBaseEntityDB)
                || com.talsatra.common.utils.KnowledgeUtil.hasKnowledgeEditorPermissions();
    }

    /**
     * Owners may change sharing options only if they may share assets at all, while knowledge
     * managers may change them regardless of ownership.
     */
    public static boolean isSharingOptionsEditable(@Nullable KnowledgeBaseEntityDB knowledgeBaseEntityDB) {
        if (knowledgeBaseEntityDB == null) {
            return false;
        }

        if (isOwnedByLoggedInUser(knowledgeBaseEntityDB) && com.talsatra.common.utils.KnowledgeUtil.canUserShareAsset()) {
            return true;
        }

        return com.talsatra.common.utils.KnowledgeUtil.hasKnowledgeManagerPermissions();
    }

    /**
     * For scene creation only the user's share right matters: without it, only the public and
     * private options apply. The entity is used just for the null check.
     */
    public static boolean isAllowOnlyPublicPrivateForSceneCreation(@Nullable KnowledgeBaseEntityDB knowledgeBaseEntityDB) {
        if (knowledgeBaseEntityDB == null) {
            return false;
        }

        return !com.talsatra.common.utils.KnowledgeUtil.canUserShareAsset();
    }

    /**
     * For scene edits the restriction applies only to owners who cannot share assets; for
     * non-owners the method returns false.
     */
    public static boolean isAllowOnlyPublicPrivateForSceneEdit(@Nullable KnowledgeBaseEntityDB knowledgeBaseEntityDB) {
        if (knowledgeBaseEntityDB == null) {
            return false;
        }

        return isOwnedByLoggedInUser(knowledgeBaseEntityDB) && !com.talsatra.common.utils.KnowledgeUtil.canUserShareAsset();
    }

    /**
     * Upload image to knowledge
     *
     * @param selectedImage - image chat message
     * @param selectedFolder - selected folder
     * @param fragmentNavigationManager - manager for navigation
     * @param call - call fragment
     * @param locationSource - specify source of location
     */
    public static void openImageUpload(@NonNull ImageChatMessage selectedImage, KnowledgeFolderEntityDB selectedFolder,
                                       AbsFragmentNavigationManager fragmentNavigationManager, Fragment call, boolean isLayersEnabled, Integer locationSource) {
        Log.d(TAG, "openImageUpload: ");
        String localUri = null;
        // Without a target folder there is nowhere to create the item, so the failure toast is
        // shown and no screen opens.
        if (selectedFolder == null) {
            Toaster.show(R.string.failed_to_upload_knowledge_item);
            return;
        }
        KnowledgeImage knowledgeImage = new KnowledgeImage();
        knowledgeImage.setType("IMAGE");
        // A message without a local copy falls back to the image cache entry for its attachment
        // URL. If neither exists, the upload stops below.
        if (selectedImage.getLocalUri() == null) {
            localUri = ImageManager.getLocalImagePathFromCache(selectedImage.getAttachmentUrl());
        } else {
            localUri = selectedImage.getLocalUri();
        }

        if (localUri == null) {
            Log.e(TAG, "openImageUpload: localUri is null");
            Toaster.show(R.string.failed_to_upload_knowledge_item);
            return;
        }

        String attachmentUrl = selectedImage.getAttachmentUrl();
        // The item keeps the remote attachment URL as its URI, while the local path is what the
        // details screen receives.
        knowledgeImage.setUri(attachmentUrl);
        KnowledgeAnnotationsData knowledgeAnnotationsData = new KnowledgeAnnotationsData();
        knowledgeAnnotationsData.setAnnotationsInfo(selectedImage.getAnnotationsInfo());
        knowledgeAnnotationsData.setAnnotationsLayersDescriptions(selectedImage.getAnnotationsLayersDescriptions());
        if(selectedImage.getLocation() != null) {
            knowledgeImage.setLocation(selectedImage.getLocation());
            knowledgeImage.setLocationTakenTime(selectedImage.getLocationTakenTime());
        }
        knowledgeImage.setAnnotationData(knowledgeAnnotationsData);
        // Image, Diagram and HQImage map to subtypes; any other message type leaves the subtype
        // unset.
        switch (selectedImage.getMessageType()) {
            case Image:
                knowledgeImage.setSubType("IMAGE");
                break;
            case Diagram:
                knowledgeImage.setSubType("DIAGRAM");
                break;
            case HQImage:
                knowledgeImage.setSubType("HQIMAGE");
                break;
        }

        File file = new File(Uri.parse(localUri).getPath());
        // Size and name are filled only when the local file exists, and the chat file name takes
        // precedence over the file's own name.
        if (file.exists()) {
            knowledgeImage.setSize(file.length());
            knowledgeImage.setName(selectedImage.getFileName() != null ? selectedImage.getFileName() : file.getName());
        }

        knowledgeImage.setDescription(selectedImage.getDescription());
        knowledgeImage.setParentName(selectedFolder.getName());
        knowledgeImage.setParentId(selectedFolder.getItemId());

        // An effectively final copy for the lambda below, needed because localUri is assigned more
        // than once.
        String finalLocalUri = localUri;
        // Images without annotations use the file itself as thumbnail and open the details screen
        // at once. Annotated images first get a rendered thumbnail, and the screen opens only
        // inside that callback.
        if (knowledgeAnnotationsData.getAnnotationsInfo() == null) {
            knowledgeImage.setThumbnail(ImageManager.adjustLocalFileUriIfNeeded(finalLocalUri));
            startUploadKnowledgeItemDetailsFragment(
                    fragmentNavigationManager,
                    call,
                    knowledgeImage,
                    localUri,
                    isLayersEnabled,
                    locationSource
            );
        } else {
            AnnotationsManager.generateAnnotationsThumbnail(knowledgeImage, localUri, uri -> {
                knowledgeImage.setThumbnail(ImageManager.adjustLocalFileUriIfNeeded(uri.getPath()));
                startUploadKnowledgeItemDetailsFragment(
                        fragmentNavigationManager,
                        call,
                        knowledgeImage,
                        finalLocalUri,
                        isLayersEnabled,
                        locationSource
                );
            });
        }
    }

    /**
     * Upload audio to knowledge
     *
     * @param selectedAudio - audio chat message
     * @param selectedFolder - selected folder
     * @param fragmentNavigationManager - manager for navigation
     * @param context - used to read the audio duration
     * @param call - call fragment
     * @param isOnline - whether the remote audio url is used instead of the local one
     * @param locationSource - specify source of location
     */
    public static void openAudioUpload(AudioChatMessage selectedAudio, KnowledgeFolderEntityDB selectedFolder,
                                       AbsFragmentNavigationManager fragmentNavigationManager, Context context, Fragment call, boolean isOnline, Integer locationSource) {
        Log.d(TAG, "openAudioUpload");
        // A null folder or message stops with the failure toast before any URI is read.
        if (selectedFolder == null || selectedAudio == null) {
            Toaster.show(R.string.failed_to_upload_knowledge_item);
            return;
        }

        // isOnline selects the remote audio URL; otherwise the local copy is used for duration and
        // size.
        String finalLocalUri
                = isOnline
                ? selectedAudio.getAudioUrl()
                : selectedAudio.getLocalUri();
        // The duration is read in milliseconds through the video helper and stored as whole
        // seconds; for example, 65_400 ms becomes 65.
        long videoDuration = VideoManagerHelper.retrieveVideoDuration(context, Uri.parse(finalLocalUri));
        KnowledgeAudio knowledgeAudio = new KnowledgeAudio();
        knowledgeAudio.setType("AUDIO");
        knowledgeAudio.setUri(selectedAudio.getAudioUrl());
        knowledgeAudio.setParentName(selectedFolder.getName());
        knowledgeAudio.setParentId(selectedFolder.getItemId());
        knowledgeAudio.setLength(TimeUnit.MILLISECONDS.toSeconds(videoDuration));
        // The initial name is the last path segment of the attachment URL, and the branches below
        // may replace it.
        knowledgeAudio.setName(FilenameUtils.getName(selectedAudio.getAttachmentUrl()));
        if(selectedAudio.getLocation()!=null) {
            knowledgeAudio.setLocation(selectedAudio.getLocation());
            knowledgeAudio.setLocationTakenTime(selectedAudio.getLocationTakenTime());
        }

        // An existing local file supplies size and name directly. Remote URIs and missing local
        // files fall back to the background size lookup.
        if (FileUtils.isLocal(finalLocalUri)) {
            File file = new File(Uri.parse(finalLocalUri).getPath());
            if (file.exists()) {
                knowledgeAudio.setSize(file.length());
                knowledgeAudio.setName(selectedAudio.getFileName() != null ? selectedAudio.getFileName() : file.getName());
                startUploadKnowledgeItemDetailsFragment(
                        fragmentNavigationManager,
                        call,
                        knowledgeAudio,
                        finalLocalUri,
                        isOnline,
                        locationSource
                );

            } else {
                handleAudioUpload(selectedAudio, fragmentNavigationManager, call, isOnline, locationSource, finalLocalUri, knowledgeAudio);
            }
        } else {
            handleAudioUpload(selectedAudio, fragmentNavigationManager, call, isOnline, locationSource, finalLocalUri, knowledgeAudio);
        }
    }

    /**
     * Fetches the size of finalLocalUri as a URL on a background thread and names the item from
     * the chat file name or the attachment URL's last segment. It then opens the details screen on
     * the UI thread. A malformed URL still opens the screen, with size 0 and the earlier name.
     */
    private static void handleAudioUpload(@NonNull AudioChatMessage selectedAudio, AbsFragmentNavigationManager fragmentNavigationManager, Fragment call, boolean isOnline, Integer locationSource, String finalLocalUri, KnowledgeAudio knowledgeAudio) {
        AndroidUtils.runOnBackgroundThread(() -> {
            try {
                // new URL throws MalformedURLException for a string without a scheme, such as a
                // bare local path, which sends control to the catch branch.
                long size = com.talsatra.common.utils.FileUtils.getFileSize(new URL(finalLocalUri));
                knowledgeAudio.setSize(size);
                knowledgeAudio.setName(FilenameUtils.getName(selectedAudio.getFileName() != null ? selectedAudio.getFileName() : selectedAudio.getAttachmentUrl()));
                Log.d(TAG, "openAudioUpload: knowledgeItem.getSize = " + knowledgeAudio.getSize());
                AndroidUtils.runOnUiThread(() -> startUploadKnowledgeItemDetailsFragment(
                        fragmentNavigationManager,
                        call,
                        knowledgeAudio,
                        finalLocalUri,
                        isOnline,
                        locationSource
                ));
            } catch (MalformedURLException e) {
                e.printStackTrace();
                knowledgeAudio.setSize(0);
                AndroidUtils.runOnUiThread(() -> startUploadKnowledgeItemDetailsFragment(
                        fragmentNavigationManager,
                        call,
                        knowledgeAudio,
                        finalLocalUri,
                        isOnline,
                        locationSource
                ));
            }
        });
    }

    /**
     * Upload video to knowledge
     *
     * @param selectedVideo - video chat message
     * @param selectedFolder - selected folder
     * @param fragmentNavigationManager - manager for navigation
     * @param context - used to read the video duration
     * @param call - call fragment
     * @param isOnline - whether the remote video url is used instead of the local one
     * @param locationSource - specify source of location
     */
    public static void openVideoUpload(@NonNull VideoChatMessage selectedVideo, KnowledgeFolderEntityDB selectedFolder,
                                       AbsFragmentNavigationManager fragmentNavigationManager, Context context, Fragment call, boolean isOnline, Integer locationSource) {
        Log.d(TAG, "openVideoUpload: ");
        if (selectedFolder == null) {
            Toaster.show(R.string.failed_to_upload_knowledge_item);
            return;
        }

        String finalLocalUri;
        if (isOnline) {
            finalLocalUri = selectedVideo.getVideoUrl();
        } else {
            finalLocalUri = selectedVideo.getLocalUri();
        }

        long videoDuration = 0;
        // Duration is read only when the network is available; otherwise the length is stored as 0
        // seconds.
        if (NetworkAndInternetStateManager.INSTANCE.getNetworkAvailable()) {
            videoDuration = VideoManagerHelper.retrieveVideoDuration(context, Uri.parse(finalLocalUri));
        }
        KnowledgeVideo knowledgeVideo = new KnowledgeVideo();
        knowledgeVideo.setType("VIDEO");
        knowledgeVideo.setUri(selectedVideo.getVideoUrl());

        // Without a thumbnail URL, the video URI itself becomes the thumbnail source.
        if (TextUtils.isEmpty(selectedVideo.getVideoThumbUrl())) {
            knowledgeVideo.setThumbnail(
                    ImageManager.adjustLocalFileUriIfNeeded(finalLocalUri)
            );
        } else {
            knowledgeVideo.setThumbnail(
                    ImageManager.adjustLocalFileUriIfNeeded(selectedVideo.getVideoThumbUrl())
            );
        }

        // The remote thumbnail URL is kept separately, even when it is empty, so later thumbnail
        // lookups can use the cache.
        knowledgeVideo.setRemoteThumbnail(selectedVideo.getVideoThumbUrl());
        knowledgeVideo.setParentName(selectedFolder.getName());
        knowledgeVideo.setParentId(selectedFolder.getItemId());
        knowledgeVideo.setLength((TimeUnit.MILLISECONDS.toSeconds(videoDuration)));
        knowledgeVideo.setName(FilenameUtils.getName(selectedVideo.getAttachmentUrl()));
        if(selectedVideo.getLocation()!=null) {
            knowledgeVideo.setLocation(selectedVideo.getLocation());
            knowledgeVideo.setLocationTakenTime(selectedVideo.getLocationTakenTime());
        }

        // Local files are sized directly. Remote URIs are sized on a background thread, and a
        // malformed URL still opens the details screen with size 0.
        if (FileUtils.isLocal(finalLocalUri)) {
            File file = new File(Uri.parse(finalLocalUri).getPath());
            if (file.exists()) {
                knowledgeVideo.setSize(file.length());
                knowledgeVideo.setName(selectedVideo.getFileName() != null ? selectedVideo.getFileName() : file.getName());
                startUploadKnowledgeItemDetailsFragment(
                        fragmentNavigationManager,
                        call,
                        knowledgeVideo,
                        finalLocalUri,
                        isOnline,
                        locationSource
                );
            }
        } else {
            AndroidUtils.runOnBackgroundThread(() -> {
                try {
                    // getFileSize takes a URL, so finalLocalUri must be an absolute URL with a
                    // scheme here.
                    long size = com.talsatra.common.utils.FileUtils.getFileSize(new URL(finalLocalUri));
                    knowledgeVideo.setSize(size);
                    Log.d(TAG, "openVideoUpload: knowledgeItem.getSize = " + knowledgeVideo.getSize());
                    AndroidUtils.runOnUiThread(() -> startUploadKnowledgeItemDetailsFragment(
                            fragmentNavigationManager,
                            call,
                            knowledgeVideo,
                            finalLocalUri,
                            isOnline,
                            locationSource
                    ));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    knowledgeVideo.setSize(0);
                    AndroidUtils.runOnUiThread(() -> startUploadKnowledgeItemDetailsFragment(
                            fragmentNavigationManager,
                            call,
                            knowledgeVideo,
                            finalLocalUri,
                            isOnline,
                            locationSource
                    ));
                }
            });
        }
    }

    /**
     * Upload document to knowledge
     *
     * @param selectedDocument - document chat message
     * @param selectedFolder - selected folder
     * @param fragmentNavigationManager - manager for navigation
     * @param call - call fragment
     * @param locationSource - specify source of location
     */
    public static void openDocumentForward(@NonNull AttachmentChatMessage selectedDocument, KnowledgeFolderEntityDB selectedFolder,
                                           @NonNull AbsFragmentNavigationManager fragmentNavigationManager, Fragment call, boolean isOnline, int locationSource) {
        Log.d(TAG, "openDocumentForward: ");
        if (selectedFolder == null) {
            Toaster.show(R.string.failed_to_upload_knowledge_item);
            return;
        }

        String attachmentUrl = selectedDocument.getAttachmentUrl();
        String finalLocalUri = selectedDocument.getLocalUri();

        // The subtype comes from the attachment URL's extension via setKnowledgeDocumentSubType;
        // an unknown extension leaves it unset.
        String docExtension = ExtUtil.getFileExtensionFromUrl(attachmentUrl);
        KnowledgeDocument knowledgeDocument = new KnowledgeDocument();
        knowledgeDocument.setType("DOCUMENT");
        setKnowledgeDocumentSubType(knowledgeDocument, docExtension);
        knowledgeDocument.setParentName(selectedFolder.getName());
        knowledgeDocument.setParentId(selectedFolder.getItemId());
        knowledgeDocument.setUri(attachmentUrl);

        // An existing local file supplies size and name; otherwise the size is fetched remotely.
        // In both cases the details screen receives the attachment URL, not the local path.
        if (FileUtils.isLocal(finalLocalUri)) {
            File file = new File(finalLocalUri);
            if (file.exists()) {
                knowledgeDocument.setSize(file.length());
                knowledgeDocument.setName(selectedDocument.getFileName() != null ? selectedDocument.getFileName() : file.getName());
                startUploadKnowledgeItemDetailsFragment(
                        fragmentNavigationManager,
                        call,
                        knowledgeDocument,
                        attachmentUrl,
                        isOnline,
                        locationSource
                );

            } else {
                handleRemoteDoc(selectedDocument, fragmentNavigationManager, call, isOnline, attachmentUrl, knowledgeDocument, locationSource);
            }
        } else {
            handleRemoteDoc(selectedDocument, fragmentNavigationManager, call, isOnline, attachmentUrl, knowledgeDocument, locationSource);
        }
    }

    /**
     * Looks up the document size from attachmentUrl on a background thread and names the item from
     * the chat file name or the URL's last segment. It then opens the details screen on the UI
     * thread.
     */
    private static void handleRemoteDoc(@NonNull AttachmentChatMessage selectedDocument, AbsFragmentNavigationManager fragmentNavigationManager, Fragment call, boolean isOnline, String attachmentUrl, KnowledgeDocument knowledgeDocument, int locationSource) {
        AndroidUtils.runOnBackgroundThread(() -> {
            try {
                long size = com.talsatra.common.utils.FileUtils.getFileSize(new URL(attachmentUrl));
                knowledgeDocument.setSize(size);
                knowledgeDocument.setName(FilenameUtils.getName(selectedDocument.getFileName() != null ? selectedDocument.getFileName() : selectedDocument.getAttachmentUrl()));
                AndroidUtils.runOnUiThread(() -> startUploadKnowledgeItemDetailsFragment(
                        fragmentNavigationManager,
                        call,
                        knowledgeDocument,
                        attachmentUrl,
                        isOnline,
                        locationSource
                ));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Opens the upload details screen for the prepared item. With no calling fragment, the current
     * fragment is replaced without a back-stack entry. Otherwise it is replaced from call and
     * added to the back stack with an empty tag, so Back returns to the caller.
     */
    public static void startUploadKnowledgeItemDetailsFragment(AbsFragmentNavigationManager fragmentNavigationManager, Fragment call,
                                                               @NonNull KnowledgeItem knowledgeItem, String uri, boolean isRemote, Integer locationSource) {
        if (call == null) {
            Log.d(TAG, "startUploadKnowledgeItemDetailsFragment: call = null");
            fragmentNavigationManager.replaceFragment(
                    UploadKnowledgeItemDetailsFragment.newInstance(knowledgeItem, uri, isRemote, locationSource)
            );
        } else {
            fragmentNavigationManager.replaceFragmentAndAddToBackStack(
                    call,
                    true,
                    UploadKnowledgeItemDetailsFragment.newInstance(knowledgeItem, uri, isRemote, locationSource),
                    ""
            );
        }
    }

    /**
     * Reads the URI from the upload entity that matches its type; any other type gives an empty
     * string.
     */
    public static String getUriFromKnowledgeItem(KnowledgeItem knowledgeItem) {
        switch (knowledgeItem.getType()) {
            case "IMAGE":
                return ((KnowledgeImage) knowledgeItem).getUri();
            case "AUDIO":
                return ((KnowledgeAudio) knowledgeItem).getUri();
            case "VIDEO":
                return ((KnowledgeVideo) knowledgeItem).getUri();
            case "DOCUMENT":
                return ((KnowledgeDocument) knowledgeItem).getUri();
            default:
                return "";
        }
    }

    /**
     * Only attachment messages can be forwarded to knowledge; null yields false through
     * instanceof.
     */
    public static boolean isChatMessageIsForwardableToKnowledge(@Nullable AbsChatMessage message) {
        return message instanceof AttachmentChatMessage;
    }
}
