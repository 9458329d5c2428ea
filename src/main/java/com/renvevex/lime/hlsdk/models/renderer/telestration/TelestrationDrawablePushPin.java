/*
 * Draws a push-pin icon anchored at a telestration point, sized in density-scaled pixels,
 * depth-tested, and scalable about that point. As with the laser pointer, render builds the
 * texture and coordinate buffer through setupGL when needed, and resume rebuilds them. A model
 * matrix that scales about the point is cached in mModelMatrix. It is rebuilt only when setPoint
 * or setScale has set mNeedUpdate, or when the screen rect differs from the last one used. update
 * applies colour, point and z index together and reports whether any of them changed.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES30;
import android.opengl.Matrix;
import android.text.TextUtils;

import com.renvevex.libballyhooj.gss.TelestrationType;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.core.android_util.UIConstants;
import com.renvevex.lime.hlsdk.misc.PictureManager;
import com.renvevex.lime.hlsdk.models.renderer.DrawablePlane;
import com.renvevex.lime.hlsdk.models.renderer.Shader;
import com.renvevex.lime.hlsdk.models.renderer.Texture;
import com.renvevex.lime.hlsdk.models.renderer.TextureManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import timber.log.Timber;

public class TelestrationDrawablePushPin extends TelestrationDrawable {
    protected DrawablePlane mPlane = null;

    protected Texture pushPinTexture = null;
    /**
     * 64 dp converted to pixels with the system display density, e.g. 128 at density 2.0; the
     * small-screen size is half of this.
     */
    protected int mSize = (int) (64 * Resources.getSystem().getDisplayMetrics().density);
    protected int mSizeForSmallScreen = (int) (32 * Resources.getSystem().getDisplayMetrics().density);
    protected PointF mPoint = null;
    protected FloatBuffer mCoordsBuffer = null;
    protected float mScale = 1.0f;
    protected float[] mModelMatrix = new float[16];
    /**
     * Dirty flag for mModelMatrix; it starts true so the first render builds the matrix.
     */
    protected boolean mNeedUpdate;
    /**
     * Starts as an empty rect and is then copied from each screen rect that triggers a rebuild.
     */
    private final Rect mLastScreenRect = new Rect();

    public TelestrationDrawablePushPin(String uuid, String ownerName, PointF point, int zIndex, String colourHex) {
        super(uuid, ownerName, zIndex, colourHex);
        mDrawableType = TelestrationType.PUSH_PINS;
        createPushPin(point);
        mPlane = new DrawablePlane("PushPin", new RectF(0, 0, mSize, mSize));
        Matrix.setIdentityM(mModelMatrix, 0);
        mNeedUpdate = true;
    }

    @Override
    public void setupGL() {
        if (mInitialized) {
            return;
        }
        createPushPinTexture();
        super.setupGL();
    }

    @Override
    public void tearDown() {
        mInitialized = false;
    }

    @Override
    public void pause() {
        pushPinTexture = null;
    }

    @Override
    public void resume() {
        createPushPinTexture();
    }

    private void createPushPinTexture() {
        Bitmap bitmap = PictureManager.getInstance().getBitmapFromResourceId(R.raw.icon2d_pin_on);
        pushPinTexture = TextureManager.INSTANCE.createTexture("PushPin", bitmap);

        float[] coords = new float[]
                {
                        pushPinTexture.getCoordinates()[0], pushPinTexture.getCoordinates()[3], // left_bottom
                        pushPinTexture.getCoordinates()[0], pushPinTexture.getCoordinates()[1], // left_top
                        pushPinTexture.getCoordinates()[2], pushPinTexture.getCoordinates()[1], // right_top
                        pushPinTexture.getCoordinates()[2], pushPinTexture.getCoordinates()[3] // right_bottom
                };
        ByteBuffer bb = ByteBuffer.allocateDirect(32);
        bb.order(ByteOrder.nativeOrder());
        mCoordsBuffer = bb.asFloatBuffer();
        ((Buffer) mCoordsBuffer.put(coords)).position(0);
    }

    @Override
    public void render(Shader shader, Rect screenRect) {
        if (mPoint == null) {
            return;
        }

        if (!mInitialized) {
            setupGL();
        }

        PointF newPoint = TelestrationUtil.pointToScreenCoordinates(mPoint, screenRect);
        // The matrix is rebuilt after setPoint, a changed scale or a new screenRect.
        if (mNeedUpdate || !screenRect.equals(mLastScreenRect)) {
            // The matrix is built around the mapped point before the icon offset is applied, so
            // scaling keeps that spot fixed rather than the icon's centre.
            updateModelMatrix(newPoint, screenRect);
            mLastScreenRect.set(screenRect);
            mNeedUpdate = false;
        }
        int aTexCoor = shader.getAttribLocation("a_textureCoordinate");
        int sTexture = shader.getUniformLocation("s_texture");
        int uColor = shader.getUniformLocation("color");
        int uModelMatrix = shader.getUniformLocation("modelMatrix");
        int uZIndex = shader.getUniformLocation("z_index");
        FloatBuffer matrix = FloatBuffer.wrap(mModelMatrix);
        GLES30.glUniformMatrix4fv(uModelMatrix, 1, false, matrix);
        // openGLZIndex is kept by the base class; the shader receives it as z_index, and depth
        // testing is turned on just below.
        GLES30.glUniform1f(uZIndex, openGLZIndex);

        GLES30.glEnable(GLES30.GL_BLEND);
        GLES30.glEnable(GLES30.GL_DEPTH_TEST);
        GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA);

        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        pushPinTexture.bind();

        GLES30.glUniform1i(sTexture, 0);

        GLES30.glVertexAttribPointer(aTexCoor, 2, GLES30.GL_FLOAT, false, 0, mCoordsBuffer);
        GLES30.glEnableVertexAttribArray(aTexCoor);

        GLES30.glUniform3fv(uColor, 1, mColor);

        RectF pushPinRect;
        // The size is chosen again on every frame from the current screen rect, so a pin switches
        // to the smaller size whenever the check reports a small screen.
        if (UIConstants.INSTANCE.isScreenSmall(screenRect)) {
            pushPinRect = createRectangle(newPoint, mSizeForSmallScreen);
            pushPinRect = getOffsetRect(pushPinRect, mSizeForSmallScreen);
        } else {
            pushPinRect = createRectangle(newPoint, mSize);
            pushPinRect = getOffsetRect(pushPinRect, mSize);
        }

        mPlane.updatePosition(pushPinRect);
        mPlane.render(shader.program());

        GLES30.glDisable(GLES30.GL_BLEND);
        GLES30.glDisable(GLES30.GL_DEPTH_TEST);
    }

    /**
     * Builds a square of the given side centred on the point, with top larger than bottom. For
     * example, size 64 at (100, 200) gives left 68, top 232, right 132 and bottom 168.
     */
    private RectF createRectangle(PointF centerPoint, int size) {
        return new RectF(
                centerPoint.x - (float) size / 2,
                centerPoint.y + (float) size / 2,
                centerPoint.x + (float) size / 2,
                centerPoint.y - (float) size / 2
        );
    }

    /**
     * Shifts the square by a tenth of its side in x and four tenths in y, so the 64 square above
     * becomes left 74.4, top 257.6, right 138.4 and bottom 193.6.
     */
    private RectF getOffsetRect(RectF rect, int size) {
        return new RectF(
                rect.left + (float) size * 0.1f,
                rect.top + (float) size * 0.4f,
                rect.right + (float) size * 0.1f,
                rect.bottom + (float) size * 0.4f
        );
    }

    public void createPushPin(PointF point) {
        mPoint = point;
    }

    public void setPoint(PointF point) {
        mPoint = point;
        mNeedUpdate = true;
    }

    public void setColor(String colourHex) {
        Timber.d(">>>>> setColor::%s", colourHex);
        _setColor(colourHex);
    }

    /**
     * Returns true if the colour, point or z index differed. point must be non-null, and only a
     * point change marks the matrix for rebuild.
     */
    public boolean update(PointF point, int zIndex, String color) {
        boolean changed = false;

        if (!TextUtils.equals(color, getHexColor())) {
            setColor(color);
            changed = true;
        }

        if (!point.equals(mPoint)) {
            setPoint(point);
            changed = true;
        }

        if (gssZIndex != zIndex) {
            setGssZIndex(zIndex);
            changed = true;
        }

        return changed;
    }

    public float getScale() {
        return mScale;
    }

    @Override
    public void setScale(float scale) {
        // Uses an exact float comparison, so setting an equal scale leaves the cached matrix
        // alone.
        if (scale != mScale) {
            mScale = scale;
            mNeedUpdate = true;
        }
    }

    /**
     * Builds T(p)·S·T(-p): each vertex is moved so p sits at the origin, scaled in x and y by
     * mScale, then moved back, which leaves p fixed and z unchanged. With scale 2 and p at (100,
     * 200), the vertex (132, 232) becomes (32, 32), then (64, 64), then (164, 264).
     */
    protected void updateModelMatrix(PointF position, Rect screenRect) {
        float[] translateToOrigin = new float[16];
        float[] translateAfterScale = new float[16];
        float[] scale = new float[16];
        float[] translateScale = new float[16];

        Matrix.setIdentityM(translateToOrigin, 0);
        Matrix.setIdentityM(translateAfterScale, 0);
        Matrix.setIdentityM(scale, 0);

        Matrix.translateM(translateToOrigin, 0, -position.x, -position.y, 0.0f);
        Matrix.translateM(translateAfterScale, 0, position.x, position.y, 0.0f);
        Matrix.scaleM(scale, 0, mScale, mScale, 1.0f);

        // multiplyMM multiplies left by right, so the shift to the origin applies to vertices
        // first. translateScale needs no identity setup because this call overwrites all of it.
        Matrix.multiplyMM(translateScale, 0, scale, 0, translateToOrigin, 0);
        Matrix.multiplyMM(mModelMatrix, 0, translateAfterScale, 0, translateScale, 0);
    }
}
