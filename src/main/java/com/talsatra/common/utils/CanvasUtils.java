package com.talsatra.common.utils;

import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.ImageView;

import com.talsatra.common.entities.Rotation;

public class CanvasUtils {
    private static final String LOG_TAG = "CanvasUtils";
    /**
     * One Camera shared by every rotateCanvas call; its state carries over between calls, so
     * rotateCanvas wraps its use in save/restore.
     */
    private static Camera msCamera = new Camera();

    /**
     * Uniform scaling: the same factor is passed for both axes, and the caller's point is changed.
     */
    public static PointF factorPoint(PointF currPoint, float factorFactor){
        return factorPoint(currPoint,factorFactor,factorFactor);
    }

    public static PointF factorPoint(PointF currPoint, PointF factorFactor){
        return factorPoint(currPoint,factorFactor.x,factorFactor.y);
    }

    /**
     * Scales in place about the origin and returns the same instance; e.g. (10,20) with xfactor 2
     * and yfactor 0.5 becomes (20,10).
     */
    public static PointF factorPoint(PointF currPoint, float xfactor, float yfactor){
        currPoint.x = currPoint.x*xfactor;
        currPoint.y = currPoint.y*yfactor;

        return currPoint;
    }


    /**
     * Scales a single length by the larger axis factor, e.g. 5 with factors (2,3) gives 15, so
     * under non-uniform scaling a size follows the stronger axis.
     */
    public static float factorSize(float currValue, PointF factorFactor){
        return currValue*(Math.max(factorFactor.x,factorFactor.y));
    }

    public static RectF factorRect(RectF currRect, float factorFactor){
        return factorRect(currRect,factorFactor,factorFactor);
    }

    public static RectF factorRect(RectF currRect, PointF factorFactor){
        return factorRect(currRect,factorFactor.x,factorFactor.y);
    }

    /**
     * Each edge is multiplied about the origin, not about the rectangle's centre, so the rectangle
     * moves as well as grows: (10,10,20,20) scaled by 2 becomes (20,20,40,40).
     */
    public static RectF factorRect(RectF currRect, float xfactor, float yfactor){
        currRect.left = currRect.left*xfactor;
        currRect.top = currRect.top*yfactor;
        currRect.right = currRect.right*xfactor;
        currRect.bottom = currRect.bottom*yfactor;

        return currRect;
    }

    public static PointF getShiftedPoint(PointF currPoint, float xOffset, float yOffset){
        return new PointF(currPoint.x + xOffset, currPoint.y + yOffset);
    }

    /**
     * Logs every call at debug level and builds a new rectangle moved by both offsets.
     */
    public static RectF getShiftedRect(RectF currRect, float xOffset, float yOffset){
        Log.d(LOG_TAG, "getShiftedRect: " + currRect + ", xOffset: " + xOffset + ", yOffset: " + yOffset);
        return new RectF(currRect.left + xOffset, currRect.top + yOffset, currRect.right + xOffset, currRect.bottom + yOffset);
    }

    /**
     * Rotates a copy of the point by angleToRotate degrees about (originX, originY) using
     * Matrix.setRotate; e.g. (10,0) turned 90 about (0,0) maps to (0,10).
     */
    public static PointF getRotatedPoint(PointF currPoint, float angleToRotate, float originX, float originY){
        Matrix rotateMatrix = new Matrix();
        rotateMatrix.setRotate(angleToRotate,originX,originY);
        float [] pts = {currPoint.x,currPoint.y};

        rotateMatrix.mapPoints(pts);

        PointF ans = new PointF();
        ans.x = pts[0];
        ans.y = pts[1];

        return ans;
    }

    /**
     * Reduces the offsets so the moved rectangle stays within 0..width and 0..height of the
     * canvas. The low edge is tested first, so a rectangle wider than the canvas is only pinned to
     * the left or top. Example: left 5 with xOffset -20 gives -15, so xOffset becomes -5 and the
     * new left is 0. Likewise, right 90 on a 100-wide canvas with xOffset 30 gives 120, so xOffset
     * becomes 10 and the new right is 100.
     */
    public static RectF getShiftedRectWithBoundariesCheck(RectF currRect, float xOffset, float yOffset, Canvas canvas){
        Log.d(LOG_TAG, "getShiftedRectWithBoundariesCheck: " + currRect + ", xOffset: " + xOffset + ", yOffset: " + yOffset + ", canvas size: " + canvas.getWidth() + "x" + canvas.getHeight());
        if(currRect.left + xOffset < 0){
            xOffset = xOffset + Math.abs(currRect.left + xOffset);
        }else if(currRect.right + xOffset> canvas.getWidth()){
            xOffset = xOffset - (currRect.right + xOffset - canvas.getWidth());
        }

        // Same vertical clamp, against 0 and the canvas height.
        if(currRect.top + yOffset < 0){
            yOffset = yOffset + Math.abs(currRect.top + yOffset);
        }else if(currRect.bottom + yOffset> canvas.getHeight()){
            yOffset = yOffset - (currRect.bottom + yOffset - canvas.getHeight());
        }

        return getShiftedRect(currRect,xOffset,yOffset);
    }


    /**
     * Sign of the 2D cross product of (end - start) and (point - start); only a strictly positive
     * value returns true, so points on the line give false. Example: start (0,0), end (1,0), point
     * (0,1) gives 1*1 - 0*0 = 1, so true.
     */
    public static boolean isPointToLeftOfLine(PointF pointToCheck, PointF lineStartPoint, PointF lineEndPoint){
        float val = (lineEndPoint.x - lineStartPoint.x)*(pointToCheck.y-lineStartPoint.y) - (lineEndPoint.y - lineStartPoint.y)*(pointToCheck.x-lineStartPoint.x);
        if(val > 0){
            return true;
        }else {
            return false;
        }
    }

    /**
     * The eight labels getArrowDirection returns: four diagonals and four axis-aligned directions.
     */
    public enum VectorPointerAngle{
        topLeft,topRight,bottomRight,bottomLeft, top,bottom,left,right;
    }

    /**
     * Turns the direction label into a point on the canvas. Corners are inset by arrowSize on both
     * axes, while edge midpoints sit on the edge itself, using width-1 or height-1 so the
     * coordinate stays inside the pixel range. Halves use integer division. Every constant returns
     * inside the switch, so the canvas-centre return below is not reached with a value from
     * getArrowDirection.
     */
    public static PointF getArrowPointAnglePositioned(Canvas canvas, float arrowSize, PointF start, PointF end){
        VectorPointerAngle angle = CanvasUtils.getArrowDirection(start,end);
        switch (angle){
            case topLeft:
                return new PointF(0+arrowSize,0+arrowSize);
            case topRight:
                return new PointF(canvas.getWidth()-arrowSize,0+arrowSize);
            case bottomRight:
                return new PointF(canvas.getWidth()-arrowSize,canvas.getHeight()-arrowSize);
            case bottomLeft:
                return new PointF(0+arrowSize,canvas.getHeight()-arrowSize);
            case top:
                return new PointF(canvas.getWidth()/2,0);
            case bottom:
                return new PointF(canvas.getWidth()/2,canvas.getHeight()-1);
            case left:
                return new PointF(0,canvas.getHeight()/2);
            case right:
                return new PointF(canvas.getWidth()-1,canvas.getHeight()/2);
        }
        return new PointF(canvas.getWidth()/2,canvas.getHeight()/2);
    }


    /**
     * Applies cameraRotation's X/Y/Z angles to the canvas as a 3D rotation centred on (pivotX,
     * pivotY). The pre/post translations move the pivot to the origin before the camera matrix and
     * back after it. canvas.concat multiplies into the canvas's current matrix, and the effect
     * stays until the caller restores the canvas.
     */
    public static void rotateCanvas(Canvas canvas, Rotation cameraRotation, float pivotX, float pivotY) {
        msCamera.save();
        Matrix m = new Matrix();
        boolean sameOrientation = cameraRotation.getX() >= 90 && cameraRotation.getX() <= 270;
        boolean sameY = cameraRotation.getY() >= 90 && cameraRotation.getY() <= 270;
        // True when exactly one of X and Y lies in 90..270. Example: x=180, y=0 keeps Z as given,
        // while x=0, y=0 uses 360 - Z.
        boolean rotate2AdjustedAngle = (sameOrientation && !sameY) || (!sameOrientation && sameY);
        msCamera.rotate(cameraRotation.getX(), cameraRotation.getY(),
                rotate2AdjustedAngle ? cameraRotation.getZ() : (360 - cameraRotation.getZ()));
        msCamera.getMatrix(m);
        m.preTranslate(-pivotX, -pivotY);
        m.postTranslate(pivotX, pivotY);
        canvas.concat(m);
        msCamera.restore();
    }

    /**
     * Tilts by xToRotate around X and then by z around Z, about the centre of the drawable's
     * bounds, using a fresh Camera. The drawable must be non-null, and Android applies the image
     * matrix only when the ImageView's scale type is MATRIX.
     */
    public static void rotateImageView(float z, int xToRotate, ImageView imageview) {
        Rect bounds = imageview.getDrawable().getBounds();

        int w = bounds.width() / 2;
        int h = bounds.height() / 2;

        Matrix mtx = new Matrix();
        Camera camera = new Camera();

        camera.rotateX(xToRotate);
        camera.rotateZ(z);

        camera.getMatrix(mtx);
        mtx.preTranslate(-w, -h);
        mtx.postTranslate(w, h);

        imageview.setImageMatrix(mtx);
    }

    /**
     * Labels where start lies relative to end, with y growing downward; e.g. start (10,10) and end
     * (0,0) gives bottomRight. Coordinates are compared with exact float equality, so equal points
     * fall into the first branch and return left.
     */
    public static VectorPointerAngle getArrowDirection(PointF start, PointF end){
        if(start.y == end.y){
            //same height
            if(start.x > end.x){
                return VectorPointerAngle.right;
            }

            return VectorPointerAngle.left;
        }else if(start.x == end.x){
            if(start.y > end.y){
                return VectorPointerAngle.bottom;
            }

            return VectorPointerAngle.top;
        }

        if(start.y > end.y){
            if(start.x > end.x){
                return VectorPointerAngle.bottomRight;
            }

            return VectorPointerAngle.bottomLeft;
        }

        if(start.x > end.x){
            return VectorPointerAngle.topRight;
        }

        return VectorPointerAngle.topLeft;
    }
}
