/*
 * Mirrors the device screen through a MediaProjection into a downscaled VirtualDisplay whose
 * surface belongs to an ImageReader, then copies each frame into a Bitmap and writes it to
 * BufferManager's ring. The caller launches screenShareIntent and passes its result to
 * onScreenCaptureRequestResult, which takes the projection, starts recording, registers a
 * configuration-change receiver and notifies the bound activity. On a configuration change the
 * ImageReader is rebuilt at the new size and the display is resized and pointed at its surface.
 * stopScreenSharing releases display, projection and reader and removes the receiver, and it also
 * runs when the projection itself stops. The isScreenSharing flag is shared by the frame listener
 * and the receiver, both of which do nothing once it is false.
 */
package com.renvevex.lime.hlsdk.controllers.screenSharing

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.util.DisplayMetrics
import android.view.Surface
import android.view.WindowManager

import androidx.activity.result.ActivityResult

import com.renvevex.lime.hlsdk.misc.PictureManager
import com.renvevex.lime.hlsdk.models.renderer.Buffer
import com.renvevex.lime.hlsdk.models.renderer.BufferManager

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.max

import timber.log.Timber

class ScreenSharingControllerImpl(val context: Context) : ScreenSharingController {
    private var activity: ScreenSharingActivity? = null

    private var virtualDisplay: VirtualDisplay? = null
    private var mediaProjection: MediaProjection? = null

    private var mediaProjectionManager =
        context.applicationContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager

    /**
     * Set in startRecording and cleared in stopScreenSharing; teardown in stopScreenSharing only
     * runs while it is true, so repeated stops are harmless.
     */
    private var isScreenSharing = false
    private var imageReader: ImageReader? = null
    /**
     * Guards both directions, because unregistering a receiver that is not registered throws and
     * registering twice would add a duplicate.
     */
    private var receiverRegistered: Boolean = false
    /**
     * True while a frame is being handled; a frame callback arriving then returns without
     * acquiring, so images pile up in the reader rather than being processed twice.
     */
    private var isProcessImage = AtomicBoolean(false)

    override fun bindActivity(activity: ScreenSharingActivity?) {
        this.activity = activity
    }

    /**
     * The ImageReader must exist before createVirtualDisplay, since its surface is the display's
     * output; a null reader would give the display no surface.
     */
    private fun startRecording(mediaProjection: MediaProjection) {
        isScreenSharing = true

        val viewDimensions = getViewDimensions()
        initializeImageReader(viewDimensions.width, viewDimensions.height)
        virtualDisplay = mediaProjection.createVirtualDisplay(
            "ScreenCapture",
            viewDimensions.width,
            viewDimensions.height,
            viewDimensions.density,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            imageReader?.surface,
            null,
            null
        )
    }

    /**
     * Each read builds a fresh intent from the system service.
     */
    override val screenShareIntent get() = mediaProjectionManager.createScreenCaptureIntent()

    override fun onScreenCaptureRequestResult(result: ActivityResult) {
        if (result.resultCode != Activity.RESULT_OK) {
            Timber.d("Screen sharing request denied: $result")
            return
        }

        val mediaProjection = mediaProjectionManager.getMediaProjection(result.resultCode, result.data!!)
        if (mediaProjection == null) {
            Timber.e("mediaProjection is null")
            return
        }
        this.mediaProjection = mediaProjection
        // Registered before startRecording creates the virtual display, so a stop by the system at
        // any later point reaches stopScreenSharing.
        mediaProjection.registerCallback(mediaProjectionCallback, null)

        startRecording(mediaProjection)

        // Registered only after recording started, so the receiver always finds a virtual display
        // to resize.
        registerReceiver()

        activity?.onScreenSharingStarted()
    }

    override fun stopScreenSharing() {
        Timber.d("stopScreenSharing() called")
        if (isScreenSharing) {
            // Cleared before anything is released, so frame callbacks or configuration changes
            // arriving during teardown return early.
            isScreenSharing = false
            // The display is released first so it stops rendering into the reader's surface before
            // the reader is closed.
            virtualDisplay?.release()
            mediaProjection?.unregisterCallback(mediaProjectionCallback)
            mediaProjection?.stop()
            imageReader?.close()

            virtualDisplay = null
            mediaProjection = null
            imageReader = null
        }
        // Runs even when not sharing, so the receiver is removed on every stop.
        unregisterReceiver()
    }

    private val mediaProjectionCallback = object : MediaProjection.Callback() {
        override fun onStop() {
            Timber.d("mediaProjectionCallback onStop")
            stopScreenSharing()
            // The system ended the projection (stopScreenSharing unregisters this callback before
            // its own stop), so the bound activity has not heard of it and ends the share itself.
            activity?.onScreenSharingStopped()
        }
    }

    private data class ViewDimensions(val width: Int, val height: Int, val density: Int)

    /**
     * Example: a 1080x2400 display gives a scale of 1280/2400, about 0.533, so 576x1280 before
     * alignment; a 720x480 display is enlarged to 1280x853. The density stays the unscaled
     * densityDpi.
     */
    private fun getViewDimensions(): ViewDimensions {
        val metrics = DisplayMetrics()
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(
            metrics
        )
        // Scale so that the longer side becomes MAX_DIMENSION
        val scaleFactor =
            MAX_DIMENSION / max(metrics.widthPixels, metrics.heightPixels).toFloat()

        val scaledWidth = (metrics.widthPixels * scaleFactor).toInt()
        val scaledHeight = (metrics.heightPixels * scaleFactor).toInt()

        val (alignedWidth, alignedHeight) =
            PictureManager.scaleToNearestMultipleOf16(scaledWidth, scaledHeight)

        return ViewDimensions(alignedWidth, alignedHeight, metrics.densityDpi)
    }

    private val orientationChangeListener = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // ACTION_CONFIGURATION_CHANGED fires for any configuration change, not just rotation,
            // so the reader is rebuilt on each one while sharing.
            Timber.d("receive configuration change while screen sharing: $isScreenSharing")
            if (isScreenSharing) {
                val viewDimensions = getViewDimensions()
                // This closes the old reader before the display is moved to the new surface below.
                initializeImageReader(viewDimensions.width, viewDimensions.height)
                imageReader?.let { imageReader ->
                    updateVirtualDisplay(getViewDimensions(), imageReader.surface)
                }
            }
        }
    }

    private fun updateVirtualDisplay(dimensions: ViewDimensions, surface: Surface) {
        virtualDisplay?.resize(dimensions.width, dimensions.height, dimensions.density)
        virtualDisplay?.surface = surface
    }

    /**
     * The reader holds at most 2 images; acquireLatestImage drops older queued frames so only the
     * newest is handled. With a null handler the listener runs on the Looper of the thread that
     * calls this method.
     */
    private fun initializeImageReader(alignedWidth: Int, alignedHeight: Int) {
        imageReader?.close()
        imageReader = ImageReader.newInstance(
            alignedWidth,
            alignedHeight,
            PixelFormat.RGBA_8888,
            2
        )

        imageReader?.setOnImageAvailableListener({ reader ->
            if (!isScreenSharing || isProcessImage.get()) return@setOnImageAvailableListener
            isProcessImage.set(true)
            var image: Image? = null
            try {
                image = reader.acquireLatestImage()
                image?.let { processImage(it) }
            } catch (e: IllegalStateException) {
                Timber.e("can't acquire latest image", e)
            } finally {
                isProcessImage.set(false)
            }
        }, null)
    }

    /**
     * Example: width 576 with pixelStride 4 and rowStride 2304 gives no padding and the bitmap is
     * written directly; a rowStride of 2560 gives 256 bytes of padding, a 640-pixel-wide bitmap,
     * and a 576-pixel crop.
     */
    private fun processImage(image: Image) {
        try {
            val width = image.width
            val height = image.height
            val planes = image.planes
            val buffer = planes[0].buffer

            val pixelStride = planes[0].pixelStride
            val rowStride = planes[0].rowStride
            val rowPadding = rowStride - pixelStride * width

            // The bitmap has to cover the padded row, the padding is cropped off below
            val bitmap = Bitmap.createBitmap(
                width + rowPadding / pixelStride,
                height,
                Bitmap.Config.ARGB_8888
            )
            bitmap.copyPixelsFromBuffer(buffer)

            if (rowPadding / pixelStride != 0) {
                val cropBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height)
                BufferManager.writeARGBToRing(cropBitmap, Buffer.ImageEnum.BGRA)
                cropBitmap.recycle()
            } else {
                BufferManager.writeARGBToRing(bitmap, Buffer.ImageEnum.BGRA)
            }
            bitmap.recycle()
        } catch (e: Exception) {
            Timber.e(e)
        } finally {
            // Closing in finally returns the image to the reader even when conversion throws;
            // otherwise its 2 slots fill and later acquires fail.
            image.close()
        }
    }

    private fun registerReceiver() {
        if (!receiverRegistered) {
            val orientationChangeFilter = IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED)
            // The same application context is used in unregisterReceiver, which must match the
            // context the receiver was registered with.
            context.applicationContext.registerReceiver(
                orientationChangeListener,
                orientationChangeFilter
            )
            receiverRegistered = true
            Timber.d("registerReceiver")
        }
    }

    private fun unregisterReceiver() {
        if (receiverRegistered) {
            context.applicationContext.unregisterReceiver(orientationChangeListener)
            receiverRegistered = false
            Timber.d("unregisterReceiver")
        }
    }

    companion object {
        /**
         * Target length in pixels of the longer captured side, before alignment in
         * getViewDimensions.
         */
        private const val MAX_DIMENSION = 1280
    }
}
