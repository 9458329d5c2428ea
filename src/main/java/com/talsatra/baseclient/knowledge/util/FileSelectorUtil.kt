/*
 * Routes a file the user picked either to a ticket message or to an upload into a knowledge
 * folder, and builds the picker intent. onDocumentSelected chooses the path. Images and videos go
 * to the gallery media flow. Other files are copied to the cache on a shared single-thread
 * executor and then become an upload screen or a ticket file upload. Failures inside the
 * background work are logged and shown as a generic error toast.
 */
package com.talsatra.baseclient.knowledge.util

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap

import androidx.fragment.app.Fragment

import com.talsatra.baseclient.R
import com.talsatra.baseclient.activities.main_activity.UploadKnowledgeActivity
import com.talsatra.baseclient.utils.ClientAndroidUtils
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeAudio
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeDocument
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeItem
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeFolderEntityDB
import com.talsatra.common.communication.ticketServerInterface.responses.Ticket
import com.talsatra.common.utils.CaptureImageHelper
import com.talsatra.common.utils.Log
import com.talsatra.common.utils.Toaster
import com.talsatra.common.utils.video.VideoManagerHelper
import com.renvevex.lime.hlsdk.core.android_util.ExtensionConstants

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object FileSelectorUtil {
    /**
     * One worker thread, so copies run one at a time in the order submitted.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private const val LOG_TAG = "FileSelectorUtil"
    /**
     * Used both to classify picked files as audio and to extend the picker's accepted types.
     */
    private val AUDIO_MIME_TYPE = arrayOf("audio/mpeg", "audio/mp4")

    /**
     * A ticket wins over a folder; with neither, or without uri or activity, nothing is opened,
     * and only the neither case shows a toast.
     */
    fun onDocumentSelected(uri: Uri?, activity: Activity?, caller: Fragment?, ticket: Ticket?, knowledgeFolder: KnowledgeFolderEntityDB?) {
        if (uri == null || activity == null) return

        if (ticket != null) {
            onDocumentMessageSelected(activity, uri, ticket)
            return
        }
        if (knowledgeFolder != null) {
            onKnowledgeForUploadSelected(activity, uri, caller, knowledgeFolder)
            return
        }
        Toaster.show(R.string.something_went_wrong)
    }

    private fun onKnowledgeForUploadSelected(callingActivity: Activity, galleryImage: Uri, fragment: Fragment?, forFolder: KnowledgeFolderEntityDB) {
        val contentResolver: ContentResolver = callingActivity.getContentResolver() ?: return
        // A file with no known MIME type is dropped silently.
        val mimeType = contentResolver.getType(galleryImage) ?: return
        if (ExtensionConstants.isImageMimeType(mimeType) || ExtensionConstants.isVideoMimeType(mimeType)) {
            ClientAndroidUtils.startActivityWithMediaFromGallery(callingActivity, null, false, fragment, galleryImage)
            return
        }
        copyFromGalleryToCache(callingActivity, galleryImage, forFolder, fragment)
    }

    private fun copyFromGalleryToCache(context: Context, galleryImage: Uri, forFolder: KnowledgeFolderEntityDB, fragment: Fragment?) {
        Log.d(LOG_TAG, "copy document to cache $galleryImage")

        executor.execute {
            try {
                val contentResolver = context.getContentResolver()
                // The upload uses this cached copy; the name, size and type below are still read
                // from the original uri.
                val localImage: Uri = CaptureImageHelper.copyFromGalleryToCache(context, galleryImage)
                val mimeType = contentResolver.getType(galleryImage)
                val fileExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
                val filename = ClientAndroidUtils.getNameFromUri(context, galleryImage)
                val size = ClientAndroidUtils.getSizeFromUri(context, galleryImage)
                var item: KnowledgeItem? = null
                // Case-insensitive match against the audio types; the first match makes an audio
                // item.
                for (audioMime in AUDIO_MIME_TYPE) {
                    if (audioMime.equals(mimeType, ignoreCase = true)) {
                        item = KnowledgeAudio()
                        item.setType("AUDIO")
                        if (fragment != null) {
                            // Duration comes in milliseconds and is truncated to whole seconds,
                            // e.g. 125400 gives 125.0; without a fragment no length is set.
                            val length = VideoManagerHelper.retrieveVideoDuration(fragment.getContext(), localImage)
                            (item).setLength(TimeUnit.MILLISECONDS.toSeconds(length).toDouble())
                        }
                        break
                    }
                }
                // Anything not audio becomes a document whose subtype follows the file extension.
                if (item == null) {
                    item = KnowledgeDocument()

                    item.setType("DOCUMENT")
                    KnowledgeUtil.setKnowledgeDocumentSubType((item), fileExtension)
                }
                item.setParentName(forFolder.name)
                item.setParentId(forFolder.itemId)
                item.setSize(size.toLong())
                item.setName(filename)
                val attachmentChatMessage = ClientAndroidUtils.getAttachmentChatMessage(fileExtension, localImage, filename, -1)
                // The !! throws if no attachment message was built, which the catch below turns
                // into the error toast.
                attachmentChatMessage!!.setAttachmentUrl(localImage.path)
                // Runs on the executor thread, starting the upload screen with the cached file and
                // target folder.
                context.startActivity(UploadKnowledgeActivity.getUploadKnowledgeIntent(context, attachmentChatMessage, forFolder, false, -1))
            } catch (e: Exception) {
                // Any exception in the steps above ends here; no upload screen is opened.
                Log.e(LOG_TAG, "copyFromGalleryToCache: copy failed! galleryFile = $galleryImage")
                Toaster.show(R.string.something_went_wrong)
            }
        }
    }

    /**
     * Same split as the folder path, but for a ticket: media goes to the gallery flow, other files
     * are copied and uploaded as a ticket attachment.
     */
    private fun onDocumentMessageSelected(callingActivity: Activity, galleryFile: Uri, forTicket: Ticket) {
        if (galleryFile == null || callingActivity == null) return

        val contentResolver: ContentResolver = callingActivity.getContentResolver() ?: return
        // Unlike the folder path, a null type is not returned early here.
        val mimeType = contentResolver.getType(galleryFile)
        if (ExtensionConstants.isImageMimeType(mimeType) || ExtensionConstants.isVideoMimeType(mimeType)) {
            ClientAndroidUtils.startActivityWithMediaFromGallery(callingActivity, forTicket, false, null, galleryFile)
            return
        }
        executor.execute {
            try {
            val localFile: Uri = CaptureImageHelper.copyFromGalleryToCache(callingActivity, galleryFile)

            val contentResolver = callingActivity.getContentResolver()
            val mimeType = contentResolver.getType(galleryFile)
            val fileExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
            // Spaces are removed before %20 becomes an underscore, so "My File%20v2.pdf" gives
            // "MyFile_v2.pdf"; a null name throws and is caught below.
            val fileKey = ClientAndroidUtils.getNameFromUri(callingActivity, galleryFile)!!.replace(" ", "").replace("%20", "_")

            ClientAndroidUtils.onFileUploadUrlAvailable(fileExtension, localFile, fileKey, forTicket, false)
            } catch (e: Exception) {
                Log.e(LOG_TAG, "onDocumentMessageSelected: copy failed! galleryFile = $galleryFile")
                Toaster.show(R.string.something_went_wrong)
            }
        }
    }

    fun getChooseDocumentsIntent(): Intent {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        // This single type is widened by EXTRA_MIME_TYPES below.
        intent.type = "application/pdf"

        // Office, text, CSV and PDF types, then the audio types, any image and MP4 video appended
        // with array plus.
        val mimetypes = arrayOf(
                "text/csv",
                "text/comma-separated-values",
                "application/pdf",
                "application/vnd.ms-powerpoint",
                "application/vnd.openxmlformats-officedocument.presentationml.presentation",//pptx
                "application/vnd.ms-excel",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "text/plain",
                "application/msword",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document") + AUDIO_MIME_TYPE + "image/*" + "video/mp4"
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes)
        return intent
    }
}
