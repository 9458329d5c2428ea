package com.renvevex.lime.zebracamera;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;

import com.quavirix.hudservice.Constants;

import java.nio.ByteBuffer;

/**
 * Copies the latest mirrored screen image, scales it to the headset display and pushes it there,
 * off the main thread.
 */
public class PushImageHandlerThread extends HandlerThread {

    private final Point screenDimensions;
    private Handler handler;

    public PushImageHandlerThread(Point screenDimensions) {
        super("PushImageHandlerThread");
        this.screenDimensions = screenDimensions;
    }

    @Override
    protected void onLooperPrepared() {
        handler = new Handler(getLooper());
    }

    /**
     * Queues one push; does nothing before the thread has started or without a reader.
     */
    public void updateScreen(ImageReader imageReader, HudCameraHelper hudCameraHelper) {
        Handler h = handler;
        if (h == null || imageReader == null) return;
        h.post(() -> {
            Bitmap frame = readFrame(imageReader);
            if (frame != null) {
                hudCameraHelper.showOnDisplay(Bitmap.createScaledBitmap(
                        frame, Constants.ST1_HUD_WIDTH, Constants.ST1_HUD_HEIGHT, true));
            }
        });
    }

    private Bitmap readFrame(ImageReader imageReader) {
        Image image;
        try {
            image = imageReader.acquireLatestImage();
        } catch (IllegalStateException e) {
            return null; // the reader was closed meanwhile
        }
        if (image == null) return null;
        try {
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            int pixelStride = plane.getPixelStride();
            // Rows may be padded, so the bitmap is as wide as a padded row and then cropped.
            int rowWidth = plane.getRowStride() / pixelStride;
            Bitmap padded = Bitmap.createBitmap(rowWidth, screenDimensions.y, Bitmap.Config.ARGB_8888);
            padded.copyPixelsFromBuffer(buffer);
            return Bitmap.createBitmap(padded, 0, 0, screenDimensions.x, screenDimensions.y);
        } catch (IllegalStateException e) {
            return null; // the reader was closed after the image was taken
        } finally {
            image.close();
        }
    }
}
