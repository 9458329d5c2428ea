/*
 * Opens chat attachments in external viewer apps. For office documents it downloads a local copy
 * before opening, and it fetches a secure link first when the storage layer needs an auth cookie.
 * openAttachmentChatMessage and openDocumentChatMessage return the cause
 * "DOWNLOAD_BEFORE_OPEN_ERROR" for office documents that are not local; callers pass that cause to
 * handleDocOpenError, which shows the progress dialog and starts the download. One static progress
 * dialog manager is shared by every flow. Whether it is showing, and the item stored in its args,
 * tell each async callback if its result is still wanted. Every failure ends in a toast naming the
 * attachment type.
 */
package com.talsatra.common.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.talsatra.common.communication.errors.RequestError;
import com.talsatra.common.communication.managers.RequestManager;
import com.talsatra.common.communication.managers.base.AbsRequestManager;
import com.talsatra.common.communication.userServerInterface.responses.SecureLinkResponse;
import com.talsatra.common.knowledge.offline.manager.KnowledgeOfflineManager;
import com.talsatra.common.liveVideo.signals.UserStateSignal;
import com.talsatra.common.managers.FBDownloadManager;
import com.talsatra.common.managers.ProgressDialogManagerAbs;
import com.talsatra.common.managers.ProgressDialogManagerFactory;
import com.talsatra.common.quickBlox.messages.AbsChatMessage.MessageType;
import com.talsatra.common.quickBlox.messages.AttachmentChatMessage;
import com.talsatra.common.quickBlox.messages.AudioChatMessage;
import com.talsatra.common.quickBlox.messages.DocumentChatMessage;
import com.talsatra.common.utils.s3uploader.S3Manager;
import com.talsatra.fieldbitcommon.R;
import com.velrora.permissions.fragments.BaseFragment;
import com.renvevex.lime.hlsdk.core.android_util.NetworkAndInternetStateManager;

import java.io.File;

public final class FileAttachmentUtil {

    private static final String LOG_TAG = "FileAttachmentUtil";
    /**
     * Shared by all flows: when one flow dismisses it, any pending secure-link or download
     * callback of another flow drops its result, because each callback checks isShowing first.
     */
    private static ProgressDialogManagerAbs sProgressDialogManager = ProgressDialogManagerFactory.getProgressDialogManager();
    /**
     * Bundle key for the document waiting to be downloaded; download paths compare its message id
     * with their own so they open nothing for an item the user no longer waits for.
     */
    private static final String OPEN_PROGRESS_DOWNLOAD_BEFORE_OPEN = "download_before_open_item";

    private FileAttachmentUtil() {

    }

    public static void openAudioChatMessage(AudioChatMessage audioChatMessage, Activity activity) {
        String attachmentUrl = audioChatMessage.getAttachmentUrl();
        // A null URL gives a null intent, and openFileByIntent then neither opens anything nor
        // shows a toast; false is passed in the same position where openDocumentChatMessage passes
        // existInLocalDirectory.
        Intent audioIntent = attachmentUrl == null ? null : IntentUtil.getAudioIntent(attachmentUrl, false);
        openFileByIntent(activity, attachmentUrl, audioIntent, CurrentState.BACKGROUND, audioChatMessage);
    }

    /**
     * When no intent is given but a path is, an intent is chosen by file extension; a toast is
     * shown only if an intent exists and the checked activity start fails.
     */
    private static void openFileByIntent(Activity activity, String filePath, Intent openFileIntent, CurrentState currentState, AttachmentChatMessage attachmentChatMessage) {
        if (openFileIntent == null && filePath != null) {
            openFileIntent = KnowledgeUtil.getOpenItemIntentByExtension(filePath, false);
        }

        // True means an intent existed but could not be started.
        boolean startActivityWithCheck = openFileIntent != null
                && !AndroidUtils.startActivityWithCheck(activity, openFileIntent, UserStateSignal.CurrentState.VIEW_DOCUMENT);

        if (startActivityWithCheck) {
            showErrorToast(activity, attachmentChatMessage);
        }
    }

    /**
     * Only the cause "DOWNLOAD_BEFORE_OPEN_ERROR" is acted on; null, empty or other causes do
     * nothing. The dialog is shown before the download so that its args carry this item, which
     * every branch of downloadBeforeOpen checks.
     */
    public static void handleDocOpenError(final DocumentChatMessage item,
                                          String cause,
                                          FragmentActivity activity,
                                          BaseFragment fragment) {
        if (!TextUtils.isEmpty(cause)) {
            switch (cause) {
                case "DOWNLOAD_BEFORE_OPEN_ERROR":
                    Bundle bundle = new Bundle();
                    showProgress(item, bundle, activity);
                    downloadBeforeOpen(item, activity, fragment);
                    break;
            }
        }
    }

    /**
     * Takes one of three branches: open a cached copy, report being offline, or download and then
     * open. The cache path comes from the message id and extension, so the same message always
     * maps to the same file.
     */
    private static void downloadBeforeOpen(DocumentChatMessage item, FragmentActivity activity, BaseFragment fragment) {
        final String url = item.getAttachmentUrl();
        final String messageQBId = item.getMessageQBId();
        final String localFilePath = KnowledgeOfflineManager.getExternalCachePath(messageQBId, item.getExtension());

        // The cached copy is opened only if the dialog still holds this same message and the
        // fragment is alive; otherwise nothing is opened and the dialog is not touched.
        if (FileUtils.fileExists(localFilePath)) {
            Bundle progressDialogArgs = sProgressDialogManager.getProgressDialogArgs();
            if (progressDialogArgs != null) {
                DocumentChatMessage openedItemBefore = (DocumentChatMessage) progressDialogArgs.getSerializable(OPEN_PROGRESS_DOWNLOAD_BEFORE_OPEN);
                if (openedItemBefore != null
                        && openedItemBefore.getMessageQBId().equals(messageQBId)
                        && fragment != null && fragment.isFragmentIsAlive()) {
                    sProgressDialogManager.dismiss();
                    openDocumentChatMessage(item, localFilePath, activity, true);
                }
            }
        } else if (!NetworkAndInternetStateManager.INSTANCE.getNetworkAvailable()) {
            // Offline with no cached copy: the dialog is closed, a snackbar is shown, and no
            // download is attempted.
            ProgressDialogManagerFactory.getProgressDialogManager().dismiss();
            SnackBarUtil.INSTANCE.showNetworkUnavailableSnackBarWithCheck();
        } else {
            // The download manager receives the destination as a file URI string built from the
            // local cache path.
            Uri destination = Uri.fromFile(new File(localFilePath));
            FBDownloadManager.getInstance().downloadFile(url, destination.toString(), item.getFileName(), item.getDescription(), id -> {
                // If the dialog was dismissed while downloading, for example by another flow, the
                // finished file is not opened.
                if (!sProgressDialogManager.isShowing()) {
                    return;
                }
                Bundle progressDialogArgs = sProgressDialogManager.getProgressDialogArgs();
                DocumentChatMessage openedItemBefore = progressDialogArgs != null ? (DocumentChatMessage) progressDialogArgs.getSerializable(OPEN_PROGRESS_DOWNLOAD_BEFORE_OPEN) : null;
                // Same ownership check as the cached branch: the pending item must be this message
                // and the fragment must still be alive.
                if (openedItemBefore != null
                        && openedItemBefore.getMessageQBId().equals(messageQBId)
                        && fragment.isFragmentIsAlive()) {
                    sProgressDialogManager.dismiss();

                    // The local URI is resolved asynchronously, so the fragment is checked again
                    // before use; an empty URI ends in an error toast.
                    FBDownloadManager.getInstance().getLocalUriByAsync(id, uri -> {
                        if (fragment.isFragmentIsAlive()) {
                            if (!TextUtils.isEmpty(uri)) {
                                // Passing true keeps office documents from returning the download
                                // cause again, so the file is opened directly.
                                openDocumentChatMessage(item, Uri.parse(uri).getPath(), activity, true);
                            } else {
                                showErrorToast(activity, item);
                            }
                        }
                    });
                }
            });
        }
    }


    /**
     * Puts the item into the caller's bundle, which becomes the dialog args read later by
     * downloadBeforeOpen.
     */
    private static void showProgress(DocumentChatMessage item, Bundle bundle, FragmentActivity fragmentActivity) {
        bundle.putSerializable(OPEN_PROGRESS_DOWNLOAD_BEFORE_OPEN, item);
        sProgressDialogManager.show(fragmentActivity, bundle);
    }

    /**
     * Returns "DOWNLOAD_BEFORE_OPEN_ERROR" for office documents not yet stored locally and null
     * otherwise. It picks an intent by subtype for WORD, POWER_POINT, EXCEL and TEXT and by
     * extension for anything else.
     */
    public static String openDocumentChatMessage(DocumentChatMessage documentChatMessage, String filePath, Activity activity, boolean existInLocalDirectory) {
        Intent openFileIntent = null;
        String subType = documentChatMessage.getSubType();
        // In this case the returned cause is the only effect; nothing is launched until the caller
        // routes it through handleDocOpenError.
        if (documentChatMessage.isDocumentOfficeType() && !existInLocalDirectory) {
            return "DOWNLOAD_BEFORE_OPEN_ERROR";

        } else if (subType != null) {
            switch (subType) {
                case "WORD": {
                    openFileIntent = filePath == null ? null : IntentUtil.getWordIntent(filePath, existInLocalDirectory);
                    break;
                }
                case "POWER_POINT": {
                    openFileIntent = filePath == null ? null : IntentUtil.getPptIntent(filePath, existInLocalDirectory);
                    break;
                }
                case "EXCEL": {
                    openFileIntent = filePath == null ? null : IntentUtil.getExcelIntent(filePath, existInLocalDirectory);
                    break;
                }
                case "TEXT": {
                    openFileIntent = filePath == null ? null : IntentUtil.getTextIntent(filePath, existInLocalDirectory);
                    break;
                }
            }
        }
        // Covers a null subtype, subtypes such as PDF, and a null file path in a subtype branch
        // only when filePath is non-null here.
        if (openFileIntent == null && filePath != null) {
            openFileIntent = KnowledgeUtil.getOpenItemIntentByExtension(filePath, existInLocalDirectory);

        }

        boolean showFailureToast = openFileIntent != null
                && !AndroidUtils.startActivityWithCheck(activity, openFileIntent, UserStateSignal.CurrentState.VIEW_DOCUMENT);
        if (showFailureToast) {
            // A failed local copy that is not an office document is retried once with the remote
            // URL. That second call has existInLocalDirectory false, so a second failure ends in a
            // toast. Office documents go straight to the toast, because a remote retry would only
            // return the download cause.
            if (existInLocalDirectory && !documentChatMessage.isDocumentOfficeType()) {
                // Local copy could not be opened, retry with the remote attachment URL
                openDocumentChatMessage(documentChatMessage, documentChatMessage.getAttachmentUrl(), activity, false);
            } else {
                showErrorToast(activity, documentChatMessage);
            }
        }
        return null;

    }

    /**
     * Builds a readable type for the message. Documents are mapped by subtype: for example
     * "POWER_POINT" becomes "power point", any other subtype is used as is and lowercased, and a
     * null subtype gives "unknown". Other messages are mapped by MessageType, and types not listed
     * stay "unknown".
     */
    private static void showErrorToast(Activity activity, AttachmentChatMessage attachmentChatMessage) {
        String attachmentType = "unknown";
        if (attachmentChatMessage instanceof DocumentChatMessage) {
            String subType = ((DocumentChatMessage) attachmentChatMessage).getSubType();
            if (subType == null) {
                subType = attachmentType;
            }
            switch (subType) {
                case "POWER_POINT":
                    attachmentType = "power point";
                    break;
                case "PDF":
                    attachmentType = "pdf";
                    break;
                case "TEXT":
                    attachmentType = "text";
                    break;
                case "WORD":
                    attachmentType = "word";
                    break;
                case "EXCEL":
                    attachmentType = "excel";
                    break;
                default:
                    attachmentType = subType;
                    break;
            }
        } else {
            MessageType messageType = attachmentChatMessage.getMessageType();
            switch (messageType) {
                case PDF:
                    attachmentType = "pdf";
                    break;
                case AUDIO:
                    attachmentType = "audio";
                    break;
                case Video:
                    attachmentType = "video";
                    break;
            }
        }

        // The type name is inserted into the localized failure message, then the message is logged
        // and shown as a toast.
        String errorMessage = activity.getString(R.string.knowledge_item_open_failed, attachmentType.toLowerCase());
        Log.e(LOG_TAG, errorMessage);
        Toaster.show(errorMessage);

    }

    /**
     * When openFileIfExist is true, office documents return the download cause before any network
     * work. In every other case the method returns null and the listener runs, either at once or
     * after a secure link is fetched. While offline the listener runs at once even if a link would
     * be required, so it sees the original URL.
     */
    public static String openAttachmentChatMessage(Activity activity, AttachmentChatMessage attachmentChatMessage, IAttachmentSecureLinkListener attachmentSecureLinkListener, boolean openFileIfExist) {

        if (openFileIfExist && (attachmentChatMessage instanceof DocumentChatMessage) && ((DocumentChatMessage) attachmentChatMessage).isDocumentOfficeType()) {
            return "DOWNLOAD_BEFORE_OPEN_ERROR";
        }
        if (NetworkAndInternetStateManager.INSTANCE.getNetworkAvailable() && isSecureLinkRequired(attachmentChatMessage)) {
            openAttachmentChatMessageThatRequireSecureLink(activity, attachmentChatMessage, attachmentSecureLinkListener);
        } else {
            attachmentSecureLinkListener.onSecureLinkReceived();
        }
        return null;
    }

    /**
     * Shows the dialog and requests the secure link asynchronously. On success the link replaces
     * the message's attachment URL in place before the listener is notified. Both callbacks act
     * only while the dialog is still showing, so after a dismissal both a success and an error are
     * dropped without a toast.
     */
    public static void openAttachmentChatMessageThatRequireSecureLink(Activity activityContext, AttachmentChatMessage attachmentChatMessage, final IAttachmentSecureLinkListener attachmentSecureLinkListener) {
        sProgressDialogManager.show(activityContext);
        String attachmentUrl = attachmentChatMessage.getAttachmentUrl();

        AbsRequestManager.IClientResponseListener<SecureLinkResponse> attachmentSecureLinkListenerListener = new AbsRequestManager.IClientResponseListener<SecureLinkResponse>() {
            @Override
            public void success(SecureLinkResponse secureLinkResponse) {
                if (sProgressDialogManager.isShowing()) {
                    sProgressDialogManager.dismiss();
                    String url = secureLinkResponse.getUrl();
                    attachmentChatMessage.setAttachmentUrl(url);
                    attachmentSecureLinkListener.onSecureLinkReceived();
                }
            }

            @Override
            public void error(RequestError error) {
                if (sProgressDialogManager.isShowing()) {
                    sProgressDialogManager.dismiss();
                    showErrorToast(activityContext, attachmentChatMessage);
                }
            }
        };
        RequestManager.getInstance().getUserRequestManager().generateSecureLinkAsync(attachmentUrl, attachmentSecureLinkListenerListener);
    }

    /**
     * A link is required only when S3Manager needs an auth cookie and the URL is non-null. It then
     * applies to audio, video and PDF message types, and to documents whose subtype is PDF or
     * TEXT; office subtypes return false.
     */
    private static boolean isSecureLinkRequired(AttachmentChatMessage attachmentChatMessage) {
        MessageType messageType = attachmentChatMessage.getMessageType();

        if (S3Manager.getInstance().isAuthCookieRequired() && attachmentChatMessage.getAttachmentUrl() != null) {
            if (JavaUtils.equals(messageType, MessageType.AUDIO)
                    || JavaUtils.equals(messageType, MessageType.Video)
                    || JavaUtils.equals(messageType, MessageType.PDF)) {
                return true;

            } else if (attachmentChatMessage instanceof DocumentChatMessage) {
                DocumentChatMessage documentChatMessage = (DocumentChatMessage) attachmentChatMessage;
                return JavaUtils.equals(documentChatMessage.getSubType(), "PDF") ||
                        JavaUtils.equals(documentChatMessage.getSubType(), "TEXT");

            }
        }
        return false;
    }

    /**
     * Called with no arguments; the implementer reads the URL from the message, which may have
     * just been replaced by the secure link.
     */
    public interface IAttachmentSecureLinkListener {
        void onSecureLinkReceived();
    }

}
