/*
 * Base class for a live preview drawn into one image view. On attach it finds that view, registers
 * for EventBus events, picks its buffer rings through setup and creates a RenderScript with a
 * blend intrinsic. It then starts a thread that, every 75 ms until the view leaves the window,
 * calls updateBitmaps and posts setImageBitmaps to the view's handler; the thread then destroys
 * the RenderScript it started with. Photo, document-sharing and stream-change events repeat setup
 * with the current render data. Subclasses pick the rings and compose bitmaps, while this class
 * converts I420 frames to downsampled bitmaps.
 */
package com.renvevex.lime.hlsdk.controllers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlend;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.renvevex.lime.hlsdk.misc.PictureManager;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.events.DocSharingResourceReadyEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantStreamChangedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.PhotoResourceEvent;
import com.renvevex.lime.hlsdk.models.renderer.BufferHandle;
import com.renvevex.lime.hlsdk.models.renderer.BufferRing;
import com.renvevex.lime.hlsdk.models.renderer.StateRenderData;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public abstract class LiveViewLayout {
    /**
     * Id of the child view, looked up inside the attached view, that shows the result.
     */
    final int mergeViewId;
    Bitmap leftBitmap;
    Bitmap rightBitmap;
    /**
     * Timestamp of the frame last taken from each ring, handed back on the next read. It is 0
     * before any frame arrives.
     */
    long timestampLeft = 0;
    long timestampRight = 0;
    BufferRing leftRing;
    BufferRing rightRing;
    boolean isPhotoMode;
    /**
     * Shared decode options, so inBitmap, inSampleSize and inMutable carry over from frame to
     * frame.
     */
    BitmapFactory.Options options = new BitmapFactory.Options();
    AppCompatImageView mergedImageView;
    /**
     * The sizes the blend allocations were last built for. They are compared each frame to decide
     * whether to rebuild.
     */
    int localWidth;
    int localHeight;
    int remoteWidth;
    int remoteHeight;

    /**
     * Reused JPEG buffer, reset after each decode so each frame's bytes start from empty.
     */
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    byte[] vu;

    /**
     * Created anew on each attach and destroyed by that attach's refresh thread once the view is
     * detached.
     */
    RenderScript mergeScript;
    ScriptIntrinsicBlend scriptIntrinsicBlend;

    YuvImage yuvImage;

    private ByteBuffer clone;

    public LiveViewLayout(int mergeViewId) {
        Timber.d("andrsdk-111 it's being created");
        this.mergeViewId = mergeViewId;
    }

    @Subscribe
    public void onPhotoResourceEvent(PhotoResourceEvent photoResourceEvent) {
        Timber.d("andrsdk-87 onPhotoResourceEvent %s", photoResourceEvent.getUsePhotoState());

        // Only photo states 0 and 5 run setup again; any other state keeps the current rings.
        if (photoResourceEvent.getUsePhotoState() == 0 || photoResourceEvent.getUsePhotoState() == 5) {
            setup(HLGssVideoManager.INSTANCE.getStateRenderData());
        }
    }

    @Subscribe
    public void onDocumentSharingResourceReady(DocSharingResourceReadyEvent docSharingResourceReadyEvent) {
        Timber.d("andrsdk-83 onDocumentSharingResourceReady");
        setup(HLGssVideoManager.INSTANCE.getStateRenderData());
    }

    @Subscribe
    public void onParticipantStreamIdChanged(ParticipantStreamChangedEvent participantStreamChangedEvent) {
        setup(HLGssVideoManager.INSTANCE.getStateRenderData());
    }

    abstract void setup(StateRenderData renderData);

    /**
     * This only stops event delivery. The refresh thread ends by itself once the view is no longer
     * attached.
     */
    protected void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);

    }

    abstract void updateBitmaps();

    abstract void setImageBitmaps();

    protected void onAttachedToWindow(View nView) {
        Timber.d("andrsdk-111 onAttachedToWindow");
        mergedImageView = nView.findViewById(mergeViewId);
        // In the layout editor a solid placeholder is shown, and nothing is registered, set up or
        // started.
        if (nView.isInEditMode()) {
            Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.BLUE);                                          // just some color for the preview

            mergedImageView.setImageBitmap(bitmap);
            return;
        }
        EventBus.getDefault().register(this);
        Timber.d("andrsdk-111 start");

        // A NullPointerException from setup is logged; the RenderScript and refresh thread are
        // still created, and later events repeat the setup.
        try {
            setup(HLGssVideoManager.INSTANCE.getStateRenderData());
        } catch (NullPointerException e) {
            Timber.d(e, "andrsdk-111 render data not ready on attach");
        }

        // Created after setup, so setup runs before mergeScript and the blend intrinsic exist for
        // this attach.
        mergeScript = RenderScript.create(nView.getContext());
        scriptIntrinsicBlend = ScriptIntrinsicBlend.create(mergeScript, Element.U8_4(mergeScript));
        // Captured so the thread destroys the RenderScript it began with, even if a later attach
        // replaces mergeScript.
        final RenderScript threadScript = mergeScript;

        new Thread() {
            @Override
            public void run() {
                Timber.d("andrsdk-83 run on thread");

                // Attachment is the loop's only stop signal. At 75 ms per pass, the view refreshes
                // at most about 13 times a second.
                while (nView.isAttachedToWindow()) {
                    try {
                        sleep(75);
                    } catch (InterruptedException e) {
                        // An interrupt is only logged; the loop keeps running while the view stays
                        // attached.
                        e.printStackTrace();
                    }
                    // Bitmaps are built on this thread; only setting them on the view is posted to
                    // the UI thread.
                    updateBitmaps();
                    try {
                        nView.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                setImageBitmaps();
                            }
                        });
                    } catch (NullPointerException npe) {
                        // the handler is null once the view has been detached
                    }
                }
                Timber.d("andrsdk-83 END THREAD");
                threadScript.destroy();
            }

        }.start();
    }

    abstract void updateLeftBitmap(BufferRing leftRing);

    abstract void updateRightBitmap(BufferRing rightRing);

    /**
     * Converts an NV21 frame to a bitmap at a quarter of its width and height by compressing it to
     * JPEG at quality 50 and decoding with inSampleSize 4, so a 640x480 frame yields 160x120.
     * myBitmap is offered for reuse through inBitmap when each of its dimensions is at least a
     * quarter of the frame's, so a 160x120 bitmap is reused for that frame. Otherwise a new bitmap
     * is allocated.
     */
    Bitmap getBitmapFromNv21(byte[] src, Bitmap myBitmap, int imageWidth, int imageHeight) {
        YuvImage yuvImage = new YuvImage(src, ImageFormat.NV21, imageWidth, imageHeight, null);

        yuvImage.compressToJpeg(new Rect(0, 0, imageWidth, imageHeight), 50, outputStream);
        byte[] bytes = outputStream.toByteArray();

        if (myBitmap == null || myBitmap.getHeight() < imageHeight / 4 || myBitmap.getWidth() < imageWidth / 4) {
            Timber.d("andrsdk-84 not reusing myBitmap");
            options.inBitmap = null;
        } else {
            options.inBitmap = myBitmap;
        }

        options.inSampleSize = 4;
        // Reuse through inBitmap needs mutable bitmaps, and decoding mutable keeps each result
        // reusable for the next frame.
        options.inMutable = true;
        // toByteArray has already copied the bytes, so clearing the stream before the decode loses
        // nothing.
        outputStream.reset();
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /**
     * Reads the frame's size and strides from the buffer and repacks the I420 planes as NV21
     * through PictureManager. It then decodes them with getBitmapFromNv21, reusing bitmap when it
     * fits.
     */
    Bitmap getBitmapFromI420(BufferHandle localBuffer, Bitmap bitmap) {
        ByteBuffer localByteBuffer = localBuffer.getBufferData();
        int imageWidth = localBuffer.getBuffer().getWidth();
        int imageHeight = localBuffer.getBuffer().getHeight();
        int yStride = localBuffer.getBuffer().getYStride();
        int uvStride = localBuffer.getBuffer().getUvStride();

        PictureManager pictureManager = PictureManager.getInstance();

        byte[] NV21bytes = pictureManager.convertI420ToNV21(localByteBuffer, imageWidth, imageHeight, yStride, uvStride);

        return getBitmapFromNv21(NV21bytes, bitmap, imageWidth, imageHeight);
    }

    private ByteBuffer clone(ByteBuffer original) {
        if (clone == null || clone.limit() < original.limit()) {
            clone = original.isDirect()
                    ? ByteBuffer.allocateDirect(original.capacity())
                    : ByteBuffer.allocate(original.capacity());
        }

        ((Buffer) original).clear();
        ((Buffer) clone).clear();
        clone.put(original);

        ((Buffer) original).clear();
        ((Buffer) clone).clear();
        return clone;
    }

}
