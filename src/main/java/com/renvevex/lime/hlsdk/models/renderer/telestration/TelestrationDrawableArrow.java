/*
 * Draws a straight arrow, a line rectangle with a triangular head, using OpenGL ES 3. Start and
 * end points are kept in model space and converted to screen pixels on each render. The geometry
 * is built along the x axis from the origin, and a matrix then rotates it, moves it to the start
 * point and scales it by the view size. mNeedsUpdate marks the geometry stale when the points,
 * scale or OpenGL z-index change; render rebuilds the vertex buffer and matrix only then. The
 * points and the rebuild share this object's monitor, so setters and render can be called from
 * different threads.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLES30;
import android.opengl.Matrix;

import com.renvevex.libballyhooj.gss.TelestrationType;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.core.android_util.UIConstants;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.renderer.Shader;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class TelestrationDrawableArrow extends TelestrationDrawable {
    /**
     * Multiplies the head length, head width and line width together.
     */
    private float arrowWidthScale = 1.0f;
    /**
     * Raised by the setters and cleared only at the end of _setupTriangleVertex.
     */
    private volatile boolean mNeedsUpdate = false;

    private PointF mStartPoint = null;
    private PointF mEndPosition = null;

    private FloatBuffer mVertexBuffer = null;
    private ShortBuffer mTriangleBuffer = null;

    /**
     * All zeros until _updateMatrix runs; render always runs it before the first draw, because
     * mVertexBuffer starts null.
     */
    private float[] mTransformationMatrix = new float[16];

    public TelestrationDrawableArrow(String _owner, String _uid, PointF origin, PointF target, int zIndex, String color) {
        super(_owner, _uid, zIndex, color);
        mDrawableType = TelestrationType.ARROWS;

        createArrow(origin, target);
    }

    @Override
    public void setOpenGLZIndex(float z) {
        // Call parent.
        super.setOpenGLZIndex(z);

        // Mark that this needs to be updated since the Z-Index will be factored with the points.
        mNeedsUpdate = true;
    }

    @Override
    public void setupGL() {
        // The index buffer is built once per initialization; tearDown clears the flag so the next
        // render builds it again.
        if (mInitialized) {
            return;
        }

        // Triangles 0-1-2 and 0-2-3 cover the line rectangle, and 4-5-6 is the head.
        short[] index = new short[] {
                0, 1, 2,
                0, 2, 3,
                4, 5, 6,
        };

        // 9 shorts times 2 bytes gives 18 bytes.
        ByteBuffer bb = ByteBuffer.allocateDirect(index.length * 2);
        bb.order(ByteOrder.nativeOrder());
        mTriangleBuffer = bb.asShortBuffer();
        ((Buffer) mTriangleBuffer.put(index)).position(0);

        super.setupGL();
    }

    @Override
    public void setScale(float scale) {
        // Only a real change raises the flag, so passing the same scale on every frame does not
        // rebuild the geometry.
        if (arrowWidthScale != scale) {
            arrowWidthScale = scale;
            mNeedsUpdate = true;
        }
    }

    @Override
    public void tearDown() {
        // Reset initialized.
        mInitialized = false;
    }

    @Override
    public void render(Shader shader, Rect cv) {
        // With either point missing nothing is drawn, and the depth test is never turned on.
        if ((mStartPoint == null) || (mEndPosition == null)) {
            return;
        }

        // Does nothing once initialized, so this only rebuilds the index buffer after tearDown.
        setupGL();

        // Enable Depth Test
        GLES30.glEnable(GLES30.GL_DEPTH_TEST);

        // The points are converted and the geometry rebuilt under the monitor, so createArrow or
        // setEndPosition cannot swap a point midway; the monitor is re-entrant, so the nested lock
        // in _setupTriangleVertex does not block.
        synchronized (this) {
            // Translate it to the screen.
            final PointF startPosition = TelestrationUtil.pointToScreenCoordinates(mStartPoint, cv);
            final PointF endPosition = TelestrationUtil.pointToScreenCoordinates(mEndPosition, cv);

            // Setup.
            if ((_needsUpdate()) || (mVertexBuffer == null)) {
                // Build the points.
                _setupTriangleVertex(startPosition, endPosition, UIConstants.INSTANCE.isScreenSmall(cv));

                // Update the matrix for the position / rotation of the arrow.
                _updateMatrix(startPosition, endPosition, cv);
            }
        }

        // Draw.
        int position = shader.getAttribLocation("position");
        int color = shader.getUniformLocation("color");
        int transformationMatrix = shader.getUniformLocation("transformationMatrix");

        // transpose is false because android.opengl.Matrix produces column-major arrays, which is
        // the layout GL expects.
        GLES30.glUniformMatrix4fv(transformationMatrix, 1, false, mTransformationMatrix, 0);
        GLES30.glUniform3fv(color, 1, mColor);
        // Three tightly packed floats per vertex, seven vertices in all.
        GLES30.glVertexAttribPointer(position, 3, GLES30.GL_FLOAT, false, 0, mVertexBuffer);
        GLES30.glEnableVertexAttribArray(position);
        // 9 is the index count of the three triangles, read from the client-side index buffer.
        GLES30.glDrawElements(GLES30.GL_TRIANGLES, 9, GLES30.GL_UNSIGNED_SHORT, mTriangleBuffer);
        GLES30.glDisableVertexAttribArray(position);

        // Cleanup
        GLES30.glDisable(GLES30.GL_DEPTH_TEST);
    }

    @Override
    public void pause() {
        super.pause();

        // Forces the vertex buffer and matrix to be rebuilt on the next render.
        mNeedsUpdate = true;
    }

    public void createArrow(PointF origin, PointF target) {
        synchronized (this) {
            // The PointF references are stored as given.
            mStartPoint = origin;
            mEndPosition = target;
            mNeedsUpdate = true;
        }
    }

    public void setEndPosition(PointF p) {
        synchronized (this) {
            mEndPosition = p;
            mNeedsUpdate = true;
        }
    }

    private void _setupTriangleVertex(PointF screenStartPoint, PointF screenEndPoint, boolean screenIsSmall) {
        // Build the arrow along the x axis from the origin, find its length,
        // and rotate it into place later.
        final Resources resources = HLGssVideoManager.INSTANCE.getContext().getResources();

        // Screen-space distance from start to end; for example, start (100,100) and end (400,500)
        // give dx 300, dy 400 and a length of 500.
        final float arrowLength = (float) Math.sqrt(
                Math.pow(screenEndPoint.x - screenStartPoint.x, 2.0) + Math.pow(screenEndPoint.y - screenStartPoint.y, 2.0));

        // Convert the screen pixels so that it works the same on each device.
        float mArrowHeadLength = resources.getDimensionPixelSize(R.dimen.telestration_arrow_head_length) * arrowWidthScale;
        float mArrowHeadWidth = resources.getDimensionPixelSize(R.dimen.telestration_arrow_head_width) * arrowWidthScale;
        float mArrowLineWidth = resources.getDimensionPixelSize(R.dimen.telestration_line_width) * arrowWidthScale;

        // Small screens get everything drawn at half size.
        if (screenIsSmall) {
            mArrowHeadLength = mArrowHeadLength / 2.0f;
            mArrowHeadWidth = mArrowHeadWidth / 2.0f;
            mArrowLineWidth = mArrowLineWidth / 2.0f;
        }

        // Find the length of the line portion.
        float linePortion;
        // When the arrow is no longer than its head, the head keeps its full length; with a head
        // of 40 and a length of 25, linePortion is 0 and the tip lies at x = 40.
        if (arrowLength > mArrowHeadLength) {
            linePortion = arrowLength - mArrowHeadLength;
        } else {
            linePortion = 0;
        }

        // Vertices 0-3 form the rectangle of the line, 4-6 the triangle of the arrow head
        // (4 and 5 are its base corners, 6 is the tip).
        float[] points = new float[] {
                // Beginning of the line Point
                0.0f, -(mArrowLineWidth / 2.0f), openGLZIndex,
                0.0f, (mArrowLineWidth / 2.0f), openGLZIndex,
                linePortion, (mArrowLineWidth / 2.0f), openGLZIndex,
                linePortion, -(mArrowLineWidth / 2.0f), openGLZIndex,
                linePortion, (mArrowHeadWidth / 2.0f), openGLZIndex,
                linePortion, -(mArrowHeadWidth / 2.0f), openGLZIndex,
                linePortion + (float)mArrowHeadLength, 0.0f, openGLZIndex,
        };

        // Save this into the buffer.
        ByteBuffer bb = ByteBuffer.allocateDirect(points.length * 4);
        // 7 vertices times 3 floats times 4 bytes gives 84 bytes.
        bb.order( ByteOrder.nativeOrder() );
        mVertexBuffer = bb.asFloatBuffer();
        ((Buffer) mVertexBuffer.put(points)).position(0);

        // Okay and we aren't updating anymore.
        synchronized (this) {
            mNeedsUpdate = false;
        }
    }

    private boolean _needsUpdate() {
        boolean ret;

        synchronized (this) {
            // False whenever a point is missing, whatever the flag holds.
            ret = (mStartPoint != null) && (mEndPosition != null) && (mNeedsUpdate);
        }

        return (ret);
    }

    private void _updateMatrix(PointF screenStartPoint, PointF screenEndPoint, Rect cv) {
        // The angle in degrees of the start-to-end vector; dx 300, dy 400 gives about 53.13, and
        // dx -1, dy -1 gives -135, which the next step maps to 225.
        double rot = Math.toDegrees(Math.atan2(screenEndPoint.y - screenStartPoint.y, screenEndPoint.x - screenStartPoint.x));

        // Fit it to the screen of 0-360
        if (rot < 0) {
            rot = 360.0 + rot;
        }

        float[] r = new float[16];
        Matrix.setIdentityM(r, 0);
        Matrix.rotateM(r, 0, (float)rot, 0, 0, 1);

        float[] t = new float[16];
        Matrix.setIdentityM(t, 0);
        Matrix.translateM(t, 0, screenStartPoint.x, screenStartPoint.y, 0);

        float[] s = new float[16];
        Matrix.setIdentityM(s, 0);
        // Divides pixel coordinates by the view size to give fractions of the view; a zero width
        // or height gives an infinite factor.
        Matrix.scaleM(s, 0, (1f/cv.width()), (1f/cv.height()), 1);

        float[] tr = new float[16];
        // tr = t·r rotates each vertex first and then moves it to the start point; s is applied
        // last. For example, tip (500,0) at 53.13° becomes (300,400), then (400,500), and is then
        // divided by the view size.
        Matrix.multiplyMM(tr, 0, t, 0, r, 0);
        mTransformationMatrix = new float[16];
        Matrix.multiplyMM(mTransformationMatrix, 0, s, 0, tr, 0);
    }

    /**
     * The end point is replaced only when it is non-null and has different coordinates
     * (PointF.equals). newColor must be non-null, since equals is called on it. Returns whether
     * anything changed.
     */
    public synchronized boolean update(final PointF screenEndPoint, int newZIndex, String newColor) {
        boolean needsUpdate = false;

        // Positions.
        if ((screenEndPoint != null) && (!screenEndPoint.equals(mEndPosition))) {
            mEndPosition = screenEndPoint;
            needsUpdate = true;
        }

        // Index.
        if (gssZIndex != newZIndex) {
            setGssZIndex(newZIndex);
            needsUpdate = true;
        }

        // Colors.
        if (!newColor.equals(mHexColor)) {
            // Throws on an unparseable color before the flag is raised.
            setColorHex(newColor);
            needsUpdate = true;
        }

        // Now update.
        if ((!mNeedsUpdate) && (needsUpdate)) {
            // Can only raise the flag; a pending update is never cleared here.
            mNeedsUpdate = true;
        }

        // Return if we'll be updating.
        return (needsUpdate);
    }
}
