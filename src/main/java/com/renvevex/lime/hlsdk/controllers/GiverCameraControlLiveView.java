/*
 * Builds the merged preview for the helper's camera. Local camera frames form the left image, and
 * the right image is the receiver's stream or, in photo mode, a still picture. On each refresh
 * from the base class's thread, it pulls new frames from both buffer rings and turns them into
 * bitmaps. When both sides exist and photo mode is on or the receiver's camera is on, it fits the
 * local frame to the right frame's size and multiplies the two with a RenderScript blend.
 * Otherwise it shows the local frame alone. The blend allocations persist between frames.
 */
package com.renvevex.lime.hlsdk.controllers;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.renderer.Buffer;
import com.renvevex.lime.hlsdk.models.renderer.BufferHandle;
import com.renvevex.lime.hlsdk.models.renderer.BufferManager;
import com.renvevex.lime.hlsdk.models.renderer.BufferRing;
import com.renvevex.lime.hlsdk.models.renderer.StateRenderData;

import timber.log.Timber;

class GiverCameraControlLiveView extends LiveViewLayout {
    /**
     * Result of the last merge. The refresh thread writes it, and setImageBitmaps shows it on the
     * UI thread.
     */
    Bitmap mergedBitmap;
    /**
     * Holds the right bitmap as the blend source. It is created and destroyed together with
     * outAllocation.
     */
    Allocation inAllocation;
    Allocation allocationRgbOut;

    /**
     * Holds the left bitmap and receives the blended result.
     */
    Allocation outAllocation;
    /**
     * The RenderScript the two allocations were built with, kept so a new mergeScript can be
     * detected.
     */
    RenderScript allocationScript;

    public GiverCameraControlLiveView(int mergeViewId) {
        super(mergeViewId);
    }

    @Override
    void setup(StateRenderData renderData) {
        // The left side reads the local camera ring in every mode.
        leftRing = BufferManager.INSTANCE.getLocalI420Ring();

        if (renderData.isPhotoMode()) {
            Timber.d("andrsdk-83 isPhotoMode true");
            isPhotoMode = true;
            // In photo mode the right side reads the ARGB ring instead of a receiver's stream.
            rightRing = BufferManager.INSTANCE.getArgbRing();
        } else {
            isPhotoMode = false;
            // With no receiver, rightRing keeps whatever value it held before.
            if (renderData.getReceiver() != null) {
                rightRing = BufferManager.INSTANCE.getI420Ring(renderData.getReceiver().getStreamId());
            }
        }
    }

    @Override
    void updateBitmaps() {
        // Right first, then left, then the merge, so the merge works on frames taken in the same
        // pass.
        updateRightBitmap(rightRing);
        updateLeftBitmap(leftRing);
        updateMergedBitmap();
    }

    @Override
    void setImageBitmaps() {
        mergedImageView.setImageBitmap(mergedBitmap);
    }

    @Override
    void updateLeftBitmap(BufferRing leftRing) {
        if (leftRing != null) {
            // Passes the timestamp of the frame last taken, so the ring can compare newer frames
            // against it.
            BufferHandle leftBuffer = leftRing.getReadBuffer(timestampLeft);

            if (leftBuffer != null) {
                // Only I420 frames are converted and advance timestampLeft.
                if (leftBuffer.getBuffer().getImageType().equals(Buffer.ImageEnum.I420)) {
                    leftBitmap = getBitmapFromI420(leftBuffer, leftBitmap);
                    this.timestampLeft = leftBuffer.getBuffer().getTimeStamp();
                    leftBuffer.release();
                }
            }
        }

    }

    /**
     * Mirrors a bitmap about its centre and returns a new bitmap, or the same instance when
     * neither flag is set. For a 160x120 bitmap with horizontal set, postScale(-1, 1, 80, 60) maps
     * x to 160 - x, so the left and right edges swap.
     */
    public static Bitmap flipBitmap(Bitmap myImg, boolean horizontal, boolean vertical) {
        if (!horizontal && !vertical) {
            return myImg;
        }

        Matrix matrix = new Matrix();
        matrix.postScale(horizontal ? -1 : 1, vertical ? -1 : 1, myImg.getWidth() / 2f, myImg.getHeight() / 2f);
        return Bitmap.createBitmap(myImg, 0, 0, myImg.getWidth(), myImg.getHeight(), matrix, true);
    }

    @Override
    void updateRightBitmap(BufferRing rightRing) {
        if (rightRing != null) {
            BufferHandle rightBuffer = rightRing.getReadBuffer(timestampRight);

            if (rightBuffer != null) {
                switch (rightBuffer.getBuffer().getImageType()) {
                    case I420:
                        rightBitmap = getBitmapFromI420(rightBuffer, rightBitmap);
                        // Mirroring follows the receiver state currently held by the video
                        // manager, not the render data given to setup.
                        StateRenderData.RenderParticipant receiver = HLGssVideoManager.INSTANCE.getStateRenderData().getReceiver();
                        if (receiver != null) {
                            // The horizontal flip follows isMirrorY and the vertical flip follows
                            // the negation of isMirrorX, so a receiver with both flags false comes
                            // out upside down.
                            rightBitmap = flipBitmap(rightBitmap, receiver.isMirrorY(), !receiver.isMirrorX());
                        }
                        break;
                    case ARGB:
                        // ARGB frames are not decoded from the buffer; the picture comes from the
                        // video manager instead.
                        rightBitmap = HLGssVideoManager.INSTANCE.getGiveHelpBitmap();
                        break;
                    default:
                        break;
                }
                // The timestamp advances and the handle is released for every image type,
                // including types that were not converted.
                this.timestampRight = rightBuffer.getBuffer().getTimeStamp();
                rightBuffer.release();
            }
        }
    }

    void updateMergedBitmap() {
        if (rightBitmap != null && leftBitmap != null) {
            // Blending needs both bitmaps. In photo mode it happens even when the receiver's
            // camera is off.
            if (isPhotoMode || HLGssVideoManager.INSTANCE.isParticipantCameraOn(HLGssVideoManager.INSTANCE.getReceiverId())) {
                Bitmap croppedLeft;
                // A portrait right frame first gets a centred crop of the local frame at its own
                // aspect ratio, so scaling keeps the local image's proportions. A landscape or
                // square right frame gets the whole local frame scaled.
                if (rightBitmap.getWidth() < rightBitmap.getHeight()) {
                    croppedLeft = getCroppedBitmap(rightBitmap, leftBitmap);
                    // Scaling to the right frame's exact size gives both blend allocations
                    // matching dimensions.
                    croppedLeft = Bitmap.createScaledBitmap(croppedLeft, rightBitmap.getWidth(), rightBitmap.getHeight(), true);
                } else {
                    croppedLeft = leftBitmap;
                    croppedLeft = Bitmap.createScaledBitmap(croppedLeft, rightBitmap.getWidth(), rightBitmap.getHeight(), true);
                }
                mergedBitmap = getMergedBitmap(mergeScript, rightBitmap, croppedLeft);
            } else {
                // With the receiver's camera off, the local frame is shown unblended.
                mergedBitmap = leftBitmap;
            }
        } else {
            mergedBitmap = leftBitmap;
        }
    }

    /**
     * Cuts a centred strip from bitmapToCrop, as tall as that bitmap and with bitmapRef's aspect
     * ratio. For a 120x160 reference and a 160x120 frame, newWidth is 0.75 * 120 = 90, the centre
     * is 80 and the half-width 45, so the strip starts at x = 35 and is 90x120. When the strip
     * would reach the frame's edges, the frame comes back uncut.
     */
    private Bitmap getCroppedBitmap(Bitmap bitmapRef, Bitmap bitmapToCrop) {
        int newWidth = (int) ((float) bitmapRef.getWidth() / bitmapRef.getHeight() * bitmapToCrop.getHeight());

        int center = bitmapToCrop.getWidth() / 2;
        int cropW = newWidth / 2;

        if (center - cropW > 0) {
            return Bitmap.createBitmap(bitmapToCrop, bitmapToCrop.getWidth() / 2 - newWidth / 2, 0, newWidth, bitmapToCrop.getHeight());
        } else {
            return bitmapToCrop;
        }
    }

    /**
     * Multiplies the right bitmap into the left one, which must be the same size. The product is
     * returned as a new bitmap with the right bitmap's size and config.
     */
    private Bitmap getMergedBitmap(RenderScript mergeScript, Bitmap mBitmapRight, Bitmap mBitmapLeft) {

        // Both allocations are reused while all four dimensions match; any size change recreates
        // both, and so does a new RenderScript, since the old one is destroyed at detach.
        if (inAllocation == null || outAllocation == null || remoteWidth != mBitmapRight.getWidth() || remoteHeight != mBitmapRight.getHeight() || localWidth != mBitmapLeft.getWidth() || localHeight != mBitmapLeft.getHeight() || allocationScript != mergeScript) {
            Timber.d("andrsdk-84 creating new allocations");
            remoteWidth = mBitmapRight.getWidth();
            remoteHeight = mBitmapRight.getHeight();

            localWidth = mBitmapLeft.getWidth();
            localHeight = mBitmapLeft.getHeight();

            if (inAllocation != null) {
                inAllocation.destroy();
            }
            if (outAllocation != null) {
                outAllocation.destroy();
            }
            inAllocation = Allocation.createFromBitmap(mergeScript, mBitmapRight);
            outAllocation = Allocation.createFromBitmap(mergeScript, mBitmapLeft);
            allocationScript = mergeScript;
        } else {
            inAllocation.copyFrom(mBitmapRight);
            outAllocation.copyFrom(mBitmapLeft);
        }

        // Multiply blend: each channel in outAllocation becomes its own value times the matching
        // value in inAllocation, so the result lands in outAllocation.
        scriptIntrinsicBlend.forEachMultiply(inAllocation, outAllocation);

        // A fresh bitmap each frame, so a bitmap already handed to the image view is never written
        // over.
        Bitmap mergeBitmap = Bitmap.createBitmap(mBitmapRight.getWidth(), mBitmapRight.getHeight(), mBitmapRight.getConfig());

        outAllocation.copyTo(mergeBitmap);

        return mergeBitmap;
    }


}
