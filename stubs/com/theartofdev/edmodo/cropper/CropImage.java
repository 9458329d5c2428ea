/* Stand-in for com.theartofdev.edmodo:android-image-cropper, which no registry here serves: builds the
 * intent that starts CropImageActivity with the crop options, and reads its result back. */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;

public final class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    static final String EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    static final String EXTRA_OPTIONS = "CROP_IMAGE_EXTRA_OPTIONS";
    static final String EXTRA_RESULT_URI = "CROP_IMAGE_EXTRA_RESULT_URI";
    static final String EXTRA_RESULT_RECT = "CROP_IMAGE_EXTRA_RESULT_RECT";
    static final String EXTRA_RESULT_ERROR = "CROP_IMAGE_EXTRA_RESULT_ERROR";

    static final String OPTION_GUIDELINES = "guidelines";
    static final String OPTION_CROP_SHAPE = "cropShape";
    static final String OPTION_REQUESTED_WIDTH = "requestedWidth";
    static final String OPTION_REQUESTED_HEIGHT = "requestedHeight";
    static final String OPTION_REQUEST_SIZE = "requestSizeOptions";
    static final String OPTION_ASPECT_X = "aspectRatioX";
    static final String OPTION_ASPECT_Y = "aspectRatioY";
    static final String OPTION_ALLOW_ROTATION = "allowRotation";
    static final String OPTION_ALLOW_FLIPPING = "allowFlipping";
    static final String OPTION_PADDING_RATIO = "initialCropWindowPaddingRatio";
    static final String OPTION_MAX_ZOOM = "maxZoom";

    private CropImage() {
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /**
     * The result that CropImageActivity returned in {@code data}, or null when there is none.
     */
    public static ActivityResult getActivityResult(Intent data) {
        // The library's getActivityResult returns a parcelled result it stored. Here the result is
        // rebuilt from three extras, and an intent without the source extra counts as no result;
        // CropImageActivity.returnResult always puts that extra.
        if (data == null || !data.hasExtra(EXTRA_SOURCE)) {
            return null;
        }
        return new ActivityResult(data.getParcelableExtra(EXTRA_RESULT_URI),
                data.getParcelableExtra(EXTRA_RESULT_RECT),
                (Exception) data.getSerializableExtra(EXTRA_RESULT_ERROR));
    }

    public static final class ActivityBuilder {
        private final Uri mSource;
        private final Bundle mOptions = new Bundle();

        private ActivityBuilder(Uri source) {
            mSource = source;
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            mOptions.putSerializable(OPTION_GUIDELINES, guidelines);
            return this;
        }

        public ActivityBuilder setCropShape(CropImageView.CropShape cropShape) {
            mOptions.putSerializable(OPTION_CROP_SHAPE, cropShape);
            return this;
        }

        public ActivityBuilder setRequestedSize(int width, int height, CropImageView.RequestSizeOptions options) {
            mOptions.putInt(OPTION_REQUESTED_WIDTH, width);
            mOptions.putInt(OPTION_REQUESTED_HEIGHT, height);
            mOptions.putSerializable(OPTION_REQUEST_SIZE, options);
            return this;
        }

        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            mOptions.putInt(OPTION_ASPECT_X, aspectRatioX);
            mOptions.putInt(OPTION_ASPECT_Y, aspectRatioY);
            return this;
        }

        public ActivityBuilder setAllowRotation(boolean allowRotation) {
            mOptions.putBoolean(OPTION_ALLOW_ROTATION, allowRotation);
            return this;
        }

        public ActivityBuilder setAllowFlipping(boolean allowFlipping) {
            mOptions.putBoolean(OPTION_ALLOW_FLIPPING, allowFlipping);
            return this;
        }

        public ActivityBuilder setInitialCropWindowPaddingRatio(float ratio) {
            mOptions.putFloat(OPTION_PADDING_RATIO, ratio);
            return this;
        }

        public ActivityBuilder setMaxZoom(int maxZoom) {
            mOptions.putInt(OPTION_MAX_ZOOM, maxZoom);
            return this;
        }

        /**
         * Unlike the library's builder, this one has no start method: it only builds this intent,
         * and CropImageActivity reads the options back from the Bundle extra.
         */
        public Intent getIntent(Context context) {
            Intent intent = new Intent(context, CropImageActivity.class);
            intent.putExtra(EXTRA_SOURCE, mSource);
            intent.putExtra(EXTRA_OPTIONS, mOptions);
            return intent;
        }
    }

    /**
     * Holds only the output Uri, crop rectangle and error, where the library's result also carries
     * the original image, rotation, crop points and an isSuccessful check.
     */
    public static final class ActivityResult {
        private final Uri mUri;
        private final Rect mCropRect;
        private final Exception mError;

        ActivityResult(Uri uri, Rect cropRect, Exception error) {
            mUri = uri;
            mCropRect = cropRect;
            mError = error;
        }

        public Uri getUri() {
            return mUri;
        }

        /**
         * The cropped area, in pixels of the source image.
         */
        public Rect getCropRect() {
            return mCropRect;
        }

        public Exception getError() {
            return mError;
        }
    }
}
