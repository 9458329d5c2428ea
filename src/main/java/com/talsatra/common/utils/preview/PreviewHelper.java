/*
 * Shows image and video previews in Android views using the image loader. For images, the
 * thumbnail is loaded first. On success, an annotation overlay image is reused from the holder or
 * created at the loaded bitmap's size and then shown. On failure, a CloudFront URL is retried once
 * through its bucket URL. For videos, a thumbnail URL is tried first, and if it is missing or
 * fails, a frame is pulled from the video on a background thread and cached by the video URL.
 */
package com.talsatra.common.utils.preview;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsatra.common.adapters.AbsChatAdapter;
import com.talsatra.common.utils.AndroidUtils;
import com.talsatra.common.utils.CloudFrontConverter;
import com.talsatra.common.utils.ImageManager;
import com.talsatra.common.utils.Log;
import com.talsatra.common.views.annotations.AnnotationsImageFactory;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import javax.annotation.Nullable;

public class PreviewHelper {

    private static final String LOG_TAG = PreviewHelper.class.getSimpleName();

    public static void displayImageAndAnnotations(ImageWithAnnotationsHolder preview,
                                                  final String thumbnail,
                                                  final ImageView itemImageView,
                                                  ImageView itemAnnotationImageView,
                                                  boolean alternativeLoad,
                                                  final View imageNotFoundPlaceHolder) {
        // Clears the overlay first so annotations from a previously shown image don't stay visible
        // while this one loads.
        itemAnnotationImageView.setImageDrawable(null);

        ImageLoadingListener imageLoadingListener = new SimpleImageLoadingListener() {

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                Log.d(LOG_TAG, "displayImageAndAnnotations() onLoadingComplete");
                imageNotFoundPlaceHolder.setVisibility(View.GONE);
                itemImageView.setVisibility(View.VISIBLE);
                onMarkerImageLoaded(loadedImage, preview, itemAnnotationImageView);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // The first failure on a CloudFront URL retries once with the converted bucket URL
                // and alternativeLoad set to true. A first failure on any other URL does nothing,
                // so the placeholder is not shown.
                if (!alternativeLoad) {
                    if (!TextUtils.isEmpty(imageUri) && imageUri.contains("cloudfront")) {
                        // The conversion uses the original thumbnail argument rather than the
                        // failed imageUri. The holder is updated so later displays start from the
                        // bucket URL.
                        String alternativeImageUri = CloudFrontConverter.convertCloudFrontToBucketUrl(thumbnail);
                        preview.setThumbnail(alternativeImageUri);
                        displayImageAndAnnotations(preview, alternativeImageUri, itemImageView, itemAnnotationImageView, true, imageNotFoundPlaceHolder);
                    }
                } else {
                    // A failure on the retry shows the not-found placeholder and hides the image
                    // while keeping its layout space.
                    imageNotFoundPlaceHolder.setVisibility(View.VISIBLE);
                    itemImageView.setVisibility(View.INVISIBLE);
                }
            }
        };
        ImageManager.displayImage(thumbnail, itemImageView, imageLoadingListener);
    }

    private static void onMarkerImageLoaded(final Bitmap loadedImage, final ImageWithAnnotationsHolder preview, final ImageView itemAnnotationImageView) {
        Log.d(LOG_TAG, "onMarkerImageLoaded() ");
        if (!preview.hasAnnotationsInfo()) {
            return;
        }
        Log.d(LOG_TAG, "onMarkerImageLoaded() Loading annotations");
        String imagePath = preview.getAnnotationImagePath();
        // With no cached overlay path, an overlay is created at the loaded bitmap's width and
        // height. The item id and the annotations' hash code are passed as strings, and the
        // resulting local URL is stored on the holder, so the next display skips creation.
        if (imagePath == null) {
            AnnotationsImageFactory.getInstance().createAnnotationsImageFile(String.valueOf(preview.getImageItemId()),
                    loadedImage.getWidth(), loadedImage.getHeight(), preview.getAnnotationsInfo().getAnnotations().getAllAnnotations(),
                    preview.isAvailableOffline(), String.valueOf(preview.getAnnotationsInfo().getAnnotations().hashCode()),
                    file -> {
                        Log.d(LOG_TAG, "onMarkerImageLoaded().onAnnotationImageCreated()");
                        String path = ImageManager.convertToLocalUrl(file.getPath());
                        preview.setAnnotationImagePath(path);
                        onAnnotationImageAvailable(itemAnnotationImageView, path);
                    });
        } else {
            Log.d(LOG_TAG, "displayImageAndAnnotations().onLoadingComplete() Found annotations image path");
            onAnnotationImageAvailable(itemAnnotationImageView, imagePath);
        }
    }

    private static void onAnnotationImageAvailable(ImageView itemAnnotationImageView, String imagePath) {
        ImageManager.displayImage(imagePath, itemAnnotationImageView, new SimpleImageLoadingListener() {

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                Log.d(LOG_TAG, "onAnnotationImageAvailable onLoadingComplete");
            }
        });
    }

    /**
     * An empty or null thumbUrl goes straight to frame extraction. Otherwise the thumbnail URL is
     * tried, and the not-found listener falls back to extraction if it fails.
     */
    public static void displayVideoPreview(@Nullable final String thumbUrl, final String videoUrl,
                                           final ImageView videoThumbImageView, final View imageNotFoundPlaceHolder,
                                           @Nullable final TextView videoSizeDebugTv) {
        AbsChatAdapter.ImageNotFoundExceptionListener notFoundListener = () -> {
            Log.d(LOG_TAG, "displayVideoPreview imageNotFound for: " + videoUrl);
            // The fallback passes a null listener, so a failed extraction after a failed thumbnail
            // stops there instead of looping.
            handleThumbnailFromVideo(videoUrl, videoThumbImageView, imageNotFoundPlaceHolder, null, videoSizeDebugTv);
        };

        if (TextUtils.isEmpty(thumbUrl)) {
            handleThumbnailFromVideo(videoUrl, videoThumbImageView, imageNotFoundPlaceHolder, notFoundListener, videoSizeDebugTv);
        } else {
            handleThumbnailFromThumbUrl(thumbUrl, videoThumbImageView, imageNotFoundPlaceHolder, notFoundListener, videoSizeDebugTv);
        }
    }

    private static void handleThumbnailFromVideo(String videoUrl, ImageView videoThumbImageView, View imageNotFoundPlaceHolder, AbsChatAdapter.ImageNotFoundExceptionListener notFoundListener, @Nullable TextView videoSizeDebugTv) {
        // An empty video URL does nothing at all, so the views keep whatever state they had.
        if (!TextUtils.isEmpty(videoUrl)) {
            // Cache reads, frame extraction and cache writes run on the shared AsyncTask pool,
            // away from the UI thread. Any view changes are posted back through runOnUiThread.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                Bitmap bitmapCache = ImageManager.getBitmapFromCache(videoUrl);
                if (bitmapCache != null) {
                    onThumbnailRetrialCompleted(bitmapCache, imageNotFoundPlaceHolder, videoThumbImageView, videoSizeDebugTv);
                } else {
                    Bitmap bitmap = AndroidUtils.retrieveVideoFrameFromVideo(videoUrl);
                    if (bitmap != null) {
                        // The extracted frame is cached under the video URL, so the next preview
                        // of the same video skips extraction.
                        ImageManager.saveBitmapToCache(videoUrl, bitmap);
                        onThumbnailRetrialCompleted(bitmap, imageNotFoundPlaceHolder, videoThumbImageView, videoSizeDebugTv);
                    } else {
                        Log.e(LOG_TAG, "Failed to retrieve video frame from the video located at " + videoUrl);
                        // The listener is invoked on the UI thread because it may touch views.
                        AndroidUtils.runOnUiThread(() -> {
                            if (notFoundListener != null) {
                                notFoundListener.imageNotFoundException();
                            }
                        });
                    }
                }
            });
        }
    }

    private static void onThumbnailRetrialCompleted(Bitmap bitmap, View imageNotFoundPlaceHolder, ImageView videoThumbImageView, @Nullable TextView videoSizeDebugTv) {
        // Views are updated only on the UI thread, and a null bitmap leaves them unchanged.
        AndroidUtils.runOnUiThread(() -> {
            if (bitmap != null) {
                imageNotFoundPlaceHolder.setVisibility(View.GONE);
                videoThumbImageView.setImageBitmap(bitmap);
                videoThumbImageView.setVisibility(View.VISIBLE);
                if (videoSizeDebugTv != null) {
                    videoSizeDebugTv.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Notifies the listener before logging the failure reason and its cause.
     */
    private static void onThumbnailRetrialFailed(FailReason failReason, AbsChatAdapter.ImageNotFoundExceptionListener notFoundListener) {
        Throwable cause = failReason.getCause();
        if (notFoundListener != null) {
            notFoundListener.imageNotFoundException();
        }
        Log.e(LOG_TAG, failReason.toString(), cause);
    }

    private static void handleThumbnailFromThumbUrl(String thumbUrl, ImageView videoThumbImageView, View imageNotFoundPlaceHolder,
                                                    AbsChatAdapter.ImageNotFoundExceptionListener notFoundListener, TextView videoSizeDebugTv) {
        // Success shows the bitmap through the same path as extracted frames. Failure hands over
        // to the not-found listener, which, from displayVideoPreview, triggers frame extraction.
        ImageManager.displayImage(thumbUrl, videoThumbImageView, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                Log.d(LOG_TAG, "onLoadingComplete() called with: imageUri = [" + imageUri + "], view = [" + view + "], loadedImage = [" + loadedImage + "]");
                onThumbnailRetrialCompleted(loadedImage, imageNotFoundPlaceHolder, videoThumbImageView, videoSizeDebugTv);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Log.d(LOG_TAG, "onLoadingFailed() called with: imageUri = [" + imageUri + "], view = [" + view + "], failReason = [" + failReason + "]");
                onThumbnailRetrialFailed(failReason, notFoundListener);
            }
        });
    }
}
