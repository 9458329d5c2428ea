/*
 * Draws annotations for a marker image into a temporary file through AnnotationsImageFactory,
 * loads that file back as a bitmap, lays it over the marker bitmap and hands the result to the
 * scale image view. Each temporary file is kept in a slot indexed by its layer number and deleted
 * in onStop, or deleted at once if the fragment is gone when the file arrives. Subclasses supply
 * the identifier used in the file name and whether offline annotation icons are available.
 */
package com.talsatra.baseclient.activities.main_activity.fragments.chat;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;

import com.talsatra.common.quickBlox.messages.image.AnnotationsInfo;
import com.talsatra.common.utils.ImageManager;
import com.talsatra.common.utils.Log;
import com.talsatra.common.views.annotations.AnnotationsImageFactory;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.List;

public abstract class AbsAnnotationsScaleImageFragment extends AbsScaleImageFragment {

    private static final String LOG_TAG = "AbsAnnotationsScaleImageFragment";

    private static final String TMP_FILE_SUFFIX = "_tmp_file_";

    /**
     * One slot per layer: the layer number is used as the index, so it must lie between 0 and 14.
     */
    private File[] mFiles = new File[15];


    protected void createAnnotationsFile(final Bitmap markerImageBitmap, final int layer, List<AnnotationsInfo.AnnotationRequestModel> annosList) {
        Log.d(LOG_TAG, "createAnnotationsFile()  layer num = " + layer);
        String techId = getTempFileIdentifier();
        // The file name joins the identifier and the layer, so identifier "abc" and layer 2 give
        // "_abc_tmp_file_2". Width and height come from the marker bitmap, so the rendered
        // annotations line up with it when overlaid.
        AnnotationsImageFactory.getInstance().createAnnotationsImageFile("_" + techId + TMP_FILE_SUFFIX + layer, markerImageBitmap.getWidth(), markerImageBitmap.getHeight(),
                annosList, offlineAnnotationIconsAvailable(), file -> {
                    // The callback can arrive after the fragment has left. In that case its views
                    // are not touched and the file is deleted at once instead of being recorded.
                    if (isAdded() && !isRemoving()) {
                        mFiles[layer] = file;
                        Log.d(LOG_TAG, "onAnnotationImageCreated() file = " + file.getPath());
                        onAnnotationImageAvailable(ImageManager.convertToLocalUrl(file.getPath()), markerImageBitmap);
                    } else {
                        deleteTmpFile(file);
                    }
                });
    }

    /**
     * Loads the annotation file from its local URL; the marker bitmap is shown on every outcome,
     * with or without annotations.
     */
    private void onAnnotationImageAvailable(String url, final Bitmap markerImageBitmap) {
        ImageManager.loadImage(url, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingFailed(final String imageUri, View view, final FailReason failReason) {
                // If the annotation image cannot be loaded, the plain marker bitmap is still
                // shown.
                Log.e(LOG_TAG, failReason.toString(), failReason.getCause());
                loadBitmapToScaleImageView(markerImageBitmap);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                Log.i(LOG_TAG, "annotationLoadedImage " + loadedImage.getWidth() + "x" + loadedImage.getHeight());
                Log.i(LOG_TAG, "markerImageBitmap " + markerImageBitmap.getWidth() + "x" + markerImageBitmap.getHeight());
                Bitmap bitmapAnnotated = createMarkerBitmapWithAnnotations(markerImageBitmap, loadedImage);
                loadBitmapToScaleImageView(bitmapAnnotated);
            }
        });
    }

    /**
     * Builds a new bitmap with the marker's size and config, draws the marker first and the
     * annotations second, both at the origin with an identity matrix. The order keeps annotations
     * on top; swapping it would hide them under the marker.
     */
    private Bitmap createMarkerBitmapWithAnnotations(Bitmap markerImageBitmap, Bitmap annotationImageBitmap) {
        Bitmap bmAnnotated = Bitmap.createBitmap(markerImageBitmap.getWidth(), markerImageBitmap.getHeight(), markerImageBitmap.getConfig());
        Canvas canvas = new Canvas(bmAnnotated);
        canvas.drawBitmap(markerImageBitmap, new Matrix(), null);
        canvas.drawBitmap(annotationImageBitmap, new Matrix(), null);
        return bmAnnotated;
    }

    protected abstract boolean offlineAnnotationIconsAvailable();

    protected abstract String getTempFileIdentifier();

    @Override
    public void onStop() {
        // Null slots and files already gone are skipped by deleteTmpFile, so running this again on
        // a later stop does no harm.
        for (File file : mFiles) {
            deleteTmpFile(file);
        }
        super.onStop();
    }

    /**
     * A failed delete is not reported; the file just stays on disk.
     */
    private void deleteTmpFile(File file) {
        if (file != null && file.exists()) {
            if (file.delete()) {
                Log.i(LOG_TAG, file.getPath() + " was deleted");
            }
        }
    }
}
