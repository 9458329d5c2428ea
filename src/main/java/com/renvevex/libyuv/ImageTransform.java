package com.renvevex.libyuv;

import android.media.Image;

import java.nio.ByteBuffer;

public class ImageTransform {

    static {
        // Runs once, when the class is first used; every method here is native and cannot be
        // called unless this load succeeds.
        System.loadLibrary("yuv");
    }

    /**
     * processImage: processes the image into the given buffer.
     * @param image one frame of video data, from an android.media.Image object.
     * @param byteBuffer intermediate buffer with enough space to represent an uncompressed
     *   frame, of at least bytesPerPixel for every pixel per frame.
     * @param w width in pixels.
     * @param h height in pixels.
     */
    public static native int processImage(Image image, ByteBuffer byteBuffer, int w, int h);


    /** 
     * scaleYuv: scales a YUV image into the destination buffer.
     * @param src the source byte content.
     * @param srcWidth the width of the source image, in pixels.
     * @param srcHeight the height of the source image in pixels.
     * @param dest the destination byte buffer.
     * @param destWidth the width of the destination byte buffer in pixels.
     * @param destHeight the height of the destination byte buffer in pixels.
     */
    public static native int scaleYuv(ByteBuffer src, int srcWidth, int srcHeight,
	    ByteBuffer dest, int destWidth, int destHeight);

    /**
        Convert ARGB to I420.
     */
    public static native int convertARGBToI420(
        ByteBuffer src, int srcWidth, int srcHeight,
	    ByteBuffer dest);

    /**
     * I420 holds a full Y plane followed by quarter-size U and V planes, w*h*3/2 bytes in total;
     * 640x480 needs 460800.
     */
    public static native int rotateNV12toI420(
            ByteBuffer srcA, int srcWidth, int srcHeight, int scaleFactor,
            ByteBuffer dst);

    /**
     * NV21 differs from NV12 only in chroma order: interleaved V then U, rather than U then V.
     */
    public static native int rotateNV21toI420(
            ByteBuffer srcA, int srcWidth, int srcHeight, int scaleFactor,
            ByteBuffer dst);
}
