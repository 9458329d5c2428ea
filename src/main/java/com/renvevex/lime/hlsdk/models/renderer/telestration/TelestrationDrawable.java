/*
 * Holds the state shared by every telestration shape: owner id, uid, shape type, color and two
 * z-indexes. The constructor fixes the uid. It parses the color into a direct buffer of normalized
 * RGB floats that subclasses pass to the shader's color uniform. The lifecycle hooks here do
 * nothing and are for subclasses to override, except setupGL, which only marks the drawable
 * initialized. Drawables sort by their GSS z-index through compareTo.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;

import com.renvevex.libballyhooj.gss.TelestrationType;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.renderer.Shader;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import timber.log.Timber;

// A TelestrationDrawable represents a Curve or Arrow that we need to draw
// on the screen.
public abstract class TelestrationDrawable implements Comparable<TelestrationDrawable> {
    protected static final String DEFAULT_COLOR = "#FF0000";

    /**
     * Set only by setupGL in this class; subclasses clear it to force their GL setup to run again.
     */
    protected boolean mInitialized = false;
    protected String mOwner = "";
    protected String mUid = null;

    protected TelestrationType mDrawableType = TelestrationType.CURVES;
    protected String mHexColor = DEFAULT_COLOR;
    protected FloatBuffer mColor = null;

    protected float openGLZIndex = 0.0f;
    protected int gssZIndex = 0;

    public TelestrationDrawable(String _owner, String _uid, int zIndex, String _color) {
        mOwner = _owner;
        gssZIndex = zIndex;

        // A null or empty uid falls back to the identity hash code as a decimal string, so the uid
        // is never null or empty after construction.
        if ((_uid == null) || (_uid.equals(""))) {
            mUid = String.valueOf(hashCode());
        } else {
            mUid = _uid;
        }

        _setColor(_color);
    }

    public TelestrationDrawable(String _owner, String _uid, int zIndex) {
        this(_owner, _uid, zIndex, DEFAULT_COLOR);
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public String getOwner() {
        return mOwner;
    }

    public String getUid() {
        return mUid;
    }

    public TelestrationType getDrawableType() {
        return mDrawableType;
    }

    public void setOpenGLZIndex(float z) {
        openGLZIndex = z;
    }

    public float getOpenGLZIndex() {
        return openGLZIndex;
    }

    public int getGssZIndex() {
        return gssZIndex;
    }

    public void setGssZIndex(int z) {
        gssZIndex = z;
    }

    public String getHexColor() {
        return mHexColor;
    }

    public void setup() { }

    public void setupForSize(android.graphics.Rect cv) { }
    public void setupGL() {
        mInitialized = true;
    }
    public void setScale(float scale) { }
    public void tearDown() { }
    public void pause() { }
    public void resume() { }

    public void render(Shader s, android.graphics.Rect cv) { }

    public void setColorHex(String hex) {
        Timber.d(">>>>> setColorHex::%s", hex);
        _setColor(hex);
    }

    protected void _setColor(String _color) {
        Timber.d(">>>>> color is 1: %s", _color);
        // The color must be a non-null, non-empty string, because charAt(0) throws otherwise. A
        // missing '#' is added, so "ff0000" becomes "#ff0000".
        if (_color.charAt(0) != '#') {
            _color = "#" + _color;
        }
        Timber.d(">>>>> color is 2: %s", _color);
        // parseColor throws on an unknown color before any field is assigned, so a failed parse
        // leaves the previous color fully intact.
        int cv = Color.parseColor(_color);
        mHexColor = _color;
        Timber.d(">>>>> color is 3: %s", mHexColor);
        // Alpha is dropped and each channel is scaled to 0..1; for example "#FF8000" gives {1.0,
        // 0.502, 0.0}.
        float[] newColor = new float[] {
                ((float) Color.red(cv) / 255.0f),
                ((float) Color.green(cv) / 255.0f),
                ((float) Color.blue(cv) / 255.0f),
        };

        // 12 bytes hold three 4-byte floats; a direct buffer in native byte order is what the GLES
        // buffer calls read.
        ByteBuffer bb = ByteBuffer.allocateDirect(12);
        bb.order(ByteOrder.nativeOrder());
        // A fresh buffer is made on every color change and rewound after the put, so glUniform3fv
        // reads from the first float.
        mColor = bb.asFloatBuffer();
        ((Buffer) mColor.put(newColor)).position(0);
    }

    protected boolean localIsOwner() {
        // TextUtils.equals treats two nulls as equal, so a null owner matches a null participant
        // id.
        return TextUtils.equals(mOwner, HLGssVideoManager.INSTANCE.getLocalParticipant().getParticipantId());
    }

    @Override
    public int compareTo(TelestrationDrawable other) {
        // The int z-indexes are widened to float and compared in ascending order, so a lower GSS
        // z-index sorts first.
        return (Float.compare(gssZIndex, other.gssZIndex));
    }
}
