/*
 * Converts points between touch coordinates, video pixel coordinates, normalized image coordinates
 * and a 16:9 annotation space that is 720 units high, and builds the matrices for these mappings.
 * The pan/zoom conversions read the photo transformation matrix and photo scale from
 * HLGssVideoManager.INSTANCE, and the aspect ratios come from RenderModel renderables with a 4:3
 * fallback. updatePhotoTransformMatrix expresses the photo transform in unit view coordinates. The
 * two screen-to-image conversions build the same transform in pixel units, invert it and apply it
 * to a touch point.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.Matrix;
import android.util.SizeF;

import com.renvevex.libballyhooj.gss.models.WorldPoint;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.renderer.RenderModel;
import com.renvevex.lime.hlsdk.models.renderer.Renderable;
import com.renvevex.lime.hlsdk.models.renderer.ShaderRole;

import java.util.Objects;

public class TelestrationUtil {

    /**
     * Element count of one 4x4 matrix.
     */
    public static final int MATRIX_SIZE = 16;
    public static final int VECTOR_SIZE = 4;
    public static final float IMAGE_HALF_HEIGHT = .5f;
    public static final float DEFAULT_TRANSLATION = 0.5f;
    public static final float DEFAULT_SCALE = 0.4f;
    public static final float MIN_SCALE_LIMIT = 0.25f;
    public static final float MAX_SCALE_LIMIT = 4.0f;

    public static final int POSITION_0 = 0;
    public static final int POSITION_1 = 1;
    public static final int POSITION_2 = 2;
    public static final int POSITION_3 = 3;

    public static final float NEAR_PLANE = -100.0f;
    public static final float FAR_PLANE = 100.0f;

    /**
     * With the aspect ratio below, the annotation space is 1280x720 units.
     */
    private static final float ANNOTATION_SPACE_HEIGHT = 720F;
    public static final float ANNOTATION_SPACE_ASPECT_RATIO = 16.0f / 9.0f;

    public static void createProjectionMatrix(float[] projectionMatrix) {
        Matrix.orthoM(projectionMatrix, 0, 0, 1, 0, 1, NEAR_PLANE, FAR_PLANE);
    }

    /**
     * Divides the pixel result by the video size, so pixel (320,180) of a 640x360 video becomes
     * (0.5,0.5); points outside the video fall outside [0,1].
     */
    public static void convertScreenPointToNormalizedImagePoint(ControlPoint controlPoint, RectF rectF, SizeF videoSize) {
        convertScreenPointToImagePoint(controlPoint, rectF, videoSize);
        PointF imagePoint = controlPoint.getImagePoint();
        controlPoint.setImagePoint(new PointF(imagePoint.x / videoSize.getWidth(), imagePoint.y / videoSize.getHeight()));
    }

    public static SizeF getReceiverVideoSize(HLGssVideoManager gssVideoManager) {
        SizeF videoSize = gssVideoManager.getReceiverVideoSize();

        if (videoSize == null) {
            // Fall back to a default size when the receiver size is unknown
            videoSize = new SizeF(640, 360);
        }

        return videoSize;
    }

    public static WorldPoint getWorldPointFromArray(float[] coordinates) {
        WorldPoint worldPoint = null;

        // Null or fewer than three values gives null; values beyond the third are ignored.
        if (coordinates != null && coordinates.length >= 3) {
            worldPoint = new WorldPoint(coordinates[0], coordinates[1], coordinates[2]);
        }

        return worldPoint;
    }

    /**
     * First undoes pan/zoom, then subtracts the fitted video rect's origin and scales to video
     * pixels. Example: a 1920x1080 view and a 640x360 video give left 0 and scaleX 1/3, so with an
     * identity photo matrix a touch at (960,540) becomes (320,180).
     */
    public static void convertScreenPointToImagePoint(ControlPoint controlPoint, RectF viewRect, SizeF videoSize) {
        float videoWidth = videoSize.getWidth();
        float videoHeight = videoSize.getHeight();

        PointF screenPoint = controlPoint.getTouchPoint();
        // A zero video height makes the ratio infinite and the results meaningless.
        float videoAspectRatio = videoWidth / videoHeight;

        PointF pointInVideoCoordinates = applyPanZoomTransformToScreenPoint(screenPoint, viewRect, videoAspectRatio);
        RectF videoRect = getVideoPosition(viewRect, videoAspectRatio);
        float xInRect = pointInVideoCoordinates.x - videoRect.left;
        float yInRect = pointInVideoCoordinates.y - videoRect.top;
        float scaleX = videoWidth / videoRect.width();
        float scaleY = videoHeight / videoRect.height();
        controlPoint.setImagePoint(new PointF(scaleX * xInRect, scaleY * yInRect));
    }

    /**
     * Fits the video to the full view height and centers it horizontally. For a 1000x1000 view at
     * 16:9, the width is about 1777.8 and left is about -388.9, so left is negative when the video
     * is wider than the view.
     */
    private static RectF getVideoPosition(RectF viewRect, float videoAspectRatio) {
        final float videoHeight = viewRect.height();
        final float videoWidth = videoHeight * videoAspectRatio;
        final float left = (viewRect.width() - videoWidth) / 2;
        final float top = 0;
        return new RectF(
                left,
                top,
                left + videoWidth,
                top + videoHeight
        );
    }

    private static PointF applyPanZoomTransformToScreenPoint(PointF screenPoint, RectF viewRect, float videoAspectRatio) {
        // The y axis is flipped into bottom-left-origin GL space, and w=1 lets the matrices'
        // translations apply.
        float[] vector = new float[]{screenPoint.x, viewRect.height() - screenPoint.y, 0, 1};

        final float[] photoTransformationMatrix = HLGssVideoManager.INSTANCE.getPhotoTransformationMatrix();
        final float viewAspectRatio = viewRect.width() / viewRect.height();
        // This is the fraction of view width the stream covers; a 4:3 stream in a 16:9 view gives
        // 0.75, and deltaX is 0.125 of the width.
        final float streamScale = videoAspectRatio / viewAspectRatio;
        final float streamWidth = viewRect.width() * streamScale;
        final float streamHeight = viewRect.height();
        final float deltaX = (1 - streamScale) * 0.5f * viewRect
                .width(); // This is the amount necessary to move the stream width to center it and non-zero when stream is blackbar

        // model matrix
        float[] modelMatrix = new float[MATRIX_SIZE];
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.translateM(modelMatrix, 0, deltaX, 0f, 0F);
        Matrix.scaleM(modelMatrix, 0, streamWidth, streamHeight, 1f);

        // Computes M·P, then the right-multiplied scale and translate append M⁻¹, giving M·P·M⁻¹.
        // The normalized photo transform P is thereby expressed in view pixels. With an identity P
        // this is the identity, so the point passes through unchanged.
        Matrix.multiplyMM(photoTransformationMatrix, 0, modelMatrix, 0, photoTransformationMatrix.clone(), 0);

        // scale matrix
        Matrix.scaleM(photoTransformationMatrix, 0, 1.0f / streamWidth, 1.0f / streamHeight, 1f);

        // translate
        Matrix.translateM(photoTransformationMatrix, 0, -deltaX, 0f, 0F);

        // Inverted to transform from viewport to canvas coordinates space.
        Matrix.invertM(photoTransformationMatrix, 0, photoTransformationMatrix, 0);

        //apply transform on imagePoint
        Matrix.multiplyMV(vector, 0, photoTransformationMatrix, 0, vector, 0);

        // Flips y back to top-left screen origin.
        return new PointF(vector[0], viewRect.height() - vector[1]);
    }

    /**
     * Places a 16:9 region as tall as the screen, centered horizontally. On 1920x1080 the ratio is
     * 1.5, the width 1920 and the offset 0, so (0.5,0.5) maps to (960,540). Unlike makePoint, y is
     * not flipped.
     */
    public static PointF pointToScreenCoordinates(PointF imagePoint, Rect screenDimensions) {
        float ratio = screenDimensions.height() / ANNOTATION_SPACE_HEIGHT;
        float screenSpaceWidth = ratio * (ANNOTATION_SPACE_HEIGHT * ANNOTATION_SPACE_ASPECT_RATIO);
        float xOffset = (screenDimensions.width() - screenSpaceWidth) / 2f;

        float x = screenSpaceWidth * imagePoint.x + xOffset;
        float y = imagePoint.y * screenDimensions.height();
        return new PointF(x, y);
    }

    /**
     * For a 1920x1080 rect and point (960,540): screenSpaceWidth is 1280, scale is 2/3, x is
     * 640/1280=0.5 and y is (1080-540)/1080=0.5. The y axis is flipped so that 1 is at the top.
     */
    public static PointF makePoint(PointF screenPoint, RectF videoRect){
        float screenSpaceWidth = videoRect.width() / videoRect.height() * ANNOTATION_SPACE_HEIGHT;
        float scale = screenSpaceWidth / videoRect.width();
        float x = (screenPoint.x * scale + (ANNOTATION_SPACE_HEIGHT * ANNOTATION_SPACE_ASPECT_RATIO - screenSpaceWidth) / 2f) / (ANNOTATION_SPACE_HEIGHT * ANNOTATION_SPACE_ASPECT_RATIO);
        float y = (videoRect.height() - screenPoint.y) / videoRect.height();
        return new PointF(x, y);
    }

    /**
     * Produces translate·scale: unit x spans height·16/9 pixels, unit y spans the height, and the
     * region is centered. For a 1440x720 rect, widthScale is 1280 and the x offset is 80.
     */
    public static void annotationSpaceToScreenSpace(Rect rect, float[] matrix){
        float adjustedAspectRatio = ANNOTATION_SPACE_ASPECT_RATIO;
        float widthScale = adjustedAspectRatio * rect.height();
        float heightScale = 1.0f * rect.height();

        // scale matrix
        float[] scaleMatrix = new float[MATRIX_SIZE];
        Matrix.setIdentityM(scaleMatrix,0);
        Matrix.scaleM(scaleMatrix,0,widthScale,heightScale,1.0f);

        // translation matrix
        float[] translateMatrix = new float[MATRIX_SIZE];
        Matrix.setIdentityM(translateMatrix,0);
        Matrix.translateM(translateMatrix,0,(1.0f * rect.width() - widthScale) * 0.5f,0,0);

        Matrix.setIdentityM(matrix,0);
        Matrix.multiplyMM(matrix,0,translateMatrix,0,scaleMatrix,0);
    }

    /**
     * Keeps 4:3 when the renderable manager is null (requireNonNull throws the caught NPE) or when
     * no receiver renderable exists; the stack trace is printed.
     */
    public static float getReceiverAspectRatio() {
        Renderable rendererClient;
        float aspectRatio = 4.0f / 3.0f;

        try {
            rendererClient = Objects.requireNonNull(RenderModel.INSTANCE.getRenderableManager()).getReceiverRenderable();
            if (rendererClient != null) {
                aspectRatio = rendererClient.getRenderableAspectRatio();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return aspectRatio;
    }

    /**
     * Uses the first renderable with the SHARING role. A null manager or null array raises an NPE
     * that is swallowed, and 4:3 is kept when nothing matches.
     */
    public static float getPhotoAspectRatio() {
        Renderable rendererClient = null;
        float aspectRatio = 4.0f / 3.0f;

        try {
            // Use the first renderable with the sharing role
            Renderable[] renderables = Objects.requireNonNull(RenderModel.INSTANCE.getRenderableManager()).getRenderables();
            for (Renderable renderable : renderables) {
                if (renderable.getShaderRole() == ShaderRole.SHARING) {
                    rendererClient = renderable;
                    break;
                }
            }

            if (rendererClient != null) {
                aspectRatio = rendererClient.getRenderableAspectRatio();
            }
        } catch (NullPointerException npe) {
            // Keep the default aspect ratio when no renderable manager is available
        }

        return aspectRatio;
    }

    /**
     * Unit-space counterpart of the pixel version above, with the view normalized to 1x1 and the
     * receiver aspect ratio. For 4:3 in 16:9 the stream width is 0.75 and deltaX is 0.125, and the
     * result is M·P·M⁻¹.
     */
    public static float[] updatePhotoTransformMatrix(Rect viewRect) {
        final float[] photoTransformationMatrix = HLGssVideoManager.INSTANCE.getPhotoTransformationMatrix();

        final float viewAspectRatio = (float) viewRect.width() / viewRect.height();
        final float streamAspectRatio = TelestrationUtil.getReceiverAspectRatio();

        final float streamScale = streamAspectRatio / viewAspectRatio;
        final float streamWidth = streamScale;
        final float streamHeight = 1.0f;
        final float deltaX = (1 - streamScale) * 0.5f; // This is the amount necessary to move the stream width to center it and non-zero when stream is blackbar

        // model matrix
        float[] modelMatrix = new float[MATRIX_SIZE];
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.translateM(modelMatrix, 0, deltaX, 0f, 0F);
        Matrix.scaleM(modelMatrix, 0, streamWidth, streamHeight, 1f);

        Matrix.multiplyMM(photoTransformationMatrix, 0, modelMatrix, 0, photoTransformationMatrix.clone(), 0);

        // scale matrix
        Matrix.scaleM(photoTransformationMatrix, 0, 1.0f / streamWidth, 1.0f / streamHeight, 1f);

        // translate
        Matrix.translateM(photoTransformationMatrix, 0, -deltaX, 0f, 0F);

        return photoTransformationMatrix;
    }

    /**
     * A photo scale of 2 gives 0.5, so lines keep their apparent width when zoomed; a scale of 0
     * yields infinity.
     */
    public static float getTelestrationLineWidthScaleFactor() {
        final float lineWidthScalingFactor = 1f;
        // Compensate for the photo scale so lines keep the same apparent width
        float scale = 1.0f / HLGssVideoManager.INSTANCE.getPhotoScale();
        float scaleFactor = scale * lineWidthScalingFactor;

        return scaleFactor;
    }

    /**
     * Same inverse pan/zoom as applyPanZoomTransformToScreenPoint but sized with the sharing
     * renderable's aspect ratio. makePoint then maps the view-space point into normalized
     * annotation space.
     */
    public static PointF convertScreenCoordinatesToAnnotationSpaceCoordinate(PointF screenPoint, RectF viewRect) {
        float[] vector = new float[]{screenPoint.x, viewRect.height() - screenPoint.y, 0, 1};

        final float[] photoTransformationMatrix = HLGssVideoManager.INSTANCE.getPhotoTransformationMatrix();
        final float viewAspectRatio = viewRect.width() / viewRect.height();
        final float streamScale = (getPhotoAspectRatio() / viewAspectRatio);
        final float streamWidth = viewRect.width() * streamScale;
        final float streamHeight = viewRect.height();
        final float deltaX = (1.0f - streamScale) * 0.5f * viewRect.width();

        // model matrix
        float[] modelMatrix = new float[MATRIX_SIZE];
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.translateM(modelMatrix, 0, deltaX, 0f, 0F);
        Matrix.scaleM(modelMatrix, 0, streamWidth, streamHeight, 1f);

        Matrix.multiplyMM(photoTransformationMatrix, 0, modelMatrix, 0, photoTransformationMatrix.clone(), 0);

        // scale matrix
        Matrix.scaleM(photoTransformationMatrix, 0, 1.0f / streamWidth, 1.0f / streamHeight, 1f);

        // translate
        Matrix.translateM(photoTransformationMatrix, 0, -deltaX, 0f, 0F);

        // Inverted to transform from viewport to canvas coordinates space.
        Matrix.invertM(photoTransformationMatrix, 0, photoTransformationMatrix, 0);

        //apply transform on imagePoint
        Matrix.multiplyMV(vector, 0, photoTransformationMatrix, 0, vector, 0);

        PointF telestrationPoint = new PointF(vector[0], viewRect.height() - vector[1]);

        return makePoint(telestrationPoint,viewRect);
    }

    /**
     * NDC (0,0) in an 800x600 viewport gives (400,300). y keeps the bottom-left origin and is not
     * flipped to screen coordinates.
     */
    public static PointF HLNDCToViewport(float[] vector, Rect viewportRect) {
        float vw = viewportRect.width();
        float vh = viewportRect.height();
        float ndcX = vector[0];
        float ndcY = vector[1];

        // NDC is [-1, 1], so shift to 0 to 2, then scale up by width to get the position in the viewport space
        float vx = (ndcX + 1.0f) * vw * 0.5f;
        float vy = (ndcY + 1.0f) * vh * 0.5f;

        return new PointF(vx, vy);
    }
}
