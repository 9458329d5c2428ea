package com.renvevex.lime.hlsdk.views;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.locks.LockSession;
import com.renvevex.lime.hlsdk.models.gss.locks.PanZoomLockSession;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationUtil;

/**
 * Turns pinch and scroll gestures into changes of the shared photo transform matrix, either on the
 * GSS route or the local route. The detector callbacks only record state, and the handlers called
 * later in the same onTouchEvent consume it.
 */
public class PanZoomGestureHandler extends InCallGestureHandler<PanZoomLockSession> {
    /**
     * Both limits apply to matrix element [0], the x scale. The GSS path uses them as absolute
     * values; the local path scales them by the initial matrix.
     */
    private static final float MAX_SCALE_FACTOR = 4.0f;
    private static final float MIN_SCALE_FACTOR = 1.0f;
    /**
     * Photo corners in normalized photo space as (x, y, z, w). They are mapped through the matrix
     * to measure the transformed photo height.
     */
    private static final float[] TOP_RIGHT = new float[] {1.0f, 1.0f, 0.0f, 1.0f};
    private static final float[] BOTTOM_RIGHT = new float[] {1.0f, 0.0f, 0.0f, 1.0f};

    // Scale gesture detector for detecting pinch zoom
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * (0, 0) means "no pinch in progress", so a real focus at exactly (0, 0) is ignored.
     */
    private final PointF scaleFocalPoint = new PointF();
    /**
     * Relative factor from the latest onScale. It is reset to 1 after each use so it is never
     * applied twice.
     */
    private float scaleFactor = 1.0f;

    // Pan gesture detector for detecting pan
    private GestureDetector panGestureDetector;
    /**
     * Latest scroll delta, already negated. It is cleared once consumed.
     */
    private final PointF panFocalPoint = new PointF();

    public PanZoomGestureHandler(Context context) {
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
        panGestureDetector = new GestureDetector(context, new PanListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, Rect touchBounds, PanZoomLockSession session, GestureRouter.Route route) {
        // The detectors must run before the handlers so the handlers see the state this event
        // produced.
        scaleGestureDetector.onTouchEvent(event);
        panGestureDetector.onTouchEvent(event);

        RectF videoBounds = new RectF(touchBounds.left, touchBounds.top, touchBounds.right, touchBounds.bottom);

        if (route == GestureRouter.Route.PANZOOM_GSS) {
            handleZoomRequestGss(videoBounds, session);
            handlePanRequestGss(videoBounds, session);
        } else if (route == GestureRouter.Route.PANZOOM_LOCAL) {
            handleZoomRequestLocal(videoBounds);
            handlePanRequestLocal(videoBounds);
        }

        // Up or cancel ends the lock session; with a null session there is nothing to end.
        if (event.getActionMasked() == MotionEvent.ACTION_UP ||
            event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            if (session != null) {
                session.complete();
            }
        }
        return true;
    }

    /**
     * Completes the session only when it is a pan-zoom lock, then resets the matrix and releases a
     * pan-zoom lock held locally.
     */
    void disableZoomAndPan(LockSession session) {
        if (session != null && session.getLockType() == PhotoLockType.PAN_ZOOM) {
            session.complete();
        }

        HLGssVideoManager videoManager = HLGssVideoManager.INSTANCE;
        videoManager.resetPhotoTransformMatrix(false);
        if (videoManager.isLocalHasLock(PhotoLockType.PAN_ZOOM)) {
            videoManager.getLockManager().releasePanZoomLock(null);
        }
    }

    private void handleZoomRequestGss(RectF videoBounds, PanZoomLockSession session) {
        PointF tempPoint;
        synchronized (scaleFocalPoint){
            // Unlike the pan point, the focus is not cleared here. It persists until onScaleEnd,
            // so every step of one pinch zooms around the pinch's first focus.
            if (scaleFocalPoint.x == 0 && scaleFocalPoint.y == 0) { return; }
            tempPoint = new PointF(scaleFocalPoint.x, scaleFocalPoint.y);
        }

        HLGssVideoManager videoManager = HLGssVideoManager.INSTANCE;
        // Copy read once; the listener may overwrite the field while this runs.
        float scaleFactor = this.scaleFactor;

        // Convert focal point to be centered at photo center, and normalized to photo dimensions. This is needed
        // because the focal point is multiplied to the transformation matrix and the local origin (0, 0) is located
        // on the top left corner of the photo
        PointF photoDimensions = getPhotoSizeOnScreen(videoBounds);
        PointF normalizedFocalPoint = new PointF();
        // Example: bounds 1000x500 with photo aspect 1.5 gives a photo 750 wide and an offset of
        // 125. A touch at (500, 250) becomes (0.5, 0.5). Y is flipped because screen y grows
        // downward.
        float offsetAdjustment = (videoBounds.width() - photoDimensions.x) / 2.f;
        normalizedFocalPoint.x = (tempPoint.x - offsetAdjustment) / photoDimensions.x;
        normalizedFocalPoint.y = 1.f - (tempPoint.y / photoDimensions.y);

        float[] transformationMatrix = videoManager.getPhotoTransformationMatrix();
        float[] tempMatrix = new float[16];

        // New scaling factor has to be limited by the maximum and minimum scale factor.
        float scaleResult = transformationMatrix[0] * scaleFactor;
        if (scaleResult > MAX_SCALE_FACTOR) {
            scaleFactor = MAX_SCALE_FACTOR / transformationMatrix[0];
        } else if (scaleResult < MIN_SCALE_FACTOR) {
            scaleFactor = MIN_SCALE_FACTOR / transformationMatrix[0];
        }

        // Translate, scale, then translate back, so the focal point stays fixed while the photo
        // scales around it.
        Matrix.setIdentityM(tempMatrix, 0);
        Matrix.translateM(tempMatrix, 0, normalizedFocalPoint.x, normalizedFocalPoint.y, 0.0f);
        Matrix.scaleM(tempMatrix, 0, scaleFactor, scaleFactor, 1.0f);
        Matrix.translateM(tempMatrix, 0, -normalizedFocalPoint.x, -normalizedFocalPoint.y, 0.0f);

        // Multiply the transform matrix with the new scaling matrix
        float[] scaledMatrix = tempMatrix.clone();
        // Android's multiplyMM result is undefined if it overlaps an input, hence the clone.
        // Pre-multiplying applies the zoom after the existing transform.
        Matrix.multiplyMM(tempMatrix, 0, scaledMatrix, 0, transformationMatrix, 0);

        // Cap transformation matrix so that the photo does not move outside the photo view
        float[] tempResetMatrix = capTransformTranslationGss(capTransformScaleGss(tempMatrix), videoBounds);
        videoManager.setPhotoTransformationMatrix(tempResetMatrix);

        if (session != null) {
            session.addChange(new GssStateCommand(null, null, tempResetMatrix), null);
        }

        // A later touch event without a new onScale would otherwise reapply the same factor.
        this.scaleFactor = 1.0f;
    }

    private void handlePanRequestGss(RectF videoBounds, PanZoomLockSession session) {
        HLGssVideoManager videoManager = HLGssVideoManager.INSTANCE;

        PointF tempPoint;
        synchronized (panFocalPoint){
            // Read and clear under the same lock so each scroll delta is applied exactly once.
            if (panFocalPoint.x == 0 && panFocalPoint.y == 0) { return; }
            tempPoint = new PointF(panFocalPoint.x, panFocalPoint.y);
            panFocalPoint.x = 0;
            panFocalPoint.y = 0;
        }

        PointF photoDimensions = getPhotoSizeOnScreen(videoBounds);
        // Pixel delta expressed in photo units. Y is negated below because screen y grows
        // downward.
        float xTranslate = tempPoint.x / photoDimensions.x;
        float yTranslate = tempPoint.y / photoDimensions.y;

        float[] transformationMatrix = videoManager.getPhotoTransformationMatrix();

        float[] translationMatrix = new float[16];
        Matrix.setIdentityM(translationMatrix, 0);
        Matrix.translateM(translationMatrix, 0, xTranslate, -yTranslate, 0);

        float[] translatedMatrix = new float[16];
        // Pre-multiplied so the pan moves the photo by the same screen amount at any zoom.
        Matrix.multiplyMM(translatedMatrix, 0, translationMatrix, 0, transformationMatrix, 0);

        float[] cappedMatrix = capTransformTranslationGss(translatedMatrix, videoBounds);
        videoManager.setPhotoTransformationMatrix(cappedMatrix);

        if (session != null) {
            session.addChange(new GssStateCommand(null, null, cappedMatrix), null);
        }
    }

    private void handleZoomRequestLocal(RectF videoBounds) {
        PointF tempPoint;
        synchronized (scaleFocalPoint){
            if (scaleFocalPoint.x == 0 && scaleFocalPoint.y == 0) { return; }
            tempPoint = new PointF(scaleFocalPoint.x, scaleFocalPoint.y);
        }

        HLGssVideoManager videoManager = HLGssVideoManager.INSTANCE;
        float scaleFactor = this.scaleFactor;

        // Convert focal point to be centered at photo center, and normalized to photo dimensions. This is needed
        // because the focal point is multiplied to the transformation matrix and the local origin (0, 0) is located
        // on the top left corner of the photo
        PointF photoDimensions = getPhotoSizeOnScreen(videoBounds);
        PointF normalizedFocalPoint = new PointF();
        float offsetAdjustment = (videoBounds.width() - photoDimensions.x) / 2.f;
        normalizedFocalPoint.x = (tempPoint.x - offsetAdjustment) / photoDimensions.x;
        normalizedFocalPoint.y = 1.f - (tempPoint.y / photoDimensions.y);

        float[] transformationMatrix = videoManager.getPhotoTransformationMatrix();
        float[] tempMatrix = new float[16];

        // No pre-clamp on this route; capTransformScaleLocal bounds the result against the initial
        // scale.
        Matrix.setIdentityM(tempMatrix, 0);
        Matrix.translateM(tempMatrix, 0, normalizedFocalPoint.x, normalizedFocalPoint.y, 0.0f);
        Matrix.scaleM(tempMatrix, 0, scaleFactor, scaleFactor, 1.0f);
        Matrix.translateM(tempMatrix, 0, -normalizedFocalPoint.x, -normalizedFocalPoint.y, 0.0f);

        // Multiply the transform matrix with the new scaling matrix
        float[] scaledMatrix = tempMatrix.clone();
        Matrix.multiplyMM(tempMatrix, 0, scaledMatrix, 0, transformationMatrix, 0);

        // Cap transformation matrix so that the photo does not move outside the photo view
        videoManager.setPhotoTransformationMatrix(capTransformTranslationLocal(capTransformScaleLocal(tempMatrix), videoBounds));

        this.scaleFactor = 1.0f;
    }

    private void handlePanRequestLocal(RectF videoBounds) {
        HLGssVideoManager videoManager = HLGssVideoManager.INSTANCE;

        PointF tempPoint;
        synchronized (panFocalPoint){
            if (panFocalPoint.x == 0 && panFocalPoint.y == 0) { return; }
            tempPoint = new PointF(panFocalPoint.x, panFocalPoint.y);
            panFocalPoint.x = 0;
            panFocalPoint.y = 0;
        }

        PointF photoDimensions = getPhotoSizeOnScreen(videoBounds);
        float xTranslate = tempPoint.x / photoDimensions.x;
        float yTranslate = tempPoint.y / photoDimensions.y;

        float[] transformationMatrix = videoManager.getPhotoTransformationMatrix();

        float[] translationMatrix = new float[16];
        Matrix.setIdentityM(translationMatrix, 0);
        Matrix.translateM(translationMatrix, 0, xTranslate, -yTranslate, 0);

        float[] translatedMatrix = new float[16];
        Matrix.multiplyMM(translatedMatrix, 0, translationMatrix, 0, transformationMatrix, 0);

        videoManager.setPhotoTransformationMatrix(capTransformTranslationLocal(translatedMatrix.clone(), videoBounds));
    }

    /**
     * Cap the translation so that the telestrated photo stays within the screen bounds. Note that this function assumes the photo
     * is fit to screen to begin with.
     * @param inputMatrix matrix to be capped
     * @return modified matrix
     */
    private float[] capTransformTranslationLocal(float[] inputMatrix, RectF videoBounds) {
        // Unit square is the photo before transform; its corners are mapped through the matrix and
        // compared to the limits.
        RectF photoOnGlViewportRect = new RectF(0.0f, 0.0f, 1.0f, 1.0f);
        float aspectRatio = TelestrationUtil.getPhotoAspectRatio();
        float viewAspectRatio = videoBounds.width() / videoBounds.height();

        float[] point1 = new float[4];
        float[] point2 = new float[4];
        Matrix.multiplyMV(point1, 0, inputMatrix, 0, TOP_RIGHT, 0);
        Matrix.multiplyMV(point2, 0, inputMatrix, 0, BOTTOM_RIGHT, 0);

        // Filter the translation of the x direction to check if the photo is going to move outside the boundary
        RectF photoOnScreenLimitRect;
        // Example: view aspect 2.0 and photo aspect 1.5 give 1.333 with xOffset −0.167, so x
        // limits run from −0.167 to 1.167.
        float videoWidthScaleLimit = viewAspectRatio / aspectRatio;
        float videoHeightScaleLimit = Math.abs(point1[1] - point2[1]);
        float yOffset = 0.0f;
        float xOffset = (1 - videoWidthScaleLimit) * 0.5f;
        // A photo shorter than the view is centered vertically. Otherwise the y limits are 0..1.
        if (videoHeightScaleLimit < 1.0f) {
            yOffset = (1.0f - videoHeightScaleLimit) * 0.5f;
        } else {
            videoHeightScaleLimit = 1.0f;
        }

        // Top and bottom are passed swapped; the min/max below normalizes the order.
        photoOnScreenLimitRect = new RectF(xOffset, videoHeightScaleLimit + yOffset, videoWidthScaleLimit + xOffset, yOffset);

        PointF bottomLeftLimitPoint = new PointF(
                Math.min(photoOnScreenLimitRect.left, photoOnScreenLimitRect.right),
                Math.min(photoOnScreenLimitRect.top, photoOnScreenLimitRect.bottom));
        float[] originPoint = new float[] {
                Math.min(photoOnGlViewportRect.left, photoOnGlViewportRect.right),
                Math.min(photoOnGlViewportRect.top, photoOnGlViewportRect.bottom), 0.f, 1.f};
        Matrix.multiplyMV(originPoint, 0, inputMatrix, 0, originPoint, 0);

        // Negative value for x and y indicates that the image needs to be translated in the downwards or leftwards direction
        // Positive value for x and y indicates that the image needs to be translated in the upwards or rightwards direction
        float transformToDoX = 0;
        float transformToDoY = 0;
        // A gap at the bottom-left is closed by shifting back. The top-right checks below
        // overwrite these values when both sides trip.
        if (originPoint[0] > bottomLeftLimitPoint.x) { transformToDoX = bottomLeftLimitPoint.x - originPoint[0]; }
        if (originPoint[1] > bottomLeftLimitPoint.y) { transformToDoY= bottomLeftLimitPoint.y - originPoint[1]; }

        PointF topRightLimitPoint = new PointF(Math.max(photoOnScreenLimitRect.left, photoOnScreenLimitRect.right),
                Math.max(photoOnScreenLimitRect.top, photoOnScreenLimitRect.bottom));
        float[] destinationPoint = new float[] {
                Math.max(photoOnGlViewportRect.left, photoOnGlViewportRect.right),
                Math.max(photoOnGlViewportRect.top, photoOnGlViewportRect.bottom), 0.f, 1.f};

        Matrix.multiplyMV(destinationPoint, 0, inputMatrix, 0, destinationPoint, 0);

        if (destinationPoint[0] < topRightLimitPoint.x) { transformToDoX = topRightLimitPoint.x - destinationPoint[0]; }
        if (destinationPoint[1] < topRightLimitPoint.y) { transformToDoY = topRightLimitPoint.y - destinationPoint[1]; }

        // If translating to reveal the screen would make the photo stretched, which would mean that the photo is contained on
        // both sides of the screen, then we want to translate the photo so that it is in the middle of the screen
        if (originPoint[0] > bottomLeftLimitPoint.x && destinationPoint[0] < topRightLimitPoint.x) {
            transformToDoX = (((photoOnScreenLimitRect.right + photoOnScreenLimitRect.left) / 2.f) - ((destinationPoint[0] - originPoint[0]) * .5f)) - originPoint[0];
        }

        float[] translationMatrix = new float[16];
        Matrix.setIdentityM(translationMatrix, 0);
        Matrix.translateM(translationMatrix, 0, transformToDoX, transformToDoY, 0);

        float[] computedTransform = new float[16];
        // Order of multiplication is important, else if the computed translation matrix is multiplied to the right
        // of the original transformation matrix the effects of the computed translation matrix losses relevance
        // leading to unexpected results
        Matrix.multiplyMM(computedTransform, 0, translationMatrix, 0, inputMatrix, 0);
        return computedTransform;
    }

    /**
     * For a positive initial scale, the scale stays between initial and 4× initial; example:
     * initial 0.8 gives a cap of 3.2. Modifies and returns the input array.
     */
    private float[] capTransformScaleLocal(float[] inputMatrix) {
        float initialScale = HLGssVideoManager.INSTANCE.getInitialTransformMatrix()[0];
        float scaleCap = Math.max(MAX_SCALE_FACTOR * initialScale, initialScale);

        float[] tempMatrix = new float[16];
        float scaleFactor = 1.0f;
        if (inputMatrix[0] > scaleCap) {
            scaleFactor = scaleCap / inputMatrix[0];
            Matrix.setIdentityM(tempMatrix, 0);
            Matrix.scaleM(tempMatrix, 0, scaleFactor, scaleFactor, 1.0f);
            // Multiply the input matrix with the new scaling matrix
            Matrix.multiplyMM(inputMatrix, 0, tempMatrix, 0, inputMatrix.clone(), 0);
        } else if (inputMatrix[0] < initialScale) {
            scaleFactor = initialScale / inputMatrix[0];
            Matrix.setIdentityM(tempMatrix, 0);
            Matrix.scaleM(tempMatrix, 0, scaleFactor, scaleFactor, 1.0f);
            Matrix.multiplyMM(inputMatrix, 0, tempMatrix, 0, inputMatrix.clone(), 0);
        }

        return inputMatrix;
    }

    /**
     * Assumes the photo height fills the bounds. Example: height 500 with aspect 1.5 gives
     * 750x500.
     */
    private PointF getPhotoSizeOnScreen(RectF videoBounds) {
        // The photo can be wider or taller than the container size
        float photoScreenWidthScaledByHeight = videoBounds.height() * TelestrationUtil.getPhotoAspectRatio();
        return new PointF(photoScreenWidthScaledByHeight, videoBounds.height());
    }

    /**
     * Cap the translation so that the telestrated photo stays within the screen bounds. Note that this function assumes the photo
     * is filled to the parent view, cropping some parts of the photo.
     * @param inputMatrix matrix to be capped
     * @return modified matrix
     */
    private float[] capTransformTranslationGss(float[] inputMatrix, RectF videoBounds) {
        // Limits are the visible window inside the photo. Example: photo 750x500 and window
        // 600x500 give x 0.1..0.9 and y 0..1, so the photo must always cover the window.
        RectF videoRect = HLGssVideoManager.INSTANCE.getPhotoViewWindowSize(videoBounds.height());
        PointF photoLength = getPhotoSizeOnScreen(videoBounds);
        PointF vidViewOffsetLength = new PointF(.5f * (photoLength.x - videoRect.width()),
                .5f * (photoLength.y - videoRect.height()));

        RectF photoOnScreenLimitRect;
        photoOnScreenLimitRect = new RectF(
                vidViewOffsetLength.x / photoLength.x,
                vidViewOffsetLength.y / photoLength.y,
                (vidViewOffsetLength.x / photoLength.x) + (videoRect.width() / photoLength.x),
                (vidViewOffsetLength.y / photoLength.y) + (videoRect.height() / photoLength.y));

        RectF photoOnGlViewportRect = new RectF(0.0f, 0.0f, 1.0f, 1.0f);
        PointF bottomLeftLimitPoint = new PointF(
                Math.min(photoOnScreenLimitRect.left, photoOnScreenLimitRect.right),
                Math.min(photoOnScreenLimitRect.top, photoOnScreenLimitRect.bottom));

        float[] originPoint = new float[] {
                Math.min(photoOnGlViewportRect.left, photoOnGlViewportRect.right),
                Math.min(photoOnGlViewportRect.top, photoOnGlViewportRect.bottom), 0.f, 1.f};

        Matrix.multiplyMV(originPoint, 0, inputMatrix, 0, originPoint, 0);

        // Negative value for x and y indicates that the image needs to be translated in the downwards or leftwards direction
        // Positive value for x and y indicates that the image needs to be translated in the upwards or rightwards direction
        float transformToDoX = 0f;
        float transformToDoY = 0f;

        if (originPoint[0] > bottomLeftLimitPoint.x) { transformToDoX = bottomLeftLimitPoint.x - originPoint[0]; }
        if (originPoint[1] > bottomLeftLimitPoint.y) { transformToDoY = bottomLeftLimitPoint.y - originPoint[1]; }

        PointF topRightLimitPoint = new PointF(Math.max(photoOnScreenLimitRect.left, photoOnScreenLimitRect.right),
                Math.max(photoOnScreenLimitRect.top, photoOnScreenLimitRect.bottom));
        float[] destinationPoint = new float[] {
                Math.max(photoOnGlViewportRect.left, photoOnGlViewportRect.right),
                Math.max(photoOnGlViewportRect.top, photoOnGlViewportRect.bottom), 0.f, 1.f};
        Matrix.multiplyMV(destinationPoint, 0, inputMatrix, 0, destinationPoint, 0);

        if (destinationPoint[0] < topRightLimitPoint.x) { transformToDoX = topRightLimitPoint.x - destinationPoint[0]; }
        if (destinationPoint[1] < topRightLimitPoint.y) { transformToDoY = topRightLimitPoint.y - destinationPoint[1]; }

        // If translating to reveal the screen would make the photo stretched, which would mean that the photo is contained on
        // both sides of the screen, then we want to translate the photo so that it is in the middle of the screen
        if (originPoint[0] > bottomLeftLimitPoint.x && destinationPoint[0] < topRightLimitPoint.x) {
            transformToDoX = (((photoOnScreenLimitRect.right + photoOnScreenLimitRect.left) / 2.f) - ((destinationPoint[0] - originPoint[0]) * .5f)) - originPoint[0];
        }

        float[] translationMatrix = new float[16];
        Matrix.setIdentityM(translationMatrix, 0);
        Matrix.translateM(translationMatrix, 0, transformToDoX, transformToDoY, 0);

        float[] computedTransform = new float[16];
        // Order of multiplication is important, else if the computed translation matrix is multiplied to the right
        // of the original transformation matrix the effects of the computed translation matrix losses relevance
        // leading to unexpected results
        Matrix.multiplyMM(computedTransform, 0, translationMatrix, 0, inputMatrix, 0);
        return computedTransform;
    }

    /**
     * Absolute clamp of element [0] to 1..4, in place on the input array.
     */
    private float[] capTransformScaleGss(float[] inputMatrix) {
        float[] tempMatrix = new float[16];
        float scaleFactor = 1.0f;
        if (inputMatrix[0] > MAX_SCALE_FACTOR) {
            scaleFactor = MAX_SCALE_FACTOR / inputMatrix[0];
            Matrix.setIdentityM(tempMatrix, 0);
            Matrix.scaleM(tempMatrix, 0, scaleFactor, scaleFactor, 1.0f);
            // Multiply the input matrix with the new scaling matrix
            Matrix.multiplyMM(inputMatrix, 0, tempMatrix, 0, inputMatrix.clone(), 0);
        } else if (inputMatrix[0] < MIN_SCALE_FACTOR) {
            scaleFactor = MIN_SCALE_FACTOR / inputMatrix[0];
            Matrix.setIdentityM(tempMatrix, 0);
            Matrix.scaleM(tempMatrix, 0, scaleFactor, scaleFactor, 1.0f);
            Matrix.multiplyMM(inputMatrix, 0, tempMatrix, 0, inputMatrix.clone(), 0);
        }

        return inputMatrix;
    }

    private final class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // getScaleFactor is relative to the previous scale event, so it is stored rather than
            // accumulated.
            scaleFactor  = detector.getScaleFactor();
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            synchronized (scaleFocalPoint) {
                // Only the first focus of a pinch is kept.
                if (scaleFocalPoint.x == 0 && scaleFocalPoint.y == 0) {
                    scaleFocalPoint.x = detector.getFocusX();
                    scaleFocalPoint.y = detector.getFocusY();
                }
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            synchronized (scaleFocalPoint){
                // Clearing stops zoom handling until the next onScaleBegin.
                scaleFocalPoint.x = 0;
                scaleFocalPoint.y = 0;
            }
        }
    }

    private final class PanListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Scrolls of 5 pixels or less on both axes are dropped, not accumulated, to filter
            // jitter.
            if (Math.abs(distanceX) > 5 || Math.abs(distanceY) > 5) {
                synchronized (panFocalPoint) {
                    // distanceX/Y is previous minus current, so negation gives the finger's
                    // direction of motion.
                    panFocalPoint.x = -1 * distanceX;
                    panFocalPoint.y = -1 * distanceY;
                }
            }

            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    }
}
