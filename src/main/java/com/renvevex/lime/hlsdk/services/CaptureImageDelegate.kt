package com.renvevex.lime.hlsdk.services

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.location.LocationRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import androidx.annotation.RequiresApi

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.controllers.CameraControllerPersistentInterface
import com.renvevex.lime.hlsdk.location.LocationPermissionActivity
import com.renvevex.lime.hlsdk.misc.ApplicationForegroundStateChecker
import com.renvevex.lime.hlsdk.misc.PermissionsUtil
import com.renvevex.lime.hlsdk.misc.ResourceManager
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.models.gss.events.CaptureModeScreenshotRequestedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ContinueUploadingCapturedImageEvent

import java.io.File
import java.io.FileInputStream
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.function.Consumer

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import timber.log.Timber

/**
 * Caps how long both the fused and the platform current-location requests wait for a fix.
 */
private const val MAX_GPS_DURATION_SECONDS: Long = 15

class CaptureImageDelegate(
    private val cameraController: CameraControllerPersistentInterface,
    private val context: Context,
) {

    /**
     * The instance subscribes on construction; onClear must be called or EventBus keeps holding
     * it.
     */
    init {
        registerEventBus()
    }

    private fun registerEventBus() {
        // EventBus throws when the same subscriber registers twice, so registration is guarded.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(
            this
        )
    }

    private fun unregisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(
            this
        )
    }

    @Subscribe
    fun onCaptureModeScreenshotRequested(event: CaptureModeScreenshotRequestedEvent) {
        Timber.d("onCaptureModeScreenshotRequested: $event")

        cameraController.takeHighResPicture { imageData, rotationDegrees ->
            val filePath = try {
                val bitmap = ResourceManager.convertByteArrayToBitmap(context, imageData, rotationDegrees)
                Timber.d("save bitmap to file")
                ResourceManager.saveBitmapToFile(context, bitmap)
            } catch (e: Exception) {
                // A failed decode or save cancels the screenshot request, so nothing is uploaded.
                HLGssVideoManager.screenCaptureManager.screenshotCancel()
                Timber.e(e)
                return@takeHighResPicture
            }

            // The request can end while the camera is capturing, so a saved image with no active
            // request id is dropped here and never uploaded.
            if (!HLGssVideoManager.screenCaptureManager.hasActiveCurrentRequestId()) return@takeHighResPicture

            if (event.includeGps) {
                Timber.d("include gps")
                if (PermissionsUtil.checkGPSCoursePermission(context)) {
                    Timber.d("Permission grated, so get gps")
                    getGPSAndSendImage(filePath)
                } else {
                    Timber.d("permission not granted, so we need to ask for it.")
                    // A permission prompt can only be shown from the foreground; in the background
                    // the image goes out without a location.
                    if (ApplicationForegroundStateChecker.isAppInForeground()) {
                        Timber.d("app is in foreground, so we need to start location permission activity")
                        startLocationPermissionActivity(filePath)
                    } else {
                        Timber.d("app is not in foreground, so we need to send the image")
                        sendCapturedImageFile(filePath)
                    }
                }
            } else {
                Timber.d("do not include gps")
                sendCapturedImageFile(filePath)
            }
        }
    }

    private fun startLocationPermissionActivity(filePath: String) {
        val intent = Intent(context, LocationPermissionActivity::class.java)
        // NEW_TASK is needed because the activity is started from a Context that may not be an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("EXTRA_FILE_PATH", filePath)
        context.startActivity(intent)
    }

    @Subscribe
    fun onContinueUploadingCapturedImage(event: ContinueUploadingCapturedImageEvent) {
        Timber.d("onContinueUploadingCapturedImage: $event")

        if (!HLGssVideoManager.screenCaptureManager.hasActiveCurrentRequestId()) {
            Timber.d("no active request id")
            return
        }

        // With no file path nothing is sent.
        event.filePath?.let { filePath -> getGPSAndSendImage(filePath) }
    }

    @SuppressLint("MissingPermission")
    private fun getGPSAndSendImage(filePath: String) {
        Timber.d("getGPSAndSendImage: $filePath")

        // Permission is checked again because this is also reached from the continue-upload event
        // after the permission screen.
        if (!PermissionsUtil.checkGPSCoursePermission(context)) {
            Timber.d("permission not granted, so we need to just send the image")
            sendCapturedImageFile(filePath)
            return
        }

        val locationClient: FusedLocationProviderClient =
            LocationServices.getFusedLocationProviderClient(context)

        Timber.d("locationClient: $locationClient")
        val currentLocationRequest: CurrentLocationRequest = CurrentLocationRequest.Builder()
            .setDurationMillis(TimeUnit.SECONDS.toMillis(MAX_GPS_DURATION_SECONDS))
            .build()

        locationClient.getCurrentLocation(currentLocationRequest, null)
            .addOnSuccessListener { location ->
                Timber.d("onSuccessListener location: $location, builderVersion: ${Build.VERSION.SDK_INT}")

                // A null result from the current-location request falls back to the last cached
                // location instead of giving up.
                if (location == null) requestLastCahedLocation(filePath)
                else handleLocationResult(location = location, filePath = filePath)
            }.addOnFailureListener { exception ->
                Timber.e(exception, "onFailureListener exception: ${exception.toString()}, builderVersion: ${Build.VERSION.SDK_INT}")

                // A Play services ApiException falls back to the platform LocationManager, which
                // needs API 31; on older devices the image is sent without a location.
                if (exception is ApiException && Build.VERSION.SDK_INT >= 31) {
                    Timber.d("onFailureListener exception is ApiException")
                    requestCurrentLocationWithoutGoogleServices(filePath)
                } else {
                    Timber.d("onFailureListener exception is not ApiException")
                    handleLocationResult(location = null, filePath = filePath)
                }
            }
    }

    @SuppressLint("MissingPermission")
    private fun requestLastCahedLocation(filePath: String) {
        Timber.d("requestLastLocation: $filePath")
        if (!PermissionsUtil.checkGPSCoursePermission(context)) {
            Timber.d("permission not granted, so we need to just send the image")
            sendCapturedImageFile(filePath)
            return
        }

        val locationClient: FusedLocationProviderClient =
            LocationServices.getFusedLocationProviderClient(context)

        Timber.d("locationClient: $locationClient")
        locationClient
            .lastLocation
            .addOnSuccessListener { location ->
                Timber.d("onSuccessListener location: $location, builderVersion: ${Build.VERSION.SDK_INT}")
                if (location == null) {
                    // With no cached fix, API 31+ tries the platform provider; older devices send
                    // the image without a location.
                    if (Build.VERSION.SDK_INT >= 31) requestCurrentLocationWithoutGoogleServices(filePath)
                    else handleLocationResult(location = location, filePath = filePath)
                } else {
                    // The age is truncated to whole hours, so a fix 119 minutes old gives 1 and is
                    // still accepted; only fixes two hours old or more count as stale.
                    val ageHours = TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis() - location.time)
                    Timber.d("captured last location age in hours: $ageHours")

                    // A cached location older than an hour is refreshed through LocationManager where available
                    if (ageHours <= 1 || Build.VERSION.SDK_INT < 31) handleLocationResult(
                        location = location,
                        filePath = filePath
                    )
                    else requestCurrentLocationWithoutGoogleServices(filePath)
                }
            }.addOnFailureListener { exception ->
                Timber.e(exception, "onFailureListener exception: ${exception.toString()}, builderVersion: ${Build.VERSION.SDK_INT}")

                if (exception is ApiException && Build.VERSION.SDK_INT >= 31) {
                    Timber.d("onFailureListener exception is ApiException")
                    requestCurrentLocationWithoutGoogleServices(filePath)
                } else {
                    Timber.d("onFailureListener exception is not ApiException")
                    handleLocationResult(location = null, filePath = filePath)
                }
            }
    }

    private fun handleLocationResult(location: Location?, filePath: String) {
        Timber.d("handleLocationResult: $location")

        if (location == null) {
            // The location callback can run off the main thread (the executor below), so the toast
            // is posted to the main looper.
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(
                    context,
                    R.string.capture_image_fail_get_location,
                    Toast.LENGTH_SHORT
                ).show()
            }
        } else {
            ResourceManager.addLocationToImage(
                filePath,
                location.latitude,
                location.longitude
            )
        }
        // The image is sent whether or not a location was found; a missing location only shows a
        // toast.
        sendCapturedImageFile(filePath)
    }

    @RequiresApi(Build.VERSION_CODES.S)
    @SuppressLint("MissingPermission")
    private fun requestCurrentLocationWithoutGoogleServices(filePath: String) {
        Timber.d("requestCurrentLocationWithoutGoogleServices")
        if (!PermissionsUtil.checkGPSCoursePermission(context)) {
            Timber.d("permission not granted, so we need to just send the image")
            sendCapturedImageFile(filePath)
            return
        }

        // A new single-thread executor is made on each call, and the consumer runs on that thread
        // rather than the main thread. The executor is shut down once the consumer has run.
        val executorService: ExecutorService = Executors.newSingleThreadExecutor()
        val executor: Executor = executorService
        val consumer = Consumer<Location> { location ->
            Timber.d("consumer location: $location")
            // The consumer can get a null location when no fix arrives within the duration, which
            // handleLocationResult treats as a failure.
            try {
                handleLocationResult(location = location, filePath = filePath)
            } finally {
                executorService.shutdown()
            }
        }

        val locationManager: LocationManager =
            context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The duration caps the wait at MAX_GPS_DURATION_SECONDS, so 15 seconds gives 15000 ms.
        val locationRequest = LocationRequest.Builder(0)
            .setDurationMillis(TimeUnit.SECONDS.toMillis(MAX_GPS_DURATION_SECONDS))
            .setMaxUpdateDelayMillis(0)
            .build()

        locationManager.getCurrentLocation(
            LocationManager.FUSED_PROVIDER,
            locationRequest,
            null,
            executor,
            consumer
        )
    }

    private fun sendCapturedImageFile(filePath: String) {
        Timber.d("sendCapturedImageFile: $filePath")

        // Checked again because the request can end during the location lookup, which can take up
        // to 15 seconds.
        if (!HLGssVideoManager.screenCaptureManager.hasActiveCurrentRequestId()) {
            Timber.d("no active request id")
            return
        }

        try {
            val file = File(filePath)
            // The length is truncated to Int, so a file of 2 GiB or more does not give its true
            // size.
            val fileSize = file.length().toInt()
            val inputStream = FileInputStream(file)
            HLGssVideoManager.gssResourceManager
                .uploadResource("Screenshot Image", inputStream, fileSize, "image/jpeg")
                .addBlocks({ resourceId ->
                    Timber.d("capture image resourceId = $resourceId")
                    HLGssVideoManager.screenCaptureManager.screenshotCapture(resourceId as String)
                }) { e ->
                    Timber.e("Exception uploading screenshot", e.message)
                    HLGssVideoManager.screenCaptureManager.screenshotCancel()
                }
        } catch (e: Exception) {
            Timber.e("Exception uploading screenshot", e.message)
            HLGssVideoManager.screenCaptureManager.screenshotCancel()
        }
    }

    fun onClear() {
        unregisterEventBus()
    }
}
