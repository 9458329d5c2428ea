/*
 * Connects a headset, reached through HudCameraHelper, to the BaseHLCamera interface in two
 * directions. Camera bitmaps from the helper arrive in onCameraImage, which turns them into NV21
 * frames or JPEG bytes for the HLCameraCallback and drives the freeze states NOT_FROZEN, FREEZING
 * and FROZEN. In the other direction the phone screen is captured through a MediaProjection into
 * an ImageReader, and a Timer hands that reader and the helper to a PushImageHandlerThread every
 * 80 ms. Connection changes reported by the helper start or tear down the screen path. Capture
 * begins only after the host passes the consent result asked for by sendScreenMirrorRequest to
 * setupMediaProjection.
 */
package com.renvevex.lime.zebracamera;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.view.Display;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.renvevex.lime.R;
import com.torvator.camera.BaseHLCamera;
import com.torvator.camera.FrozenState;
import com.torvator.camera.HLCameraCallback;
import com.torvator.camera.HLCameraSetup;

import java.io.ByteArrayOutputStream;
import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

public class HLZebraCamera extends BaseHLCamera implements Application.ActivityLifecycleCallbacks
{
    public static final String ACTION_START_INTENT_SERVICE = "com.quavirix.hudservice.ACTION_START_INTENT_SERVICE";
    /**
     * Zoom is not supported, so this one value is reported as both the maximum and the current
     * zoom ratio.
     */
    private static final int MINIMUM_ZOOM_RATIO = 100;

    HudCameraHelper hudCameraHelper;

    /**
     * Request code for the screen-capture consent activity started in sendScreenMirrorRequest.
     */
    public static final int SCREEN_CAPTURE_REQUEST_ID = 1984;
    MediaProjection mediaProjection;
    ImageReader imageReader;
    VirtualDisplay virtualDisplay;
    Timer timer;
    /**
     * Real display size in pixels, still 0 by 0 until sendScreenMirrorRequest, startHandlerThread
     * or resizeVirtualDisplay measures it; recreateVirtualDisplay sizes its ImageReader from it.
     */
    Point screenDimensions = new Point(0, 0);
    PushImageHandlerThread pushImageHandlerThread;

    Activity activity;
    HLCameraCallback hlCameraCallback;

    /**
     * Moves from NOT_FROZEN to FREEZING in freeze(), to FROZEN on the next camera image, and back
     * to NOT_FROZEN in openCamera or startPreview.
     */
    FrozenState frozenState;

    boolean isOpen;
    /**
     * Set by takeHighResPicture and cleared after the next unfrozen frame has been sent as a JPEG,
     * so one request yields at most one picture.
     */
    private boolean shouldTakeHighResPicture;

    public HLZebraCamera(final AppCompatActivity activity, HLCameraCallback hlCameraCallback)
    {
        // The helper gets the application context, which outlives any single activity; the
        // activity itself is kept only in the field below.
        this.hudCameraHelper = new HudCameraHelper(activity.getApplicationContext(), new HudCameraHelper.Callbacks() {
            @Override
            public boolean onCameraBitmap(Bitmap bitmap) {
                // Null bitmaps are dropped here, so onCameraImage can assume a real bitmap.
                if (bitmap != null)
                    HLZebraCamera.this.onCameraImage(bitmap);

                return true;
            }

            @Override
            protected void onHeadsetConnected(boolean isConnected) {
                Timber.d("ANDRSDK-1079 onHeadsetConnected: %s", isConnected);

                HLZebraCamera.this.onConnected(isConnected);
            }

            @Override
            protected boolean isReadyForCamera() {
                Timber.d("ANDRSDK-1079 isReadyForCamera");
                // The helper asks before starting its camera, and the answer is the isOpen flag
                // set by openCamera and cleared by releaseCamera.
                return HLZebraCamera.this.isCameraOpen();
            }

            @Override
            protected void onServiceAppNotInstalled() {
                Toast.makeText(activity, "Six15 ST1 app must be installed.", Toast.LENGTH_LONG).show();
            }

            @Override
            protected void onServiceAppNeedsPermissions(Intent permissionIntent) {
                Timber.d("ANDRSDK-1079 onServiceAppNeedsPermissions");
                // The intent comes from the helper and is started as is, so the helper's own
                // service can ask for the permissions it lacks.
                activity.startActivity(permissionIntent);
            }
        });

        hudCameraHelper.start();

        this.activity = activity;
        this.hlCameraCallback = hlCameraCallback;

        frozenState = FrozenState.NOT_FROZEN;

        // If the headset is already connected at construction, asks for screen-capture consent at
        // once instead of waiting for onConnected.
        if(this.isConnected())
            sendScreenMirrorRequest();
    }

    public void setActivity(AppCompatActivity activity)
    {
        this.activity = activity;
    }

    public void onUserWantsToShareScreen()
    {
        // Screen mirroring is torn down here only when a projection exists; the thread,
        // projection, display and reader are all released.
        if (this.isConnected() && mediaProjection != null)
        {
            stopHandlerThread();
            stopMirroring();
        }
    }

    public void onUserWantsToStopScreenShare()
    {
        if (this.isConnected())
        {
            sendScreenMirrorRequest();
        }
    }

    private void sendScreenMirrorRequest()
    {
        // Only one projection is kept, so consent is requested only while none exists; without an
        // activity nothing is requested.
        if (mediaProjection == null)
        {
            if (activity != null)
            {
                // get real screen dimensions
                Display display = activity.getWindowManager().getDefaultDisplay();
                // The size is recorded before consent so that recreateVirtualDisplay can later
                // make an ImageReader that matches the full screen, including system bars.
                display.getRealSize(screenDimensions);

                MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                if (mediaProjectionManager != null)
                {
                    activity.startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), SCREEN_CAPTURE_REQUEST_ID);
                }
            }
        }
    }

    public boolean isConnected()
    {
        // A missing helper counts as not connected.
        return hudCameraHelper != null ? hudCameraHelper.mDeviceConnected : false;

    }

    public void onConnected(Boolean isConnected)
    {
        Timber.d("ANDRSDK-1079 onConnected: %s", isConnected);
        if (isConnected)
        {
            Timber.d("ANDRSDK-1079 connected");
            // On connect the screen path is set up in order: consent is requested, the push thread
            // and Timer start, then the camera is reported under id 102.
            sendScreenMirrorRequest();
            startMirroring();
            if (this.hlCameraCallback != null)
                this.hlCameraCallback.onExternalCameraConnected(102);

        }
        else
        {
            // On disconnect the projection and thread go first, then the Timer is cancelled and
            // the headset camera stopped, before the callback learns of it.
            stopHandlerThread();
            stopMirroring();
            closeZebraCamera();
            if (this.hlCameraCallback != null)
                this.hlCameraCallback.onExternalCameraDisconnected(102);
        }
    }

    public void onCameraImage(Bitmap bitmap)
    {
        // Frames that arrive while FROZEN match no case and are ignored.
        switch (frozenState)
        {
            case NOT_FROZEN:
                if (this.hlCameraCallback != null)
                {
                    // Each frame is converted to NV21 before the callback sees it; rotation is
                    // always reported as 0 and the camera id as 102.
                    hlCameraCallback.onFrameCaptured(getNV21(bitmap), bitmap.getWidth(), bitmap.getHeight(), 0, 102);

                    if (shouldTakeHighResPicture)
                    {
                        hlCameraCallback.onHighResPictureCaptured(getJpegByteArrayFromBitmap(bitmap, 100), 0);
                        shouldTakeHighResPicture = false;
                    }
                }
                break;
            case FREEZING:
                // The first frame after freeze() becomes the frozen image: the camera is stopped,
                // the state set to FROZEN, and that frame is sent as a quality-100 JPEG.
                closeZebraCamera();
                frozenState = FrozenState.FROZEN;

                if (this.hlCameraCallback != null)
                {
                    hlCameraCallback.onCameraFreezeStateChanged(FrozenState.FROZEN);
                    hlCameraCallback.onFrozenImageCaptured(getJpegByteArrayFromBitmap(bitmap, 100), 0, false);
                }

                break;
        }
    }

    public void onCameraImageRawJpeg(byte[] byteArray) {

    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        Timber.d("onActivityStarted");
        if (hudCameraHelper != null)
        {
            Timber.d("onActivityStarted for real");
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Timber.d("onActivityResumed");
        if (hudCameraHelper != null)
        {
            Timber.d("onActivityResumed for real");
            // Coming back to the foreground restarts the push thread and Timer, but only while the
            // headset is connected.
            if (hudCameraHelper.mDeviceConnected)
            {
                startMirroring();
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (hudCameraHelper != null) {
            Timber.d("ZEBRA onActivityStopped %s", activity.getLocalClassName());
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Only the activity this object holds is cleared, so the destruction of an unrelated
        // activity leaves the reference in place.
        if (activity == this.activity)
            this.activity = null;
    }

    /**
     * stopHandlerThread still calls clearDisplay on the helper, so it must run before
     * hudCameraHelper.shutdown; the callback is dropped last so nothing is reported afterwards.
     */
    public void shutdown() {
        stopMirroring();
        stopHandlerThread();
        activity = null;
        hudCameraHelper.shutdown();
        this.hlCameraCallback = null;
    }

    @Override
    public boolean isCameraAppropriate() {
        return isConnected();
    }

    @Override
    public void openCamera(HLCameraSetup cameraSetup)
    {
        // A second call while open does nothing, and the call is also a no-op while disconnected,
        // leaving isOpen false; the setup argument is not read.
        if (!isOpen)
        {
            Timber.d("ZEBRA openCamera. Zebra connected: %s", hudCameraHelper.mDeviceConnected);
            if (hudCameraHelper.mDeviceConnected)
            {
                // Opening always leaves the frozen state, so a frozen camera comes back live.
                if (frozenState != FrozenState.NOT_FROZEN)
                {
                    Timber.d("ZEBRA openCamera and set to NOT_FROZEN");
                    frozenState = FrozenState.NOT_FROZEN;
                }

                if (!isOpen)
                {
                    isOpen = true;

                    this.openZebraCamera();

                    if (this.hlCameraCallback != null)
                        this.hlCameraCallback.onCameraOpened(102);
                }
            }
        }
    }

    @Override
    public void releaseCamera()
    {
        // The headset camera is stopped only if connected, but isOpen is cleared in every case so
        // a later openCamera can run again.
        if(hudCameraHelper.mDeviceConnected)
        {
            closeZebraCamera();
        }

        isOpen = false;
    }

    @Override
    public void freeze()
    {
        if (hudCameraHelper.mDeviceConnected)
        {
            // Freezing can only start from NOT_FROZEN; a second call during FREEZING or FROZEN is
            // ignored, as is any call while disconnected.
            if (frozenState != FrozenState.NOT_FROZEN) return;
            frozenState = FrozenState.FREEZING;
        }
    }
    @Override
    public void takeHighResPicture()
    {
        if (hudCameraHelper.mDeviceConnected)
        {
            // The picture is taken from the next NOT_FROZEN frame in onCameraImage rather than
            // here.
            shouldTakeHighResPicture = true;
        }
        else
        {
            Timber.e("Zebra not connected, cancel takeHighResPicture");
            if (this.hlCameraCallback != null) hlCameraCallback.onHighResPictureCaptureError();
        }
    }

    @Override
    public int setCurrentRotation(int rotation)
    {
        // Rotation is ignored and 0 is always returned.
        return 0;
    }

    @Override
    public void startPreview()
    {
        Timber.d("ANDRSDK-1079 ZEBRA startPreview");
        if (hudCameraHelper.mDeviceConnected)
        {
            if (frozenState != FrozenState.NOT_FROZEN)
            {
                Timber.d("ZEBRA startPreview and set to NOT_FROZEN");
                frozenState = FrozenState.NOT_FROZEN;
            }

            this.openZebraCamera();
        }
    }

    @Override
    public String getName()
    {
        return "HD 4000";
    }


    @Override
    public FrozenState getFrozenState() {
        return frozenState;
    }

    @Override
    public boolean isCameraOpen() {
        return isOpen;
    }

    @Override
    public int getNumberOfCameras() {
        // Reports a single camera only while the headset is connected.
        return hudCameraHelper.mDeviceConnected ? 1 : 0;
    }

    @Override
    public int getOpenCameraId()
    {
        return 102;
    }

    @Override
    public int getOnIcon()
    {
        return R.drawable.ic_hmd;
    }

    @Override
    public int getOffIcon()
    {
        return R.drawable.ic_hmd;
    }

    @Override
    public void onConfigurationChanged()
    {
        // After a rotation or other change the virtual display is resized to the new real screen
        // size, swapping width and height on rotation.
        if (virtualDisplay != null)
            resizeVirtualDisplay(virtualDisplay);
    }

    @Override
    public boolean isZoomSupported() {
        return false;
    }

    @Override
    public int getMaxZoomRatio() {
        return MINIMUM_ZOOM_RATIO;
    }

    @Override
    public int getZoomRatio() {
        return MINIMUM_ZOOM_RATIO;
    }

    @Override
    public void setZoomRatio(int i) {
        // nothing to do
    }

    @Override
    public boolean isFlashLightOn() {
        return false;
    }

    @Override
    public boolean isFlashlightAvailable() {
        return false;
    }

    @Override
    public void setFlashlightOn(boolean on) {
        // nothing to do
    }

    private void openZebraCamera()
    {
        Timber.d("ZEBRA openZebraCamera %s", frozenState);
        // The helper starts its camera only if ready, which includes asking isReadyForCamera, i.e.
        // the isOpen flag.
        hudCameraHelper.startCameraIfReady();
    }

    private void closeZebraCamera()
    {
        Timber.d("ANDRSDK-1079 ZEBRA closeZebraCamera %s", frozenState);
        hudCameraHelper.stopCamera();
    }

    private void startHandlerThread()
    {
        // A thread that has quit is no longer alive, so stopHandlerThread followed by this method
        // always gives a fresh thread.
        if (this.pushImageHandlerThread == null || !this.pushImageHandlerThread.isAlive())
        {
            if (activity != null) {
                // get real screen dimensions
                Display display = activity.getWindowManager().getDefaultDisplay();
                display.getRealSize(screenDimensions);
            }

            // The thread takes the screen size at creation; if no activity is held, the last
            // measured size, or 0 by 0, is used.
            this.pushImageHandlerThread = new PushImageHandlerThread(screenDimensions);
            this.pushImageHandlerThread.start();
        }
    }

    private void stopHandlerThread()
    {
        Timber.d("andrsdk-105 stopHandlerThread");
        if (this.pushImageHandlerThread != null)
        {
            // quitSafely lets queued work finish; the field keeps the dead thread, which
            // startHandlerThread replaces later.
            this.pushImageHandlerThread.quitSafely();
        }

        if (mediaProjection != null)
        {
            // Stopping the projection and releasing its display and reader means a new consent
            // result is needed before screen capture resumes.
            mediaProjection.stop();
            releaseVirtualDisplay();

            mediaProjection = null;
        }

        hudCameraHelper.clearDisplay();
    }

    private void startMirroring()
    {
        this.startHandlerThread();

        // Any earlier Timer is cancelled first so two Timers never push frames side by side.
        this.stopMirroring();

        TimerTask timerTask = new TimerTask()
        {
            @Override
            public void run() {
                // The task reads the fields on every tick, so it picks up a new ImageReader after
                // a resize or recreate without being rescheduled.
                if (pushImageHandlerThread != null)
                {
                    pushImageHandlerThread.updateScreen(imageReader, hudCameraHelper);
                }
            }
        };

        timer = new Timer();
        // No initial delay, then one push every 80 ms, about 12.5 per second.
        timer.schedule(timerTask, 0, 80);
    }

    /**
     * Takes the result code and data returned by the consent request; a projection that cannot be
     * obtained leaves mediaProjection null and nothing is captured.
     */
    public void setupMediaProjection(Activity activity, int resultCode, Intent data)
    {
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (mediaProjectionManager != null)
        {
            mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
            if (mediaProjection != null)
            {
                // Android 14 (the app's target) lets a projection make its display only with a callback registered
                mediaProjection.registerCallback(new MediaProjection.Callback() {}, null);
                recreateVirtualDisplay(mediaProjection);
            }
        }
    }

    private void resizeVirtualDisplay(VirtualDisplay virtualDisplay)
    {
        if (activity != null)
        {
            Display display = activity.getWindowManager().getDefaultDisplay();
            display.getRealSize(screenDimensions);

            ImageReader oldReader = imageReader;
            // The new reader is built before the old one is closed, so the display always has a
            // live surface to write into.
            imageReader = ImageReader.newInstance(screenDimensions.x, screenDimensions.y, PixelFormat.RGBA_8888, 2);
            virtualDisplay.resize(screenDimensions.x, screenDimensions.y, activity.getResources().getConfiguration().densityDpi);

            virtualDisplay.setSurface(imageReader.getSurface());
            // Closing the old reader only after setSurface moves the display to the new one keeps
            // the display from writing into a closed surface.
            if (oldReader != null)
                oldReader.close();
        }
    }

    private void recreateVirtualDisplay(MediaProjection mediaProjection)
    {
        // Any earlier display and reader are freed first, so each projection owns one of each.
        releaseVirtualDisplay();

        // RGBA_8888 with room for two images; the size is whatever screenDimensions held when the
        // consent was requested or the thread started.
        imageReader = ImageReader.newInstance(screenDimensions.x, screenDimensions.y, PixelFormat.RGBA_8888, 2);

        // Without an activity there is no density to use, so the reader is made but no display is
        // created.
        if (activity != null)
            virtualDisplay = mediaProjection.createVirtualDisplay("HL_virtual_display",
                    screenDimensions.x,
                    screenDimensions.y,
                    activity.getResources().getConfiguration().densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    imageReader.getSurface(),
                    null,
                    null);
    }

    private void releaseVirtualDisplay()
    {
        if (virtualDisplay != null)
        {
            // The display is released before its reader so it stops producing into the reader's
            // surface before that surface is closed.
            virtualDisplay.release();
            virtualDisplay = null;
        }

        if (imageReader != null)
        {
            if (imageReader.getSurface() != null)
            {
                imageReader.getSurface().release();
            }
            imageReader.close();
            imageReader = null;
        }
    }

    private void stopMirroring()
    {
        // Only the Timer is cancelled here; the thread and projection are left for
        // stopHandlerThread.
        if (timer != null && this.pushImageHandlerThread != null)
        {
            timer.cancel();
        }
    }

    private byte[] getNV21(Bitmap bitmap)
    {
        final int inputWidth = bitmap.getWidth();
        final int inputHeight = bitmap.getHeight();
        final int[] argb = new int[inputWidth * inputHeight];
        bitmap.getPixels(argb, 0, inputWidth, 0, 0, inputWidth, inputHeight);
        // NV21 needs one Y byte per pixel plus one V and one U byte per 2x2 block, so 640x480
        // gives 307200 + 153600 = 460800 bytes.
        final byte[] yuv = new byte[inputWidth * inputHeight * 3 / 2];
        encodeNV21(yuv, argb, inputWidth, inputHeight);
        return yuv;
    }

    private void encodeNV21(byte[] yuv420sp, int[] argb, int width, int height)
    {
        // Y bytes fill the first frameSize bytes; the interleaved VU pairs start right after them.
        final int frameSize = width * height;

        int Y, U, V;
        int yIndex = 0;
        int uvIndex = frameSize;
        int index = 0;

        int R, G, B;

        for(int j = 0; j < height; j++)
        {
            for(int i = 0; i < width; i++)
            {
                R = (argb[index] & 0xff0000) >> 16;
                G = (argb[index] & 0xff00) >> 8;
                B = (argb[index] & 0xff) >> 0;

                // Integer BT.601 studio-range conversion: white (255,255,255) gives Y = (56228 >>
                // 8) + 16 = 235 and U = V = 128, black gives Y = 16.
                Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

                // Clamping before the cast keeps the byte within 0 to 255 rather than wrapping.
                yuv420sp[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));

                // NV21 stores interleaved V then U, subsampled 2x2
                if (j % 2 == 0 && index % 2 == 0)
                {
                    yuv420sp[uvIndex++] = (byte)((V<0) ? 0 : ((V > 255) ? 255 : V));
                    yuv420sp[uvIndex++] = (byte)((U<0) ? 0 : ((U > 255) ? 255 : U));
                }

                index ++;
            }
        }
    }

    private byte[] getJpegByteArrayFromBitmap(Bitmap bitmap, int quality)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The bitmap is compressed in memory; both callers pass quality 100.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);

        return baos.toByteArray();
    }
}
