package com.renvevex.lime.hlsdk.misc.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

import timber.log.Timber;

/**
 * Loading of camera and gallery images: decoding without running out of memory, and turning them
 * the way their EXIF data says they were taken.
 */
public class BitmapUtils {
    /**
     * Longest side a decoded image may keep; larger ones are sampled down.
     */
    private static final int MAX_DECODED_SIDE = 4096;

    /**
     * A bitmap and the clockwise rotation, in degrees, that shows it upright.
     */
    public static class BitmapRotation {
        public final Bitmap bitmap;
        public final int degrees;

        public BitmapRotation(Bitmap bitmap, int degrees) {
            this.bitmap = bitmap;
            this.degrees = degrees;
        }
    }

    /**
     * Decodes the image, sampled down to at most MAX_DECODED_SIDE, and further while memory runs
     * out.
     *
     * @return the bitmap, or null when the data is no image
     */
    public static Bitmap decodeBitmapSafely(Context context, Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(input, null, options);
        }
        int sampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_DECODED_SIDE) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        while (true) {
            options.inSampleSize = sampleSize;
            try (InputStream input = context.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(input, null, options);
            } catch (OutOfMemoryError e) {
                Timber.w("out of memory decoding at 1/%d, retrying smaller", sampleSize);
                sampleSize *= 2;
            }
        }
    }

    /**
     * Reads the rotation the image's EXIF orientation asks for; the bitmap itself is not changed.
     */
    public static BitmapRotation rotateBitmapByExif(Bitmap bitmap, Context context, Uri uri) throws IOException {
        int orientation;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            orientation = new ExifInterface(input).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        }
        int degrees;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
        }
        return new BitmapRotation(bitmap, degrees);
    }

    /**
     * Rotates clockwise by the given degrees, then mirrors as asked. Returns the same bitmap when
     * nothing changes.
     */
    public static Bitmap rotateAndFlipBitmapInt(Bitmap bitmap, int degrees, boolean flipHorizontal, boolean flipVertical) {
        if (degrees == 0 && !flipHorizontal && !flipVertical) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        matrix.postScale(flipHorizontal ? -1 : 1, flipVertical ? -1 : 1);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
