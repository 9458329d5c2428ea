/*
 * Pairs an annotation bitmap with its request model and works out how far the annotation point
 * lies from the centre of the original image.
 */
package com.talsatra.common.views.annotations.models;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.talsatra.common.quickBlox.messages.image.AnnotationsInfo;

public class ArAnnotationItem {

    private Bitmap mAnnotationBitmap;
    private AnnotationsInfo.AnnotationRequestModel mAnnotationRequestModel;

    public ArAnnotationItem(
            Bitmap annotationBitmap,
            AnnotationsInfo.AnnotationRequestModel annotationRequestModel) {
        mAnnotationBitmap = annotationBitmap;
        mAnnotationRequestModel = annotationRequestModel;
    }

    public Bitmap getAnnotationBitmap() {
        return mAnnotationBitmap;
    }

    public AnnotationsInfo.AnnotationRequestModel getAnnotationRequestModel() {
        return mAnnotationRequestModel;
    }

    /**
     * Returns the image centre minus the annotation position, using the original image size for
     * both. For a 1000x600 image with the point at (300, 100), the shift is (200, 200). A null
     * request model makes this throw NullPointerException.
     */
    public PointF getAnnotationCenterShift() {
        PointF annotationPosition = mAnnotationRequestModel.getAnnotationPosition(mAnnotationRequestModel.getOriginalImageWidth(), mAnnotationRequestModel.getOriginalImageHeight());
        return new PointF(
                (mAnnotationRequestModel.getOriginalImageWidth() / 2.0f) - annotationPosition.x,
                (mAnnotationRequestModel.getOriginalImageHeight() / 2.0f) - annotationPosition.y
        );
    }
}
