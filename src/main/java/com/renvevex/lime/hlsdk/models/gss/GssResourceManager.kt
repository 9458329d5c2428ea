/*
 * Keeps the shared-session resources (use-photo images, document pages and chat attachments) in
 * step between the server and this device. Transfers go through videoManager.mGssClient and return
 * Deferred chains, and every stored copy is written to a temp file and recorded in uriMap under
 * its resource id. The session-state callbacks (onUsePhotoStateChanged, onDocSharingChanged and
 * its helpers) read videoManager's session state, download what uriMap lacks, advance the shared
 * state and publish LiveData for the UI. mResourcesBeingDownloaded, transmissionProgress, the
 * transmission monitor and uploadDeferred are shared by all transfers, so downloads and uploads
 * see one another's bookkeeping and cancelResourceUploadRequest can abort the latest upload.
 */
package com.renvevex.lime.hlsdk.models.gss

import com.renvevex.libballyhooj.deferred.Callback
import android.graphics.Bitmap
import android.net.Uri
import android.text.TextUtils

import androidx.lifecycle.MutableLiveData

import com.renvevex.libballyhooj.comm.TransmissionProgress
import com.renvevex.libballyhooj.deferred.Deferred
import com.renvevex.libballyhooj.deferred.Errback
import com.renvevex.libballyhooj.gss.models.Resource
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.state.DocSharingMode
import com.renvevex.libballyhooj.gss.models.state.GssSessionState
import com.renvevex.libballyhooj.gss.models.state.PhotoMode
import com.renvevex.lime.hlsdk.misc.PictureManager
import com.renvevex.lime.hlsdk.misc.ResourceManager
import com.renvevex.lime.hlsdk.models.gss.events.PhotoResourceEvent
import com.renvevex.lime.hlsdk.models.gss.events.ShouldTakeFrozenImageEvent
import com.renvevex.lime.hlsdk.models.renderer.Buffer
import com.renvevex.lime.hlsdk.models.renderer.BufferManager
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager
import com.renvevex.lime.hlsdk.views.chatbox.models.AttachItem

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.UUID

import org.apache.commons.compress.utils.IOUtils

import timber.log.Timber

/**
 * Server calls use videoManager.mGssClient with videoManager.mParticipantToken. The session state
 * is read from videoManager at call time and is never kept here. onSessionEnded resets the
 * published values and the local resource cache.
 */
class GssResourceManager(val videoManager: HLGssVideoManager) : OnGssSessionEndedListener {

    var resources: List<Resource> = ArrayList()
    /**
     * Ids with a getResource call in flight. getResource adds the id and removes it on success or
     * failure. The upload failure paths also remove their id. Callers check it before downloading
     * so the same id is not fetched twice.
     */
    private val mResourcesBeingDownloaded = HashSet<String>()

    /**
     * Local mirror of the session photo mode. It is set to the new mode only once the photo is
     * stored locally (use-photo states 4 and 5), and to OFF at state 0.
     */
    val photoMode = MutableLiveData(PhotoMode.PHOTO_MODE_OFF)

    /**
     * Compared with the session's doc sharing mode in onDocSharingChanged to detect a mode change.
     * It is updated last in onDocSharingModeChanged.
     */
    val docSharingMode = MutableLiveData(DocSharingMode.DOC_SHARING_OFF)
    /**
     * Bitmap of the document page to show. It is decoded from the uriMap copy and becomes null
     * when doc sharing turns off.
     */
    val docSharingResource = MutableLiveData<Bitmap?>(null)
    val docSharingCurrentPageNumber = MutableLiveData(1)
    /**
     * Set true when an upload or a freeze capture starts, and false when it finishes, fails or is
     * cancelled.
     */
    val shouldShowCancelButton = MutableLiveData(false)

    /**
     * Latest upload chain, stored by documentSetMarkupMode, uploadBitmapResource and
     * uploadResource so that cancelResourceUploadRequest can reject it.
     */
    private var uploadDeferred : Deferred? = null
    /**
     * One progress object shared by every upload and download. Its lastUploadResourceId is the id
     * that a cancel deletes from the server.
     */
    val transmissionProgress = TransmissionProgress()
    val gssTransmissionStateLiveData = MutableLiveData(GssResourceTransmissionState())
    /**
     * Writes transfer state into gssTransmissionStateLiveData while a transfer is monitored.
     */
    val gssResourceTransmissionMonitor = GssResourceTransmissionMonitor(gssTransmissionStateLiveData)

    /**
     * Resource id to the locally stored copy. An entry here means this device already has the
     * resource, so the download checks skip it.
     */
    private val uriMap = HashMap<String, AttachItem>()

    /**
     * postValue is used, so this can run off the main thread. The cache directory is cleared
     * together with uriMap, so no entry outlives its file.
     */
    override fun onSessionEnded() {
        docSharingResource.postValue(null)
        docSharingMode.postValue(DocSharingMode.DOC_SHARING_OFF)

        photoMode.postValue(PhotoMode.PHOTO_MODE_OFF)
        docSharingCurrentPageNumber.postValue(1)

        uriMap.clear()

        PictureManager.getInstance().clearCacheDir(videoManager.context)
        shouldShowCancelButton.postValue(false)
    }

    /***
     * Forgets which resources are being downloaded, so that they can be fetched again.
     */
    fun clearResourcesBeingDownloaded() {
        mResourcesBeingDownloaded.clear()
    }

    /***
     * This cancels an upload like a photo, document, or selected image upload.
     */
    fun cancelResourceUploadRequest() {
        Timber.d("cancelResourceUploadRequest")
        // A failure while rejecting is only logged, so the rest of the cancel still runs.
        try {
            uploadDeferred?.reject(Exception("cancel_upload"))
            uploadDeferred = null
        } catch (e: Exception) {
            Timber.e(e)
        }

        // The partly uploaded resource is deleted on the server. The last-upload record is cleared
        // whether or not the delete succeeds.
        transmissionProgress.cancel()
        val resourceId = transmissionProgress.lastUploadResourceId
        if (resourceId != null) {
            gssResourceTransmissionMonitor.stopMonitoringResource(resourceId)
            videoManager.mGssClient.deleteResource(videoManager.mParticipantToken, resourceId).addBlocks(
                {
                    cleanLastUploadedResources()
                },
                { th ->
                    Timber.e(th)
                    cleanLastUploadedResources()
                }
            )
        }

        // Inside a document (markup or navigation), the screen is blacked out and the session
        // returns to navigation mode. Otherwise photo mode is exited.
        if (videoManager.gssSessionState.docSharingMode == DocSharingMode.MARKUP_MODE
            || videoManager.gssSessionState.docSharingMode == DocSharingMode.NAVIGATION_MODE) {
            BufferManager.blackoutBuffer(Buffer.ImageEnum.ARGB)
            documentSetNavigationMode()
        } else {
            exitPhotoMode()
        }
        shouldShowCancelButton.postValue(false)
    }

    /***
     * This function is just to clean last uploaded resources in the transmissionProgress
     */
    internal fun cleanLastUploadedResources() {
        transmissionProgress.cleanLastUploadResources()
    }

    /**
     * While doc sharing, returns the current page bitmap. Otherwise decodes the local copy of the
     * session's use-photo resource, or returns null if it has not been stored yet.
     */
    fun getGiveHelpBitmap(): Bitmap? {
        return if (videoManager.isDocSharing()) {
            docSharingResource.value
        } else {
            val resourceId = videoManager.gssSessionState.usePhotoResourceId
            val item = uriMap[resourceId] ?: return null
            PictureManager.getInstance().getBitmapFromUri(videoManager.context, item.uri)
        }
    }

    fun getUriFromResourceId(uriKey: String) : Uri? {
        return uriMap[uriKey]?.uri
    }

    fun getMimeTypeFromResourceId(uriKey: String) : String? {
        return uriMap[uriKey]?.mimeType
    }

    /**
     * Ignores resourceId. It returns the current use-photo initiator, or an empty string when the
     * session has none.
     */
    private fun getResourceOwner(resourceId: String): String {
        return videoManager.gssSessionState.usePhotoInitiator ?: ""
    }

    /**
     * Returns the read end of a pipe at once. The bytes are written into it when the download
     * completes, and the pipe is closed on every path so the reader always reaches end of stream.
     */
    fun getResourceForChat(resourceId: String, mimeType: String): InputStream {
        val outputStream = PipedOutputStream()
        val inputStream = PipedInputStream(outputStream)
        // A download already in flight gets a deferred that never fires, so the pipe is closed now.
        if (mResourcesBeingDownloaded.contains(resourceId)) {
            IOUtils.closeQuietly(outputStream)
            return inputStream
        }

        // shouldMonitor is false, so chat downloads do not drive the transfer monitor.
        getResource(resourceId, shouldMonitor = false).addBlocks(Callback<InputStream?> { stream ->
                if (stream != null) {
                    try {
                        // The bytes are read first and the stream is reset to its start. This lets
                        // onResourceDownloaded copy the same bytes to the local file, which is why
                        // the stream must be a ByteArrayInputStream positioned at 0.
                        val bytes = stream.readBytes()
                        stream.reset()
                        onResourceDownloaded(resourceId, stream as ByteArrayInputStream, mimeType)
                        // A PipedOutputStream write blocks once the pipe buffer is full until the
                        // reader drains it, so the returned stream must be read on another thread.
                        outputStream.write(bytes)
                        outputStream.close()
                    } catch (e: Exception) {
                        Timber.e(e, "ANDRSDK-903 error getting resource for chat")
                    }
                }
                // Closes again quietly when the stream was null or an exception was caught, so the
                // reader is not left waiting.
                IOUtils.closeQuietly(outputStream)
            }, Errback {
                IOUtils.closeQuietly(outputStream)
                it
            })

        return inputStream
    }

    /**
     * Resolves to true once the file is stored. After that, the local copy can be reached through
     * getUriFromResourceId and getMimeTypeFromResourceId.
     */
    fun downloadAndGetLocalUriForChat(resourceId: String, mimeType: String): Deferred {
        return getResource(resourceId, shouldMonitor = false)
            .addBlocks({
                    onResourceDownloaded(resourceId, it as ByteArrayInputStream, mimeType)
                    true
                },
                {
                    Timber.e(it, "ANDRSDK-1023 error getting resource for chat")
                    it
                }
            )
    }

    /**
     * Marks the id as in flight and starts the download. The result stream is passed through
     * unchanged. On failure the id is unmarked, progress is finished, monitoring stops and the
     * error is rethrown so that later errbacks receive it.
     */
    fun getResource(resourceId: String, shouldMonitor: Boolean = true): Deferred {
        Timber.d("ANDRSDK-923 Resource id = $resourceId")

        return if (!mResourcesBeingDownloaded.contains(resourceId)) {
            mResourcesBeingDownloaded.add(resourceId)
            if (shouldMonitor) {
                // Total size is passed as 0 for downloads.
                startMonitoringUploadResource(resourceId, 0, GssResourceTransmissionState.MimeType.PHOTO, GssResourceTransmissionState.Direction.DOWNLOADING)
            }

            val deferred = videoManager.mGssClient.getResource(videoManager.mParticipantToken, resourceId, transmissionProgress)
            return deferred.addBlocks(
                {
                    mResourcesBeingDownloaded.remove(resourceId)
                    return@addBlocks it
                },
                {
                    mResourcesBeingDownloaded.remove(resourceId)
                    transmissionProgress.finish()
                    gssResourceTransmissionMonitor.stopMonitoring(null)
                    Timber.e(it, "ANDRSDK-742 error fetching resources")
                    throw it as Exception
                }
            )
        } else {
            Deferred().apply {
                fail {
                    throw IllegalArgumentException("Resource already downloading")
                }
            }
        }
    }

    /**
     * Clears the initiator and resource id in the local session state, requests photo mode OFF,
     * sets the use-photo state to 0 and resets the transform matrix.
     */
    fun exitPhotoMode() {
        videoManager.mGssSessionState?.let{
            it.usePhotoInitiator = ""
            it.usePhotoResourceId = ""
        }

        updateUsePhotoMode(PhotoMode.PHOTO_MODE_OFF)
        videoManager.updateUsePhotoState(0)
        videoManager.resetPhotoTransformMatrix(false)
    }

    private fun enterFreezeMode(){
        enterPhotoMode(PhotoMode.PHOTO_MODE_FREEZE)
    }

    /**
     * The mode argument is not used. It only resets the transform matrix when session state
     * exists.
     */
    private fun enterPhotoMode(mode: PhotoMode) {
        videoManager.mGssSessionState?.let {
            videoManager.resetPhotoTransformMatrix(false)
        }
    }

    //region GSS State
    //region Use Photo Mode
    fun onUsePhotoStateChanged(oldMode: PhotoMode) {
        // Locks are reset on every use-photo state change, before the state is read.
        videoManager.lockManager.reset(videoManager.gssSessionState, videoManager.localParticipant.participantId)

        // This local photoMode shadows the LiveData field, so this.photoMode below is the
        // LiveData.
        val photoMode = videoManager.gssSessionState.photoMode
        val resourceId = videoManager.gssSessionState.usePhotoResourceId
        val userId = videoManager.localParticipant.userId
        // TextUtils.equals returns false for a null initiator, so countMeIn is false when no one
        // has started photo mode.
        val countMeIn = TextUtils.equals(userId as CharSequence, videoManager.gssSessionState.usePhotoInitiator)
        Timber.d("use_photo_state: ${videoManager.gssSessionState.usePhotoState}, photoMode: $photoMode oldMode: $oldMode")

        when(videoManager.gssSessionState.usePhotoState) {
            1 -> {
                BufferManager.blackoutBuffer(Buffer.ImageEnum.ARGB)

                when(photoMode) {
                    PhotoMode.PHOTO_MODE_FREEZE -> {
                        if (videoManager.localRoleType.value == RoleType.RECEIVER) {
                            videoManager.fireEvent(ShouldTakeFrozenImageEvent(), false)
                        }
                        shouldShowCancelButton.postValue(true)
                    }
                    PhotoMode.PHOTO_MODE_GHOP -> {
                        if (countMeIn) {
                            shouldShowCancelButton.postValue(true)
                        }
                    }
                    else -> {}
                }
            }

            2 -> {
                when (photoMode) {
                    PhotoMode.PHOTO_MODE_FREEZE -> {
                        if (videoManager.localRoleType.value == RoleType.RECEIVER) {
                            videoManager.fireEvent(ShouldTakeFrozenImageEvent(), false)
                            shouldShowCancelButton.postValue(true)
                        }
                    }
                    PhotoMode.PHOTO_MODE_GHOP -> {
                        if (!countMeIn) {
                            if (videoManager.localRoleType.value != RoleType.OBSERVER) {
                                // The state is moved to 3 first. The download then expects 3, and
                                // it only stores the file and moves to 4 if nothing changed the
                                // state in between.
                                videoManager.updateUsePhotoState(3).addCallback{
                                    downloadResourceAndProceed(3, 4, resourceId)
                                }
                            }
                        }
                    }
                    else -> {}
                }
            }

            3 -> {
                when (photoMode) {
                    PhotoMode.PHOTO_MODE_FREEZE -> {
                        // State 3 can arrive more than once, so a download starts only if none is
                        // in flight and no copy is stored.
                        if (videoManager.localRoleType.value == RoleType.HELPER
                            && !mResourcesBeingDownloaded.contains(resourceId)
                            && !uriMap.containsKey(resourceId)
                        ) {
                            downloadResourceAndProceed(3, 4, resourceId)
                        }
                    }
                    PhotoMode.PHOTO_MODE_GHOP -> {
                        if (!countMeIn) {
                            if (videoManager.localRoleType.value != RoleType.OBSERVER) {
                                // Retries a download that was interrupted by a disconnect
                                Timber.d("We disconnected before downloading the resource")
                                if (!mResourcesBeingDownloaded.contains(resourceId)
                                    && !uriMap.containsKey(resourceId)
                                ) {
                                    downloadResourceAndProceed(3, 4, resourceId)
                                }
                            }
                        }
                    }
                    else -> {}
                }
            }

            4 -> {
                when (photoMode) {
                    PhotoMode.PHOTO_MODE_FREEZE -> {
                        shouldShowCancelButton.postValue(false)
                        enterFreezeMode()
                        if (countMeIn) {
                            // For the initiator, the matrix is reset with true only when the
                            // previous mode was not OFF.
                            if (oldMode != PhotoMode.PHOTO_MODE_OFF) {
                                Timber.d("andr-1073 this should reset matrix only when first entering")
                                videoManager.resetPhotoTransformMatrix(true)
                            }
                        }
                        if (uriMap[resourceId] == null) {
                            // Passing 4 as both expected and new state stores the file without
                            // changing the shared state. The mode is published only after that.
                            downloadResourceAndProceed(4, 4, resourceId).addCallback {
                                this.photoMode.value = photoMode
                                true
                            }
                        } else {
                            this.photoMode.value = photoMode
                        }
                    }
                    PhotoMode.PHOTO_MODE_GHOP -> {
                        if (countMeIn) {
                            if (uriMap[resourceId] == null) {
                                // The initiator moves the shared state to 5 once it has a local
                                // copy, downloading first if uriMap has none.
                                downloadResourceAndProceed(4, 5, resourceId).addCallback{ true }
                            } else {
                                videoManager.updateUsePhotoState(5)
                            }
                        }
                    }
                    else -> {}
                }
            }

            5 -> {
                shouldShowCancelButton.postValue(false)
                if (countMeIn) {
                    if (oldMode != PhotoMode.PHOTO_MODE_OFF) {
                        Timber.d("andr-1073 this should reset matrix only when first entering")
                        videoManager.resetPhotoTransformMatrix(true)
                    }
                }
                if (uriMap[resourceId] == null) {
                    downloadResourceAndProceed(5, 5, resourceId).addCallback {
                        this.photoMode.value = photoMode
                        true
                    }
                } else {
                    this.photoMode.value = photoMode
                }
            }

            // State 0 ends photo mode: the matrix is reset, lock sessions are invalidated and the
            // camera is turned back on.
            0 -> {
                this.photoMode.value = PhotoMode.PHOTO_MODE_OFF
                videoManager.resetPhotoTransformMatrix(false)
                videoManager.lockManager.invalidateLockSessions(true)

                videoManager.cameraStateMachine.setParticipantCameraOn()

                // The cancel button is hidden for the initiator. It is also hidden when a freeze
                // ended before any transfer progress was recorded.
                if (countMeIn ||
                    (oldMode == PhotoMode.PHOTO_MODE_FREEZE && transmissionProgress.percentComplete == 0)
                    ) {
                    shouldShowCancelButton.postValue(false)
                }
            }
            else -> {}
        }
    }
    //endregion

    //region DOC Sharing
    fun onDocSharingChanged(oldMode: DocSharingMode) {
        // Returns early when doc sharing is off both in the session and locally. Otherwise it
        // handles a mode change if there is one, and then always refreshes the page shown.
        val docSharingMode = videoManager.mGssSessionState?.docSharingMode ?: DocSharingMode.DOC_SHARING_OFF

        if (docSharingMode == DocSharingMode.DOC_SHARING_OFF && this.docSharingMode.value == DocSharingMode.DOC_SHARING_OFF) return

        val newMode = videoManager.mGssSessionState?.docSharingMode ?: DocSharingMode.DOC_SHARING_OFF
        if (newMode != this.docSharingMode.value) {
            onDocSharingModeChanged()
        }

        showAppropriateDocSharingPage()
    }

    /**
     * setValue on LiveData must run on the main thread. The mode is published after the page
     * number and resource, so observers of the mode see those values already updated. Markup mode
     * also applies the session transform matrix and refreshes the page here.
     */
    fun onDocSharingModeChanged() {
        val docSharingMode = videoManager.mGssSessionState?.docSharingMode ?: DocSharingMode.DOC_SHARING_OFF

        when (docSharingMode) {
            DocSharingMode.DOC_SHARING_OFF -> {
                docSharingResource.value = null
            }
            DocSharingMode.NAVIGATION_MODE -> {
                this.docSharingCurrentPageNumber.value = videoManager.mGssSessionState?.docSharingCurrentPage
            }
            DocSharingMode.MARKUP_MODE -> {
                this.docSharingCurrentPageNumber.value = videoManager.mGssSessionState?.docSharingCurrentPage
                videoManager.setPhotoTransformMatrixFromGSS()
                showAppropriateDocSharingPage()
            }
            else -> {}
        }

        if (docSharingMode != this.docSharingMode.value) {
            this.docSharingMode.value = docSharingMode
        }
    }

    fun onDocSharingCurrentPageChanged() {
        videoManager.mGssSessionState?.let {
            val docSharingCurrentPage = it.docSharingCurrentPage
            // Updates only when the value is unset or differs, which avoids redundant
            // notifications.
            if (docSharingCurrentPageNumber.value == null || docSharingCurrentPage != docSharingCurrentPageNumber.value) {
                docSharingCurrentPageNumber.value = it.docSharingCurrentPage
            }
        }
    }

    /**
     * allOnSamePage is true when every session participant reports showing currentPage; with no
     * participants it is also true. Page 0 is treated as page 1. Example: current page 2 with
     * reports A→2 and B→1 is not all on the same page and takes the last branch, which, apart from
     * logging, does the same as the first.
     */
    fun showAppropriateDocSharingPage() {
        Timber.d("ANDRSDK-880 showAppropriateDocSharingPage")
        val gssState = videoManager.mGssSessionState ?: return
        val currentPage = gssState.docSharingCurrentPage
        val pageShowing = gssState.docSharingParticipantPageShowing ?: mapOf()
        val allOnSamePage = gssState.stateParticipants.keys.all { pageShowing.containsKey(it) && pageShowing[it] == currentPage }
        Timber.d("ANDRSDK-819 showAppropriateDocSharingPage \ncurrentPage: $currentPage\n" +
                                                "allOnCurrentPage: $allOnSamePage")

        if (allOnSamePage) {
            Timber.d("ANDRSDK-819 All on same page")

            val docSharingPages = gssState.docSharingPages
            val currentResourceId = docSharingPages?.get(currentPage) ?: ""

            // A missing page gives an empty id, which is then checked like any other id.
            if (deviceNeedsResourceForDocSharing(currentResourceId)) {
                Timber.d("ANDRSDK-819 but we don't actually have it")
                // The download itself reports the page ready and sets the bitmap when it
                // completes.
                getResourceForDocSharing(currentPage)
            } else {
                // The page is already local, so readiness is reported (skipped if already
                // reported) and the bitmap is decoded from the stored copy.
                documentPageReady(currentPage)
                val item = docSharingPages?.get(currentPage)?.let {
                    uriMap[it]
                }
                item?.let {
                    docSharingResource.value = PictureManager.getInstance().getBitmapFromUri(videoManager.context, it.uri)
                }
            }
        } else if(currentPage == 0) {
            gssState.docSharingPages?.get(1)?.let { currentResourceId ->
                if (deviceNeedsResourceForDocSharing(currentResourceId)) {
                    getResourceForDocSharing(1)
                } else {
                    documentPageReady(1)
                    val item = uriMap[currentResourceId]
                    item?.let {
                        docSharingResource.value = PictureManager.getInstance().getBitmapFromUri(videoManager.context, it.uri)
                    }
                }
            }
        } else {
            val docSharingPages = gssState.docSharingPages
            val currentResourceId = docSharingPages?.get(currentPage) ?: ""

            if (deviceNeedsResourceForDocSharing(currentResourceId)) {
                getResourceForDocSharing(currentPage)
            } else {
                documentPageReady(currentPage)
                val item = docSharingPages?.get(currentPage)?.let {
                    uriMap[it]
                }
                item?.let {
                    docSharingResource.value = PictureManager.getInstance().getBitmapFromUri(videoManager.context, it.uri)
                }
            }
        }
    }
    //endregion
    //endregion

    //region GSS Doc Sharing and ghop interfaces
    fun documentEnter(pageCount: Int): Deferred {
        Timber.d("ANDRSDK-880 documentEnter")
        BufferManager.blackoutBuffer(Buffer.ImageEnum.ARGB)

        return videoManager.mGssClient
            .documentEnter(videoManager.mParticipantToken, pageCount)
            .addBlocks(
                {
                    Timber.d("ANDRSDK-880 documentEnter success")
                    TelestrationManager.getInstance().clearTelestrationModels()
                    return@addBlocks true
                }, getDefaultErrback("ANDRSDK-880 error entering document")
            )
    }

    /**
     * A null image gives a failed Deferred from raiseError instead of an upload.
     */
    fun documentUploadPage(pageNumber: Int, image: Bitmap?): Deferred {
        Timber.d("andr-1260 documentUploadPage")
        return if (image != null) {
            documentUploadPage(image, pageNumber)
        } else {
            HLGssVideoManager.mGssClient.raiseError(Exception("Null Image"))
        }
    }

    /**
     * Resizes the page and compresses it at quality 35. It generates an id for that byte size and
     * stores the local copy under the id before uploading, so this device never downloads its own
     * page. The id becomes the cancellable upload, and the page record is updated when the upload
     * succeeds.
     */
    private fun documentUploadPage(image: Bitmap, pageNumber: Int): Deferred{
        val bitmap = PictureManager.getInstance().resizeForUpload(image)

        val mimeType = "image/jpeg"
        val byteArray = PictureManager.getInstance().getJpegByteArrayFromBitmap(bitmap, 35, mimeType)
        val inputStream = byteArray.inputStream()
        return videoManager.mGssClient
            .generateResourceId(videoManager.mParticipantToken, mimeType, "Give Help On Document", byteArray.size)
            .addBlocks(
                Callback<String> { prevResourceId ->
                    Timber.d("resourceid generated: %s size: %s", prevResourceId, byteArray.size)
                    storeBitmap(prevResourceId, bitmap, mimeType)
                    transmissionProgress.lastUploadResourceId = prevResourceId
                    val uploadResourceDeferred = videoManager.mGssClient
                        .uploadResourceWithId(
                            videoManager.mParticipantToken,
                            prevResourceId,
                            inputStream,
                            byteArray.size,
                            transmissionProgress)
                    startMonitoringUploadResource(prevResourceId, byteArray.size.toLong(),
                        GssResourceTransmissionState.MimeType.DOCUMENT,
                        GssResourceTransmissionState.Direction.UPLOADING)
                    return@Callback uploadResourceDeferred.addBlocks({
                        Timber.d("successfully uploaded resource with id")
                        // The upload's result, read as a String, is the id sent with the page
                        // update. Null becomes an empty string.
                        val p = it as String?
                        videoManager.mGssClient.documentUpdatePageWithId(videoManager.mParticipantToken, p.orEmpty(), videoManager.gssSessionState.docSharingUuid.orEmpty(), pageNumber)
                    }, {
                        // On failure the id is unmarked and progress and monitoring are stopped.
                        // The error is returned, so it keeps propagating.
                        mResourcesBeingDownloaded.remove(prevResourceId)
                        transmissionProgress.finish()
                        gssResourceTransmissionMonitor.stopMonitoring(null)
                        Timber.e(it,"error uploading resource with id")
                        it
                    })
                },
                getDefaultErrback("ANDRSDK-819 error generating resource id"))
    }

    /**
     * Compresses at quality 100 as PNG for image/png and as JPEG otherwise, writes a temp file
     * named by resource id, and records it in uriMap. Size and name fall back to 0 and an empty
     * string without a context. An existing entry for the id is replaced.
     */
    internal fun storeBitmap(resourceId: String, bitmap: Bitmap, mimeType: String) {

        val tmpFile = PictureManager.getInstance().createTmpImageFile(videoManager.context, resourceId)
        val uri = PictureManager.getInstance().getUriForImage(videoManager.context, tmpFile)

        val baos = ByteArrayOutputStream()
        if("image/png" == mimeType) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
        } else {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        }

        val fos = FileOutputStream(tmpFile)
        fos.write(baos.toByteArray())
        fos.close()

        val size = videoManager.context?.let { context ->
            ResourceManager.getSizeFromUri(context, uri)
        } ?: 0
        val name = videoManager.context?.let { context ->
            ResourceManager.getNameFromUri(context, uri)
        } ?: ""

        val item = AttachItem(idAttachment = resourceId, mimeType = mimeType, uri = uri, size = size, fileName = name)
        uriMap[resourceId] = item
    }

    /**
     * Copies the stream into the id's temp file. use closes both streams even on failure. The
     * uriMap entry is added only if the copy succeeds.
     */
    @Throws(FileNotFoundException::class)
    private fun storeFile(resourceId: String, inputStream: InputStream, mimeType: String) {

        val tmpFile = PictureManager.getInstance().createTmpImageFile(videoManager.context, resourceId)
        val uri = PictureManager.getInstance().getUriForImage(videoManager.context, tmpFile)

        inputStream.use { input ->
            FileOutputStream(tmpFile).use { output ->
                input.copyTo(output)
            }
        }

        val size = videoManager.context?.let { context ->
            ResourceManager.getSizeFromUri(context, uri)
        } ?: 0

        val name = videoManager.context?.let { context ->
            ResourceManager.getNameFromUri(context, uri)
        } ?: ""

        val item = AttachItem(idAttachment = resourceId, mimeType = mimeType, uri = uri, size = size, fileName = name)
        uriMap[resourceId] = item
    }
    /**
     * If the session already has a resource for the page, it only switches to markup. Otherwise it
     * shows the cancel button, uploads the page, then switches and hides the button on either
     * outcome. The chain is stored as uploadDeferred so a cancel can reject it. Without doc
     * sharing it fails with raiseError.
     */
    fun documentSetMarkupMode(gssSessionState: GssSessionState?, pageNumber: Int, image: Bitmap): Deferred {
        Timber.d("ANDRSDK-819 documentSetMarkupMode: %s", pageNumber)
        return if (gssSessionState != null && gssSessionState.docSharingMode != DocSharingMode.DOC_SHARING_OFF) {
            var deferred: Deferred
            if (gssAlreadyHasPage(pageNumber)) {
                deferred = videoManager.mGssClient.documentSetMarkupMode(videoManager.mParticipantToken, gssSessionState.docSharingUuid.orEmpty(), pageNumber)
            } else {
                shouldShowCancelButton.postValue(true)
                deferred = documentUploadPage(pageNumber, image).addCallback {
                    val deferred = videoManager.mGssClient.documentSetMarkupMode(videoManager.mParticipantToken, gssSessionState.docSharingUuid.orEmpty(), pageNumber)
                    deferred.addBlocks(
                            {
                                shouldShowCancelButton.postValue(false)
                            },
                            {
                                shouldShowCancelButton.postValue(false)
                                it
                            }
                    )
                }
            }
            deferred.addErrback(getDefaultErrback("andr-1212 error setting document mode to markup"))
            uploadDeferred = deferred
            return deferred
        } else {
            videoManager.mGssClient.raiseError(IllegalStateException("unexpected state"))
        }
    }

    /**
     * Requires session state, since the document is identified by its docSharingUuid. Without
     * session state it fails with raiseError.
     */
    fun documentSetNavigationMode(): Deferred {
        Timber.d("ANDRSDK-819 documentSetNavigationMode")
        return videoManager.mGssSessionState?.let { gssSessionState ->
            val deferred = videoManager.mGssClient.documentSetNavigationMode(videoManager.mParticipantToken, gssSessionState.docSharingUuid.orEmpty())
            deferred.addBlocks(
                {
                    Timber.d("andr-1212 documentSetNavigationMode success")
                    return@addBlocks true
                }, getDefaultErrback("andr-1212 error entering navigation mode")
            )
        } ?: videoManager.mGssClient.raiseError(IllegalStateException("unexpected state"))
    }

    /**
     * Takes the page id from docSharingCurrentPageNumber. If that is null or has no page, it uses
     * videoManager's current page number, where 0 maps to page 1 and any other number gives no id.
     * Example: LiveData page 3 without an entry, videoManager page 0 → page 1's resource. Returns
     * true only if a local copy exists.
     */
    fun hasCurrentDocSharingPage(): Boolean {
        return videoManager.mGssSessionState?.let {
            val resourceId = docSharingCurrentPageNumber.value?.let { pageNumber ->
                it.docSharingPages?.get(pageNumber)
            } ?: run {
                videoManager.getDocSharingCurrentPageNumber().value?.let { pageNumber ->
                    if(pageNumber == 0) {
                        it.docSharingPages?.get(1)
                    } else {
                        null
                    }
                }
            }
            return resourceId?.let { resource ->
                uriMap[resource] != null
            } ?: false
        } ?: false
    }

    /**
     * True only while doc sharing is on and the session lists a resource id for the page.
     */
    private fun gssAlreadyHasPage(pageNumber: Int): Boolean {
        val gssSessionState = videoManager.gssSessionState
        return if(gssSessionState.docSharingMode != DocSharingMode.DOC_SHARING_OFF) {
            gssSessionState.docSharingPages?.get(pageNumber) != null
        } else {
            false
        }
    }
    //endregion

    //region private convenience methods for GSS state changes
    private fun getResourceForDocSharing(pageNumber: Int): Deferred {
        Timber.d("ANDRSDK-813 downloading resource for page: %s", pageNumber)
        return try {
            val resourceId = videoManager.gssSessionState.docSharingPages?.get(pageNumber) ?: ""

            getResource(resourceId).addBlocks(
                {
                    onResourceDownloaded(resourceId, it as ByteArrayInputStream)
                    documentPageReady(pageNumber)
                    if(pageNumber == videoManager.getDocSharingCurrentPageNumber().value ||
                        (pageNumber == 1 && videoManager.getDocSharingCurrentPageNumber().value?.equals(0) == true)) {
                        uriMap[resourceId]?.let {
                            docSharingResource.value = PictureManager.getInstance().getBitmapFromUri(videoManager.context, it.uri)
                        }
                    }
                    return@addBlocks true
                }, getDefaultErrback("error downloading document page"))
        } catch (e: NullPointerException) {
            Timber.e(e, "andr-1234 no resource")
            videoManager.mGssClient.raiseError(IllegalStateException("no resource on GSS"))
        }
    }

    /**
     * A resource is needed only when it is neither downloading nor stored locally.
     */
    private fun deviceNeedsResourceForDocSharing(resourceId: String): Boolean {
        return !mResourcesBeingDownloaded.contains(resourceId)
                && uriMap[resourceId] == null
    }
    //endregion

    //region Unique & Generic Getters and Senders
    fun documentExit(): Deferred {
        val gssSessionState = videoManager.mGssSessionState

        return if (gssSessionState == null) {
            videoManager.mGssClient.raiseError(IllegalStateException("unexpected state"))
        } else if (!videoManager.isDocSharing()) {
            videoManager.runBlock{ true}
        } else {
            return videoManager.mGssClient
                .documentExit(videoManager.mParticipantToken, gssSessionState.docSharingUuid)
                .addBlocks(
                    {
                        TelestrationManager.getInstance().clearTelestrationModels()
                        videoManager.resetPhotoTransformMatrix(false)
                        return@addBlocks true
                    }, getDefaultErrback("error exiting document"))
        }
    }

    /**
     * Always blacks out the screen. With frozen true it requests freeze mode. If that fails, it
     * logs the error and, when the session is not in photo mode, turns the camera back on and
     * fires a photo event, resolving to false. With frozen false it requests OFF.
     */
    fun freezeField(frozen: Boolean): Deferred {
        BufferManager.blackoutBuffer(Buffer.ImageEnum.ARGB)
        val gssState = videoManager.mGssSessionState
        return if (frozen && gssState != null) {
            updateUsePhotoMode(PhotoMode.PHOTO_MODE_FREEZE).addBlocks(
                { true },
                {
                    Timber.e(it, "initiated freeze photo mode failed.")
                    if (!gssState.inPhotoMode) {
                        onPhotoModeExited(PhotoMode.PHOTO_MODE_FREEZE, true)
                    }
                    false
                }
            )
        } else if (gssState != null) {
            updateUsePhotoMode(PhotoMode.PHOTO_MODE_OFF)
        } else {
            videoManager.mGssClient.raiseError(IllegalStateException("unexpected state"))
        }
    }

    /**
     * Resizes the image and compresses it at quality 35, but always declares image/jpeg to the
     * server. The local copy is stored under the given mimeType when the id is generated. With
     * initialDeferred, the upload is chained after it and initialDeferred is returned. The cancel
     * button is hidden when the chain ends either way.
     */
    fun uploadBitmapResource(description: String, image: Bitmap, mimeType: String, initialDeferred: Deferred? = null, onResourceIdGenerated : ((resourceId: String) -> Unit)? = null): Deferred {
        Timber.d("uploadResource")
        val bitmap = PictureManager.getInstance().resizeForUpload(image)

        val byteArray = PictureManager.getInstance().getJpegByteArrayFromBitmap(bitmap, 35, mimeType)
        val inputStream = byteArray.inputStream()

        val storeResourceId : (resourceId: String) -> Unit = { resourceId ->
            storeBitmap(resourceId, bitmap, mimeType)
            onResourceIdGenerated?.invoke(resourceId)
        }

        val deferred = if (initialDeferred == null) {
            uploadResource(description, inputStream, byteArray.size, "image/jpeg", storeResourceId)
        } else {
            initialDeferred.addBlocks(
                {
                    uploadResource(description, inputStream, byteArray.size, "image/jpeg", storeResourceId)
                },
                getDefaultErrback("error initiating photo mode")
            )
            initialDeferred
        }
        deferred.addBlocks ({
            shouldShowCancelButton.postValue(false)
            it
        },{
            shouldShowCancelButton.postValue(false)
            it
        })

        // uploadResource also sets uploadDeferred; this replaces it with the outer chain that the
        // caller holds.
        uploadDeferred = deferred
        return deferred
    }

    /**
     * documentExit is started but not awaited. The photo URI is set only after GHoP mode is
     * accepted, and the returned Deferred is the mode request.
     */
    fun setPhotoUriForGHoP(resourceId: String): Deferred {
        documentExit()
        val deferred = updateUsePhotoMode(PhotoMode.PHOTO_MODE_GHOP)
        deferred.addBlocks(
            {
                videoManager.updateUsePhotoUri(resourceId)
            },
            {
                Timber.e(it, "error settingPhotoUriForGHoP")
                it
            }
        )

        return deferred
    }

    /**
     * Runs on the client's runBlock. It resolves to the thumbnail and its byte size as a
     * quality-35 JPEG, or to (null, 0) when no thumbnail can be made.
     */
    fun generateThumbnailForResource(image: Bitmap?, documentUri: Uri, mimeType: String): Deferred {
        return videoManager.mGssClient.runBlock {
            val thumbnailGenerator = PictureManager.getInstance()
            val thumbnail =  thumbnailGenerator.generateThumbnail(image, documentUri, mimeType, videoManager.context)
                ?: return@runBlock Pair(null, 0)
            val byteArray = PictureManager.getInstance().getJpegByteArrayFromBitmap(thumbnail, 35, "image/jpeg")
            Pair(thumbnail, byteArray.size)
        }
    }

    /**
     * A chat upload pipeline: a resized stream, saved under a temporary id, reopened as (stream,
     * temp id, length), uploaded under a generated id, then the temp file and uriMap entry are
     * renamed. Each callback takes the previous step's result, as its declared type shows.
     */
    fun uploadResourceForChat(description: String, image: Bitmap?, documentUri: Uri, size: Int, mimeType: String): Deferred {
        Timber.d("uploadResourceForChat $description image: $image document: $documentUri")
        return resizeAndGetInputStream(image, documentUri, size, mimeType).apply {
            addCallback(Callback<InputStream> { inputStream ->
                saveResourceToTempFile(inputStream, mimeType)
            })
            addCallback(Callback<String> { tempResourceId ->
                getInputStreamFromTempFile(tempResourceId)
            })
            addCallback(Callback<Triple<InputStream, String, Long>> { result ->
                uploadResourceForChat(description, result.first, result.third.toInt(), mimeType, result.second)
            })
            addCallback(Callback<Pair<String, String>> { result ->
                renameTempFile(result.second, result.first)
            })
        }
    }

    private fun resizeAndGetInputStream(image: Bitmap?, documentUri: Uri, size: Int, mimeType: String): Deferred {
        return videoManager.mGssClient.runBlock {
            PictureManager.getInstance().getInputStreamFromUriTryResize(videoManager.context, image, documentUri, mimeType)
        }
    }

    /**
     * Closes the input whether the upload succeeds or fails, then pairs the preceding result with
     * the temp id for the rename. Unlike uploadResource, it starts no monitoring and does not set
     * uploadDeferred or lastUploadResourceId.
     */
    private fun uploadResourceForChat(description: String, inputStream: InputStream,
                                      size: Int, mimeType: String, tempResourceId: String): Deferred {
        return videoManager.mGssClient
            .generateResourceId(videoManager.mParticipantToken, mimeType, description, size)
            .apply {
                addCallback{
                    videoManager.mGssClient
                        .uploadResourceWithId(videoManager.mParticipantToken, it as String, inputStream, size, transmissionProgress)
                        .addBlocks({
                            IOUtils.closeQuietly(inputStream)
                            it
                        }, {
                            IOUtils.closeQuietly(inputStream)
                            it
                        })
                }
                addCallback {
                    Pair(it, tempResourceId)
                }
            }
    }

    /**
     * Downloads with monitoring. The file is stored only if the session is still in expectedState
     * when the download completes, and the state moves to newState only if it differs. Example:
     * (3, 4) with the state already back at 0 stores nothing. It resolves to true in every success
     * case.
     */
    private fun downloadResourceAndProceed(expectedState: Int, newState: Int, resourceId: String): Deferred {
        Timber.d("ANDRSDK-853 downloadResourceAndProceed resourceId: %s", resourceId)
        return getResource(resourceId).addBlocks(
            {
                videoManager.mGssSessionState?.let {gss ->
                    if (gss.usePhotoState == expectedState) {
                        onResourceDownloaded(resourceId, it as ByteArrayInputStream)
                        if (newState != expectedState) {
                            videoManager.updateUsePhotoState(newState)
                        }
                    }
                }
                return@addBlocks true
            },
            getDefaultErrback("Error downloading resource")
        )
    }

    /**
     * Logs and returns the error, so it passes on down the chain.
     */
    private fun getDefaultErrback(errorMessage: String): Errback {
        return Errback {
            Timber.e(it, errorMessage)
            it
        }
    }

    /**
     * Acts only while a video stream service exists: the camera is turned on and the photo event
     * is fired with 0.
     */
    private fun onPhotoModeExited(photoMode: PhotoMode, isInitiator: Boolean) {
        if (videoManager.videoStreamService != null) {
            videoManager.cameraStateMachine.setParticipantCameraOn()
            videoManager.fireEvent(PhotoResourceEvent(photoMode, 0, isInitiator), false)
        }
    }

    /**
     * Records the generated id as the last upload so a cancel can delete it. The hook runs before
     * the upload starts, so callers can store their local copy first. It monitors the transfer as
     * a photo of the given size and closes the input on both outcomes.
     */
    fun uploadResource(description: String, inputStream: InputStream,
                               size: Int, mimeType: String, onResourceIdGenerated : ((resourceId: String) -> Unit)? = null): Deferred {
        Timber.d("uploadResource")
        val deferred = videoManager.mGssClient
            .generateResourceId(videoManager.mParticipantToken, mimeType, description, size)
            .addBlocks(
                Callback<String> { resourceId ->
                    Timber.d("resource Id generated: %s size: %s", resourceId, size)

                    transmissionProgress.lastUploadResourceId = resourceId
                    if (onResourceIdGenerated != null) {
                        onResourceIdGenerated.invoke(resourceId)
                    }

                    val resourceDeferred = videoManager.mGssClient
                        .uploadResourceWithId(
                            videoManager.mParticipantToken,
                            resourceId,
                            inputStream,
                            size,
                            transmissionProgress)
                    startMonitoringUploadResource(resourceId, size.toLong(),
                        GssResourceTransmissionState.MimeType.PHOTO,
                        GssResourceTransmissionState.Direction.UPLOADING)

                    return@Callback resourceDeferred.addBlocks(
                        {
                            Timber.d("<<<ANDRSDK-1997 response from upload resource with id: %s", it)

                            IOUtils.closeQuietly( inputStream )

                            it
                        },
                        {
                            // On failure the id is unmarked and progress and monitoring are
                            // stopped before the error passes on.
                            mResourcesBeingDownloaded.remove(resourceId)
                            transmissionProgress.finish()
                            gssResourceTransmissionMonitor.stopMonitoring(null)

                            IOUtils.closeQuietly( inputStream )
                            it
                        }
                    )
                }, getDefaultErrback("ANDRSDK-742 error generating resource id"))

        uploadDeferred = deferred
        return deferred
    }

    /**
     * Used for uploads and downloads alike. It sets the expected total size on the shared progress
     * before the monitor starts, and the owner is the current use-photo initiator.
     */
    private fun startMonitoringUploadResource(resourceId: String, resourceSize: Long,
                                              mimeType: GssResourceTransmissionState.MimeType,
                                              direction: GssResourceTransmissionState.Direction) {
        val transStateInfo = GssResourceTransmissionState(
                direction, getResourceOwner(resourceId),
                resourceId, mimeType)
        transmissionProgress.totalSize = resourceSize
        gssResourceTransmissionMonitor.start(transmissionProgress, transStateInfo)
    }

    /**
     * Skips the server call when the session already shows this participant on the page. Example:
     * showing 2, called with 2 → nothing sent; called with 3 → reported.
     */
    private fun documentPageReady(pageNumber: Int) {
        Timber.d("ANDRSDK-880 documentPageReady: %s", pageNumber)
        videoManager.mGssSessionState?.let {
            it.docSharingParticipantPageShowing?.let {
                val showing = it[videoManager.localParticipant.participantId]
                if (showing != null && showing == pageNumber) {
                    return
                }
            }
            videoManager.mGssClient
                .documentPageReady(videoManager.mParticipantToken, it.docSharingUuid, pageNumber)
                .addBlocks(
                    {
                        Timber.d("ANDRSDK-880 documentPageReady success: %s", pageNumber)
                        return@addBlocks true
                    }, getDefaultErrback("ANDRSDK-880 error setting page ready"))
        }
    }

    /**
     * If a photo mode is active, OFF is sent first. Its failure is swallowed unless the session
     * still reports photo mode. The target mode is then sent only if it is not OFF. Example:
     * FREEZE to GHOP sends OFF, then GHOP. Without session state it fails with raiseError.
     */
    fun updateUsePhotoMode(mode: PhotoMode): Deferred {

        videoManager.mGssSessionState?.let { gssSessionState ->
            return if (gssSessionState.photoMode != PhotoMode.PHOTO_MODE_OFF) {
                Timber.d("ANDR-847 updateUsePhotoMode but turn off first: %s", gssSessionState.photoMode)
                videoManager.updateState(gssSessionState.buildUpdatePhotoModeCommand(PhotoMode.PHOTO_MODE_OFF)).apply {
                    addErrback {
                        if (gssSessionState.inPhotoMode) {
                            throw it as Exception
                        }
                        return@addErrback true
                    }
                    if (mode != PhotoMode.PHOTO_MODE_OFF) {
                        addCallback {
                            Timber.d("ANDR-847 photo mode should be off now: %s", gssSessionState.photoMode)
                            videoManager.updateState(gssSessionState.buildUpdatePhotoModeCommand(mode))
                        }
                    }
                }
            } else {
                videoManager.updateState(gssSessionState.buildUpdatePhotoModeCommand(mode))
            }
        } ?: return videoManager.mGssClient.raiseError(IllegalStateException("unexpected state"))
    }

    /**
     * IMPORTANT: Make sure inputStream Position is set to 0
     */
    private fun onResourceDownloaded(resourceId: String, inputStream: InputStream, mimeType: String = "image/jpeg") {
        // Failures to store are only logged, so callers can only tell by a missing uriMap entry.
        // The stream is closed in every case.
        try {
            storeFile(resourceId, inputStream, mimeType)
        } catch (e: Exception) {
            Timber.e(e, "ANDRSDK-903 error storing bitmap")
        } finally {
            IOUtils.closeQuietly( inputStream )
        }
    }

    /**
     * A random temp_ id keeps the local copy apart from server ids until the rename.
     * onResourceDownloaded adds its uriMap entry and closes the input.
     */
    private fun saveResourceToTempFile(inputStream: InputStream, mimeType: String): Deferred {
        return videoManager.mGssClient.runBlock {
            val tempResourceId = "temp_" + UUID.randomUUID().toString()
            this.onResourceDownloaded(tempResourceId, inputStream, mimeType)

            tempResourceId
        }
    }

    /**
     * Recomputes the file for the temp id with the same helper used when saving. Without a context
     * it yields an empty stream, and the length comes from the file.
     */
    private fun getInputStreamFromTempFile(tempResourceId: String): Deferred {
        return videoManager.mGssClient.runBlock {
            val tmpFile = PictureManager.getInstance().createTmpImageFile(videoManager.context, tempResourceId)
            val uri = PictureManager.getInstance().getUriForImage(videoManager.context, tmpFile)

            Triple(videoManager.context?.contentResolver?.openInputStream(uri) ?: ByteArrayInputStream(ByteArray(0)),
                    tempResourceId,
                    tmpFile.length())

        }
    }

    /**
     * If the temp file is missing, it resolves to resourceId without changes. Otherwise it renames
     * the file and moves the uriMap entry to the server id, with the new URI and resourceId as the
     * file name.
     */
    private fun renameTempFile(tempResourceId: String, resourceId: String): Deferred {
        return videoManager.mGssClient.runBlock {
            val oldFile = PictureManager.getInstance().createTmpImageFile(videoManager.context, tempResourceId)
            if (oldFile == null || !oldFile.exists()) {
                return@runBlock resourceId
            }

            val newFile = PictureManager.getInstance().createTmpImageFile(videoManager.context, resourceId)
            oldFile.renameTo(newFile)

            val item = uriMap[tempResourceId]
            val uri = PictureManager.getInstance().getUriForImage(videoManager.context, newFile)
            item?.let {
                uriMap.remove(tempResourceId)
                val newItem = it.copy(idAttachment = resourceId, uri = uri, fileName = resourceId)
                uriMap[resourceId] = newItem
            }

            resourceId
        }
    }
    //endregion
}
