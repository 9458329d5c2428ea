/*
 * Draws a laser-pointer marker: a fixed-size textured square, centred on one telestration point
 * and tinted with the drawable's colour. The constructor stores the point and builds the plane.
 * The GL texture and its texture-coordinate buffer are built by setupGL the first time render
 * runs, and again after tearDown clears the initialized flag. pause drops the texture and resume
 * rebuilds it. render does nothing while no point is set.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES30;
import android.text.TextUtils;

import com.renvevex.libballyhooj.gss.TelestrationType;
import com.renvevex.lime.hlsdk.R;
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

public class TelestrationDrawablePointer extends TelestrationDrawable {
    protected DrawablePlane mPlane = null;

    protected Texture mLaserTexture = null;
    /**
     * Side of the square as given to the plane and used in render; unlike the push pin, it is not
     * scaled by screen density.
     */
    protected int mSize = 64;
    protected PointF mPoint = null;
    protected FloatBuffer mCoordsBuffer = null;

    public TelestrationDrawablePointer(String uuid, String ownerName, PointF point, String colourHex) {
        super(uuid, ownerName, 0, colourHex);
        mDrawableType = TelestrationType.POINTERS;
        createPointer(point);
        mPlane = new DrawablePlane("laserPlane", new RectF(0, 0, mSize, mSize));
    }

    @Override
    public void setupGL() {
        if (mInitialized) {
            return;
        }
        createPointerTexture();
        super.setupGL();
    }

    @Override
    public void tearDown() {
        // Only the flag is cleared, so the next render runs setupGL again and creates a fresh
        // texture and coordinate buffer.
        mInitialized = false;
    }

    @Override
    public void pause() {
        mLaserTexture = null;
    }

    @Override
    public void resume() {
        createPointerTexture();
    }

    private void createPointerTexture() {
        Bitmap bitmap = PictureManager.getInstance().getBitmapFromResourceId(R.raw.laser_pointer);
        mLaserTexture = TextureManager.INSTANCE.createTexture("LaserPointer", bitmap);

        // The texture's coordinates are read as [0] left, [1] top, [2] right, [3] bottom, and the
        // pairs are listed in the corner order noted beside each one.
        float[] coords = new float[]
                {
                        mLaserTexture.getCoordinates()[0], mLaserTexture.getCoordinates()[3], // left_bottom
                        mLaserTexture.getCoordinates()[0], mLaserTexture.getCoordinates()[1], // left_top
                        mLaserTexture.getCoordinates()[2], mLaserTexture.getCoordinates()[1], // right_top
                        mLaserTexture.getCoordinates()[2], mLaserTexture.getCoordinates()[3] // right_bottom
                };
        // The buffer holds eight floats of four bytes each. GL reads it directly, so it is direct
        // and in native byte order, and it is rewound to position 0 after the put so GL starts at
        // the first float.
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
        int aTexCoor = shader.getAttribLocation("a_textureCoordinate");
        int sTexture = shader.getUniformLocation("s_texture");
        int uColor = shader.getUniformLocation("color");

        GLES30.glEnable(GLES30.GL_BLEND);
        GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA);

        // The texture goes on unit 0, and the sampler uniform is set to that same unit.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        mLaserTexture.bind();

        GLES30.glUniform1i(sTexture, 0);

        GLES30.glVertexAttribPointer(aTexCoor, 2, GLES30.GL_FLOAT, false, 0, mCoordsBuffer);
        GLES30.glEnableVertexAttribArray(aTexCoor);

        GLES30.glUniform3fv(uColor, 1, mColor);

        PointF newPoint = TelestrationUtil.pointToScreenCoordinates(mPoint, screenRect);
        // Integer halving of mSize gives 32, so a point mapped to (100, 200) yields left 68, right
        // 132, top 232 and bottom 168; top is the larger y.
        RectF laserRect = new RectF(newPoint.x - mSize / 2,
                newPoint.y + mSize / 2,
                newPoint.x + mSize / 2,
                newPoint.y - mSize / 2);
        mPlane.updatePosition(laserRect);
        mPlane.render(shader.program());

        GLES30.glDisable(GLES30.GL_BLEND);
    }

    public void createPointer(PointF point) {
        mPoint = point;
    }

    public void setPoint(PointF point) {
        mPoint = point;
    }

    public void setColor(String colourHex){
        Timber.d(">>>>> setColor::%s", colourHex);
        _setColor(colourHex);
    }

    /**
     * Returns true if the colour or the point differed. point must be non-null because equals is
     * called on it, while a null current point just counts as a change.
     */
    public boolean update(String color, PointF point) {
        boolean changed = false;

        if (!TextUtils.equals(color, getHexColor())) {
            setColor(color);
            changed = true;
        }

        if (!point.equals(mPoint)) {
            setPoint(point);
            changed = true;
        }

        return changed;
    }
}
